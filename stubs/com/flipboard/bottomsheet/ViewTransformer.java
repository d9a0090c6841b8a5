package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for the bottom sheet library (the maker's own, not to be had): changes the content
 * view under a sheet as the sheet moves. translation is how much of the sheet shows, in pixels,
 * maxTranslation the height of the layout. By default the content stays as it is and the dim
 * grows with the part of the layout the sheet covers.
 */
public interface ViewTransformer extends c {
    default void transformView(float translation, float maxTranslation, BottomSheetLayout parent, View view) {}

    default float getDimAlpha(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return maxTranslation > 0 ? 0.7f * Math.min(translation / maxTranslation, 1f) : 0f;
    }

    @Override
    default void a(float translation, float maxTranslation, BottomSheetLayout parent, View view) {
        transformView(translation, maxTranslation, parent, view);
    }

    @Override
    default float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view) {
        return getDimAlpha(translation, maxTranslation, peekedTranslation, parent, view);
    }
}
