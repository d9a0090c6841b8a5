/*
 * Reports whether the device's package manager has the "org.chromium.arc.device_management" system
 * feature, using FlipboardManager's context.
 */
package flipboard.service

object IsChromebookCheck: Function0<Boolean> {
    override fun invoke() = FlipboardManager.instance.context!!.packageManager.hasSystemFeature("org.chromium.arc.device_management")
}
