package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.toolbox.Format

/**
 * Texts that name a service.
 */
object ServiceStrings {
    /**
     * Where something came from or went to: "via" and the service's name.
     */
    @JvmStatic
    fun formatProvenance(activity: FlipboardActivity, service: ConfigService): String =
            Format.format(activity.getString(R.string.service_provenance_format), service.name)
}
