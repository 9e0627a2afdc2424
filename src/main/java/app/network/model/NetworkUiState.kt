package app.network.model

/** The network state that TelephonyNetworkLiveData posts; new, it says no network. */
data class NetworkUiState(
    private var networkType: NetworkType = NetworkType.NONE,
    var transport: Int = -1,
    var subtype: Int = -1,
    var ssid: String = "",
    var info: String = ""
) {
    fun updateNetworkType(networkType: NetworkType) {
        this.networkType = networkType
    }
}
