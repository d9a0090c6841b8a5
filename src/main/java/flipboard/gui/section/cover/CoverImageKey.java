/*
 * Pairs a label with an Image as a value key that equals another key only when both fields are
 * equal.
 */
package flipboard.gui.section.cover;

import flipboard.model.Image;

import java.util.Arrays;

/**
 * A key that defines a unique image in a cover.
 */
public final class CoverImageKey {

    public String label;
    public Image image;

    public CoverImageKey(String label, Image image) {
        this.label = label;
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoverImageKey that = (CoverImageKey) o;

        // A null label or image on this key throws a NullPointerException here.
        return label.equals(that.label) && image.equals(that.image);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode tolerates nulls. Changing either public field while the key is stored in
        // a hash collection would break lookups.
        return Arrays.hashCode(new Object[]{label, image});
    }
}
