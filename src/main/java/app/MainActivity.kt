/*
 * Shows each NetworkUiState posted by a TelephonyNetworkLiveData, built from the application's
 * telephony, connectivity and Wi-Fi services, as text in one TextView. onCreate builds both,
 * onStart attaches the observer and onStop detaches it, so updates reach the screen only while it
 * is started.
 */
package app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.TextView
import androidx.lifecycle.Observer
import app.network.model.NetworkUiState
import app.network.telephony.TelephonyNetworkLiveData
import app.permissions.PermissionsManager
import sdk.config.ConfigManager
import sdk.device.DeviceApi
import sdk.device.telephony.nr.NrStateRegexMatcher

/** The launcher screen: shows the latest posted network state. */
class MainActivity : Activity() {
    private lateinit var textView: TextView
    private lateinit var networkLiveData: TelephonyNetworkLiveData
    /**
     * Puts the state's generated toString in the view; it runs only after onStart registers it, by
     * which time onCreate has set textView.
     */
    private val observer = Observer<NetworkUiState> { textView.text = it.toString() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textView = TextView(this)
        setContentView(textView)
        val app = applicationContext
        networkLiveData = TelephonyNetworkLiveData(
            app,
            app.getSystemService(TelephonyManager::class.java),
            app.getSystemService(ConnectivityManager::class.java),
            app.getSystemService(WifiManager::class.java),
            NrStateRegexMatcher(),
            ConfigManager(),
            DeviceApi(),
            NetworkUiState(),
            PermissionsManager(app)
        )
    }

    override fun onStart() {
        super.onStart()
        networkLiveData.observeForever(observer)
    }

    override fun onStop() {
        // observeForever ignores the lifecycle, so without this removal a stopped screen would
        // keep receiving posts.
        networkLiveData.removeObserver(observer)
        super.onStop()
    }
}
