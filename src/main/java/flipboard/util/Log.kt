/*
 * Named loggers write to Android's log under one shared tag, each gated by its own enabled flag
 * and prefixed with its name unless it is the main log. A companion registry, seeded lazily from
 * the keys stored in the "logs" shared preferences, hands out one Log per name, so init must run
 * before the first get or getNames. Long messages are split into 2048-character pieces. Loading
 * the companion also installs a process-wide uncaught-exception handler that reports the crash and
 * runs crash hooks before passing it on to the handler that was there before.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.ArrayMap
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Observable
import rx.Subscription

class Log(val name: String, var enabled: Boolean) {
    enum class Level { DEBUG, INFO, WARN, ERROR }

    /**
     * Synchronized per instance, so messages from one Log are emitted whole even when threads
     * interleave. Disabled logs skip formatting entirely.
     */
    @Synchronized private fun logMessage(level: Level, s: String, vararg args: Any?) {
        if (enabled) {
            var message = Format.format(s, *args)
            if (name != "main") {
                message = Format.format("%s: %s", name, message)
            }
            logChunked(level, message)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        logMessage(Level.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logMessage(Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logMessage(Level.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logMessage(Level.ERROR, format, *args)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    companion object {
        private val tag = "flip"

        private lateinit var logPrefs: SharedPreferences
        /**
         * Reading logPrefs here throws if init has not run yet. Every name saved in those
         * preferences starts enabled.
         */
        private val logs: ArrayMap<String, Log> by lazy {
            val map = ArrayMap<String, Log>()
            for (name in logPrefs.all.keys) {
                val log = Log(name, true)
                map.put(log.name, log)
            }
            map
        }

        @JvmField
        val mainLog = Log("main", true)

        /**
         * Captured before the replacement below is installed, so the crash can still reach the
         * previous handler.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        init {
            // Report the crash as a usage event, then hand it on to the original handler
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                try {
                    val event = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                            .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                            .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                            .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                            .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                            .set(UsageEvent.CommonEventData.target_id, thread.name)
                    UsageTracker.instance.submitEvents(listOf(event))
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // Kept in its own try so that a failed usage report does not stop the crash hooks,
                // and neither failure stops the hand-off below.
                try {
                    CrashHooks.onCrash()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // When no handler existed before, the crash ends here after being reported.
                defaultHandler?.uncaughtException(thread, ex)
            }
        }

        @Synchronized @JvmStatic fun init(context: Context) {
            logPrefs = context.getSharedPreferences("logs", 0)
        }

        @JvmStatic fun get(s: String): Log = getOrCreate(s)

        /** The tag all logs write under. */
        @JvmStatic fun baseTag() = tag

        /**
         * A name that is not yet known gets a disabled Log, so it stays silent until its enabled
         * flag is set.
         */
        @Synchronized private fun getOrCreate(name: String): Log {
            var log = logs[name]
            if (log == null) {
                log = Log(name, false)
                logs.put(name, log)
            }
            return log
        }

        /**
         * Returns a sorted copy, so callers never hold a live view of the registry.
         */
        @Synchronized @JvmStatic fun getNames(): Collection<String> = ArrayList(logs.keys).sorted()

        fun logChunked(level: Level, s: String) {
            val length = s.length
            var i = 0
            while (i < length) {
                // A 5000-character message is logged as 0–2048, 2048–4096 and 4096–5000. An empty
                // message logs nothing.
                val j = Math.min(length - i, 2048) + i
                val substring = s.substring(i, j)
                when (level) {
                    Log.Level.DEBUG -> android.util.Log.d(tag, substring)
                    Log.Level.INFO -> android.util.Log.i(tag, substring)
                    Log.Level.WARN -> android.util.Log.w(tag, substring)
                    Log.Level.ERROR -> android.util.Log.e(tag, substring)
                }
                i = j
            }
        }

        /**
         * Uses the same chunking as logChunked but writes under the "flipapi" tag and ignores
         * every Log's enabled flag.
         */
        @JvmStatic fun logFormatted(level: Level, format: String, vararg args: Any?) {
            val formatted = Format.format(format, *args)
            val length = formatted.length
            var i = 0
            while (i < length) {
                val j = Math.min(length - i, 2048) + i
                val substring = formatted.substring(i, j)
                when (level) {
                    Log.Level.DEBUG -> android.util.Log.d("flipapi", substring)
                    Log.Level.INFO -> android.util.Log.i("flipapi", substring)
                    Log.Level.WARN -> android.util.Log.w("flipapi", substring)
                    Log.Level.ERROR -> android.util.Log.e("flipapi", substring)
                }
                i = j
            }
        }

        /**
         * Keeps only the last [visibleDigits] characters of [value], prefixed with asterisks.
         */
        @JvmStatic fun maskValue(visibleDigits: Int, value: String?): String = if (value == null) {
            "n/a"
        } else {
            // With visibleDigits 4, "123456789" becomes "****6789", while "abc" is short enough to
            // stay whole and becomes "*abc".
            var ending = if (value.length > visibleDigits) value.substring(value.length - visibleDigits, value.length) else value
            if (value.length > visibleDigits) {
                ending = "****$ending"
            } else {
                ending = "*$ending"
            }
            ending
        }

        fun flushLogs(): Subscription = Observable.empty<Any>().subscribeOnIo().doOnCompleted {
            logs.size
        }.subscribe()
    }
}
