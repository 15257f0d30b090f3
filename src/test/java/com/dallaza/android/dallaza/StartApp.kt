/*
 * Renders what the app shows two seconds after launch into a PNG. The activity class is resolved
 * from the launch intent by name, so the run follows whatever activity the manifest declares.
 */
package com.dallaza.android.dallaza

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.FileOutputStream
import java.time.Duration

/**
 * The launcher's part, run by the README's start command (mvn test -Dtest=StartApp): gets the launch intent of the
 * app's package from the package manager, starts that activity and writes the screen to target/screen.png. It is not
 * named as a test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Two seconds of looper time let entry animations and posted work run before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val screen = activity.window.decorView
        // The bitmap takes the laid-out size of the decor view; drawing into it yields real pixels
        // only under NATIVE graphics.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory; quality 100 has no effect for
        // PNG, which is lossless.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
