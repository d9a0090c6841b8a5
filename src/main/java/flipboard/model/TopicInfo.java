package flipboard.model;

import flipboard.iterators.BaseModel;

/**
 * A topic the server offers, such as a subsection of a section.
 */
public class TopicInfo extends BaseModel {
    /** How a board made from this topic can be personalised; "none" when it can't. */
    public String customizationType;

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    public String remoteid;
    public String title;
    public String feedType;
    public String service;
}
