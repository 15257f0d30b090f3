/*
 * Lets the user set a player count, then drag player and goal images and free text tags around a
 * pitch, with a sliding button menu for the other actions. onCreate loads the ads and opens the
 * count dialog. A count from 5 to 11 passes through startComposite to initComponent, which makes
 * this activity the touch listener that onTouch uses to move views. The field number decides which
 * players may move, touched carries one drag across events, and textDialogTag and size hold the
 * tag being styled. The menu also reaches screenshot saving to external storage, a gallery of
 * saved shots, a help slider, rating, sharing, data deletion and exit.
 */
package com.dallaza.android.dallaza

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.viewpagerindicator.CirclePageIndicator

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * One onTouch serves every draggable view and picks the branch by comparing the touched view with
 * each layout view by identity.
 */
class FormationCreator : AppCompatActivity(), View.OnTouchListener {
    /**
     * Last drag position worked out in onTouch, shared by whichever view is being dragged; the
     * value from one drag stays until the next MOVE overwrites it.
     */
    var x = 0f
    var y = 0f
    /**
     * Position of the current tag when the finger was last lifted off it; only onTouch writes
     * these.
     */
    private var xTag = 0f
    private var yTag = 0f
    /**
     * isFABOpen tracks the horizontal button row and isFABmoreOpen tracks the vertical sub-menu
     * above more_options; the toggles and onBackPressed read them to choose between opening and
     * closing.
     */
    private var isFABOpen = false
    private var isFABmoreOpen = false
    private var recreate = false
    /**
     * One drag flag for all draggable views: ACTION_DOWN sets it, ACTION_UP clears it, and
     * ACTION_MOVE repositions a view only while it is set.
     */
    private var touched = false
    private var hideDialog = false
    private lateinit var savedImages:ArrayList<File>

    /**
     * Assigned on the first back press; because backPressedTime starts at 0, that first press
     * always takes the toast branch, so cancel() never runs before the toast exists.
     */
    private lateinit var backToast: Toast
    private var backPressedTime: Long = 0

    private lateinit var mAdView:AdView
    /**
     * Created once in onCreate and reused; each place that shows it first checks isLoaded.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * The tag currently being placed and styled. It is null until initComponent, then holds a
     * placeholder TextView that is never added to the layout, and createTag replaces it with each
     * new tag; onTouch drags only the view held here.
     */
    private var textDialogTag:TextView? = null
    /**
     * Raw text of the count field, stored on every button press even when the input is rejected,
     * and compared as a string rather than a number in startComposite and onTouch.
     */
    private var number = ""
    private lateinit var tagDialog:Dialog
    private lateinit var dialogColor:Dialog
    private lateinit var galleryDialog:Dialog
    private lateinit var recreateDialog:Dialog
    private lateinit var helpDialog:Dialog
    private lateinit var deleteDataDialog:Dialog
    private lateinit var exitDialog:Dialog
    /**
     * The player-count dialog; dialogInit rebuilds it on each call and reassigns this field
     * together with textDialogTag's siblings textDialogNumber and playerNumber.
     */
    private lateinit var dialog:Dialog
    private lateinit var contentMain:ConstraintLayout
    private lateinit var labelSize:TextView
    private lateinit var accept:Button

    private lateinit var textDialogNumber:TextView
    private lateinit var playerNumber:EditText

    /**
     * Mirrors the checkbox through itemClicked; while false, createTag turns each new tag white
     * and opens the colour and size dialog.
     */
    private var allColors = false
    /**
     * Text size given to new tags; initComponent sets it, the colour dialog's slider updates it,
     * and selectCategory applies it again after each colour change.
     */
    private var size:Float = 0f

    /**
     * Sets up the ads, shows the count dialog at once, and wires only the menu toggle; the player
     * listeners come later from initComponent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_formation_creator)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // An interstitial is requested up front so that the first show site can find one ready.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId = getString(R.string.interstitiel_ad_unit_id)
        mInterstitialAd?.loadAd(AdRequest.Builder().build())

        // After each interstitial is closed a new one is requested, so later show sites again have
        // a loaded ad.
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd?.loadAd(AdRequest.Builder().build())
            }
        }

        dialogInit()
        // Only the goal and player_1 get the listener here, so before a count is entered onTouch
        // answers these two with the touch_invalid toast instead of moving them.
        findViewById<ImageView>(R.id.goal).setOnTouchListener(this)
        findViewById<ImageView>(R.id.player_1).setOnTouchListener(this)

        // Toggle the floating action button menu
        findViewById<FloatingActionButton>(R.id.show_options).setOnClickListener{
            if (!isFABOpen){
                showFABMenu()
                // Click handlers for every menu button are attached each time the row opens;
                // setOnClickListener replaces the previous handler, so they do not pile up, but
                // none of the buttons respond before the row first opens.
                itemFabSelected()
            } else {
                closeFABMenu()
            }
        }
        // Parent for new tags and anchor for the save Snackbar.
        contentMain = findViewById(R.id.content_main)
    }

    /**
     * Builds a new count dialog on every call and shows it at once. The button stores the text in
     * number, marks the field for empty, 0 to 4 or above-11 input, and always calls
     * startComposite, which closes the dialog only for 5 to 11. So a rejected entry leaves the
     * dialog open with its error shown.
     */
    private fun dialogInit(){
        dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_number)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setTitle(R.string.dialog_title_strategy)

        textDialogNumber = dialog.findViewById(R.id.alert_msg)
        textDialogNumber.setText(R.string.dialog_text_strategy)

        playerNumber = dialog.findViewById(R.id.number_player)

        val getNumber = dialog.findViewById<Button>(R.id.btn_getNumber)
        getNumber.setOnClickListener{
            hideDialog = true
            number = playerNumber.text.toString()
            // Empty input yields 0 and an error; number stays "", which startComposite does not
            // match, so the dialog stays open.
            val num:Int = if (number.isNotEmpty()){
                Integer.parseInt(number)
            } else{
                playerNumber.error = getString(R.string.number_empty)
                0
            }
            // Counts 0 to 4 are only flagged here; the dialog stays open because startComposite
            // ignores them.
            if (number == "0" || number == "1" || number == "2" || number == "3" || number == "4"){
                playerNumber.error = resources.getString(R.string.text_error_dialog)
            }
            // For example "12" parses to 12 and gets the limit error; it is also missing from
            // startComposite's list, so nothing else happens.
            if(num>11){
                playerNumber.error = resources.getString(R.string.error_dialog_limit)
            }
            startComposite()
        }
        dialog.show()
    }

    /**
     * Matches the exact string, so "07" is not accepted even though it parses to 7; only "5"
     * through "11" close the dialog and set up the pitch.
     */
    private fun startComposite(){
        when (number) {
            "5", "6", "7", "8", "9", "10", "11" -> {
                // The dialog is cancelled before the views are wired, so the pitch is usable as
                // soon as it disappears.
                dialog.cancel()
                initComponent()
            }
        }
    }
    /**
     * Runs each time a valid count is confirmed. It shows the interstitial if one is loaded,
     * attaches this activity as touch listener to the goal, the fixed goal, players 1 to 10 and
     * the fixed player, and resets the tag and size state. Calling it again swaps in a new
     * placeholder tag.
     */
    private fun initComponent(){
        if(mInterstitialAd?.isLoaded!!){
            mInterstitialAd?.show()
        }

        // Placeholder that is never added to the layout; it gives createTag a text colour to copy
        // and makes textDialogTag non-null, which createTag needs to avoid its null-pointer path.
        textDialogTag = TextView(this)

        val goalFixed = findViewById<ImageView>(R.id.goal_fixed)
        goalFixed.setOnTouchListener(this)

        val goal = findViewById<ImageView>(R.id.goal)
        goal.setOnTouchListener(this)

        val p1 = findViewById<ImageView>(R.id.player_1)
        p1.setOnTouchListener(this)

        val p2 = findViewById<ImageView>(R.id.player_2)
        p2.setOnTouchListener(this)

        val p3 = findViewById<ImageView>(R.id.player_3)
        p3.setOnTouchListener(this)

        val p4 = findViewById<ImageView>(R.id.player_4)
        p4.setOnTouchListener(this)

        val p5 = findViewById<ImageView>(R.id.player_5)
        p5.setOnTouchListener(this)

        val p6 = findViewById<ImageView>(R.id.player_6)
        p6.setOnTouchListener(this)

        val p7 = findViewById<ImageView>(R.id.player_7)
        p7.setOnTouchListener(this)

        val p8 = findViewById<ImageView>(R.id.player_8)
        p8.setOnTouchListener(this)

        val p9 = findViewById<ImageView>(R.id.player_9)
        p9.setOnTouchListener(this)

        val p10 = findViewById<ImageView>(R.id.player_10)
        p10.setOnTouchListener(this)

        val pFixed = findViewById<ImageView>(R.id.player_fixed)
        pFixed.setOnTouchListener(this)

        textDialogTag?.setOnTouchListener(this)
        // Tablets get a fixed 50, while other screens read the label_player dimension, which
        // getDimension returns in pixels for the current density.
        size = if (isTablet(this)) 50f else
            resources.getDimension(R.dimen.label_player)

    }

    /**
     * Masks the size bits out of screenLayout and compares them to the large and xlarge buckets;
     * Kotlin's infix and binds tighter than ==, so each line compares the masked value. Small and
     * normal screens return false. It is recomputed on each call, never cached.
     */
    fun isTablet(context: Context): Boolean {
        val xlarge = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE
        val large = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }
    /**
     * Slides the buttons left by stepped distances so they fan out in a row from the toggle. The
     * five sub-menu buttons share the more_options distance, so they stay stacked under it, ready
     * for showFABmoreOption to lift them upward. The banner is hidden while the row is open, and
     * closeFABMenu shows it again.
     */
    private fun showFABMenu(){
        isFABOpen = true
        mAdView.visibility = View.INVISIBLE
        // Tablets use the larger set of step dimensions and phones the smaller set; the order of
        // the buttons is the same in both.
        if (isTablet(this)){
            findViewById<FloatingActionButton>(R.id.add_players).animate().translationX(-resources.getDimension(R.dimen.standard_70))
            findViewById<FloatingActionButton>(R.id.add_tag).animate().translationX(-resources.getDimension(R.dimen.standard_140))
            findViewById<FloatingActionButton>(R.id.save).animate().translationX(-resources.getDimension(R.dimen.standard_210))
            findViewById<FloatingActionButton>(R.id.view_gallery).animate().translationX(-resources.getDimension(R.dimen.standard_280))
            findViewById<FloatingActionButton>(R.id.fab_recreate).animate().translationX(-resources.getDimension(R.dimen.standard_350))
            findViewById<FloatingActionButton>(R.id.more_options).animate().translationX(-resources.getDimension(R.dimen.standard_420))
            findViewById<FloatingActionButton>(R.id.fab_info).animate().translationX(-resources.getDimension(R.dimen.standard_420))
            findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationX(-resources.getDimension(R.dimen.standard_420))
            findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationX(-resources.getDimension(R.dimen.standard_420))
            findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationX(-resources.getDimension(R.dimen.standard_420))
            findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationX(-resources.getDimension(R.dimen.standard_420))
        }else{
            findViewById<FloatingActionButton>(R.id.add_players).animate().translationX(-resources.getDimension(R.dimen.standard_50))
            findViewById<FloatingActionButton>(R.id.add_tag).animate().translationX(-resources.getDimension(R.dimen.standard_100))
            findViewById<FloatingActionButton>(R.id.save).animate().translationX(-resources.getDimension(R.dimen.standard_150))
            findViewById<FloatingActionButton>(R.id.view_gallery).animate().translationX(-resources.getDimension(R.dimen.standard_200))
            findViewById<FloatingActionButton>(R.id.fab_recreate).animate().translationX(-resources.getDimension(R.dimen.standard_250))
            findViewById<FloatingActionButton>(R.id.more_options).animate().translationX(-resources.getDimension(R.dimen.standard_300))
            findViewById<FloatingActionButton>(R.id.fab_info).animate().translationX(-resources.getDimension(R.dimen.standard_300))
            findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationX(-resources.getDimension(R.dimen.standard_300))
            findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationX(-resources.getDimension(R.dimen.standard_300))
            findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationX(-resources.getDimension(R.dimen.standard_300))
            findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationX(-resources.getDimension(R.dimen.standard_300))
        }
    }

    /**
     * Collapses the sub-menu first so that its vertical offsets and isFABmoreOpen are reset too,
     * then slides every button back to translationX 0 behind the toggle.
     */
    private fun closeFABMenu(){
        isFABOpen = false
        mAdView.visibility = View.VISIBLE
        if (isFABmoreOpen){
            closeFABmoreOption()
        }
        findViewById<FloatingActionButton>(R.id.add_players).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.add_tag).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.save).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.view_gallery).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_recreate).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.more_options).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_info).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationX(0f)
        findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationX(0f)
    }

    /**
     * While the menu is open, Back only closes it. Otherwise the first press shows a toast, and a
     * second press within 2000 ms of that press leaves the activity.
     */
    override fun onBackPressed() {
        if(!isFABOpen){
            // Example: a first press at time t sets backPressedTime to t; a press at t+1500 passes
            // this test and exits, while a press at t+2500 fails, shows the toast again and
            // restarts the window from t+2500.
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                backToast.cancel()
                super.onBackPressed()
                return
            } else {
                backToast = Toast.makeText(baseContext, "Appuyer à nouveau pour quitter", Toast.LENGTH_SHORT)
                backToast.show()
            }
            // Reached only on the toast branch, because the exit branch returns first.
            backPressedTime = System.currentTimeMillis()
        }else{
            closeFABMenu()
        }
    }

    /**
     * Makes the five sub-menu buttons visible before animating them upward so that the rise can be
     * seen, and turns more_options 180 degrees as a sign that the sub-menu is open.
     */
    private fun showFABmoreOption(){
        isFABmoreOpen = true
        val moreOptions = findViewById<FloatingActionButton>(R.id.more_options)

        rotateFab(moreOptions)

        findViewById<FloatingActionButton>(R.id.fab_info).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_rate_app).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_share_app).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_clear_all).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_exit).visibility = View.VISIBLE

        // Vertical steps follow the same tablet and phone split as the horizontal row in
        // showFABMenu.
        if (isTablet(this)){
            findViewById<FloatingActionButton>(R.id.fab_info).animate().translationY(-resources.getDimension(R.dimen.standard_70))
            findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationY(-resources.getDimension(R.dimen.standard_140))
            findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationY(-resources.getDimension(R.dimen.standard_210))
            findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationY(-resources.getDimension(R.dimen.standard_280))
            findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationY(-resources.getDimension(R.dimen.standard_350))
        }else{
            findViewById<FloatingActionButton>(R.id.fab_info).animate().translationY(-resources.getDimension(R.dimen.standard_50))
            findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationY(-resources.getDimension(R.dimen.standard_100))
            findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationY(-resources.getDimension(R.dimen.standard_150))
            findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationY(-resources.getDimension(R.dimen.standard_200))
            findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationY(-resources.getDimension(R.dimen.standard_250))
        }
    }

    /**
     * Slides the sub-menu buttons back down onto more_options and turns it back to 0 degrees, then
     * hides the buttons.
     */
    private fun closeFABmoreOption(){
        isFABmoreOpen = false
        val moreOptions = findViewById<FloatingActionButton>(R.id.more_options)

        rotateFabInverse(moreOptions)

        findViewById<FloatingActionButton>(R.id.fab_info).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_rate_app).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_share_app).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_clear_all).animate().translationY(0f)
        findViewById<FloatingActionButton>(R.id.fab_exit).animate().translationY(0f)


        // The hide is delayed 500 ms so the buttons slide back down before they vanish; hiding
        // them at once would cut the animation short.
        Handler().postDelayed({
            findViewById<FloatingActionButton>(R.id.fab_info).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fab_rate_app).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fab_share_app).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fab_clear_all).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.fab_exit).visibility = View.INVISIBLE
        },500)
    }

    /**
     * Turns the button to 180 degrees over 300 ms; withLayer renders it on a hardware layer for
     * the length of the animation.
     */
    private fun rotateFab(fab: FloatingActionButton) {
        ViewCompat.animate(fab)
            .rotation(180f)
            .withLayer()
            .setDuration(300L)
            .start()
    }

    /**
     * Mirror of rotateFab, turning back to 0 degrees with the same duration and layer.
     */
    private fun rotateFabInverse(fab: FloatingActionButton) {
        ViewCompat.animate(fab)
            .rotation(0f)
            .withLayer()
            .setDuration(300L)
            .start()
    }

    /**
     * Main-row actions close the whole menu before acting, while sub-menu actions close only the
     * sub-menu, which leaves the main row open behind their dialogs.
     */
    private fun itemFabSelected(){
        findViewById<FloatingActionButton>(R.id.add_players).setOnClickListener {
            closeFABMenu()
            Toast.makeText(this, R.string.snack_info_number, Toast.LENGTH_LONG).show()
            // Opens a fresh count dialog; the old value of number keeps governing onTouch until a
            // new entry is submitted.
            dialogInit()
        }
        findViewById<FloatingActionButton>(R.id.add_tag).setOnClickListener {
            closeFABMenu()
            createTag()
        }
        findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
            closeFABMenu()
            verifyStoragePermissions(this)
        }
        findViewById<FloatingActionButton>(R.id.view_gallery).setOnClickListener {
            closeFABMenu()
            showGallery()
        }
        findViewById<FloatingActionButton>(R.id.fab_recreate).setOnClickListener {
            closeFABMenu()
            recreateFormation()
        }
        findViewById<FloatingActionButton>(R.id.more_options).setOnClickListener {
            if (!isFABmoreOpen){
                showFABmoreOption()
            } else {
                closeFABmoreOption()
            }
        }
        findViewById<FloatingActionButton>(R.id.fab_info).setOnClickListener {
            closeFABmoreOption()
            help()
        }
        findViewById<FloatingActionButton>(R.id.fab_rate_app).setOnClickListener {
            closeFABmoreOption()
            rateApp()
        }
        findViewById<FloatingActionButton>(R.id.fab_share_app).setOnClickListener {
            closeFABmoreOption()
            shareApp()
        }
        findViewById<FloatingActionButton>(R.id.fab_clear_all).setOnClickListener {
            closeFABmoreOption()
            deleteData()
        }
        findViewById<FloatingActionButton>(R.id.fab_exit).setOnClickListener {
            closeFABmoreOption()
            exitApp()
        }
    }

    /**
     * Opens a dialog that creates a new text tag from the typed name, places it above the
     * reference view R.id.view and adds it to contentMain. Unless allColors is set, the tag is
     * then turned white and handed to colorChoice for styling.
     */
    private fun createTag(){
        tagDialog = Dialog(this)
        tagDialog.setContentView(R.layout.create_tag)
        tagDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tagDialog.setCancelable(true)
        contentMain = findViewById(R.id.content_main)
        val validTag = tagDialog.findViewById<Button>(R.id.add_action_tag)
        validTag.setOnClickListener {
            try {
                // Before initComponent has run, textDialogTag is null, so this throws; the catch
                // below turns that into the "set a number first" message.
                val color     = textDialogTag!!.textColors
                val nameTag   = tagDialog.findViewById<TextInputEditText>(R.id.input_tag)
                val tagString = nameTag.text.toString()
                if (tagString.isNotEmpty()){
                    Toast.makeText(this, R.string.toast_tag,Toast.LENGTH_SHORT).show()
                    // The new TextView takes the previous tag's text colour and the current size,
                    // and replaces the earlier tag as the one onTouch drags.
                    textDialogTag = TextView(this)
                    textDialogTag?.text = tagString
                    textDialogTag?.setTextColor(color)
                    textDialogTag?.textSize = size
                    textDialogTag?.x = this.findViewById<View>(R.id.view).x
                    // Placed 200 pixels above the reference view's position, using the same x.
                    textDialogTag?.y = this.findViewById<View>(R.id.view).y - 200
                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
                    textDialogTag?.layoutParams = params
                    contentMain.addView(textDialogTag)
                    textDialogTag?.setOnTouchListener(this)
                    tagDialog.dismiss()
                    // With allColors off, the inherited colour is overridden by white and the
                    // colour dialog opens; with it on, the tag keeps the copied colour and no
                    // dialog appears.
                    if(!allColors) {
                        this.textDialogTag?.setTextColor(Color.WHITE)
                        colorChoice()
                    }
                } else{
                    nameTag.error = getString(R.string.tag_empty)
                }
            } catch (e:java.lang.NullPointerException){
                tagDialog.cancel()
                Toast.makeText(this, R.string.ftag_number_empty, Toast.LENGTH_LONG).show()
            }
        }
        val cancelTag = tagDialog.findViewById<Button>(R.id.cancel_action_tag)
        cancelTag.setOnClickListener {
            tagDialog.cancel()
        }
        tagDialog.show()
    }

    /**
     * Builds a colour and size dialog that cannot be cancelled, so only accept closes it. The
     * slider resizes the newest tag live and also stores the size for later tags; the colour radio
     * buttons in the same layout are handled by selectCategory.
     */
    private fun colorChoice(){
        dialogColor = Dialog(this)
        dialogColor.setContentView(R.layout.color_choice)
        dialogColor.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogColor.setCancelable(false)
        val slider = dialogColor.findViewById<SeekBar>(R.id.text_size)
        accept = dialogColor.findViewById(R.id.accept)
        labelSize = dialogColor.findViewById(R.id.label_size)

        slider.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener{
                var progressChanged = 0
                // Example on a phone: dragging to 12 first sets the label, tag and size to 12,
                // then progress is forced to 20, which fires this callback again and leaves all
                // three at 20. Tablets use 30 as the floor.
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    progressChanged = progress
                    labelSize.text = progressChanged.toString()
                    textDialogTag!!.textSize = progressChanged.toFloat()
                    size = progressChanged.toFloat()
                    if (!isTablet(this@FormationCreator)){
                        if(progressChanged < 20){
                            // Setting progress from code calls onProgressChanged again with the
                            // new value, so the clamp applies the same updates as a user move.
                            seek.progress = 20
                        }
                    }else{
                        if(progressChanged < 30){
                            seek.progress = 30
                        }
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            }
        )
        // Shows an interstitial if one is ready, then closes the dialog; the tag keeps whatever
        // size and colour it had at that moment.
        accept.setOnClickListener {
            if(mInterstitialAd?.isLoaded!!){
                mInterstitialAd?.show()
            }
            dialogColor.cancel()
        }
        dialogColor.show()
    }

    /**
     * Has the public single-View signature that an android:onClick attribute needs; nothing in
     * this class calls it. A checked radio button sets the current tag's colour and applies size
     * again; an unchecked one changes nothing.
     */
    fun selectCategory(view: View) {
        val checked = (view as RadioButton).isChecked
        when(view.getId()) {
            R.id.radioButtonYellow -> if (checked) {
                textDialogTag!!.setTextColor(Color.YELLOW)
                textDialogTag!!.textSize = size
            }
            R.id.radioButtonOrange -> if (checked) {
                val orange = Color.rgb(255, 140, 0)
                textDialogTag!!.setTextColor(orange)
                textDialogTag!!.textSize = size
            }
            R.id.radioButtonRed -> if (checked) {
                textDialogTag!!.setTextColor(Color.RED)
                textDialogTag!!.textSize = size
            }
            R.id.radioButtonWhite -> if (checked) {
                textDialogTag!!.setTextColor(Color.WHITE)
                textDialogTag!!.textSize = size
            }
        }
    }

    /**
     * Same onClick-style signature as selectCategory; it only copies the checkbox state into
     * allColors for the next createTag.
     */
    fun itemClicked(view: View) {
        val checked = (view as CheckBox).isChecked
        allColors = checked
    }

    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to this class's
     * storage request.
     */
    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Saves at once when write access is already granted; otherwise it asks for both permissions,
     * and the save continues in onRequestPermissionsResult.
     */
    private fun verifyStoragePermissions(activity: Activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
        } else {
            saveImage()
        }
    }

    /**
     * Answers only REQUEST_EXTERNAL_STORAGE; other request codes pass through to the superclass
     * alone.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE -> {
                // grantResults follows the order of PERMISSIONS_STORAGE, so index 0 is the read
                // permission; the array is empty when the request was interrupted, which takes the
                // denial branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage()
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Takes a screenshot of the pitch on a fixed timeline: at 0 ms the controls and unused pieces
     * are hidden, at 500 ms the window is captured to a JPEG, and at 1000 ms everything is shown
     * again. The first delay lets the hidden state be drawn before the capture.
     */
    private fun saveImage(){
        hideAllView()
        Handler().postDelayed({
            // Folder on the external storage root; mkdir creates only this one level, and the root
            // itself is expected to exist.
            val filepath = File(Environment.getExternalStorageDirectory()
                    .toString() + "/Soccer Formation Creator/")
            if (!filepath.exists()){
                filepath.mkdir()
            }
            val saveDate = Date()
            // The file name comes from the saved_date pattern applied to the current time, so two
            // saves that format to the same text share one name, and the second overwrites the
            // first.
            val formattedDate = DateFormat.format(getString(R.string.saved_date), saveDate)


            val imageName = "Composition $formattedDate.jpg"

            val imageFile = File(filepath.toString(), imageName)
            var imgStream: FileOutputStream? = null

            try {
                // Capture the whole window as the screenshot
                val rootView = window.decorView.rootView
                rootView.isDrawingCacheEnabled = true
                // The bitmap is copied out of the drawing cache before caching is switched off,
                // because switching it off discards the cache.
                val bitmap = Bitmap.createBitmap(rootView.drawingCache)
                rootView.isDrawingCacheEnabled = false
                imgStream = FileOutputStream(imageFile)
                // Quality 100 is the highest JPEG setting; the file is written straight into
                // imgStream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imgStream)
                Toast.makeText(applicationContext, getString(R.string.saved_directory) + filepath.absolutePath, Toast.LENGTH_LONG).show()
                val snack = Snackbar.make(
                        contentMain,
                        R.string.success_save,
                        Snackbar.LENGTH_LONG
                ).setAction(R.string.btn_photo) {
                    // The Snackbar action opens the just-written file in an external viewer.
                    openFile(imageFile)
                }
                snack.show()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Toast.makeText(applicationContext, R.string.failed_save, Toast.LENGTH_LONG).show()
            }
            // Flush and close run in their own try after the write; when the stream never opened,
            // imgStream is null and the safe calls skip them.
            try {
                imgStream?.flush()
                imgStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }, 500)
        // Posted together with the capture, so the restore runs 500 ms after it, at 1000 ms.
        Handler().postDelayed({
            showAllView()
        }, 1000)
    }

    /**
     * Hides every menu button, the ad, the fixed player and goal markers with their labels, and
     * any player or goal still sitting exactly on its marker, leaving only the placed pieces and
     * tags for the screenshot.
     */
    private fun hideAllView(){
        // Example: if player_1 and player_fixed are both at (40, 900), player_1 is hidden; moving
        // it by even one pixel on either axis keeps it in the picture, because the float positions
        // are compared for exact equality.
        if ((findViewById<ImageView>(R.id.player_1).x == findViewById<ImageView>(R.id.player_fixed).x) &&
                (findViewById<ImageView>(R.id.player_1).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_1).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_2).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_2).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_2).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_3).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_3).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_3).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_4).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_4).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_4).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_5).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_5).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_5).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_6).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_6).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_6).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_7).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_7).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_7).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_8).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_8).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_8).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_9).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_9).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_9).visibility = View.INVISIBLE
        }
        if (findViewById<ImageView>(R.id.player_10).x ==
                findViewById<ImageView>(R.id.player_fixed).x &&
                (findViewById<ImageView>(R.id.player_10).y ==
                        findViewById<ImageView>(R.id.player_fixed).y)){
            findViewById<ImageView>(R.id.player_10).visibility = View.INVISIBLE
        }
        // The markers and their labels are always hidden, whatever the players' positions.
        findViewById<ImageView>(R.id.player_fixed).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.player_label).visibility = View.INVISIBLE

        // The goal follows the same rule against goal_fixed as the players against player_fixed.
        if ((findViewById<ImageView>(R.id.goal).x == findViewById<ImageView>(R.id.goal_fixed).x) &&
                (findViewById<ImageView>(R.id.goal).y ==
                        findViewById<ImageView>(R.id.goal_fixed).y)){
            findViewById<ImageView>(R.id.goal).visibility = View.INVISIBLE;
        }
        findViewById<ImageView>(R.id.goal_fixed).visibility = View.INVISIBLE;
        findViewById<TextView>(R.id.goal_label).visibility = View.INVISIBLE;

        findViewById<FloatingActionButton>(R.id.show_options).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.add_players).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.add_tag).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.save).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.view_gallery).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_recreate).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.more_options).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_info).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_rate_app).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_share_app).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_clear_all).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.fab_exit).visibility = View.INVISIBLE

        mAdView.visibility = View.INVISIBLE
    }

    /**
     * Sets every view that hideAllView can touch back to VISIBLE, whatever its state before; this
     * includes the sub-menu buttons and players that were hidden by the position test.
     */
    private fun showAllView(){
        findViewById<ImageView>(R.id.player_1).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_2).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_3).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_4).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_5).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_6).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_7).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_8).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_9).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_10).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.player_fixed).visibility = View.VISIBLE
        findViewById<TextView>(R.id.player_label).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.goal).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.goal_fixed).visibility = View.VISIBLE
        findViewById<TextView>(R.id.goal_label).visibility = View.VISIBLE

        findViewById<FloatingActionButton>(R.id.show_options).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.add_players).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.add_tag).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.save).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.view_gallery).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_recreate).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.more_options).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_info).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_rate_app).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_share_app).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_clear_all).visibility = View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_exit).visibility = View.VISIBLE
        mAdView.visibility = View.VISIBLE
    }

    /**
     * Opens the saved image in any app that handles image views. The authority must match a
     * FileProvider declared for this package, or getUriForFile throws IllegalArgumentException.
     */
    private fun openFile(imageFile: File){
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile), "image/*")
        // Lets the receiving viewer read the content URI without holding a storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * Builds a new gallery dialog each time and fills its RecyclerView with every "Composition"
     * file found anywhere under the external storage root, handed to MyAdapter.
     */
    private fun showGallery(){
        galleryDialog = Dialog(this)
        galleryDialog.setContentView(R.layout.main_gallery)
        galleryDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        galleryDialog.setCancelable(true)
        try{
            val direct = Environment.getExternalStorageDirectory()
            savedImages = imageReader(direct)
            galleryDialog.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
            galleryDialog.findViewById<RecyclerView>(R.id.recyclerView).adapter = MyAdapter(savedImages)
            galleryDialog.show()
        } catch (e:NullPointerException){
            Toast.makeText(this, getString(R.string.warning_gallery), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Walks the tree depth first and collects every file whose name starts with "Composition", the
     * prefix saveImage uses, in any folder under root. The order follows listFiles, which
     * guarantees none.
     */
    private fun imageReader(root: File): ArrayList<File> {
        val list = ArrayList<File>()
        // listFiles returns null for a directory it cannot read; the !! turns that into a
        // NullPointerException, which ends the whole scan, nested levels included.
        val files = root.listFiles()!!
        for (i in files.indices)
            if (files[i].isDirectory) {
                list.addAll(imageReader(files[i]))
            } else {
                if (files[i].name.startsWith("Composition")) {
                    list.add(files[i])
                }
            }
        return list
    }

    /**
     * Asks for confirmation, then finishes this activity and starts a new instance, so every field
     * goes back to its initial state except the companion-object values.
     */
    private fun recreateFormation(){
        recreateDialog = Dialog(this)
        recreateDialog.setContentView(R.layout.recreate_formation)
        recreateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        recreateDialog.setCancelable(true)

        val yes =  recreateDialog.findViewById<Button>(R.id.yes_action_recreate)
        yes.setOnClickListener{
            recreate = true
            val restart = Intent (this, FormationCreator::class.java)
            finish()
            startActivity(restart)

            // The interstitial check runs after finish and the new start, on the finishing
            // instance's ad object.
            if(mInterstitialAd?.isLoaded!!){
                mInterstitialAd?.show()
            }
        }

        val no =  recreateDialog.findViewById<Button>(R.id.no_action_recreate)
        no.setOnClickListener{
            recreateDialog.cancel()
        }
        recreateDialog.show()
    }

    /**
     * Rebuilds the slide list and slider on every opening, so each help dialog starts from fresh
     * pages and its own auto-advance timer.
     */
    private fun help(){
        helpDialog = Dialog(this)
        helpDialog.setContentView(R.layout.help)
        helpDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        helpDialog.setCancelable(true)
        imageModelArrayList = populateList()
        initSlider(helpDialog)

        val yes =  helpDialog.findViewById<Button>(R.id.yes_action_help)
        yes.setOnClickListener{
            if(mInterstitialAd?.isLoaded!!){
                mInterstitialAd?.show()
            }
            helpDialog.dismiss()
        }
        helpDialog.show()
    }

    /**
     * Parallel arrays: index i pairs slide image i with caption i, so both must keep the same
     * order and length.
     */
    private val myImageList = intArrayOf(R.mipmap.slide_1_help, R.mipmap.slide_2_help, R.mipmap.slide_3_help, R.mipmap.slide_4_help)
    private val mTextList = intArrayOf(R.string.intro_text1, R.string.intro_text2, R.string.intro_text3, R.string.intro_text4)
    private var imageModelArrayList: ArrayList<ImageModel> = ArrayList()

    /**
     * Builds one ImageModel per index 0 to 3, four slides in all; both arrays need at least four
     * entries, or the loop throws an index error.
     */
    private fun populateList(): ArrayList<ImageModel> {
        val list = ArrayList<ImageModel>()
        for (i in 0..3) {
            val imageModel = ImageModel()
            imageModel.imageDrawable = myImageList[i]
            imageModel.imageText = mTextList[i]
            list.add(imageModel)
        }
        return list
    }

    /**
     * Attaches the slides to the pager and its circle indicator, then starts a timer that advances
     * a page every 3 s. The page counter and pager live in the companion object, which the timer's
     * runnable and the page listener both use.
     */
    private fun initSlider(dialogHelp: Dialog){
        mPager = dialogHelp.findViewById(R.id.pager)
        mPager.adapter = SlidingImageAdapter(this, imageModelArrayList)

        val indicator = dialogHelp.findViewById<CirclePageIndicator>(R.id.indicator)
        indicator.setViewPager(mPager)
        val density = resources.displayMetrics.density

        // A radius of 5 density-independent pixels converted to pixels; at density 2.0 that is 10
        // px.
        indicator.radius = (density * 5)
        // Upper bound that the update runnable uses to wrap currentPage.
        NUM_PAGES = imageModelArrayList.size

        val handler = Handler()
        // Example with 4 pages: when currentPage reaches 4 it wraps to 0, page 0 is shown and
        // currentPage becomes 1. Because currentPage is static, a later help dialog resumes from
        // wherever the last one stopped.
        val update = Runnable {
            if (currentPage == NUM_PAGES) {
                currentPage = 0
            }
            mPager.setCurrentItem(currentPage++, true)
        }
        // TimerTask runs on the timer's own thread, so it only posts update to handler; that
        // Handler was built on the main thread, where the pager may be touched.
        val swipeTimer = Timer()
        // Advance the slider every 3 seconds on the main thread
        swipeTimer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 3000, 3000)
        // Each opening of the help starts its own timer, so it stops when that dialog closes.
        dialogHelp.setOnDismissListener { swipeTimer.cancel() }
        indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Keeps the auto-advance in step with the page shown, after a timed turn or a manual
            // swipe, so the next tick moves on to the page after it.
            override fun onPageSelected(position: Int) {
                currentPage = position + 1
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Opens the store app's page for this package, and falls back to the store's web page when no
     * app handles the market scheme.
     */
    private fun rateApp(){
        val uri = Uri.parse("market://details?id=" + applicationContext.packageName)
        val goMarket = Intent(Intent.ACTION_VIEW, uri)
        // These flags open the listing as its own task and document and keep it out of this
        // activity's back stack.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + applicationContext.packageName)))
        }
    }

    /**
     * Shares a plain-text message through the system chooser. The subject is the app label, read
     * from applicationInfo.labelRes, and the body is share_msg followed by the store link for this
     * package.
     */
    private fun shareApp(){
        val stringId = applicationContext.applicationInfo.labelRes
        val sharing = Intent(Intent.ACTION_SEND)
        sharing.type = "text/plain"
        sharing.putExtra(Intent.EXTRA_SUBJECT, application.getString(stringId))
        val share = getString(R.string.share_msg)
        val extraText = "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
        sharing.putExtra(Intent.EXTRA_TEXT, "$share $extraText")
        startActivity(Intent.createChooser(sharing, "Share link :"))
    }

    /**
     * Asks for confirmation, then deletes the files directly inside the save folder and the folder
     * itself, and restarts the activity. Either choice shows an interstitial if one is loaded.
     */
    private fun deleteData() {
        deleteDataDialog = Dialog(this)
        deleteDataDialog.setContentView(R.layout.delete_data)
        deleteDataDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deleteDataDialog.setCancelable(true)

        val yes =  deleteDataDialog.findViewById<Button>(R.id.yes_action_delete)
        yes.setOnClickListener{
            val dir = File(Environment.getExternalStorageDirectory().toString() + "/Soccer Formation Creator/")
            if (dir.isDirectory) {
                try {
                    // Only direct children are deleted; File.delete fails on a subfolder that is
                    // not empty, and then the dir.delete below fails as well.
                    for (child in dir.list()!!) {
                        File(dir, child).delete()
                    }
                } catch (e:NullPointerException){}
            }
            dir.delete()

            // Restarts the activity in the same way recreateFormation does, resetting the pitch
            // along with the deleted files.
            val refresh = Intent(this, FormationCreator::class.java)
            finish()
            startActivity(refresh)
            Toast.makeText(this, getString(R.string.data_removed), Toast.LENGTH_SHORT).show()

            if(mInterstitialAd?.isLoaded!!){
                mInterstitialAd?.show()
            }
            deleteDataDialog.dismiss()
        }

        val no =  deleteDataDialog.findViewById<Button>(R.id.no_action_delete)
        no.setOnClickListener{
            if(mInterstitialAd?.isLoaded!!){
                mInterstitialAd?.show()
            }
            deleteDataDialog.cancel()
        }
        deleteDataDialog.show()
    }

    /**
     * Confirmation dialog; "yes" finishes this activity, and "no" just closes the dialog.
     */
    private fun exitApp(){
        exitDialog = Dialog(this)
        exitDialog.setContentView(R.layout.exit)
        exitDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitDialog.setCancelable(true)

        val yes =  exitDialog.findViewById<Button>(R.id.yes_action_exit)
        yes.setOnClickListener{
            finish()
        }

        val no =  exitDialog.findViewById<Button>(R.id.no_action_exit)
        no.setOnClickListener{
            exitDialog.cancel()
        }
        exitDialog.show()
    }

    /**
     * Moves whichever view was touched under the finger. Player_1 and the goal move only once
     * number is non-empty. Players 5 to 10 are each held in place when number equals their own
     * index. The fixed markers never move, and the current tag is dragged with its own offsets.
     * Every event is consumed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Loaded again for each event and played when a piece is released or a locked piece is
        // pressed.
        val fluid = AnimationUtils.loadAnimation(this, R.anim.drop_effect)

        if (v === findViewById<ImageView>(R.id.player_1)) {
            if (number.isEmpty()){
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(this, getString(R.string.touch_invalid), Toast.LENGTH_SHORT).show()
                }
            } else{

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        // Example: rawX 500 with width 90 gives x = 500 − 45 = 455; height 90
                        // gives 90 * 3 / 9 = 30 in integer arithmetic, so y = rawY − 30 and the
                        // finger sits a third of the way down the image.
                        x = event.rawX - findViewById<ImageView>(R.id.player_1).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_1).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_1).x = x
                        findViewById<ImageView>(R.id.player_1).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_1).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // The same gate as player_1; the else-if below ties the goal_fixed check to this branch,
        // but the two views never match together.
        if (v === findViewById<ImageView>(R.id.goal)) {
            if (number.isEmpty()){
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(this, resources.getString(R.string.touch_invalid), Toast.LENGTH_SHORT).show()
                }
            } else{

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.goal).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.goal).height * 3 / 9)
                        findViewById<ImageView>(R.id.goal).x = x
                        findViewById<ImageView>(R.id.goal).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.goal).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        } else if (v === findViewById<ImageView>(R.id.goal_fixed)) {
            // The fixed goal never moves: a press flashes it with its label and shows a toast.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<TextView>(R.id.goal_label).startAnimation(fluid)
                    findViewById<ImageView>(R.id.goal_fixed).startAnimation(fluid)
                    Toast.makeText(this, R.string.toast_goal_fix, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Players 2 to 4 have no count check; their listener is attached only in initComponent,
        // which runs only after a count of 5 to 11.
        if (v === findViewById<ImageView>(R.id.player_2)) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touched = true
                MotionEvent.ACTION_MOVE -> if (touched) {
                    x = event.rawX - findViewById<ImageView>(R.id.player_2).width / 2
                    y = event.rawY - (findViewById<ImageView>(R.id.player_2).height * 3 / 9)
                    findViewById<ImageView>(R.id.player_2).x = x
                    findViewById<ImageView>(R.id.player_2).y = y
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.player_2).startAnimation(fluid)
                    touched = false
                }
            }
        }
        if (v === findViewById<ImageView>(R.id.player_3)) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touched = true
                MotionEvent.ACTION_MOVE -> if (touched) {
                    x = event.rawX - findViewById<ImageView>(R.id.player_3).width / 2
                    y = event.rawY - (findViewById<ImageView>(R.id.player_3).height * 3 / 9)
                    findViewById<ImageView>(R.id.player_3).x = x
                    findViewById<ImageView>(R.id.player_3).y = y
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.player_3).startAnimation(fluid)
                    touched = false
                }
            }
        }
        if (v === findViewById<ImageView>(R.id.player_4)) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touched = true
                MotionEvent.ACTION_MOVE -> if (touched) {
                    x = event.rawX - findViewById<ImageView>(R.id.player_4).width / 2
                    y = event.rawY - (findViewById<ImageView>(R.id.player_4).height * 3 / 9)
                    findViewById<ImageView>(R.id.player_4).x = x
                    findViewById<ImageView>(R.id.player_4).y = y
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.player_4).startAnimation(fluid)
                    touched = false
                }
            }
        }
        // When number is exactly "5", player_5 does not move: a press shows a toast, and the
        // release flashes players 5 to 10 with the fixed marker and label. Any other count lets it
        // be dragged.
        if (v === findViewById<ImageView>(R.id.player_5)) {
            if(number=="5"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        Toast.makeText(this,  R.string.error_5_player, Toast.LENGTH_LONG).show()
                        touched = true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_5).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_6).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_7).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_8).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = false
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_5).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_5).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_5).x = x
                        findViewById<ImageView>(R.id.player_5).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_5).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // When number is exactly "6", a press on player_6 flashes it, players 7 to 10 and the
        // fixed marker and label, and shows a toast, with no drag; any other count lets it be
        // dragged.
        if (v === findViewById<ImageView>(R.id.player_6)) {
            if(number=="6"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        findViewById<ImageView>(R.id.player_6).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_7).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_8).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = true
                        Toast.makeText(this, R.string.error_6_player, Toast.LENGTH_LONG).show()
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_6).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_6).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_6).x = x
                        findViewById<ImageView>(R.id.player_6).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_6).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // When number is exactly "7", a press on player_7 flashes players 7 to 10 and the fixed
        // marker and label and shows a toast, with no drag; otherwise it drags.
        if (v === findViewById<ImageView>(R.id.player_7)) {
            if(number=="7"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        findViewById<ImageView>(R.id.player_7).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_8).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = true
                        Toast.makeText(this, R.string.error_7_player, Toast.LENGTH_LONG).show()
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_7).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_7).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_7).x = x
                        findViewById<ImageView>(R.id.player_7).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_7).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // When number is exactly "8", a press on player_8 flashes players 8 to 10 and the fixed
        // marker and label and shows a toast, with no drag; otherwise it drags.
        if (v === findViewById<ImageView>(R.id.player_8)) {
            if(number=="8"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        findViewById<ImageView>(R.id.player_8).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = true
                        Toast.makeText(this, R.string.error_8_player, Toast.LENGTH_LONG).show()
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_8).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_8).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_8).x = x
                        findViewById<ImageView>(R.id.player_8).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_8).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // When number is exactly "9", a press on player_9 flashes players 9 and 10 and the fixed
        // marker and label and shows a toast, with no drag; otherwise it drags.
        if (v === findViewById<ImageView>(R.id.player_9)) {
            if(number=="9"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = true
                        Toast.makeText(this, R.string.error_9_player, Toast.LENGTH_LONG).show()
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_9).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_9).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_9).x = x
                        findViewById<ImageView>(R.id.player_9).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_9).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // When number is exactly "10", a press on player_10 flashes it and the fixed marker and
        // label and shows a toast, with no drag; otherwise it drags.
        if (v === findViewById<ImageView>(R.id.player_10)) {
            if(number=="10"){
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->{
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                        findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                        touched = true
                        Toast.makeText(this, R.string.error_10_player, Toast.LENGTH_LONG).show()
                    }
                }
            }else{
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->touched = true
                    MotionEvent.ACTION_MOVE -> if (touched) {
                        x = event.rawX - findViewById<ImageView>(R.id.player_10).width / 2
                        y = event.rawY - (findViewById<ImageView>(R.id.player_10).height * 3 / 9)
                        findViewById<ImageView>(R.id.player_10).x = x
                        findViewById<ImageView>(R.id.player_10).y = y
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<ImageView>(R.id.player_10).startAnimation(fluid)
                        touched = false
                    }
                }
            }
        }
        // The fixed player marker never moves; a press flashes it with its label and shows the
        // limit toast.
        if (v === findViewById<ImageView>(R.id.player_fixed)) {
            when (event.action) {
                MotionEvent.ACTION_DOWN ->{
                    findViewById<ImageView>(R.id.player_fixed).startAnimation(fluid)
                    findViewById<TextView>(R.id.player_label).startAnimation(fluid)
                    Toast.makeText(this, R.string.error_limit_player, Toast.LENGTH_LONG).show()
                    touched = true
                }
            }
        }
        // Matches only the tag currently held in textDialogTag; earlier tags still have this
        // listener but no longer match here.
        if (v == textDialogTag) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touched = true
                MotionEvent.ACTION_MOVE -> if (touched) {
                    // Example: a tag 340 px wide and 60 px high lands 20 px left of the finger and
                    // 61 px above it, so the text stays visible above the fingertip.
                    x = event.rawX - (textDialogTag!!.width / 17 )
                    y = event.rawY - (textDialogTag!!.height + 1)
                    textDialogTag!!.x = x
                    textDialogTag!!.y = y
                }
                MotionEvent.ACTION_UP -> {
                    textDialogTag!!.startAnimation(fluid)
                    touched = false
                    val note = getString(R.string.note_tag_1)
                    // The note quotes the text still held in the most recent tag dialog's input
                    // field, which is the name of the newest tag.
                    val labelDialog = tagDialog.findViewById<TextInputEditText>(R.id.input_tag)
                    Toast.makeText(this, note + labelDialog.text +getString(R.string.note_tag_2), Toast.LENGTH_SHORT).show()
                    xTag = textDialogTag!!.x
                    yTag = textDialogTag!!.y
                }
            }
        }
        // Returning true consumes every event, so the MOVE and UP events of a gesture keep coming
        // to this listener after the DOWN.
        return true
    }

    /**
     * Static state shared by every instance of the activity and kept across the restarts from
     * recreateFormation and deleteData. initSlider assigns mPager before the timer's runnable
     * first reads it.
     */
    companion object {
        private var currentPage = 0
        private var NUM_PAGES = 0
        private lateinit var mPager: ViewPager
    }
}
