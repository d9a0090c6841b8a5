package flipboard.service

import flipboard.model.ConfigSetting

/**
 * Provides the current configuration from [ConfigLoader].
 */
object ConfigHolder {
    /**
     * Never null: falls back to an empty config when loading fails.
     */
    @JvmStatic
    fun getConfig(): ConfigSetting {
        return ConfigLoader.loadCurrentConfig()
    }
}
