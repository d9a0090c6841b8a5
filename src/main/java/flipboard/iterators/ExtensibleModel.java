package flipboard.iterators;

import java.util.Map;

/**
 * A model that keeps the JSON fields its class does not declare, for Json's UnknownElementsAdapter.
 */
public abstract class ExtensibleModel {

    private transient Map<String, Object> unknownElements;

    public Map<String, Object> getUnknownElements() {
        return unknownElements;
    }

    public void setUnknownElements(Map<String, Object> unknownElements) {
        this.unknownElements = unknownElements;
    }

}
