package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A section the config features, shown as a card.
 */
public class ConfigSection extends BaseModel {
    public String remoteid;
    public String title;
    public Image image;
}
