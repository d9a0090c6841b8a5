package flipboard.service

import flipboard.iterators.Json
import flipboard.iterators.TypeReference
import flipboard.model.ConfigSetting
import flipboard.toolbox.MapUtils
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.CrashLogger
import rx.Observable
import rx.functions.Action1
import java.io.File

object ConfigLoader {

    @JvmStatic
    val updates = EventBus<ConfigSetting>()

    private val lock = Any()

    private var current: ConfigSetting? = null

    // the watched config file whose changes reload the config, subscribed once
    private var watchedConfig: TemplateLoader? = null

    @JvmStatic
    fun loadFromWatchedFile(watched: TemplateLoader): ConfigSetting? {
        return loadProcessed(watched)
    }

    @JvmStatic
    fun setCurrent(config: ConfigSetting) {
        setCached(config)
    }

    /**
     * A null config still clears current but publishes nothing.
     */
    private fun setCached(config: ConfigSetting?) {
        current = config
        config?.let {
            updates.publish(it)
        }
    }

    @JvmStatic
    fun loadCurrentConfig(): ConfigSetting {
        synchronized(lock) {
            // Falls back from the cached config to a fresh load. If both are null, an empty
            // ConfigSetting is returned but not cached, so the next call tries the load again.
            return current ?: run {
                // if there's no cached config then invoke the load pipeline here
                val loader = FlipboardManager.instance.watchedFile("config.json").apply {
                    if (watchedConfig !== this) {
                        watchedConfig = this
                        changes().doOnNext(ConfigRefresher).subscribe()
                    }
                }

                loadProcessed(loader).also {
                    setCached(it)
                }
            } ?: run {
                // if the processed file failed to load, fall back to an empty config
                ConfigSetting().apply {
                    val e = IllegalStateException("Didn't have a valid config.json at launch")
                    CrashLogger.logNonFatal(e, null)
                }
            }
        }
    }

    /**
     * Load the ConfigSetting.  This will read from a cached processed file if possible, but if not
     * it will load the config.json, check for idiom overrides and save the processed file to disk.
     * @return the config setting loaded from the watched file, may be null if the json is malformed
     */
    private fun loadProcessed(watched: TemplateLoader): ConfigSetting? {
        // check last modified timestamp
        val file = watched.local
        val processedFile = File("${file.absolutePath}_processed")
        // The processed file is reused only if the stored timestamp matches config.json and the
        // file parses. Otherwise it is rebuilt from config.json.
        if (watched.lastModified().second == FlipboardManager.instance.sharedPreferences
                        .getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
            // now read up the processed config file
            Json.fromFile(processedFile, ConfigSetting::class.java)?.let {
                // if the config is good return it
                return it
            }
        }

        // Original config json, which includes all idiom sections
        return watched.bytes()
                .let { configJsonBytes ->
                    val configJsonMap = try {
                        // Malformed JSON gives null, so loadProcessed returns null.
                        Json.fromJson<MutableMap<String, Any?>?>(configJsonBytes,
                                object : TypeReference<Map<String, Any>>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                    configJsonMap?.let {
                        val idiom = FlipboardManager.instance.idiom
                        // The current idiom's overrides replace top-level keys of the same name.
                        // If there is no section for this idiom, the idioms key is left in the
                        // map.
                        if (configJsonMap.containsKey("idioms")) {
                            // if the config object has idiom sections find the overrides
                            val idiomMaps = MapUtils.getMap(it, "idioms")
                            if (idiomMaps.containsKey(idiom)) {
                                // if the overrides have the expected idiom apply them to the config
                                val spec = MapUtils.getMap(idiomMaps, idiom)
                                it.putAll(spec)
                                // then remove idiom sections
                                it.remove("idioms")
                            }
                        }

                        // The merged map goes through JSON to build a ConfigSetting, and the
                        // processed file is saved on the IO scheduler. A null result saves
                        // nothing.
                        Json.fromJson(Json.toJson(it), ConfigSetting::class.java).apply {
                            if (this != null) {
                                Observable.just(processedFile)
                                        .subscribeOnIo()
                                        .doOnNext(Action1<File> {
                                            // save the processed config and remember which config.json it came from
                                            Json.toFile(this, processedFile)
                                            // The timestamp is written only after the file is
                                            // saved, so a matching timestamp means a processed
                                            // file was written for that config.json.
                                            FlipboardManager.instance.sharedPreferences.edit()
                                                    .putString("pref_key_config_json_last_modified_timestamp",
                                                            watched.lastModified().second)
                                                    .apply()
                                        })
                                        .doOnError(ErrorLogger)
                                        .subscribe(SubscriberAdapter<Any>())
                            }
                        }
                    }
                }
    }

    object ErrorLogger : Action1<Any?> {
        override fun call(err: Any?) {
            (err as Throwable).printStackTrace()
        }
    }

    /**
     * A failed reload leaves the current config in place.
     */
    object ConfigRefresher : Action1<Any?> {
        override fun call(watched: Any?) {
            ConfigLoader.loadFromWatchedFile(watched as TemplateLoader)?.let {
                ConfigLoader.setCurrent(it)
            }
        }
    }

}
