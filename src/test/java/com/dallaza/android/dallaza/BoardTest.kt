/*
 * Drives the board through Board to check the count dialog, the pieces' drag rules, the floating
 * menu's fan-out and the back button. The count dialog is open at start, and pieces refuse to move
 * until a count is accepted. Counts of 7 and 9 are accepted, while an empty field, 3 and 12 are
 * refused. An accepted count decides which numbered player is held back. The fixed goal and the
 * fixed player always refuse.
 */
package com.dallaza.android.dallaza

import android.view.MotionEvent
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoardTest {

    private val board = Board()

    @Test
    fun countFrom5To11ClosesTheDialogAndWiresThePieces() {
        // The count dialog is already showing right after setup, before any click.
        assertTrue(board.dialog().isShowing)
        val (dialog, _) = board.submitCount("7")
        assertFalse(dialog.isShowing)
        // player_10 is above a count of 7 and still moves, so the count holds back only the player
        // with that number.
        assertTrue(board.dragsTo400x800(R.id.player_10))
    }

    @Test
    fun emptyTooFewAndTooManyKeepTheDialogOpenWithAnError() {
        // Each refused input has its own error string, for empty, too small and too large; all
        // three are typed into the same dialog, which stays the latest one holding the field.
        val cases = mapOf("" to R.string.number_empty, "3" to R.string.text_error_dialog, "12" to R.string.error_dialog_limit)
        for ((text, error) in cases) {
            val (dialog, field) = board.submitCount(text)
            assertEquals(board.string(error), field.error.toString())
            assertTrue(dialog.isShowing)
        }
        // After only refused counts, the pieces are still locked.
        assertFalse(board.dragsTo400x800(R.id.player_2))
    }

    @Test
    fun piecesRefuseToMoveBeforeACount() {
        for (id in listOf(R.id.player_1, R.id.goal)) {
            // Cleared so that the toast check reads this piece's toast and not the one before.
            ShadowToast.reset()
            assertFalse(board.dragsTo400x800(id))
            assertEquals(board.string(R.string.touch_invalid), board.toast())
        }
    }

    @Test
    fun dragMovesPiecesAndHoldsTheCountedPlayerAndTheBench() {
        board.submitCount("7")
        assertTrue(board.dragsTo400x800(R.id.player_2))
        assertTrue(board.dragsTo400x800(R.id.goal))

        assertNull(board.view<View>(R.id.player_fixed).animation)
        // A single DOWN on the player numbered like the count is enough to show the refusal toast
        // and start an animation on player_fixed.
        board.touch(board.view(R.id.player_7), MotionEvent.ACTION_DOWN)
        assertEquals(board.string(R.string.error_7_player), board.toast())
        assertNotNull(board.view<View>(R.id.player_fixed).animation)
        assertFalse(board.dragsTo400x800(R.id.player_7))

        // The two fixed pieces refuse to move, each with its own toast.
        assertFalse(board.dragsTo400x800(R.id.goal_fixed))
        assertEquals(board.string(R.string.toast_goal_fix), board.toast())
        assertFalse(board.dragsTo400x800(R.id.player_fixed))
        assertEquals(board.string(R.string.error_limit_player), board.toast())
    }

    @Test
    fun menuFansOutAndBackAndTheSubMenuHidesAfterClosing() {
        // Both lists are paired by index: the i-th menu button is shifted left by the i-th
        // dimension.
        val steps = listOf(R.id.add_players, R.id.add_tag, R.id.save, R.id.view_gallery, R.id.fab_recreate, R.id.more_options)
        val dimens = listOf(R.dimen.standard_50, R.dimen.standard_100, R.dimen.standard_150, R.dimen.standard_200,
                R.dimen.standard_250, R.dimen.standard_300)
        board.click(R.id.show_options)
        for (i in steps.indices) {
            assertEquals(-board.activity.resources.getDimension(dimens[i]), board.view<View>(steps[i]).translationX)
        }
        val subMenu = listOf(R.id.fab_info, R.id.fab_rate_app, R.id.fab_share_app, R.id.fab_clear_all, R.id.fab_exit)
        assertTrue(subMenu.all { board.view<View>(it).visibility == View.INVISIBLE })
        board.click(R.id.more_options)
        for (i in subMenu.indices) {
            assertEquals(View.VISIBLE, board.view<View>(subMenu[i]).visibility)
            // The sub-menu reuses the first five dimensions, but as upward shifts.
            assertEquals(-board.activity.resources.getDimension(dimens[i]), board.view<View>(subMenu[i]).translationY)
        }
        // performClick instead of click, so the clock does not jump a second and the hide delay
        // can be measured: at 499 ms the sub-menu still shows, and at 500 ms it is hidden.
        board.view<View>(R.id.more_options).performClick()
        board.idle(499)
        assertEquals(View.VISIBLE, board.view<View>(R.id.fab_exit).visibility)
        board.idle(1)
        assertTrue(subMenu.all { board.view<View>(it).visibility == View.INVISIBLE })
        board.click(R.id.show_options)
        assertTrue((steps + subMenu).all { board.view<View>(it).translationX == 0f })
    }

    @Test
    fun backClosesTheMenuThenLeavesOnASecondPressWithin2s() {
        board.click(R.id.show_options)
        // With the menu open, back only folds the menu, shows no toast and does not arm the leave
        // prompt.
        board.activity.onBackPressed()
        board.idle(1000)
        assertEquals(0f, board.view<View>(R.id.add_players).translationX)
        assertNull(board.toast())

        board.activity.onBackPressed()
        // Compared against a literal, so this holds only for the French string.
        assertEquals("Appuyer à nouveau pour quitter", board.toast())
        // Real time rather than looper time, since the two-second window is measured on the wall
        // clock; after 2001 ms the next press only arms it again.
        Thread.sleep(2001)
        board.activity.onBackPressed()
        assertFalse(board.activity.isFinishing)
        board.activity.onBackPressed()
        assertTrue(board.activity.isFinishing)
    }

    @Test
    fun addPlayersReopensTheCountDialogAndTheNewCountRules() {
        // After add_players and a count of 9, the rules follow 9: player_7 now moves and player_9
        // is refused.
        board.submitCount("7")
        board.click(R.id.show_options)
        board.click(R.id.add_players)
        assertEquals(board.string(R.string.snack_info_number), board.toast())
        val (dialog, _) = board.submitCount("9")
        assertFalse(dialog.isShowing)
        assertTrue(board.dragsTo400x800(R.id.player_7))
        board.touch(board.view(R.id.player_9), MotionEvent.ACTION_DOWN)
        assertEquals(board.string(R.string.error_9_player), board.toast())
    }
}
