/*
 * Sets up one shared Picasso instance that downloads through an OkHttp client with its own disk
 * cache, and offers a fluent request type that loads images into views or fetches them as bitmaps,
 * bytes or response bodies. Callers get a builder from createBuilder, set options and a source
 * through chained setters, then call an into, bitmap or fetch method, which reads those options at
 * call time. When mobile data is restricted, a reachability check runs first; animated GIFs go
 * through Movie decoding; everything else becomes a Picasso request once the view has a positive
 * size. GIF loads share in-flight downloads and decoded movies through two maps guarded by the
 * gifWeakCache lock. The object's init block installs Picasso and, only once, deletes an older
 * cache folder, recording this in shared preferences.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.activities.BuildConfig
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.res.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.MapUtils
import flipboard.toolbox.createObservable
import flipboard.toolbox.events.SubscriberAdapter
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

object ImageManager {
    /**
     * Read from the animate_gifs preference when imageDownloadClient is first built, which the
     * init block forces; the preference defaults to the debug build flag.
     */
    private var isAnimateGifs: Boolean = false
    /**
     * Stays null until downloadCache is created; getDiskCacheStats returns null while it is null.
     */
    private var diskCacheDir: File? = null
    /**
     * Folder under the app cache dir that the init block deletes once; clearedCacheKey is the
     * preference flag that marks the deletion as done.
     */
    private var diskCacheName: String = "image_manager_disk_cache"
    private var clearedCacheKey: String = "has_cleared_old_glide_cache"
    /**
     * Picasso keeps only weak references to Target objects, so this set holds each pending
     * bitmap() target strongly until it loads, fails or is cancelled.
     */
    private val activeTargets: MutableSet<Target> = mutableSetOf()
    /**
     * Decoded GIF movies keyed by source URL, held weakly so memory can reclaim them; this map's
     * monitor also guards observableCache.
     */
    private val gifWeakCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * In-flight GIF download observables keyed by URL, so concurrent loads of one GIF share a
     * single download; an entry is removed when its last subscriber unsubscribes.
     */
    private val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    private val gifLog = Log.get("gif_loading")
    /**
     * The preference keeps its last two characters as a unit: "128MB" becomes "128", then max(32,
     * 128) * 1024 * 1024 = 134217728 bytes. Values below 32 are raised to 32 MB, and a value that
     * is not a number plus two characters makes toLong throw.
     */
    private val downloadCache: Cache by lazy {
        val appContext = FlipboardManager.instance.appContext
        val downloadDir = NetworkCache.resolveCacheDir(appContext, "image-download-cache")
        diskCacheDir = downloadDir
        val cacheSize = FlipboardManager.instance.sharedPreferences.getString("cache_size", "128MB").let { it.substring(0, it.length - 2) }.toLong()
        Cache(downloadDir, Math.max(32L, cacheSize) * 0x400 * 0x400)
    }
    /**
     * Derived from the shared network client, adding the download cache and two application
     * interceptors that run in the order added: DownloadInterceptor first, then the rebuild.
     */
    val imageDownloadClient: OkHttpClient by lazy {
        val okBuilder = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
        isAnimateGifs = FlipboardManager.instance.sharedPreferences.getBoolean("animate_gifs", BuildConfig.DEBUG)
        okBuilder.cache(downloadCache)
        okBuilder.interceptors().add(DownloadInterceptor())
        // Rebuilds each request from its own URL string before sending it
        okBuilder.addInterceptor(Interceptor { chain ->
            val request = chain.request()
            val url = request.url().toString()
            val keepAliveRequest = request.newBuilder().url(url).build()
            chain.proceed(keepAliveRequest)
        })
        okBuilder.build()
    }

    /**
     * Assigned in the init block before Picasso is built; clearMemoryCache empties it.
     */
    private var picassoMemoryCache: LruCache

    /**
     * One mutable instance per request: setters change fields and return this, and the into,
     * bitmap and fetch methods read the fields when called, so options set after a load do not
     * affect it.
     */
    private class ImageRequestImpl(private val context: Context) : ImageRequest {
        /**
         * The pairs are stored unchanged: resizeAuto gives 0 and -1, resizeWidth gives the width
         * and -1, and all are passed to ResizeTransformation only when hasResize is set.
         */
        private var resizeWidth: Int = 0
        private var resizeHeight: Int = -1
        private var hasResize: Boolean = false
        private var imageSource: ImageSource? = null
        private var placeholderResId: Int = 0
        private var placeholderDrawable: Drawable? = null
        private var scaleType: ImageView.ScaleType? = null
        private var useCenterInside: Boolean = false
        private var fadeIn: Boolean = true
        private var useArgb8888: Boolean = false
        private var mediaView: FLMediaView? = null
        private var disableGifFlag: Boolean = false
        private var skipOnDemandFlag: Boolean = false
        private var url: String? = null
        private var circle: Boolean = false

        /**
         * Resets the height to -1, so this call replaces an earlier resize(width, height).
         */
        override fun resizeWidth(width: Int): ImageRequest {
            hasResize = true
            resizeWidth = width
            resizeHeight = -1
            return this
        }

        override fun resize(width: Int, height: Int): ImageRequest {
            hasResize = true
            resizeWidth = width
            resizeHeight = height
            return this
        }

        override fun resizeAuto(): ImageRequest {
            hasResize = true
            resizeWidth = 0
            resizeHeight = -1
            return this
        }

        /**
         * A square resize; size(64) equals resize(64, 64).
         */
        override fun size(size: Int): ImageRequest = resize(size, size)

        override fun circleCrop(): ImageRequest {
            circle = true
            return this
        }

        override fun placeholder(resId: Int): ImageRequest = placeholderRes(resId)

        override fun centerCrop(): ImageRequest {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        override fun centerInside(): ImageRequest {
            useCenterInside = true
            return this
        }

        /**
         * FIT_CENTER makes applyResize skip the focus crop and use Picasso's centerInside instead
         * of centerCrop.
         */
        override fun fitCenter(): ImageRequest {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        /** A logo shows whole, its transparency kept. */
        override fun forLogo(): ImageRequest {
            useArgb8888 = true
            return fitCenter()
        }

        /** An item's image shows whole in a view sized to its ratio. */
        override fun forContentImage(): ImageRequest = fitCenter()

        /**
         * placeholderDrawable takes precedence over this resource id in showPlaceholder,
         * loadBitmap and loadGif; only ids above 0 are used.
         */
        override fun placeholderRes(resId: Int): ImageRequest {
            placeholderResId = resId
            return this
        }

        override fun placeholder(drawable: Drawable): ImageRequest {
            placeholderDrawable = drawable
            return this
        }

        override fun disableFade(): ImageRequest {
            fadeIn = false
            return this
        }

        override fun disableGif(): ImageRequest {
            disableGifFlag = true
            return this
        }

        override fun argb8888(): ImageRequest {
            useArgb8888 = true
            return this
        }

        /**
         * Lets a load go ahead on restricted mobile data without the reachability check and
         * on-demand placeholder.
         */
        override fun skipOnDemand(): ImageRequest {
            skipOnDemandFlag = true
            return this
        }

        /**
         * A null image clears the source; a URL set through load(String) remains as the fallback.
         */
        override fun load(image: Image?): ImageRequest {
            imageSource = image?.let { ImageData(it) }
            return this
        }

        override fun load(image: ValidImage?): ImageRequest {
            imageSource = image?.let { ValidImageInfo(it) }
            return this
        }

        /**
         * Does not clear imageSource, so the source's URLs still win and this URL is used only
         * when the source yields none.
         */
        override fun load(url: String?): ImageRequest {
            this.url = url
            return this
        }

        /**
         * Uses sourceUrl, the source's own URL rather than a size-fitted one; a source marked
         * still is never treated as a GIF, and a URL ending in /anim.gif gives the extension gif
         * and so true.
         */
        override fun isGif(): Boolean {
            return imageSource?.isStill != true && MimeTypeMap.getFileExtensionFromUrl(sourceUrl()) == "gif"
        }

        /**
         * Branches are tried in order: restricted mobile data with a media view, then the GIF
         * path, then an immediate load if laid out, else a wait for layout. In that last branch
         * every later layout change with a positive size calls loadBitmap again, for as long as
         * the bindTo subscription lasts.
         */
        override fun into(view: ImageView) {
            // mediaView is set only when called through into(FLMediaView), so a direct ImageView
            // call skips this.
            imageSource?.let({ mediaView?.setOriginalSize(it.originalWidth, it.originalHeight) })

            val imageUrl = displayUrl()
            val mediaView = mediaView
            if (imageUrl != null && mediaView != null && !skipOnDemandFlag && FlipboardManager.instance.networkMonitor.isMobileDataRestricted) {
                loadFromUrl(imageUrl, view, mediaView).subscribe(LogErrorSubscriber())
            } else if (ImageManager.isAnimateGifs && !disableGifFlag && mediaView != null && isGif()) {
                // A failed GIF decode or download falls back to a still Picasso load of the same
                // request; errors are only printed.
                loadGif(view).bindTo(view).onErrorResumeNext(loadWithPicasso(view)).subscribe(LogErrorSubscriber())
            } else if (view.width > 0 && view.height > 0) {
                loadBitmap(view, null)
            } else {
                RxView.layoutChangeEvents(view).filter(Func1<Any?, Boolean> { view.width > 0 && view.height > 0 }).doOnNext { loadBitmap(view, null) }.bindTo(view).subscribe()
            }
        }

        /**
         * Setting mediaView first enables the on-demand and GIF branches and visibility-based
         * priority in the shared path.
         */
        override fun into(mediaView: FLMediaView) {
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        /**
         * Emits the view once its image is set; a missing or blank URL shows the placeholder and
         * emits right away without any network call.
         */
        override fun intoObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val view = mediaView.getOrCreateImageView()

            val currentMediaView = this.mediaView
            val imageSource = imageSource
            if (imageSource != null && currentMediaView != null) {
                currentMediaView.setOriginalSize(imageSource.originalWidth, imageSource.originalHeight)
            }

            val imageUrl = displayUrl()
            if (imageUrl == null || imageUrl.isBlank()) {
                showPlaceholder(view)
                return Observable.just<View>(view)
            }

            if (currentMediaView != null && !skipOnDemandFlag && FlipboardManager.instance.networkMonitor.isMobileDataRestricted) {
                return loadFromUrl(imageUrl, view, currentMediaView)
            } else {
                return observeImage(view)
            }
        }

        /**
         * Checks on the io thread whether the URL can be fetched through the download client, then
         * continues on the main thread: if so it loads normally, else it shows the placeholder and
         * hands this request to the media view for a later on-demand load.
         */
        private fun loadFromUrl(imageUrl: String, view: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(imageUrl).subscribeOn(Schedulers.io()).map { url -> NetworkCache.isReachable(url, imageDownloadClient) }.observeOn(AndroidSchedulers.mainThread()).flatMap(Func1<Boolean, Observable<View>> { present ->
                if (present) {
                    observeImage(view)
                }
                else {
                    showPlaceholder(view)
                    mediaView.setOnDemandImageUrl(this)
                    Observable.just<View>(view)
                }
            })
        }

        /**
         * Same GIF test as into, so both entry points pick the same path.
         */
        private fun observeImage(view: ImageView): Observable<View> {
            if (isAnimateGifs && !disableGifFlag && mediaView != null && isGif()) {
                return loadGif(view).bindTo(view).onErrorResumeNext(loadWithPicasso(view))
            } else {
                return loadWithPicasso(view)
            }
        }

        /**
         * Precedence is placeholder drawable, then resource id above 0, then the source's first
         * dominant color, else the view is cleared.
         */
        private fun showPlaceholder(view: ImageView) {
            val imageSource = imageSource
            when {
                placeholderDrawable != null -> view.setImageDrawable(placeholderDrawable)
                placeholderResId > 0 -> view.setImageResource(placeholderResId)
                imageSource != null && imageSource.dominantColors.isNotEmpty() -> view.setImageDrawable(ColorDrawable(imageSource.dominantColors[0]))
                else -> view.setImageDrawable(null)
            }
        }

        /**
         * Ends the previous load's emitter on this view before starting, so an older subscriber
         * completes rather than waiting on a view that a newer load now owns.
         */
        private fun loadWithPicasso(view: ImageView): Observable<View> {
            val error: Exception? = if (displayUrl() == null) RuntimeException("No valid image to load") else null
            if (error != null) {
                return Observable.error(error)
            }

            // The tag holds the emitter of the latest load into this view.
            val lastSubscriber = view.getTag(R.id.image_load_subscriber_tag) as Emitter<View>?
            lastSubscriber?.onCompleted()
            var currentSubscriber: Emitter<View>? = null

            // The current size is checked first and layout changes cover a view not yet laid out;
            // take(1) starts exactly one Picasso load at the first positive size.
            return Observable.just(view).concatWith(RxView.layoutChanges(view).map { view }).filter(Func1<ImageView, Boolean> { it.width > 0 && it.height > 0 }).take(1).flatMap(Func1<ImageView, Observable<View>> {
                createObservable<View>(Emitter.BackpressureMode.NONE) {
                    emitter ->
                    currentSubscriber = emitter
                    view.setTag(R.id.image_load_subscriber_tag, emitter)
                    loadBitmap(it, emitter)
                }
            }).doOnUnsubscribe(Action0 {
                // The tag is cleared only if it still holds this load's emitter, so unsubscribing
                // an old load does not wipe a newer one's tag.
                if (currentSubscriber === view.getTag(R.id.image_load_subscriber_tag)) {
                    view.setTag(R.id.image_load_subscriber_tag, null)
                }
            }).bindTo(view)
        }

        /**
         * With an emitter, success emits the view and completes, while failure only completes, so
         * subscribers see an empty stream rather than an error. A null emitter makes the load
         * fire-and-forget.
         */
        private fun loadBitmap(view: ImageView, emitter: Emitter<View>?) {
            val imageSource = imageSource
            // The URL is chosen for the view's current size, and the priority is fixed when the
            // request is made.
            val creator = Picasso.with(context).load(urlFor(view.width, view.height)).priority(
                    priority())
            applyResize(view.width, view.height, creator)
            when {
                placeholderDrawable != null -> creator.placeholder(placeholderDrawable!!)
                placeholderResId > 0 -> creator.placeholder(placeholderResId)
                imageSource != null -> {
                    val dominantColors = imageSource.dominantColors
                    if (dominantColors.isNotEmpty()) {
                        creator.placeholder(ColorDrawable(dominantColors[0]))
                    }
                }
            }

            if (!fadeIn) {
                creator.noFade()
            }
            if (hasResize) {
                creator.transform(ResizeTransformation(resizeWidth, resizeHeight))
            }
            if (circle) {
                creator.transform(CircleCropTransformation())
            }

            // RGB_565 uses 2 bytes per pixel and ARGB_8888 uses 4: a 1000 x 1000 image takes about
            // 2 MB rather than 4 MB.
            creator.config(if (useArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            if (emitter != null) {
                creator.into(
                        view,
                        object : Callback {
                            override fun onSuccess() {
                                emitter.onNext(view)
                                emitter.onCompleted()
                            }

                            override fun onError() {
                                emitter.onCompleted()
                            }
                        })
            } else {
                creator.into(view, null)
            }
        }

        /**
         * A focus point with no explicit scale type uses FocusCropTransformation and needs
         * positive sizes; otherwise Picasso resizes only downward, with centerCrop by default and
         * centerInside for FIT_CENTER. For fetchBitmap, MAX_VALUE sizes with onlyScaleDown keep
         * the image's own size.
         */
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val imageSource = imageSource
            val focusPoint = imageSource?.focusPoint
            if (focusPoint != null && scaleType == null) {
                if (!(width > 0 && height > 0)) {
                    throw IllegalArgumentException("Invalid width or height " +
                            "$width x $height")
                }
                creator.transform(FocusCropTransformation(width, height, focusPoint))
            } else {
                creator.resize(width, height).onlyScaleDown()
                if (scaleType == null || scaleType === ImageView.ScaleType.CENTER_CROP) {
                    creator.centerCrop()
                } else if (scaleType === ImageView.ScaleType.FIT_CENTER) {
                    creator.centerInside()
                }
            }
        }

        /**
         * Without a media view the priority is NORMAL; otherwise it is HIGH when the media view is
         * visible to the user and LOW when not.
         */
        private fun priority(): Picasso.Priority {
            val view = mediaView
            if (view == null) {
                return Picasso.Priority.NORMAL
            } else if (view.isVisibleToUser) {
                return Picasso.Priority.HIGH
            } else {
                return Picasso.Priority.LOW
            }
        }

        /**
         * Shows the placeholder, resets progress to 0 and fetches the source's original URL. A
         * movie still in the weak cache is reused; otherwise the shared download observable for
         * that URL is joined or created.
         */
        private fun loadGif(view: ImageView): Observable<View> {
            if (placeholderDrawable != null) {
                view.setImageDrawable(placeholderDrawable)
            } else if (placeholderResId > 0) {
                view.setImageResource(placeholderResId)
            }

            val mediaView = mediaView
            if (mediaView != null) {
                mediaView.setDownloadProgress(0.0f)
            }
            // Creating the runnable tags the image view, marking this load as the owner of its
            // progress updates.
            val progressRunnable = if (mediaView != null) GifProgressRunnable(mediaView, view) else null
            val gifUrl = sourceUrl() ?: return Observable.error<View>(NullPointerException("gifUrl is null"))

            val drawableFromCache =
            synchronized(gifWeakCache, {
                // Each cache hit wraps the shared Movie in its own new MovieDrawable.
                gifWeakCache.get(gifUrl)?.get()?.let { MovieDrawable(it) }
            })

            val movie: Observable<out Drawable>
            if (drawableFromCache != null) {
                gifLog.debug("Already had drawable for url: %s", gifUrl)
                movie = Observable.just(drawableFromCache)
            } else {
                // The lock covers both lookup and insert, so two loads of one URL that start
                // together end up on the same observable.
                movie = synchronized(gifWeakCache, {
                    // The decode step captures the progress runnable of the load that created the
                    // observable, so later loads sharing it get no progress updates.
                    val createdObservable = observableCache[gifUrl] ?: NetworkCache.observeResponse(gifUrl, imageDownloadClient)
                            .subscribeOn(Schedulers.io())
                            .map { decodeGif(it!!, gifUrl, progressRunnable) }
                            .doOnUnsubscribe(Action0 {
                                synchronized(gifWeakCache, {
                                    observableCache.remove(gifUrl)
                                    gifLog.debug("Unsubscribed, removing observable, for url: %s, %d left", gifUrl, observableCache.size)
                                })
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .publish()
                            .refCount()
                    gifLog.debug("Caching observable for url: %s, %d cached", gifUrl, observableCache.size)
                    observableCache.put(gifUrl, createdObservable)
                    createdObservable
                })
            }
            // For each result the drawable is set on the view; an animation is started only when
            // both the media view and the view are visible, after telling any FlippingContainer
            // parent and setting progress to 1.
            return movie.doOnNext(Action1<Drawable> { result ->
                gifLog.debug("Got result for url: %s", gifUrl)
                view.setImageDrawable(result)
                if (result is Animatable) {
                    var isVisible = true
                    val currentMediaView = this.mediaView
                    if (currentMediaView != null) {
                        isVisible = currentMediaView.isVisibleToUser
                        val flippingContainer = ActivityUtils.findParent(currentMediaView, FlippingContainer::class.java)
                        flippingContainer?.onAnimatedContentLoaded()
                        currentMediaView.setDownloadProgress(1.0f)
                    }
                    if (isVisible && ActivityUtils.isVisible(view)) {
                        result.start()
                    }
                }
            }).map(Func1<Drawable, View> { view })
        }

        /**
         * Runs on the io thread. Each read adds to the byte count and reports bytesRead /
         * contentLength, e.g. 250000 of 1000000 gives 0.25, posted to the main thread.
         */
        private fun decodeGif(body: ResponseBody, url: String, progressRunnable: GifProgressRunnable?): MovieDrawable {
            val source = object : ForwardingSource(body.source()) {
                private var bytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    // End of stream returns -1, which is not added to the count.
                    bytesRead += if (read != -1L) read else 0
                    if (progressRunnable != null) {
                        val progress = bytesRead.toFloat() / body.contentLength()
                        if (progressRunnable.mediaView != null) {
                            val imageView = progressRunnable.imageView
                            // Progress is posted only while the view's tag still points at this
                            // runnable; once another load takes the view, both references are
                            // dropped so no further posts happen.
                            if (imageView != null && imageView.getTag(R.id.animated_gif_loading_tag) === progressRunnable) {
                                progressRunnable.progress = progress
                                FlipboardManager.instance.postOnMainThread(progressRunnable)
                            } else {
                                progressRunnable.mediaView = null
                                progressRunnable.imageView = null
                            }
                        }
                    }
                    return read
                }
            }
            val stream = source.buffer().inputStream()
            // Decoding pulls the whole stream through the counting source, which drives the
            // progress updates; the body is closed after decoding returns.
            val movie = Movie.decodeStream(stream)
            MapUtils.closeQuietly(body)
            // A null or zero-length movie becomes an error, which sends into and observeImage to
            // the Picasso fallback.
            if (movie == null || movie.duration() <= 0) {
                throw RuntimeException("Invalid movie")
            } else {
                synchronized(gifWeakCache, {
                    gifLog.debug("Saving Movie to weak cache for url: %s", url)
                    gifWeakCache.put(url, WeakReference(movie))
                })
                return MovieDrawable(movie)
            }
        }

        /**
         * Bad sizes throw at once rather than through the observable. Only the resize, the
         * ResizeTransformation and the bitmap config apply here; placeholders, fade and circle
         * crop do not.
         */
        override fun bitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                Log.mainLog.error("Width and height are %sx%s", width, height)
                throw IllegalArgumentException("Width and height must be > 0")
            }

            val imageUrl = displayUrl()
            if (imageUrl == null) {
                val error = RuntimeException("No valid image to load")
                error.printStackTrace()
                CrashLogger.logNonFatal(error, null)
                return Observable.error(error)
            } else {
                return createObservable<Bitmap>(Emitter.BackpressureMode.NONE) {
                    emitter ->
                    val creator = Picasso.with(context).load(imageUrl).priority(priority())

                    applyResize(width, height, creator)

                    if (hasResize) {
                        creator.transform(ResizeTransformation(resizeWidth, resizeHeight))
                    }

                    if (useArgb8888) {
                        creator.config(Bitmap.Config.ARGB_8888)
                    } else {
                        creator.config(Bitmap.Config.RGB_565)
                    }

                    val target = object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                            emitter.onNext(bitmap)
                            emitter.onCompleted()
                            activeTargets.remove(this)
                        }

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            val error = IllegalStateException("Error loading url: $imageUrl or $imageSource")
                            error.printStackTrace()
                            emitter.onError(error)
                            activeTargets.remove(this)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }
                    }

                    // Unsubscribing cancels the Picasso request for this target and lets it go.
                    emitter.setCancellation {
                        Picasso.with(context).cancelRequest(target)
                        activeTargets.remove(target)
                    }

                    // Added before into so that a synchronous memory-cache hit, which calls
                    // onBitmapLoaded inside into, removes a target that is already in the set.
                    activeTargets.add(target)
                    creator.into(target)
                }.subscribeOn(AndroidSchedulers.mainThread())
            }
        }

        /**
         * Switches this request to fitCenter, which skips any focus crop, and with MAX_VALUE sizes
         * and onlyScaleDown the bitmap keeps its decoded size.
         */
        override fun fetchBitmap(): Observable<Bitmap> {
            return fitCenter().bitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        /**
         * Returns null instead of an observable when there is no display URL.
         */
        override fun fetchBytes(): Observable<Pair<ByteArray, String>>? {
            val imageUrl = displayUrl()
            if (imageUrl == null) {
                RuntimeException("No valid image to load")
                return null
            } else {
                return NetworkCache.observeBytesWith(imageUrl, imageDownloadClient)
            }
        }

        /**
         * Calls NetworkCache.fetchBytesWith directly on the caller's thread; null when there is no
         * display URL.
         */
        override fun fetchResponse(): Pair<ByteArray, okhttp3.MediaType?>? {
            return displayUrl()?.let { NetworkCache.fetchBytesWith(it, imageDownloadClient) }
        }

        /**
         * Emits an error when there is no display URL; the non-null assertion turns a null body
         * into an error.
         */
        override fun fetchResponseBody(): Observable<ResponseBody> {
            return displayUrl()?.let { NetworkCache.observeResponse(it, imageDownloadClient).map { body -> body!! } } ?: Observable.error<ResponseBody>(NullPointerException("url is null"))
        }

        /**
         * Checks the URL chosen for the given size, not the screen-sized one; false when there is
         * none.
         */
        override fun isInCache(targetWidth: Int, targetHeight: Int): Boolean {
            val imageUrl = urlFor(targetWidth, targetHeight) ?: return false
            return NetworkCache.isReachable(imageUrl, imageDownloadClient)
        }

        /**
         * Picks the source's best-fit URL for the screen size, falling back to the plain URL.
         * urlFor does the same for a given size, and sourceUrl takes the source's own URL for
         * GIFs.
         */
        private fun displayUrl(): String? {
            imageSource?.let { return it.getBestFitUrl(ActivityUtils.screenWidth(), ActivityUtils.screenHeight()) ?: url }
            return url
        }

        private fun sourceUrl(): String? {
            imageSource?.let { return it.url ?: url }
            return url
        }

        private fun urlFor(width: Int, height: Int): String? {
            imageSource?.let { return it.getBestFitUrl(width, height) ?: url }
            return url
        }
    }

    /**
     * The progress value is written on the io thread and read when the runnable runs on the main
     * thread; decodeGif nulls both references once this load no longer owns the view.
     */
    class GifProgressRunnable constructor(var mediaView: FLMediaView?, var imageView: ImageView?) : Runnable {
        var progress = 0.0f

        init {
            // Marks the image view as owned by this runnable; progress stops once another load takes it over
            imageView?.setTag(R.id.animated_gif_loading_tag, this)
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }

    /**
     * Runs on first access to ImageManager, and Picasso's setSingletonInstance throws if a
     * singleton already exists, so Picasso.with must not run before this. Building the downloader
     * also forces imageDownloadClient, downloadCache and isAnimateGifs.
     */
    init {
        val appContext = FlipboardManager.instance.appContext
        picassoMemoryCache = LruCache(appContext)
        val builder = Picasso.Builder(appContext)
        builder.memoryCache(picassoMemoryCache)
        builder.downloader(OkHttp3Downloader(imageDownloadClient))
        Picasso.setSingletonInstance(builder.build())
        val manager = FlipboardManager.instance
        // The flag is written only after the delayed deletion runs, so if the process ends within
        // that second, the deletion is tried again at the next start.
        if (!manager.sharedPreferences.getBoolean(clearedCacheKey, false)) {
            manager.postDelayed(1000L) {
                appContext.cacheDir?.let { MapUtils.deleteRecursive(File(it, diskCacheName)) }
                FlipboardManager.instance.sharedPreferences.edit().putBoolean(clearedCacheKey, true).apply()
            }
        }
    }

    /**
     * Gives fire-and-forget load chains an error handler that only prints the throwable.
     */
    class LogErrorSubscriber : SubscriberAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

//
// PUBLIC INTERFACE
//

    interface ImageRequestBuilder {
        /**
         * createBuilder returns this narrower type, so a load call is needed to reach ImageRequest
         * and its into and fetch methods.
         */
        fun load(image: Image?): ImageRequest
        fun load(image: ValidImage?): ImageRequest
        fun load(url: String?): ImageRequest
        fun placeholderRes(resId: Int): ImageRequestBuilder
        fun placeholder(resId: Int): ImageRequestBuilder
        fun size(size: Int): ImageRequestBuilder
        fun circleCrop(): ImageRequestBuilder
        fun placeholder(drawable: Drawable): ImageRequestBuilder
        fun resizeWidth(width: Int): ImageRequestBuilder
        fun resizeAuto(): ImageRequestBuilder
        fun disableFade(): ImageRequestBuilder
        fun disableGif(): ImageRequestBuilder
        fun argb8888(): ImageRequestBuilder
        fun centerInside(): ImageRequestBuilder
        fun fitCenter(): ImageRequestBuilder
        fun forLogo(): ImageRequestBuilder
        fun forContentImage(): ImageRequestBuilder
    }

    /**
     * Narrows some setters to return ImageRequest; resizeWidth, disableFade, disableGif, argb8888,
     * forLogo and forContentImage still have the builder as their declared return type, even
     * though the implementation returns itself.
     */
    interface ImageRequest : ImageRequestBuilder {
        fun resize(width: Int, height: Int): ImageRequest
        override fun resizeAuto(): ImageRequest
        override fun placeholderRes(resId: Int): ImageRequest
        override fun placeholder(resId: Int): ImageRequest
        override fun size(size: Int): ImageRequest
        override fun circleCrop(): ImageRequest
        override fun placeholder(drawable: Drawable): ImageRequest

        fun centerCrop(): ImageRequest

        override fun centerInside(): ImageRequest

        override fun fitCenter(): ImageRequest

        fun skipOnDemand(): ImageRequest

        fun fetchBitmap(): Observable<Bitmap>
        fun fetchBytes(): Observable<Pair<ByteArray, String>>?
        fun fetchResponse(): Pair<ByteArray, okhttp3.MediaType?>?
        fun fetchResponseBody(): Observable<ResponseBody>
        fun bitmap(targetWidth: Int, targetHeight: Int): Observable<Bitmap>
        fun isGif(): Boolean
        fun isInCache(targetWidth: Int, targetHeight: Int): Boolean
        fun into(mediaView: flipboard.gui.FLMediaView)
        fun into(imageView: ImageView)
        fun intoObservable(mediaView: FLMediaView): Observable<View>
    }

    /**
     * Each call returns a new, independent request holding the given context for Picasso.with;
     * JvmStatic exposes it as a static method to Java callers.
     */
    @JvmStatic
    fun createBuilder(application: Context): ImageManager.ImageRequestBuilder {
        return ImageManager.ImageRequestImpl(application)
    }

    /**
     * Clears only Picasso's in-memory bitmaps; the OkHttp disk cache is untouched.
     */
    fun clearMemoryCache() {
        picassoMemoryCache.clear()
    }

    /**
     * Evicts every entry in the OkHttp download cache; failures are only printed.
     */
    fun clearDiskCache() {
        try {
            downloadCache.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the formatted cache size and the cache size plus free space, e.g. 40 MB cached with
     * 500 MB free gives 540 MB as the second value. A free-space failure counts as 0, so both
     * values then match.
     */
    fun getDiskCacheStats(): Pair<String, String>? {
        diskCacheDir?.let {
            val cacheSize = MapUtils.directorySize(it)
            val prettyCacheSize = MapUtils.formatBytes(cacheSize)
            var freeSpace: Long = 0
            try {
                freeSpace = ActivityUtils.freeSpace(it)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val prettyFreeSpace = MapUtils.formatBytes(freeSpace + cacheSize)
            return Pair<String, String>(prettyCacheSize, prettyFreeSpace)
        } ?: return null
    }
}
