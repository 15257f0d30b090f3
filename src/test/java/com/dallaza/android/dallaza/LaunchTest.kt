/*
 * Checks the launch path. The package's launch intent resolves to MainActivity, whose image and
 * Enter button animate in, and Enter shows a progress dialog. Two seconds later the activity
 * finishes and starts Intro on a first run, or FormationCreator once the firstStart preference is
 * false. It also checks Intro's four slides and that skip or done lead to the board. The dialog is
 * posted from a background thread and the preference may be written after the switch, so those
 * waits poll real time against a 5 s deadline.
 */
package com.dallaza.android.dallaza

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

import com.github.paolorotolo.appintro.R as IntroR

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the activity that the package manager gives as the app's launch activity, as the launcher does. */
    private fun launch(): ActivityController<MainActivity> {
        // The !! fails the test when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Only create here: callers step on to start, resume and visible themselves, so the splash
        // test can read animations set during creation before the view is shown.
        return Robolectric.buildActivity(MainActivity::class.java, intent).create()
    }

    /** Enter starts a thread that posts the dialog back to the main thread: waits for that post. */
    private fun tapEnter(activity: MainActivity) {
        // Identity with the previous dialog shows when a new one has appeared; each pass sleeps so
        // the worker thread can post, then runs the main looper so the post executes.
        val before = ShadowDialog.getLatestDialog()
        activity.findViewById<Button>(R.id.enter).performClick()
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowDialog.getLatestDialog() === before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's content frame holds a bare ProgressBar as its only view.
        assertTrue(dialog.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) is ProgressBar)
    }

    /** Lets the 2 s of the dialog pass: nothing starts before, the next screen starts after and this one finishes. */
    private fun passTwoSeconds(activity: MainActivity): String {
        // Splitting 2000 ms into 1990 and 10 brackets the delay: nothing has started at 1990 ms,
        // and the start and finish have both happened at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1990))
        assertNull(shadowOf(activity).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertTrue(activity.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // nextStartedActivity pops the intent from the shadow's queue, so reading it again would
        // give the next intent.
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun splashShowsImageAndEnterWithTheirAnimations() {
        val controller = launch()
        val image = controller.get().findViewById<ImageView>(R.id.image_main)
        val enter = controller.get().findViewById<Button>(R.id.enter)
        assertTrue(image.animation is TranslateAnimation && enter.animation is TranslateAnimation)
        controller.start().resume().visible()
        assertTrue(image.isShown && enter.isShown)
    }

    @Test
    fun firstStartOpensTheIntroAndClearsTheFlag() {
        val activity = launch().start().resume().visible().get()
        tapEnter(activity)
        assertEquals(Intro::class.java.name, passTwoSeconds(activity))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val deadline = System.currentTimeMillis() + 5000
        // Defaulting to true makes a missing flag count as a first start; the loop waits until the
        // write shows up.
        while (prefs.getBoolean("firstStart", true) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(prefs.getBoolean("firstStart", true))
    }

    @Test
    fun laterStartOpensTheBoard() {
        // commit writes synchronously, so the activity already reads false when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstStart", false).commit()
        val activity = launch().start().resume().visible().get()
        tapEnter(activity)
        assertEquals(FormationCreator::class.java.name, passTwoSeconds(activity))
    }

    @Test
    fun introShowsFourSlidesAndSkipOpensTheBoard() {
        val intro = Robolectric.buildActivity(Intro::class.java).setup().get()
        assertEquals(4, intro.slides.size)
        val texts = listOf(R.string.intro_text1, R.string.intro_text2, R.string.intro_text3, R.string.intro_text4)
        for (i in 0..3) {
            // Changing the page and then idling lets the pager build that slide's view before it
            // is read.
            intro.pager.currentItem = i
            shadowOf(Looper.getMainLooper()).idle()
            val slide = intro.slides[i] as SampleSlide
            // The slide layout keeps its text as the second child of its root.
            val text = (slide.view as ViewGroup).getChildAt(1) as TextView
            assertEquals(app.getString(texts[i]), text.text.toString())
        }
        val indicator = intro.findViewById<FrameLayout>(IntroR.id.indicator_container)
        // The AppIntro indicator container holds a ProgressBar as its first child.
        assertTrue(indicator.getChildAt(0) is ProgressBar)
        intro.findViewById<View>(IntroR.id.skip).performClick()
        assertEquals(FormationCreator::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun introDoneOnTheLastSlideOpensTheBoard() {
        val intro = Robolectric.buildActivity(Intro::class.java).setup().get()
        // Done is clicked while the last of the four pages is current.
        intro.pager.currentItem = 3
        shadowOf(Looper.getMainLooper()).idle()
        intro.findViewById<View>(IntroR.id.done).performClick()
        assertEquals(FormationCreator::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }
}
