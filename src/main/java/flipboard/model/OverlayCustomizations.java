package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * An image or a text laid over a page of an item: which page, where (alignments, and insets in
 * dp), how the text looks, and the link a tap opens.
 */
public class OverlayCustomizations extends BaseModel {
    public int targetMultipageIndex;
    public Image image;
    public String text;
    public String fontWeight;
    public String fontType;
    public float fontSize;
    public float lineHeightMultiple = 1f;
    public String clickOutURL;
    public String verticalAlignment;
    public String horizontalAlignment;
    public float leftInset;
    public float rightInset;
    public float topInset;
    public float bottomInset;
    public float imageMaxWidth;
    public float imageMaxHeight;
}
