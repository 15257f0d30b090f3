/*
 * Runs a four-slide onboarding flow built on AppIntro2, with a progress indicator, vibration on
 * transitions and zoom animation. Whether the user skips or reaches the end, control goes to
 * FormationCreator and this activity closes.
 */
package com.dallaza.android.dallaza

import android.content.Intent
import android.os.Bundle

import com.github.paolorotolo.appintro.AppIntro2

class Intro : AppIntro2() {

    public override fun init(savedInstanceState: Bundle?) {

        // Add any slide
        addSlide(SampleSlide().newInstance(R.layout.intro))
        addSlide(SampleSlide().newInstance(R.layout.intro2))
        addSlide(SampleSlide().newInstance(R.layout.intro3))
        addSlide(SampleSlide().newInstance(R.layout.intro4))

        // Show indicator
        setProgressIndicator()

        // Vibrate during transition
        setVibrate(true)
        setVibrateIntensity(40)

        setZoomAnimation()
    }

    /**
     * finish() removes the intro from the back stack, so pressing back in FormationCreator does
     * not show the slides again.
     */
    private fun loadFormationCreator() {
        val intent = Intent(this, FormationCreator::class.java)
        startActivity(intent)
        finish()
    }

    override fun onSkipPressed() {
        loadFormationCreator()
    }

    override fun onDonePressed() {
        loadFormationCreator()
    }

    override fun onSlideChanged() {

    }

    override fun onNextPressed() {

    }
}
