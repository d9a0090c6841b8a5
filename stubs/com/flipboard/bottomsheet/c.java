package com.flipboard.bottomsheet;

import android.view.View;

/**
 * Stand-in for the bottom sheet library (the maker's own, not to be had): the obfuscated name of
 * ViewTransformer, as some of the app's files implement it. The first a transforms the content
 * view as the sheet moves, the second gives the dim over the content (0 clear, 1 black).
 */
public interface c {
    void a(float translation, float maxTranslation, BottomSheetLayout parent, View view);

    float a(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View view);
}
