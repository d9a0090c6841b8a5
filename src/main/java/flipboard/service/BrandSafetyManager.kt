package flipboard.service

import flipboard.model.BrandSafetyKeys
import flipboard.toolbox.subscribeOnIo
import okhttp3.Request
import rx.Observable

/**
 * Fetches an advertiser's brand-safety keys from the url its ad names, through the brand-safety
 * client's cache.
 */
object BrandSafetyManager {
    @JvmStatic
    fun getBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> =
            Observable.just(AdNetworkManager.brandSafetyClient.newCall(Request.Builder().url(url).build()))
                    .subscribeOnIo()
                    .map(AdNetworkManager.BrandSafetyKeysFetcher)
}
