/*
 * Shows the main menu, where each button opens one screen. Only the scan button has a condition:
 * when the camera is granted it opens ScanActivity, and otherwise it asks for the permission and
 * does nothing more. The answer comes back in onRequestPermissionsResult, which opens the scanner
 * only when the first result is a grant. So this screen only starts the scanner after the camera
 * has been granted.
 */
package deen.app.mrschak.myhalalscanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import deen.app.mrschak.myhalalscanner.classes.AllMyStatics
import deen.app.mrschak.myhalalscanner.information.InformationActivity
import deen.app.mrschak.myhalalscanner.scan.ScanActivity
import deen.app.mrschak.myhalalscanner.scan.historic.HistoyiqueScanActivity
import deen.app.mrschak.myhalalscanner.search.SearchMenu

/**
 * The main menu: one button for each screen. Scanning asks for the camera first.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must come first: BaseActivity applies the theme and fills prefs there,
        // before setContentView inflates the layout.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setToolBarTitle(getString(R.string.app_name))

        findViewById<Button>(R.id.btn_scan).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(this, ScanActivity::class.java))
            } else {
                // The request code lets onRequestPermissionsResult recognise this answer. Nothing
                // is started here; the dialog's result decides.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), AllMyStatics.MY_PERMISSIONS_REQUEST_CAMERA)
            }
        }
        // The other buttons start their screens directly, with no permission check.
        findViewById<Button>(R.id.btn_search).setOnClickListener { startActivity(Intent(this, SearchMenu::class.java)) }
        findViewById<Button>(R.id.btn_history).setOnClickListener { startActivity(Intent(this, HistoyiqueScanActivity::class.java)) }
        findViewById<Button>(R.id.btn_information).setOnClickListener { startActivity(Intent(this, InformationActivity::class.java)) }
        findViewById<Button>(R.id.btn_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is empty when the request is cancelled, so its size is checked before index
        // 0 is read. A denial does nothing, and pressing scan again asks again.
        if (requestCode == AllMyStatics.MY_PERMISSIONS_REQUEST_CAMERA
            && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The scanner opens straight after a grant, so the user does not have to press scan a
            // second time.
            startActivity(Intent(this, ScanActivity::class.java))
        }
    }
}
