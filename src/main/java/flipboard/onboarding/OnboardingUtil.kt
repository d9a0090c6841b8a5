package flipboard.onboarding

import flipboard.service.FlipboardManager

object OnboardingUtil {
    /**
     * Tells when the signed-in user changes: a sign in, a new account, an updated account.
     */
    val userChanges get() = FlipboardManager.instance.sectionsAndAccountMessages
}
