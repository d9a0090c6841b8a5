/*
 * Holds a table from each ValidItem.Size ordinal to a case number for switching on sizes.
 */
package flipboard.curatedpackage;

import flipboard.model.ValidItem;

public final class ValidItemSizeMapA {
    /**
     * Sized to the enum, so Small, Medium and Large map to 1, 2 and 3, and any other slot stays 0.
     */
    public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

    static {
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
        $SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
    }
}
