package flipboard.iterators;

/**
 * The base of the app's JSON models.
 */
public class BaseModel extends ExtensibleModel {}
