/*
 * Publishes a shared NetworkUiState describing the current data connection: transport, cellular
 * subtype, Wi-Fi SSID and a telephony description. While the LiveData has active observers, it
 * listens for connectivity broadcasts and telephony service-state changes. Each service state is
 * cached and passed to updateDataServiceState, which picks a network type and calls
 * updateNetworkInfoField. That method fills the state from the active network and posts it.
 * Connectivity broadcasts re-run this path only after a service state has been cached.
 */
package app.network.telephony

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.NetworkRegistrationInfo
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import androidx.lifecycle.LiveData
import app.network.model.NetworkType
import app.network.model.NetworkUiState
import app.permissions.PermissionsManager
import common.telephony.TelephonyUtils
import sdk.config.ConfigManager
import sdk.device.DeviceApi
import sdk.device.telephony.nr.NrStateRegexMatcher

class TelephonyNetworkLiveData(
    private val context: Context,
    private val mTelephonyManager: TelephonyManager?,
    private val mConnectivityManager: ConnectivityManager?,
    private val mWifiManager: WifiManager?,
    private val nrStateRegexMatcher: NrStateRegexMatcher,
    configManager: ConfigManager,
    deviceApi: DeviceApi,
    networkUiState: NetworkUiState,
    permissionsManager: PermissionsManager
) :
    LiveData<NetworkUiState>() {

    /**
     * Last non-null service state from the listener; until the first callback it is null, so
     * connectivity broadcasts cause no update.
     */
    private var mServiceState: ServiceState? = null
    private val mNrStateRegex: String?
    private val uiState = networkUiState
    private val permissionsManager = permissionsManager

    private val mConnectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only broadcasts that carry a NetworkInfo extra trigger a refresh, and that refresh
            // reuses the cached service state.
            if (intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO) != null) {
                mServiceState?.let {
                    updateDataServiceState(it)
                }
            }
        }
    }

    private val mPhoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        @SuppressLint("NewApi")
        override fun onServiceStateChanged(serviceState: ServiceState?) {
            super.onServiceStateChanged(serviceState)
            if (serviceState != null) {
                mServiceState = serviceState
                updateDataServiceState(serviceState)
            }
        }
    }

    private fun updateDataServiceState(serviceState: ServiceState?) {
        // The NR state is matched from the service state using the configured pattern, which may
        // be null.
        val nrState = nrStateRegexMatcher.matchNrState(serviceState, mNrStateRegex)
        if (mTelephonyManager != null) {
            // A connected NR state is reported as 5G regardless of the data network type
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && nrState == NetworkRegistrationInfo.NR_STATE_CONNECTED) {
                updateNetworkInfoField(
                    TelephonyUtils.describe(mTelephonyManager),
                    TelephonyManager.NETWORK_TYPE_NR
                )
            } else if (!permissionsManager.apiLevelChecker.needsRuntimePermissions() || permissionsManager.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                // On N and later dataNetworkType is used; older levels fall back to networkType.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    updateNetworkInfoField(
                        TelephonyUtils.describe(mTelephonyManager),
                        mTelephonyManager.dataNetworkType
                    )
                } else {
                    updateNetworkInfoField(
                        TelephonyUtils.describe(mTelephonyManager),
                        mTelephonyManager.networkType
                    )
                }
            } else {
                // -1 keeps the subtype taken from the active network
                updateNetworkInfoField(
                    TelephonyUtils.describe(mTelephonyManager),
                    -1
                )
            }
        }
    }

    /**
     * Registration here is undone in onInactive, so the two must stay paired or unregisterReceiver
     * fails on an unknown receiver.
     */
    override fun onActive() {
        val filter =
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(mConnectivityReceiver, filter)

        // Service-state events are handled by the listener above, and data-connection events reach
        // the default PhoneStateListener callback.
        mTelephonyManager?.listen(
            mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    or PhoneStateListener.LISTEN_SERVICE_STATE
        )
    }

    override fun onInactive() {
        context.unregisterReceiver(mConnectivityReceiver)
        mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
    }


    /**
     * The regex is read once at construction, so later config changes are not seen by this
     * instance.
     */
    init {
        mNrStateRegex = configManager.config.nrStateRegex
    }


    @SuppressLint("MissingPermission")
    fun updateNetworkInfoField(info: String, networkType: Int) {
        val activeNetworkInfo: NetworkInfo? = mConnectivityManager?.activeNetworkInfo

        // A missing manager or no active network gives null and lands in the else branch, the same
        // as any disconnected state.
        when (activeNetworkInfo?.state) {
            NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING -> {
                if (activeNetworkInfo!!.type ==
                    ConnectivityManager.TYPE_WIFI
                ) {
                    uiState.updateNetworkType(NetworkType.WIFI)
                    uiState.transport = TRANSPORT_WIFI
                    uiState.subtype = -1
                } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    uiState.updateNetworkType(NetworkType.MOBILE)
                    uiState.transport =
                        TRANSPORT_CELLULAR
                    uiState.subtype = activeNetworkInfo.subtype
                } else {
                    uiState.updateNetworkType(NetworkType.NONE)
                    uiState.transport = -1
                    uiState.subtype = -1
                }
            }
            else -> {
                uiState.updateNetworkType(NetworkType.NONE)
                uiState.transport = -1
                uiState.subtype = -1
            }
        }



        // A non-negative type overrides the subtype set above; for example, a mobile network with
        // an LTE subtype plus NETWORK_TYPE_NR ends with the NR subtype, while -1 keeps the LTE
        // subtype. The override also applies when the active network is Wi-Fi.
        if (networkType > -1) {
            uiState.subtype = networkType
        }

        if (mWifiManager != null) {
            val wifiInfo = mWifiManager.connectionInfo
            // A null SSID becomes empty, and surrounding quotes are stripped.
            var ssid = wifiInfo.ssid ?: ""
            ssid = ssid.replace("\"", "")
            uiState.ssid = ssid
        }
        uiState.info = info

        // postValue allows calls from any thread; several posts before the main thread runs
        // deliver only the last one. The same instance is posted each time.
        postValue(uiState)
    }
}
