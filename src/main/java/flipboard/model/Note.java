package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * Why the server offers a section: a short text for the user.
 */
public class Note extends BaseModel {
    public String text;
}
