package flipboard.io

/**
 * Published by NetworkMonitor when the network may have become usable or unusable.
 */
sealed class NetworkEvent

class NetworkUnavailable : NetworkEvent()
