/*
 * Checks what the menu buttons do on a fresh Board: the recreate and exit dialogs, the help
 * dialog's self-turning pager, rating through the store app or the store's web page, and sharing.
 * Outgoing intents are taken from the activity shadow's queue of started activities instead of
 * being launched. Board.menu opens the fan, and the sub-menu when it is needed, before each click.
 */
package com.dallaza.android.dallaza

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.viewpagerindicator.CirclePageIndicator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private val board = Board()
    private val app = board.activity.application
    /**
     * Web store link for this package; the share text and the rate fallback both use it.
     */
    private val storePage = "https://play.google.com/store/apps/details?id=" + app.packageName

    private fun nextStarted(): Intent = shadowOf(board.activity).nextStartedActivity

    /** Clicks yes or no in the dialog that a menu button opens. */
    private fun answer(menuButton: Int, button: Int) {
        board.menu(menuButton)
        // board.dialog() returns the latest dialog, which is the one the menu button has just
        // opened.
        board.dialog().findViewById<Button>(button).performClick()
    }

    /** Waits, in real time as the help's timer runs, for the pager to turn, and gives the new page. */
    private fun nextTurn(pager: ViewPager): Int {
        val page = pager.currentItem
        val deadline = System.currentTimeMillis() + 4000
        // Polls in 20 ms steps, running the main looper each time so the timer's posted page
        // change executes; if 4 s pass without a turn, it returns the unchanged page and the
        // caller's assertion fails.
        while (pager.currentItem == page && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            board.idle(0)
        }
        return pager.currentItem
    }

    @Test
    fun recreateYesRestartsTheBoardAndNoKeepsIt() {
        answer(R.id.fab_recreate, R.id.no_action_recreate)
        assertFalse(board.dialog().isShowing)
        assertFalse(board.activity.isFinishing)
        answer(R.id.fab_recreate, R.id.yes_action_recreate)
        assertTrue(board.activity.isFinishing)
        assertEquals(FormationCreator::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun helpShowsFourPagesThatTurnEvery3sAndYesClosesIt() {
        board.menu(R.id.fab_info)
        val help = board.dialog()
        val pager = help.findViewById<ViewPager>(R.id.pager)
        assertEquals(4, pager.adapter!!.count)
        val texts = listOf(R.string.intro_text1, R.string.intro_text2, R.string.intro_text3, R.string.intro_text4)
        val images = listOf(R.mipmap.slide_1_help, R.mipmap.slide_2_help, R.mipmap.slide_3_help, R.mipmap.slide_4_help)
        val pages = mutableSetOf<Pair<String, Int>>()
        for (i in 0..3) {
            // Jumps without smooth scrolling; the pager keeps neighbouring pages alive, so each
            // step collects every child present and the set drops repeats.
            pager.setCurrentItem(i, false)
            board.idle(0)
            for (c in 0 until pager.childCount) {
                val page = pager.getChildAt(c) as ViewGroup
                val image = page.findViewById<ImageView>(R.id.image).drawable
                // createdFromResId tells which mipmap the shown drawable came from.
                pages += Pair(page.findViewById<TextView>(R.id.title_intro).text.toString(), shadowOf(image).createdFromResId)
            }
        }
        assertEquals(texts.indices.map { Pair(board.string(texts[it]), images[it]) }.toSet(), pages)

        // Moving the indicator moves the pager; starting from 1, the timer turns to 2, then 3,
        // then wraps to 0.
        help.findViewById<CirclePageIndicator>(R.id.indicator).setCurrentItem(1)
        assertEquals(1, pager.currentItem)
        assertEquals(2, nextTurn(pager))
        assertEquals(3, nextTurn(pager))
        assertEquals(0, nextTurn(pager))

        help.findViewById<Button>(R.id.yes_action_help).performClick()
        assertFalse(help.isShowing)

        // Opened again, the help turns on its own timer alone: the closed one's has stopped.
        board.menu(R.id.fab_info)
        val again = board.dialog().findViewById<ViewPager>(R.id.pager)
        // A reopened help starts at page 0 and its first turn reaches 1; the page then stays put
        // for a second, which shows no second timer is adding turns.
        assertEquals(1, nextTurn(again))
        Thread.sleep(1000)
        board.idle(0)
        assertEquals(1, again.currentItem)
    }

    @Test
    fun rateOpensTheStoreAppOrElseItsWebPage() {
        // With checkActivities on, startActivity throws for an intent nothing resolves, so while
        // only the web page resolves, rate falls back to it.
        shadowOf(app).checkActivities(true)
        // A made-up activity that stands in as the handler for the store links.
        val store = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), store)
        board.menu(R.id.fab_rate_app)
        assertEquals(Uri.parse(storePage), nextStarted().data)

        val market = Uri.parse("market://details?id=" + app.packageName)
        // Once the market URI resolves as well, rate picks it over the web page.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, market), store)
        board.menu(R.id.fab_rate_app)
        val rate = nextStarted()
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(market, rate.data)
    }

    @Test
    fun shareAppSendsTheLabelAndTheStoreLink() {
        board.menu(R.id.fab_share_app)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(board.string(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text is the share message, then one space, then the web store link.
        assertEquals(board.string(R.string.share_msg) + " " + storePage, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun exitYesFinishesTheBoardAndNoClosesTheDialog() {
        answer(R.id.fab_exit, R.id.no_action_exit)
        assertFalse(board.dialog().isShowing)
        assertFalse(board.activity.isFinishing)
        answer(R.id.fab_exit, R.id.yes_action_exit)
        assertTrue(board.activity.isFinishing)
    }
}
