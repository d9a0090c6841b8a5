package flipboard.app

import java.util.Locale

object LocaleUtils {
    /**
     * The user's language and country, such as "en_US".
     */
    @JvmStatic
    fun currentLocale(): String = Locale.getDefault().toString()
}
