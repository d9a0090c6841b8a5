package flipboard.activities

import flipboard.service.FlipboardManager

/**
 * The ad server's address when no setting names one: beside the app's server.
 */
fun getAdServerBaseUrlDefault(): String = FlipboardManager.instance.flapBaseUrl + "/ads/"
