package com.renredex.paywall.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renredex.paywall.EventType
import com.renredex.paywall.PaywallOptions
import com.renredex.paywall.PaywallService
import kotlinx.coroutines.launch

/**
 * Base of a paywall screen: gives it the [PaywallService] for [config] and records an impression
 * each time its view is created.
 */
abstract class PaywallFragment(private val config: PaywallOptions) : Fragment() {

    val paywallService: PaywallService by lazy {
        PaywallService.getInstance(requireContext().applicationContext, config)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recordEvent(EventType.Impression)
    }

    fun recordEvent(eventType: EventType) {
        lifecycleScope.launch {
            paywallService.recordEvent(eventType)
        }
    }
}
