package flipboard.model.flapresponse;

import flipboard.iterators.BaseModel;

/**
 * What every reply of the server carries: success, and on failure a code and a message.
 */
public class FlipboardBaseResponse extends BaseModel {
    public boolean success;
    public int errorcode;
    public String errormessage;
}
