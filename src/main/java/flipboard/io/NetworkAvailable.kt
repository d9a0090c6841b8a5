/*
 * Event that NetworkMonitor publishes when networking is usable; it flags Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean) : NetworkEvent()
