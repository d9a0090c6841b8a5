// Stand-in for the IAB Open Measurement SDK's video events (VideoEvents, VastProperties, player
// state, position) under the names the app's ad code calls. Events need a started, unfinished
// session, as in the SDK; they are kept in order and sent nowhere.
package com.iab.omid.library.flipboard.adsession.video

import com.iab.omid.library.flipboard.adsession.AdSession

enum class PlayerState { MINIMIZED, COLLAPSED, NORMAL, EXPANDED, FULLSCREEN }

enum class Position { PREROLL, MIDROLL, POSTROLL, STANDALONE }

/** VastProperties */
class a_2 private constructor(val position: Position) {
    companion object {
        /** createVastPropertiesForNonSkippableVideo */
        @JvmStatic
        fun a(position: Position) = a_2(position)
    }
}

/** VideoEvents */
class b private constructor(private val adSession: AdSession) {
    val events = ArrayList<String>()

    private fun event(name: String) {
        check(adSession.isStarted && !adSession.isFinished) { "AdSession is not started" }
        events += name
    }

    /** start */
    fun a(duration: Float, volume: Float) = event("start")
    /** firstQuartile */
    fun a() = event("firstQuartile")
    /** midpoint */
    fun b() = event("midpoint")
    /** thirdQuartile */
    fun c() = event("thirdQuartile")
    /** complete */
    fun d() = event("complete")
    /** pause */
    fun e() = event("pause")
    /** resume */
    fun f() = event("resume")
    /** playerStateChange */
    fun a(state: PlayerState) = event("playerStateChange")
    /** loaded */
    fun a(properties: a_2) = event("loaded")

    companion object {
        /** createVideoEvents */
        @JvmStatic
        fun a(adSession: AdSession) = b(adSession)
    }
}
