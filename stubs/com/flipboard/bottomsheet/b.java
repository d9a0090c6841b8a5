package com.flipboard.bottomsheet;

/**
 * Stand-in for the bottom sheet library (the maker's own, not to be had): the obfuscated name of
 * OnSheetDismissedListener, with a(layout) for onDismissed, as some of the app's files call it.
 */
public interface b {
    void a(BottomSheetLayout bottomSheetLayout);
}
