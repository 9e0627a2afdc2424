package sdk.device.telephony.nr

import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState

class NrStateRegexMatcher {
    /**
     * Finds [regex] in the service state's text and returns the NR state that its first group
     * names as a `NetworkRegistrationInfo.NR_STATE_` value, or null.
     */
    fun matchNrState(serviceState: ServiceState?, regex: String?): Int? {
        if (serviceState == null || regex == null) return null
        return when (Regex(regex).find(serviceState.toString())?.groupValues?.get(1)) {
            "NONE" -> NetworkRegistrationInfo.NR_STATE_NONE
            "RESTRICTED" -> NetworkRegistrationInfo.NR_STATE_RESTRICTED
            "NOT_RESTRICTED" -> NetworkRegistrationInfo.NR_STATE_NOT_RESTRICTED
            "CONNECTED" -> NetworkRegistrationInfo.NR_STATE_CONNECTED
            else -> null
        }
    }
}
