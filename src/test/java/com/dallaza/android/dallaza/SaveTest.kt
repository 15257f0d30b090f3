/*
 * Checks saving a picture of the board, the storage permission request, the gallery dialog and
 * clear-all, using files in Robolectric's external storage. Save hides the pieces left out of play
 * and the menu button, then writes the whole window as a date-named JPEG into a fixed folder.
 * Afterwards it shows the views again and offers to open the file from a snackbar. Files leave the
 * app as FileProvider content URIs, which assertHandsOn reads back byte for byte. NATIVE graphics
 * mode gives the saved picture real pixels to decode.
 */
package com.dallaza.android.dallaza

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveTest {

    private val board = Board()

    init {
        // FileProvider caches its roots for good, but each test has its own external storage folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    private val external = Environment.getExternalStorageDirectory()
    /**
     * The folder that save writes into and that clear-all deletes.
     */
    private val folder = File(external, "Soccer Formation Creator")
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Creates the named file with fixed content, making its parent folders first, and returns it.
     */
    private fun saved(name: String, dir: File = folder) = File(dir, name).also { it.parentFile!!.mkdirs(); it.writeText("x") }

    private fun nextStarted(): Intent = shadowOf(board.activity).nextStartedActivity

    /** Another app gets the file as a content URI that it is let read, as a file URI would crash the app. */
    private fun assertHandsOn(file: File, intent: Intent, uri: Uri) {
        // The content scheme plus the read-grant flag is what lets the receiving app open the
        // file; reading the URI through the app's own resolver shows it maps back to this exact
        // file.
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(file.readBytes(), board.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun saveWritesTheWindowAsAJpegAndTheSnackbarOpensIt() {
        board.submitCount("7")
        // player_2 is moved onto the pitch, while player_3 stays where it started.
        board.dragsTo400x800(R.id.player_2)
        shadowOf(board.activity.application).grantPermissions(*storage)
        board.click(R.id.show_options)
        board.view<View>(R.id.save).performClick()
        // Checked straight after the click, before any idle: the unmoved player_3 and the menu
        // button are hidden for the shot, while the moved player_2 stays visible.
        assertEquals(View.INVISIBLE, board.view<View>(R.id.player_3).visibility)
        assertEquals(View.INVISIBLE, board.view<View>(R.id.show_options).visibility)
        assertEquals(View.VISIBLE, board.view<View>(R.id.player_2).visibility)

        val before = System.currentTimeMillis()
        board.idle(500)
        val file = folder.listFiles()!!.single()
        // The name contains a formatted date, so each instant a whole second apart, from before
        // the save up to one second after now, is tried; with before at 10500 ms and now at 10900
        // ms, the candidates are 10500 and 11500.
        val names = (before..System.currentTimeMillis() + 1000 step 1000)
                .map { "Composition ${DateFormat.format(board.string(R.string.saved_date), it)}.jpg" }
        assertTrue(file.name, file.name in names)
        val picture = BitmapFactory.decodeByteArray(file.readBytes(), 0, file.length().toInt())
        val window = board.activity.window.decorView
        assertEquals(window.width, picture.width)
        assertEquals(window.height, picture.height)
        // The centre pixel of the window must be clearly green, with green more than twice red.
        val pitch = picture.getPixel(window.width / 2, window.height / 2)
        assertTrue(Color.green(pitch) > 2 * Color.red(pitch))
        assertEquals(board.string(R.string.saved_directory) + folder.absolutePath, board.toast())

        // Another 500 ms, 1000 in all, brings the hidden views back and shows the snackbar.
        board.idle(500)
        assertEquals(View.VISIBLE, board.view<View>(R.id.player_3).visibility)
        assertEquals(View.VISIBLE, board.view<View>(R.id.show_options).visibility)
        val content = board.activity.findViewById<ViewGroup>(android.R.id.content)
        // The snackbar's layout is added as the last child of the content frame.
        val snackbar = content.getChildAt(content.childCount - 1) as Snackbar.SnackbarLayout
        assertEquals(board.string(R.string.success_save), snackbar.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        snackbar.findViewById<Button>(MaterialR.id.snackbar_action).performClick()
        val open = nextStarted()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertHandsOn(file, open, open.data!!)
        assertEquals("image/*", open.type)
    }

    @Test
    fun saveAsksForStorageAndARefusalSavesNothing() {
        // Without granted permissions, save requests them instead of saving.
        board.menu(R.id.save)
        val request = shadowOf(board.activity).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
        // One result per requested permission; two are requested.
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        board.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertEquals(board.string(R.string.permission_denied), board.toast())
        // A refusal does not even create the folder.
        assertFalse(folder.exists())

        val granted = IntArray(2) { PackageManager.PERMISSION_GRANTED }
        // A later grant for the same request code goes on to save, and one file appears.
        board.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        board.idle(1000)
        assertEquals(1, folder.listFiles()!!.size)
    }

    @Test
    fun galleryListsEverySavedCompositionAndItsButtonsShareAndOpen() {
        board.menu(R.id.view_gallery)
        assertEquals(0, board.dialog().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)

        val here = saved("Composition 1.jpg")
        // The gallery lists Composition 2.jpg from another external folder as well, and leaves out
        // Notes.txt in the save folder.
        saved("Composition 2.jpg", File(external, "Other"))
        saved("Notes.txt")
        board.menu(R.id.view_gallery)
        val list = board.dialog().findViewById<RecyclerView>(R.id.recyclerView)
        // Lets the list lay out its cards before they are read.
        board.idle(100)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() }
        assertEquals(setOf("Composition 1.jpg", "Composition 2.jpg"), names.toSet())

        // Cards are found by name, since only the set of names was checked and not their order.
        val card = list.getChildAt(names.indexOf(here.name))
        card.findViewById<View>(R.id.action_share).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertHandsOn(here, send, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)
        card.findViewById<View>(R.id.action_open).performClick()
        val open = nextStarted()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertHandsOn(here, open, open.data!!)
    }

    @Test
    fun clearAllDeletesTheSavedFilesAndRestartsTheBoard() {
        val file = saved("Composition 1.jpg")
        board.menu(R.id.fab_clear_all)
        val ask = board.dialog()
        // No closes the dialog and keeps the file; yes deletes the whole folder, restarts the
        // board and shows a toast.
        ask.findViewById<Button>(R.id.no_action_delete).performClick()
        assertFalse(ask.isShowing)
        assertTrue(file.exists())

        board.menu(R.id.fab_clear_all)
        board.dialog().findViewById<Button>(R.id.yes_action_delete).performClick()
        assertFalse(folder.exists())
        assertEquals(FormationCreator::class.java.name, nextStarted().component!!.className)
        assertTrue(board.activity.isFinishing)
        assertEquals(board.string(R.string.data_removed), board.toast())
    }
}
