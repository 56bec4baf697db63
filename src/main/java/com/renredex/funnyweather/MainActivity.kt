package com.renredex.funnyweather

import android.content.Context
import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment

/**
 * Hosts the navigation graph: the onboarding on first run, the weather screen once onboarding
 * has completed (OnboardingHostFragment stores run_before_3).
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navController = navController()
        val graph = navController.navInflater.inflate(R.xml.nav_graph)
        // aapt v1 has no navigation type, so the graph is an xml resource.
        val runBefore = getSharedPreferences("main", Context.MODE_PRIVATE).getBoolean("run_before_3", false)
        graph.setStartDestination(if (runBefore) R.id.weatherFragment else R.id.onboardingHostFragment)
        navController.graph = graph
    }

    /** The screens' toolbars are set as the support action bar, so their up arrow arrives here. */
    override fun onSupportNavigateUp(): Boolean = navController().navigateUp() || super.onSupportNavigateUp()

    private fun navController() =
        (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    fun setBackgroundColor(@ColorRes color: Int) {
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, color))
    }
}
