/*
 * Runs a full-screen camera scanner that turns a decoded product barcode, or one typed into a
 * bottom-sheet field, into a launch of TransitionClass carrying that code. The decode callback and
 * the manual-entry path both store the code in lastText before goToDetails reads it, and lastText
 * also acts as the duplicate-scan guard until the sheet is next hidden. A 15-second timer posted
 * in onCreate expands the sheet for manual entry unless a scan result, the trouble-scanning menu
 * item or destruction cancels it first. Torch, beep and autofocus choices are read from the
 * "PREFS" store at start and written back each time the user toggles them.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

import java.util.Arrays

class ScanActivity : AppCompatActivity() {

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * These mirror the "flash", "ring" and "focus" preferences; onCreate loads them, and the
     * toggles flip them together with the stored values.
     */
    private var mFlash: Boolean = false
    private var mRing: Boolean = false
    private var mAutofocus: Boolean = false

    private lateinit var handler: Handler
    /**
     * Holds the code last handed to goToDetails, or is empty when there is none; a decode equal to
     * it is ignored, so holding one barcode in front of the camera opens the details only once.
     */
    private var lastText: String = ""

    private lateinit var beepManager: BeepManager

    private lateinit var prefs: SharedPreferences
    private lateinit var prefsFragment: SharedPreferences
    /**
     * Reassigned from prefs.edit() at each toggle, so each change is committed by its own apply()
     * call.
     */
    private lateinit var editor: SharedPreferences.Editor

    private lateinit var myFunctions: MyFunctions

    private lateinit var popup: PopupMenu


    /**
     * Reads lastText at call time, so callers must assign it first; the code travels as the
     * "produit_code" string extra.
     */
    private fun goToDetails() {
        val bundle = Bundle()
        val intent = Intent(this@ScanActivity, TransitionClass::class.java)

        bundle.putString("produit_code", lastText)
        intent.putExtras(bundle)

        startActivity(intent)
    }

    private fun showAllViews() {
        val barcodeField: EditText = findViewById(R.id.quickView_searchByBarcode)
        barcodeField.visibility = View.VISIBLE
    }

    /**
     * Hides both the barcode field and the slide-up indicator, while showAllViews restores only
     * the field.
     */
    private fun hideAllViews() {
        val barcodeField: EditText = findViewById(R.id.quickView_searchByBarcode)
        barcodeField.visibility = View.GONE

        val slideUpIndicator: View = findViewById(R.id.quickView_slideUpIndicator)
        slideUpIndicator.visibility = View.GONE
    }


    override fun onPause() {
        super.onPause()
        // Stops the camera preview while the screen is not in the foreground; onResume starts it
        // again.
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).pause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen left before the 15-second switch to manual entry drops it.
        handler.removeCallbacks(runnable)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, whether focus is gained or lost, and reapplies full-screen
        // mode each time.
        hideSystemUI()
    }

    private fun hideSystemUI() {
        val decorView = window.decorView
        // Sticky immersive mode is only available from KitKat; older versions get plain
        // full-screen, which the listener in onCreate has to reapply when the bars come back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        actionBar?.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        //Get Shared Preferences
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        prefsFragment = getSharedPreferences("betweenFragments", Context.MODE_PRIVATE)
        actionBar?.hide()

        myFunctions = MyFunctions(this)

        val decorView = window.decorView
        // If the system clears the fullscreen flag, for example when the user reveals the bars,
        // the flags are set again at once.
        decorView.setOnSystemUiVisibilityChangeListener {
            if ((it and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUI()
            }
        }

        findViewById<ImageView>(R.id.toggle_flash).setOnClickListener {
            toggleFlash()
        }

        findViewById<ImageView>(R.id.button_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.button_more).setOnClickListener {
            moreSettings()
        }

        // Offer manual entry if nothing gets scanned within 15 seconds
        handler = Handler()
        // A Handler created here binds to the main thread's looper, so the runnable runs on the UI
        // thread where it may touch views; callback, showEdit and onDestroy can cancel it.
        handler.postDelayed(runnable, 15000L)

        // Only the release of Enter submits the typed code and is consumed; the key-down and all
        // other keys return false, so the field still handles them.
        findViewById<EditText>(R.id.quickView_searchByBarcode).setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER){
                if (event.action == KeyEvent.ACTION_UP) {
                    getProduct()
                    return@OnKeyListener true
                }
            }
            false
        })


        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.quick_view))
        // The sheet starts hidden and is expanded only by the timer or by showEdit.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            //Forget the last scanned code once the sheet is hidden, so it can be scanned again.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    lastText = ""
                }
            }

            //Show the barcode field while the sheet slides between its collapsed and hidden positions.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // For example, an offset of -0.5, halfway to hidden, shows the field, while
                // offsets from -0.01 up to 0 leave it as it is.
                if (slideOffset < -0.01f) {
                    showAllViews()
                }
            }
        })


        // Get Switch Preferences
        mRing = prefs.getBoolean("ring", false)
        // With nothing stored yet, the defaults are flash off, beep off and autofocus on.
        mFlash = prefs.getBoolean("flash", false)
        mAutofocus = prefs.getBoolean("focus", true)

        // The menu is inflated once here so that onCreate can tick its items from the stored
        // preferences before it is ever shown.
        popup = PopupMenu(this, findViewById(R.id.button_more))
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.popup_menu, popup.menu)

        // The decoder looks only for these nine one-dimensional formats; any other symbology, QR
        // codes included, is not decoded.
        val formats = Arrays.asList(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF)

        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.decoderFactory = DefaultDecoderFactory(formats)

        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).setStatusText(null)  //Hide the status text
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.cameraSettings.requestedCameraId = 0 //Select Rear Camera on device

        //Camera Settings determined by user
        if(mFlash) {
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner) .setTorchOn()
            findViewById<ImageView>(R.id.toggle_flash).setImageResource(R.drawable.ic_flash_on)
        }
        if (mRing) {
            val itemRing = popup.menu.findItem(R.id.toggleBeep)
            itemRing.isChecked = true
        }


        val cameraSettings = findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.cameraSettings
        // Autofocus is set on the camera settings before the camera is first opened in onResume,
        // so the first session already uses the stored choice.
        if(mAutofocus) {
            cameraSettings.isAutoFocusEnabled = true
            val itemFocus = popup.menu.findItem(R.id.toggleAutofocus)
            itemFocus.isChecked = true

        } else {
            cameraSettings.isAutoFocusEnabled = false
        }

        // decodeContinuous keeps calling callback after each decode rather than stopping at the
        // first one, which is why callback filters repeats through lastText.
        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).decodeContinuous(callback) //Initialize the barcode scanner

        beepManager = BeepManager(this)

    }

    private fun past() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        try {
            // Gets the clipboard data from the clipboard
            val clip = clipboard.primaryClip
            val item = clip!!.getItemAt(0)
            val pastedText = item.text

            findViewById<EditText>(R.id.quickView_searchByBarcode).setText(pastedText)

        } catch (e: Exception) {

        }
    }


    // Read text from clipboard into the barcode field
    private fun readFromClipboard() {
        // Get the clipboard system service
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

        // If clipboard has primary clip, description and text/plain mimetype
        if (clipboard.hasPrimaryClip()) {

            // Get the description of the clip
            val description: ClipDescription = clipboard.getPrimaryClipDescription()!!
            val clip: ClipData = clipboard.getPrimaryClip()!!

            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                findViewById<EditText>(R.id.quickView_searchByBarcode).setText(clip.getItemAt(0).text)

            }
        }
    }

    private fun getProduct() {

        val productCode = findViewById<EditText>(R.id.quickView_searchByBarcode).text.toString()

        // Codes of two characters or fewer, including an empty field, are rejected with a toast;
        // this also guarantees the three characters that substring needs below.
        if (productCode.length <= 2) {

            Toast.makeText(this, getString(R.string.txtBarcodeNotValid), Toast.LENGTH_SHORT).show()

        } else {

            // Reject codes with the 977, 978 or 979 prefix
            val prefix = productCode.substring(0, 3)
            // prefix is exactly three characters, so each contains check is an equality test; for
            // example 9780306406157 gives 978 and is refused, while 5012345678900 gives 501 and
            // passes.
            if (prefix.contains("977") || prefix.contains("978") || prefix.contains("979")) {
                findViewById<EditText>(R.id.quickView_searchByBarcode).requestFocus()
                Toast.makeText(this, getString(R.string.txtBarcodeNotValid), Toast.LENGTH_SHORT).show()
                return
            }

            lastText = productCode
            goToDetails()

            // Unlike a camera scan, a typed code closes the scanner after the details screen is
            // launched.
            finish()

        }

    }


    /**
     * Property initializers run when the activity is constructed, so this runnable already exists
     * when onCreate posts it.
     */
    private val runnable = Runnable { // Switch to manual barcode entry
        // hideAllViews also hides the field, so the field is made visible again below; the net
        // effect is a visible, focused field and no slide-up indicator.
        hideAllViews()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<EditText>(R.id.quickView_searchByBarcode).visibility = View.VISIBLE
        findViewById<EditText>(R.id.quickView_searchByBarcode).requestFocus()
    }

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult?) {

            // Any decode cancels the manual-entry timer, even one that is rejected below as a
            // duplicate.
            handler.removeCallbacks(runnable)

            // prevent duplicate scans
            if (result?.text == null || result.text == lastText) { return }

            //Barcode successfully scanned, open the product details.
            if(mRing) {
                // Beeps only for a new code, since null and duplicate results have already
                // returned.
                beepManager.playBeepSound() //Play a confirmation beep
            }
            lastText = result.text

            // The scanner is not finished here, so on return lastText is still set and the same
            // barcode stays ignored until the sheet is next hidden.
            goToDetails()

        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
            //Required to implement the callback interface, otherwise we'd just use BarcodeView directly.
        }
    }

    private fun toggleCamera() {
        val barcodeScanner = findViewById<DecoratedBarcodeView>(R.id.barcode_scanner)
        //Get Current Camera Selection
        val cameraSettings = barcodeScanner.barcodeView.cameraSettings

        // The preview is paused before the id changes and resumed afterwards, so it restarts with
        // the new settings.
        if (barcodeScanner.barcodeView.isPreviewActive) {
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).pause() //Pause if preview is currently running.
        }

        //Switch Camera
        if (cameraSettings.requestedCameraId == 0) {
            cameraSettings.requestedCameraId = 1
        } else {
            cameraSettings.requestedCameraId = 0
        }
        barcodeScanner.barcodeView.cameraSettings = cameraSettings

        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).resume()
    }

    private fun toggleFlash() {
        //Switch the torch and store the new state.
        editor = prefs.edit()
        // mFlash decides the direction; the torch, the icon and the stored "flash" value are
        // changed in the same branch so all three stay in agreement.
        if (mFlash) {
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner) .setTorchOff()
            mFlash = false
            findViewById<ImageView>(R.id.toggle_flash).setImageResource(R.drawable.ic_flash_off)
            editor.putBoolean("flash", false)
        } else {
            findViewById<DecoratedBarcodeView>(R.id.barcode_scanner) .setTorchOn()
            mFlash = true
            findViewById<ImageView>(R.id.toggle_flash).setImageResource(R.drawable.ic_flash_on)
            editor.putBoolean("flash", true)
        }
        // apply() writes to disk asynchronously, and the next onCreate reads this value to switch
        // the torch on at start.
        editor.apply()
    }

    private fun moreSettings() {
        // The listener is set again on each open before show(); it returns true, so every item
        // click counts as handled.
        popup.setOnMenuItemClickListener { item ->

            // Set internal variables according to new preferences
            when (item.itemId) {
                R.id.troubleScanning -> {
                    showEdit()
                }
                R.id.toggleAutofocus -> {
                    // Follows the same pause, change and resume sequence as toggleCamera; resume
                    // runs even when the preview was not active before.
                    if (findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.isPreviewActive) {
                        findViewById<DecoratedBarcodeView>(R.id.barcode_scanner) .pause()
                    } //Pause if preview is currently running.
                    editor = prefs.edit()

                    val cameraSettings = findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.cameraSettings
                    if(mAutofocus) {
                        mAutofocus = false
                        cameraSettings.isAutoFocusEnabled = false
                        item.isChecked = false
                        editor.putBoolean("focus", false)
                    } else {
                        mAutofocus = true
                        cameraSettings.isAutoFocusEnabled = true
                        item.isChecked = true
                        editor.putBoolean("focus", true)
                    }
                    findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView.cameraSettings = cameraSettings
                    findViewById<DecoratedBarcodeView>(R.id.barcode_scanner) .resume()
                    editor.apply()
                }
                // Only the flag, the tick and the stored value change here; callback checks mRing
                // at each new decode.
                R.id.toggleBeep -> {
                    editor = prefs.edit()
                    if(mRing) {
                        mRing = false
                        item.isChecked = false
                        editor.putBoolean("ring", false)
                    } else {
                        mRing = true
                        item.isChecked = true
                        editor.putBoolean("ring", true)
                    }
                    editor.apply()
                }
                R.id.toggleCamera -> {
                    toggleCamera()
                }
            }

            true
        }

        popup.show() //showing popup menu
    }


    private fun showEdit() {

        // Cancels the timer so that it cannot reopen the sheet later while the user is typing.
        handler.removeCallbacks(runnable)

        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        findViewById<ConstraintLayout>(R.id.quick_view).setOnClickListener(null)

        // The field is emptied so that getProduct reads only what the user types next.
        findViewById<EditText>(R.id.quickView_searchByBarcode).setText(null)
        findViewById<EditText>(R.id.quickView_searchByBarcode).visibility = View.VISIBLE
        findViewById<EditText>(R.id.quickView_searchByBarcode).requestFocus()


    }

}
