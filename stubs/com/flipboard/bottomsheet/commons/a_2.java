package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;

/**
 * Stand-in for the bottom sheet library's intent picker (IntentPickerSheetView), under the names
 * the app calls: a_3 is one activity the sheet offers, b its label.
 */
public class a_2 {

    public static class a_3 {
        public final String b;
        public final ComponentName componentName;

        public a_3(String label, ComponentName componentName) {
            this.b = label;
            this.componentName = componentName;
        }
    }
}
