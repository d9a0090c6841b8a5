/*
 * Holds blocked domains and per-language keyword sets, compiling each language's keywords into a
 * regex on first request and caching it by language code.
 */
package flipboard.model

import android.support.v4.util.ArrayMap
import flipboard.iterators.BaseModel
import java.util.regex.Pattern

class BrandSafetyKeys(
    val domains: Set<String> = emptySet(),
    private val keywords: Map<String, Set<String>> = emptyMap()
) : BaseModel() {
    @Transient private val regexMap = ArrayMap<String, Pattern>()

    /**
     * Synchronized so the check-then-put on the ArrayMap cannot run twice concurrently.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        val keywords = keywords[languageCode] ?: emptySet()
        var regex = regexMap[languageCode]
        if (regex == null) {
            regex = asRegexPattern(keywords)
            regexMap.put(languageCode, regex)
        }
        return regex
    }

    // Case-insensitive alternation of the quoted keywords, each matched as a whole word
    private fun asRegexPattern(list: Collection<String>): Pattern {
        // For keywords war and gun this builds (?i)\b\Qwar\E\b|\b\Qgun\E\b.
        return Pattern.compile(
            list.joinToString(prefix = "(?i)", separator = "|") {
                "\\b${Pattern.quote(it)}\\b"
            }
        )
    }
}
