package flipboard.service

import flipboard.iterators.Json
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable

/**
 * The client of the app's server, over the network monitor's HTTP client. Each call carries the
 * user's id and the install's id.
 */
class NetworkService {
    private val manager = FlipboardManager.instance

    val api: FlapNetwork = Retrofit.Builder()
            .baseUrl(manager.flapBaseUrl + "/")
            .client(manager.networkMonitor.httpClient.newBuilder().addInterceptor { chain ->
                val url = chain.request().url().newBuilder()
                        .setQueryParameter("userid", chain.request().url().queryParameter("userid") ?: manager.user.userId)
                        .addQueryParameter("udid", manager.udid)
                        .build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create(Json.getGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(FlapNetwork::class.java)

    val network: FlapNetwork get() = api

    val client: FlapNetwork get() = api

    /** The board behind section, as the first of the results. */
    fun boards(section: Section) = api.getBoards(section.boardId ?: section.remoteid)

    fun lengthenURL(url: String) = api.lengthenURL(url)

    /**
     * Fetches the newest version of each watched file.
     */
    val remoteWatchedFile: Observable<Unit>
        get() = Observable.fromCallable { manager.watchedFiles.values.forEach { it.load() } }
}
