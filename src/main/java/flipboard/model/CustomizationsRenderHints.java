package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * How the server asks an item to be drawn.
 */
public class CustomizationsRenderHints extends BaseModel {
    public enum Size { Small, Medium, Large }

    public boolean numbered;
    public Size size;
    public String style;
}
