package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * An edition of the content guide: the sections offered for one country and language.
 */
public class ConfigEdition extends BaseModel {
    public String displayName;
    public String locale;
}
