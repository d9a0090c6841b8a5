/*
 * Small extension helpers for null-tolerant collection and text checks, view visibility, one-shot
 * intent extras, RxJava scheduler shortcuts, running a Retrofit call as an Observable, resource
 * lookups, URL encoding and deflate compression.
 */
package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import retrofit2.Call
import retrofit2.HttpException
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun <T> Collection<T>?.isNotNullOrEmpty() = this?.isNotEmpty() ?: false

/**
 * Blank text, such as whitespace only, also gives null, not just empty text.
 */
fun <T : CharSequence> T.nullIfEmpty(): T? = if (isNullOrBlank()) null else this

fun CharSequence?.containsText(other: CharSequence, ignoreCase: Boolean) = this?.contains(other, ignoreCase) ?: false

fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    if (text.isNullOrBlank()) this.visibility = View.GONE else this.visibility = View.VISIBLE
}

/**
 * The extra is read and then deleted, so it is consumed once; a missing extra reads as 0.
 */
fun Intent.getAndRemoveIntExtra(name: String) = getIntExtra(name, 0).also { removeExtra(name) }

fun Intent.getAndRemoveStringExtra(key: String) = getStringExtra(key).also { removeExtra(key) }

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())

/**
 * True only when both are non-null and neither contains the other's first 20 characters, ignoring
 * case; e.g. "Breaking news today" and "breaking news" give false, since the first contains the
 * second.
 */
internal fun neitherContainsOther(first: String?, second: String?): Boolean {
    return first != null && second != null &&
            !second.contains(first.take(20), ignoreCase = true) &&
            !first.contains(second.take(20), ignoreCase = true)
}

fun <T> createObservable(backpressure: Emitter.BackpressureMode,
                         emitter: (Emitter<T>) -> Unit): Observable<T> = Observable.create(emitter, backpressure)

/**
 * The call's reply, sent when subscribed to; a failed HTTP status is an error.
 */
fun <T> Call<T>.createObservable(): Observable<T> = Observable.fromCallable {
    // clone() gives each subscription a fresh copy, because a Retrofit Call can be executed only
    // once.
    val response = clone().execute()
    if (!response.isSuccessful) throw HttpException(response)
    response.body()
}

fun Context.getColorCompat(colorRes: Int) = ContextCompat.getColor(this, colorRes)

/**
 * Throws if the resource yields no drawable.
 */
fun Context.getDrawableCompat(drawableRes: Int): Drawable = ContextCompat.getDrawable(this, drawableRes)!!

fun String.encode(): String = java.net.URLEncoder.encode(this, "UTF-8")

fun ByteArray.deflate(): ByteArray {
    val bytes = java.io.ByteArrayOutputStream()
    // use closes the deflater stream, which finishes compression before the bytes are read out.
    java.util.zip.DeflaterOutputStream(bytes).use { it.write(this) }
    return bytes.toByteArray()
}
