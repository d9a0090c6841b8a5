package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * One like, share or comment of an item.
 */
public class Commentary extends BaseModel {
    public String service;
    public String text;
    public String type;
    public String userid;
}
