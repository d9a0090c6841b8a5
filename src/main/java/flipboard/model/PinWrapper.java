package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A pinned entry of the config.
 */
public class PinWrapper extends BaseModel {
    public String type;
    public String remoteid;
}
