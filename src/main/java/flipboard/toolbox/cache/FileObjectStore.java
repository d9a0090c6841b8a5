package flipboard.toolbox.cache;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Writes objects to files and reads them back.
 */
public interface FileObjectStore {

    void write(File file, Object object);

    <T> T read(File file, Class<T> tClass);

    <T> T read(File file, Type type);

}
