package sdk.device

/** Taken by TelephonyNetworkLiveData, which calls nothing on it. */
class DeviceApi
