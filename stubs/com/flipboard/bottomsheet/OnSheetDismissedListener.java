package com.flipboard.bottomsheet;

/**
 * Stand-in for the bottom sheet library (the maker's own, not to be had): told once a sheet has
 * been dismissed.
 */
public interface OnSheetDismissedListener extends b {
    void onDismissed(BottomSheetLayout bottomSheetLayout);

    @Override
    default void a(BottomSheetLayout bottomSheetLayout) {
        onDismissed(bottomSheetLayout);
    }
}
