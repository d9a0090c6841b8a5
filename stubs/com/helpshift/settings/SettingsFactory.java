// Stand-in for the Helpshift SDK's settings (not served): the host app's settings, of which the
// inbox reads whether to hide the logo (null: not set).
package com.helpshift.settings;

public final class SettingsFactory {
    public final AppSettings appSettings = new AppSettings();

    public static final class AppSettings {
        public Boolean hideLogo;
    }

    public static final class LazyHolder {
        public static final SettingsFactory INSTANCE = new SettingsFactory();
    }
}
