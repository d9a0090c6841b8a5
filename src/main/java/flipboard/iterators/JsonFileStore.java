/*
 * Stores objects as JSON files through Json: a write replaces the file, and a read gives null when
 * the file is absent or fails to parse.
 */
package flipboard.iterators;

import flipboard.toolbox.cache.FileObjectStore;

import java.io.File;
import java.lang.reflect.Type;

public final class JsonFileStore implements FileObjectStore {

    @Override public final void write(File file, Object object) {
        Json.toFile(object, file);
    }

    @Override public final <T> T read(File file, Class<T> tClass) {
        return file.exists() ? Json.fromFile(file, tClass) : null;
    }

    @Override public final <T> T read(File file, Type type) {
        return file.exists() ? Json.fromFile(file, type) : null;
    }

}
