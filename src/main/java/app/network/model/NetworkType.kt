/*
 * The connection kind a NetworkUiState reports; new states start as NONE.
 */
package app.network.model

enum class NetworkType { WIFI, MOBILE, NONE }
