package common.telephony

import android.telephony.TelephonyManager

object TelephonyUtils {
    /** The network operator's name and its MCC+MNC code, such as `Acme (00101)`. */
    fun describe(telephonyManager: TelephonyManager) =
        "${telephonyManager.networkOperatorName} (${telephonyManager.networkOperator})"
}
