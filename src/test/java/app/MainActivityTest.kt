/*
 * Runs MainActivity under Robolectric with shadowed telephony, connectivity and Wi-Fi services and
 * checks the text the screen shows. Tests change the active network, service state or permission,
 * idle the main looper through screen() and compare the shown NetworkUiState text. In setUp the
 * data network type is LTE (13) and the active network's subtype is HSPA (10), so a test can tell
 * which source supplied the subtype.
 */
package app

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import sdk.config.Config
import sdk.device.telephony.nr.NrStateRegexMatcher

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity takes its services from this same application, so the shadows set here change
     * what it reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        telephony.setNetworkOperatorName("Acme")
        // With the operator name, this gives the info text Acme (00101).
        telephony.setNetworkOperator("00101")
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA)
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
        // setup() runs create, start and resume, so the observer is registered before each test.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun networkInfo(type: Int, subtype: Int) =
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED)

    private fun connect(type: Int, subtype: Int) = connectivity.setActiveNetworkInfo(networkInfo(type, subtype))

    /**
     * The matcher reads only toString, so overriding it lets a test choose the text the NR regex
     * sees.
     */
    private fun state(text: String = "nrState=NONE") = object : ServiceState() {
        override fun toString() = text
    }

    private fun broadcast() = app.sendBroadcast(
        Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo(ConnectivityManager.TYPE_WIFI, 0))
    )

    /**
     * A null state keeps the last service state, so only other changes such as a broadcast show;
     * idling delivers posts, and the TextView is the content view's first child.
     */
    private fun screen(serviceState: ServiceState? = state()): String {
        serviceState?.let { telephony.setServiceState(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return (controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun showsTheNetworkState() {
        // transport=0 is TYPE_MOBILE, and subtype=13 is the LTE data network type set in setUp.
        assertEquals("NetworkUiState(networkType=MOBILE, transport=0, subtype=13, ssid=Home, info=Acme (00101))", screen())
    }

    @Test
    fun classifiesWifiOnAServiceStateChange() {
        connect(ConnectivityManager.TYPE_WIFI, 0)
        assertEquals("NetworkUiState(networkType=WIFI, transport=1, subtype=13, ssid=Home, info=Acme (00101))", screen())
    }

    @Test
    fun connectedNrStateIsReportedAsNr() {
        // A CONNECTED NR state turns the subtype into NETWORK_TYPE_NR, which is 20.
        assertEquals("subtype=20", Regex("subtype=\\d+").find(screen(state("a nrState=CONNECTED b")))?.value)
    }

    @Test
    fun connectivityBroadcastRefreshesFromTheLastServiceState() {
        screen()
        connect(ConnectivityManager.TYPE_WIFI, 0)
        broadcast()
        assertTrue(screen(null).startsWith("NetworkUiState(networkType=WIFI"))
    }

    @Test
    fun stoppedScreenGetsNoMoreChanges() {
        screen()
        controller.stop()
        telephony.setServiceState(state())
        broadcast()
        assertTrue("nothing is posted", shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun branchesTheJobsRestOn() {
        broadcast()
        // An empty text means nothing was posted: a broadcast alone shows nothing until a service
        // state has been seen.
        assertEquals("a broadcast before any service state", "", screen(null))
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        assertTrue("without READ_PHONE_STATE, the active network's subtype", screen().contains("subtype=10,"))
        // An Ethernet network and no active network both give NONE with transport and subtype at
        // -1.
        for (info in listOf(networkInfo(ConnectivityManager.TYPE_ETHERNET, 0), null)) {
            connectivity.setActiveNetworkInfo(info)
            assertTrue(screen().startsWith("NetworkUiState(networkType=NONE, transport=-1, subtype=-1,"))
        }
    }

    @Test
    fun matcherRules() {
        val matcher = NrStateRegexMatcher()
        val regex = Config().nrStateRegex
        assertEquals(NetworkRegistrationInfo.NR_STATE_CONNECTED, matcher.matchNrState(state("a nrState=CONNECTED b"), regex))
        assertEquals(NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED, matcher.matchNrState(state("nrState=NOT_RESTRICTED"), regex))
        // LTE is not one of the four NR state names, so it maps to null.
        assertNull(matcher.matchNrState(state("nrState=LTE"), regex))
        assertNull(matcher.matchNrState(state("mode=LTE"), regex))
        assertNull(matcher.matchNrState(state(), null))
    }
}
