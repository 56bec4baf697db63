/*
 * Shows a purchase paywall on top of PaywallFragment. It inflates its views, observes
 * IapViewModel's view state and turns each state into progress bar visibility, a variant layout,
 * toasts and analytics events. Loading starts in onViewCreated, which hands the base class's
 * paywallService to the view model after the observer is registered. Upgrade clicks go through
 * startIapFlow to the view model's billing flow. When an optional listener is set, success and
 * dismissal go to it; otherwise dismissal navigates according to the nav args.
 */
package com.renredex.funnyweather.iap

import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.paywall.UpgradeView
import com.renredex.funnyweather.iap.paywall.product.ProductRadioView
import com.renredex.funnyweather.util.safeNavigate
import com.renredex.funnyweather.widget.configure.ConfigureWeatherAppWidget
import com.renredex.paywall.EventType
import com.renredex.paywall.fragment.PaywallFragment

import io.reactivex.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.viewModel

class IapFragment : PaywallFragment(buildPaywallConfig()) {

    private lateinit var cancelButton: ImageButton
    private lateinit var upgradeView: UpgradeView
    private lateinit var paywallContainer: FrameLayout
    private lateinit var progressBar: ProgressBar

    private val viewModel by viewModel<IapViewModel>()

    private val args by navArgs<IapFragmentArgs>()

    private val disposables = CompositeDisposable()

    /**
     * When set, dismiss and purchase success are sent here instead of navigating. getSource also
     * uses it to report the Widget source.
     */
    var listener: IapFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before the view is inflated, so any debug mode is already on in paywallService
        // before viewModel.load is called in onViewCreated.
        checkIfTestDevice()
        val view = inflater.inflate(R.layout.fragment_iap, container, false)
        cancelButton = view.findViewById<ImageButton>(R.id.cancelButton)
            .apply {
                setOnClickListener {
                    dismiss()
                }
            }

        upgradeView = view.findViewById<UpgradeView>(R.id.upgradeView)
            .apply {
                setListener(object : UpgradeView.UpgradeButtonClickListener {
                    override fun onUpgradeButtonClicked(productInfo: ProductInfo) {
                        startIapFlow(productInfo)
                    }

                    override fun onRestorePurchasesButtonClicked() {
                        viewModel.restorePurchases()
                    }
                })
            }

        paywallContainer = view.findViewById(R.id.paywallContainer)
        progressBar = view.findViewById(R.id.progressBar)

        return view
    }

    private fun checkIfTestDevice() {
        // checks if there is a test lab specific flag
        val testLab: String? =
            Settings.System.getString(requireActivity().contentResolver, "firebase.test.lab")
        // Only the exact string "true" enables debug mode. A null or any other value leaves
        // paywallService unchanged.
        if ("true" == testLab) {
            paywallService.enableDebugMode()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.viewState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is IapViewState.Loaded -> displayLoaded(state)
                // A canceled purchase only records analytics and leaves the screen as it is.
                IapViewState.Canceled -> {
                    Analytics.recordEvent(Event.IapPurchaseCanceled(getSource()))
                }
                IapViewState.Purchased -> displayPurchased()
                IapViewState.Pending -> displayPending()
                is IapViewState.RestorePurchaseSuccess -> displayRestorePurchases(state)
                IapViewState.Loading -> displayLoading()
                IapViewState.Error -> displayError()
            }
        }

        // Called after the observer is attached, with the paywallService supplied by
        // PaywallFragment.
        viewModel.load(paywallService)
    }

    private fun displayPending() {
        showToast(R.string.iap_purchase_pending_toast_text)
    }

    private fun displayPurchased() {
        Analytics.recordEvent(Event.IapPurchased(getSource()))
        showToast(R.string.iap_purchase_success_toast_text)

        // let returns Unit when the listener is non-null, so the run block that dismisses executes
        // only when there is no listener.
        listener?.let {
            it.onPurchaseSuccess()
        }
            ?: run(
                block = {
                    dismiss()
                }
            )
    }

    private fun displayError() {
        // Only the progress bar is hidden. upgradeView keeps whatever visibility it already had.
        progressBar.visibility = View.GONE
        showToast(R.string.iap_service_unavailable_toast_text)
    }

    private fun displayLoading() {
        progressBar.visibility = View.VISIBLE
    }

    private fun displayLoaded(viewState: IapViewState.Loaded) {
        progressBar.visibility = View.GONE

        displayVariant(viewState)

        upgradeView.visibility = View.VISIBLE

        // Picks index size / 2, so three products select index 1 and four select index 2. An empty
        // list leaves upgradeView without a product.
        if (viewState.products.isNotEmpty()) {
            // If products are loaded, set default upgrade product to the middle one in the list.
            upgradeView.setProduct(viewState.products[viewState.products.size / 2])
        }
    }

    private fun displayRestorePurchases(state: IapViewState.RestorePurchaseSuccess) {
        showToast(
            if (state.purchaseFound) R.string.iap_restored_purchases_toast_text else R.string.iap_restored_purchases_none_toast_text
        )

        // When nothing was restored, only the toast is shown and the screen stays open.
        if (state.purchaseFound) {
            listener?.onPurchaseSuccess() ?: dismiss()
        }
    }

    /**
     * inflate with a root attaches the variant layout to paywallContainer and returns the
     * container, so findViewById searches inside it. If the layout has no productView, ?.apply
     * skips the product wiring but the cancel tint is still applied.
     */
    private fun displayVariant(state: IapViewState.Loaded) {

        // TODO: Set product based on style

        layoutInflater.inflate(state.variant.layout, paywallContainer)
            .findViewById<ProductRadioView>(R.id.productView)?.apply {
                productDetails = state.products
                selectedProductListener = { product ->
                    // TODO I need to pass here the right product.
                    upgradeView.setProduct(product)
                }
            }
        // Tints the cancel button with the color resource that the loaded variant names.
        ImageViewCompat.setImageTintList(
            cancelButton,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    state.variant.cancelIconColor
                )
            )
        )
    }

    private fun showToast(res: Int) {
        Toast.makeText(requireContext(), getString(res), Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Sets the status bar color on every resume. If the activity or its window is null, the
        // method just returns.
        activity?.window?.apply {
            statusBarColor = ContextCompat.getColor(requireContext(), R.color.color_background_dark)
        } ?: return
    }

    override fun onDestroy() {
        // Disposes any subscriptions held in the container before the base class tears down.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * A set listener takes priority, and the return skips navigation. POP_UP navigates up,
     * MAIN_WEATHER goes to the weather screen through safeNavigate, and any other destination does
     * nothing.
     */
    private fun dismiss() {
        listener?.let {
            it.onDismiss()
            return
        }
        when (args.destination) {
            IapFragmentDestination.POP_UP -> {
                findNavController().navigateUp()
            }
            IapFragmentDestination.MAIN_WEATHER -> {
                findNavController().safeNavigate(IapFragmentDirections.actionIapFragmentToWeatherFragment())
            }
            else -> Unit
        }
    }

    /**
     * Records both the app analytics event and the paywall's own event with the product id before
     * the billing flow starts. That flow needs the hosting activity.
     */
    private fun startIapFlow(productInfo: ProductInfo) {
        val source = getSource()
        Analytics.recordEvent(Event.IapPurchaseFlowStarted(source))
        recordEvent(EventType.PurchaseFlowStart(productInfo.details.productId))
        viewModel.launchBillingFlow(requireActivity(), productInfo)
    }

    /**
     * Yields Widget only when the listener is a ConfigureWeatherAppWidget. A null listener or a
     * listener of any other type falls back to args.source.
     */
    private fun getSource(): IapFragmentSource = listener?.let {
        (it as? ConfigureWeatherAppWidget)?.let {
            IapFragmentSource.Widget
        } ?: run {
            args.source
        }
    } ?: run {
        args.source
    }

    /**
     * Implemented by a host that embeds this fragment and wants to handle dismissal and purchase
     * success itself.
     */
    interface IapFragmentListener {
        fun onDismiss()
        fun onPurchaseSuccess()
    }
}
