/*
 * Robolectric tests that drive the tag feature through Board: the add_tag menu opens a dialog, a
 * name is typed and confirmed, and a TextView tag is appended to content_main. A colour dialog
 * then follows unless a ticked box kept the last colour. A count must be submitted first, or a
 * toast shows and no tag is added. The tests also cover an empty name and dragging a tag.
 */
package com.dallaza.android.dallaza

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagTest {

    /**
     * Each test gets a fresh Board, because JUnit builds a new instance per test method.
     */
    private val board = Board()
    /**
     * Being a getter, this looks the view up again on every access.
     */
    private val contentMain get() = board.view<ViewGroup>(R.id.content_main)

    /** add_tag from the menu, a name typed in, then add_action_tag; gives the tag dialog. */
    private fun addTag(name: String): Dialog {
        board.menu(R.id.add_tag)
        val dialog = board.dialog()
        dialog.findViewById<TextInputEditText>(R.id.input_tag).setText(name)
        dialog.findViewById<Button>(R.id.add_action_tag).performClick()
        return dialog
    }

    /**
     * Rests on each new tag being appended as the last child of content_main.
     */
    private fun newestTag() = contentMain.getChildAt(contentMain.childCount - 1) as TextView

    @Test
    fun aNamedTagIsAddedAboveViewAndTheColourDialogSetsItsSizeAndColour() {
        board.submitCount("7")
        val children = contentMain.childCount
        val tagDialog = addTag("Press high")
        // The tag dialog closes on success, so the next board.dialog() call yields the colour
        // dialog.
        assertFalse(tagDialog.isShowing)
        assertEquals(children + 1, contentMain.childCount)
        val tag = newestTag()
        assertEquals("Press high", tag.text.toString())
        // The new tag sits exactly 200 px above the view.
        assertEquals(board.view<View>(R.id.view).y - 200, tag.y)

        val colorDialog = board.dialog()
        colorDialog.findViewById<SeekBar>(R.id.text_size).progress = 12
        // Slider progress 12 shows as size 20. The tag's textSize is divided by scaledDensity so
        // it can be compared in sp.
        assertEquals("20", colorDialog.findViewById<TextView>(R.id.label_size).text.toString())
        assertEquals(20f, tag.textSize / board.activity.resources.displayMetrics.scaledDensity)
        colorDialog.findViewById<View>(R.id.radioButtonRed).performClick()
        assertEquals(Color.RED, tag.currentTextColor)
        colorDialog.findViewById<Button>(R.id.accept).performClick()
        assertFalse(colorDialog.isShowing)
    }

    @Test
    fun theTickedBoxKeepsTheColourForTheNextTagWithoutADialog() {
        board.submitCount("7")
        addTag("Press high")
        val colorDialog = board.dialog()
        colorDialog.findViewById<View>(R.id.radioButtonRed).performClick()
        // color_choice: label, slider, radio group, check box, accept.
        ((colorDialog.findViewById<View>(R.id.accept).parent as ViewGroup).getChildAt(3) as CheckBox).performClick()
        colorDialog.findViewById<Button>(R.id.accept).performClick()

        val tagDialog = addTag("Low block")
        // The tag dialog is still the latest dialog, which shows that no colour dialog opened
        // after the second tag.
        assertSame(tagDialog, board.dialog())
        assertEquals(Color.RED, newestTag().currentTextColor)
    }

    @Test
    fun anEmptyNameOrNoCountAddsNoTag() {
        val children = contentMain.childCount
        // Without a submitted count, the dialog still closes but only a toast results.
        val beforeCount = addTag("Press high")
        assertFalse(beforeCount.isShowing)
        assertEquals(board.string(R.string.ftag_number_empty), board.toast())

        board.submitCount("7")
        val empty = addTag("")
        // An empty name keeps the dialog open with an error on the input field.
        assertTrue(empty.isShowing)
        assertEquals(board.string(R.string.tag_empty), empty.findViewById<TextInputEditText>(R.id.input_tag).error.toString())
        assertEquals(children, contentMain.childCount)
    }

    @Test
    fun draggingTheNewestTagMovesItAndNamesIt() {
        board.submitCount("7")
        addTag("Press high")
        board.dialog().findViewById<Button>(R.id.accept).performClick()
        val tag = newestTag()
        board.drag(tag)
        // The tag lands left of the drop point by its width over 17, using integer division, and
        // above it by its height plus one. For example, width 170 gives x 390.
        assertEquals(400f - tag.width / 17, tag.x)
        assertEquals(800f - (tag.height + 1), tag.y)
        assertEquals(board.string(R.string.note_tag_1) + "Press high" + board.string(R.string.note_tag_2), board.toast())
    }
}
