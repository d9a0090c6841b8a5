/*
 * Loads the dynamic strings for the current locale into FlipboardManager when the named template
 * arrives, doing the work on a background thread. When the loader reports a partial load and a
 * per-language file saved earlier exists, that file is read. Otherwise the full all-languages JSON
 * in data is parsed, one language is picked, and that language is written back to the per-language
 * file on another thread. Errors and maintenance notices are only logged.
 */
package flipboard.service

import flipboard.app.LocaleUtils
import flipboard.iterators.Json
import flipboard.iterators.TypeReference
import flipboard.toolbox.MapUtils
import flipboard.util.CrashLogger
import flipboard.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.Locale

class DynamicStringsCallback(private val manager: FlipboardManager) : TemplateLoader.TemplateListener {

    override fun onLoaded(name: String, data: ByteArray, allLanguages: Boolean) {
        FlipboardManager.runOnBackground {
            try {
                val start = System.currentTimeMillis()
                val language = LocaleUtils.currentLocale()
                val fallback = Flap.localeFallback(Locale.getDefault().language, language)
                // The per-language cache path is the watched file's local path with the language
                // code appended; the !! throws if name is not a watched file, and the outer catch
                // logs it.
                val defaultStringsFile = File(manager.watchedFiles[name]!!.local.absolutePath + language)
                var savedLanguage: MutableMap<String, String>? = null
                if (!allLanguages && defaultStringsFile.exists()) {
                    // Use the strings saved earlier for the current language only
                    manager.logger.info("Only loading the relevant language")
                    try {
                        savedLanguage = Json.fromJson(FileInputStream(defaultStringsFile), object : TypeReference<MutableMap<String, String>>() {}.type)
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        // the saved file can't be read: report it and delete the file
                        CrashLogger.logNonFatal(e, null)
                        defaultStringsFile.delete()
                    }

                }
                // Reached both when all languages were delivered and when the saved file was
                // missing or unreadable.
                if (savedLanguage == null) {
                    manager.logger.info("Have to load all languages this time")
                    val loaded: Map<String, Map<String, String>>? = Json.fromJson(data, LocalizedStringsType().type)
                    // A null parse leaves savedLanguage null, so dynamicStrings is set to null.
                    if (loaded != null) {
                        val strings: MutableMap<String, String>?
                        when {
                            // Order of choice: the exact current language, then the fallback from
                            // Flap.localeFallback, then "en", and otherwise an empty map, so
                            // dynamicStrings still gets a non-null value.
                            loaded.containsKey(language) -> strings = MapUtils.subMap(loaded, language)
                            loaded.containsKey(fallback) -> strings = MapUtils.subMap(loaded, fallback)
                            loaded.containsKey("en") -> strings = MapUtils.subMap(loaded, "en")
                            else -> {
                                Log.mainLog.warn("unable to find dynamic strings for %s: keys=%s", fallback, loaded.keys)
                                strings = android.support.v4.util.ArrayMap()
                            }
                        }
                        savedLanguage = strings

                        // write it in a background thread
                        object : Thread("write-localized-dynamicstrings") {
                            override fun run() {
                                Json.toFile(strings, defaultStringsFile)
                            }
                        }.start()
                    }
                }
                manager.dynamicStrings = savedLanguage
                manager.logger.debug("Loading strings took %s ms", System.currentTimeMillis() - start)
            } catch (e: Exception) {
                manager.logger.warn("failed to parse dynamicStrings.json: %-E", e)
                CrashLogger.logNonFatal(e, null)
            }
        }
    }

    override fun onError(message: String) {
        manager.logger.warn("fail loading dynamicStrings: %s", message)
    }

    override fun onMaintenance(message: String) {
        manager.logger.warn("fail loading dynamicStrings, maintenance: %s", message)
    }

}
