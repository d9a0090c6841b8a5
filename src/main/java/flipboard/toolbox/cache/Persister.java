/*
 * Saves, loads and removes objects by string key; FilePersister keeps one file per key.
 */
package flipboard.toolbox.cache;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Keeps objects under string keys.
 */
public interface Persister {

    void save(String key, Object object);

    <T> T load(String key, Class<T> type);

    <T> T load(String key, Type type);

    void remove(String key);

    void clear();

    Map<String, Object> getDump();
}
