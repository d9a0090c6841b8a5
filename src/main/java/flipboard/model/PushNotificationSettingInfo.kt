/*
 * Holds push notification setting groups and finds one group's settings by its title key.
 */
package flipboard.model

import flipboard.iterators.BaseModel

class PushNotificationSettingInfo : BaseModel() {

    var groups: List<PushNotificationSettingGroup>? = null
        private set

    /**
     * The first matching group wins; null if groups is unset or nothing matches.
     */
    fun getSettingsForGroup(groupTitleKey: String): List<String>? {
        return groups?.find { it.titleKey == groupTitleKey }?.settings
    }
}
