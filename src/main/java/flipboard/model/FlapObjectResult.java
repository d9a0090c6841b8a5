package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * The server's reply to a call that returns one value.
 */
public class FlapObjectResult<T> extends BaseModel {
    public boolean success;
    public T result;
    /** Why the call failed, to show to the user. */
    public String displaymessage;
}
