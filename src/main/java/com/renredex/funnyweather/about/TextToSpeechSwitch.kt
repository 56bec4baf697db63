/*
 * Compound view that inflates a layout holding a text-to-speech switch and an upgrade button,
 * shows exactly one of them according to upgraded, and forwards upgrade button clicks to
 * upgradeClickedListener.
 */
package com.renredex.funnyweather.about

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.renredex.funnyweather.R
import com.google.android.material.switchmaterial.SwitchMaterial

class TextToSpeechSwitch(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    lateinit var switch: SwitchMaterial

    private lateinit var upgradeButton: Button
    var upgradeClickedListener: OnClickListener? = null


    /**
     * The initializer writes the backing field directly, so this setter, which touches the views,
     * only runs on later assignments made after init has found them.
     */
    var upgraded = false
        set(upgraded) {
            field = upgraded
            upgradeButton.visibility = if (upgraded) View.GONE else View.VISIBLE
            switch.visibility = if (upgraded) View.VISIBLE else View.GONE
        }

    init {
        inflate(context, R.layout.text_to_speech_switch, this)
        this.switch = findViewById(R.id.ttsSwitch)
        switch.visibility = if (upgraded) View.VISIBLE else View.GONE

        upgradeButton = findViewById(R.id.upgradeButton)

        // Does nothing while no listener is set.
        upgradeButton.setOnClickListener {
            upgradeClickedListener?.onClick(upgradeButton)
        }

    }
}
