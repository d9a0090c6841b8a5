/*
 * Looks up the device's active network and sorts it as wifi or mobile. Both checks accept null,
 * which they answer with false.
 */
package flipboard.toolbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtil {
    @JvmStatic
    fun getActiveNetworkInfo(context: Context): NetworkInfo? =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    /**
     * A network that exists but is not connected counts as neither wifi nor mobile.
     */
    @JvmStatic
    fun isWifi(info: NetworkInfo?) = info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI

    @JvmStatic
    fun isMobile(info: NetworkInfo?) = info?.isConnected == true && info.type == ConnectivityManager.TYPE_MOBILE
}
