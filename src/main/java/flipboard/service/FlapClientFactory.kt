/*
 * Factory object that creates a new NetworkService on each invocation.
 */
package flipboard.service

object FlapClientFactory: Function0<NetworkService> {
    override fun invoke() = NetworkService()
}
