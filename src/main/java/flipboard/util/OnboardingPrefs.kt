/*
 * Stores the onboarding state as an int preference that reads as 1 when absent. A negative stored
 * value is rewritten to 1, and clearing removes the key so the next read gives 1.
 */
package flipboard.util

import flipboard.service.FlipboardManager

fun putIntPreference(key: String, value: Int) {
    FlipboardManager.instance.preferences.edit().putInt(key, value).apply()
}

fun getOnboardingState(): Int {
    val state = FlipboardManager.instance.preferences.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
    if (state < 0) {
        putIntPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
        return 1
    }

    return state
}

fun clearOnboardingState() {
    FlipboardManager.instance.preferences.edit().remove("flipboard.app.PREF_KEY_ONBOARDING_STATE").apply()
}
