package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * An ad network's unit named in the ad hints.
 */
public class AdUnit extends BaseModel {
    public String type;
    public String unit_id;
    /** The targeting keys and values to send with a request for the unit. */
    public java.util.Map<String, Object> kvs;
}
