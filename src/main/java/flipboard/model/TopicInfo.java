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
    /** Shown as chosen in a topic picker; kept on the device only. */
    public transient boolean isSelected;
    /** Suggested topics the server asks to have chosen without the user tapping them. */
    public boolean preselect;
    /** Not a topic to choose but an entry that opens the topic search. */
    public boolean isQuasiTopic;
}
