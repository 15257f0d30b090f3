/*
 * Shows the entry screen and decides where the user goes next. On creation it initialises mobile
 * ads, slides the image in from the top and the enter button in from the bottom. Tapping enter
 * reads the "firstStart" shared preference on a background thread. While that flag is unset or
 * true, the tap leads to the Intro slides and the flag is stored as false; afterwards it leads
 * straight to FormationCreator. Both routes show a transparent, non-cancellable dialog for two
 * seconds before starting the next activity and finishing this one.
 */
package com.dallaza.android.dallaza

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    private var mVisible: Boolean = false

    /**
     * Returns false so the touch is not consumed and the button's click listener still fires.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        false
    }



    private var progressDialog: Dialog? = null

    private lateinit var animImg: Animation
    private lateinit var animBtn: Animation


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        MobileAds.initialize(this, getString(R.string.ad_unit_id))

        mVisible = true
        val image = findViewById<ImageView>(R.id.image_main)

        val btnEnter = findViewById<Button>(R.id.enter)

        btnEnter.setOnTouchListener(mDelayHideTouchListener)

        // Load animations
        this.animImg = AnimationUtils.loadAnimation(this, R.anim.fromtop)
        image.animation = animImg

        this.animBtn = AnimationUtils.loadAnimation(this, R.anim.frombottom)
        btnEnter.setAnimation(animBtn)

        btnEnter.setOnClickListener {
            // The preference lookup runs off the main thread, so every dialog call is posted back
            // with runOnUiThread, because views may only be touched on the UI thread.
            Thread(Runnable {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this.baseContext)
                // Defaults to true, so a fresh install with no stored value takes the first-start
                // branch.
                val firstStart = prefs.getBoolean("firstStart", true)
                if(firstStart){
                    runOnUiThread {
                        progressDialogFirst()
                    }
                    // The flag is cleared only after the intro dialog is queued, so the next tap
                    // takes the else branch. apply() writes asynchronously and does not block this
                    // thread.
                    val editor = prefs.edit()
                    editor.putBoolean("firstStart", false)
                    editor.apply()
                }else {
                    runOnUiThread {
                        progressDialog()
                    }
                }
            }).start()
        }
    }

    /**
     * Reuses the progressDialog field, so only the most recently created dialog is reachable for
     * dismissal.
     */
    private fun progressDialog() {
        progressDialog = Dialog(this)
        progressDialog!!.setContentView(R.layout.progress_start)
        progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog!!.setCancelable(false)

        // On
        progressDialog!!.show()

        // Off
        @Suppress("DEPRECATION")
        Handler().postDelayed({
            // The dialog is dismissed before finish() so it does not outlive the activity that
            // owns its window.
            progressDialog!!.dismiss()
            startActivity(Intent(this, FormationCreator::class.java))
            finish()
        }, 2000)
    }

    /**
     * Same as progressDialog except that after the two-second delay it opens Intro instead of
     * FormationCreator.
     */
    private fun progressDialogFirst() {
        progressDialog = Dialog(this)
        progressDialog!!.setContentView(R.layout.progress_start)
        progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog!!.setCancelable(false)

        // On
        progressDialog!!.show()

        // Off
        @Suppress("DEPRECATION")
        Handler().postDelayed({
            progressDialog!!.dismiss()
            startActivity(Intent(this, Intro::class.java))
            finish()
        }, 2000)
    }

    companion object {
        private const val AUTO_HIDE = true

        private const val AUTO_HIDE_DELAY_MILLIS = 3000
    }
}
