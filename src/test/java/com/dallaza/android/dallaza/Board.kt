/*
 * Test driver that builds FormationCreator through Robolectric's full setup cycle and wraps the
 * steps tests repeat: finding views, answering the player-count dialog, sending touches, clicking
 * menu buttons and advancing the paused main looper. Each Board owns one activity, and since JUnit
 * makes a new test-class instance per test, every test that holds a Board field gets a fresh
 * board.
 */
package com.dallaza.android.dallaza

import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

/** The board as the app starts it, with what a user does on it. */
class Board {
    val activity: FormationCreator = Robolectric.buildActivity(FormationCreator::class.java).setup().get()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun submitCount(text: String): Pair<Dialog, EditText> {
        // Picks the newest shown dialog that has the count field, so any other dialog shown after
        // it is passed over; last throws when none is shown.
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.number_player) != null }
        val field = dialog.findViewById<EditText>(R.id.number_player)
        field.setText(text)
        dialog.findViewById<Button>(R.id.btn_getNumber).performClick()
        return Pair(dialog, field)
    }

    fun touch(target: View, action: Int, x: Float = 0f, y: Float = 0f) {
        // Down and event times are both 0, and x and y default to 0, so a DOWN sent without
        // coordinates starts at the origin.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** DOWN, MOVE to raw (400, 800), UP. */
    fun drag(target: View) {
        touch(target, MotionEvent.ACTION_DOWN)
        touch(target, MotionEvent.ACTION_MOVE, 400f, 800f)
        touch(target, MotionEvent.ACTION_UP, 400f, 800f)
    }

    /** Drags a piece and tells whether it ended where onTouch puts a piece. */
    fun dragsTo400x800(id: Int): Boolean {
        val piece = view<View>(id)
        drag(piece)
        // For a 90 by 90 piece the expected spot is x = 400 - 45 = 355 and y = 800 - 270 / 9 =
        // 770; both divisions are integer, so a 91-wide piece also gives 355.
        return piece.x == 400f - piece.width / 2 && piece.y == 800f - piece.height * 3 / 9
    }

    /** Clicks a button and lets a second of animations and delays pass. */
    fun click(id: Int) {
        view<View>(id).performClick()
        idle(1000)
    }

    /** Opens the menu, and the sub-menu for the buttons that are on it, then clicks the button. */
    fun menu(id: Int) {
        click(R.id.show_options)
        // These five sit on the sub-menu behind more_options; every other id is already on the
        // first fan.
        if (id in listOf(R.id.fab_info, R.id.fab_rate_app, R.id.fab_share_app, R.id.fab_clear_all, R.id.fab_exit)) {
            click(R.id.more_options)
        }
        click(id)
    }

    /**
     * Moves the paused main looper's clock forward, running every task and animation step due
     * within the span.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Null when no toast has been shown since the last reset.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun string(id: Int): String = activity.getString(id)
}
