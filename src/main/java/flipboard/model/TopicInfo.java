package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A topic the server offers, such as a subsection of a section.
 */
public class TopicInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
}
