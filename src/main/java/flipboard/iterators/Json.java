/*
 * Wraps one shared Gson behind static helpers, each of which prints failures and returns null
 * instead of throwing. One exception is fromJsonList, which returns an empty list on failure.
 * configure must run first, because getGson returns the static field that only configure sets. The
 * helpers that take streams, files or readers close them, but toJson(Object, OutputStream) does
 * not. Models registered as extensible get an adapter that parses the whole object into a map of
 * plain values. It rebuilds the model from that map, keeps the map as unknown elements, and merges
 * them back in on write.
 */
package flipboard.iterators;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Json {

    /**
     * Null until configure runs, and calling configure again replaces it.
     */
    private static Gson gson;
    private static final JsonParser parser = new JsonParser();

    public static Gson getGson() {
        return gson;
    }

    @SafeVarargs
    public static void configure(Class<? extends ExtensibleModel>... extensibleClasses) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setLenient();
        final GsonBuilder mapBuilder = new GsonBuilder();
        mapBuilder.setLenient();
        // Map-typed values decoded by mapGson go through toMap, so their numbers become BigInteger
        // or BigDecimal.
        mapBuilder.registerTypeAdapter(Map.class, new MapDeserializer());
        final Gson mapGson = mapBuilder.create();
        for (Class<? extends ExtensibleModel> c : extensibleClasses) {
            // nullSafe handles JSON null on both sides, so the adapter only ever sees real
            // objects.
            builder.registerTypeHierarchyAdapter(c, new UnknownElementsAdapter<>(c, mapGson).nullSafe());
        }
        gson = builder.create();
    }

    /**
     * Converts a JSON object tree into plain Java maps, lists, strings, booleans and numbers,
     * recursing through toJavaValue.
     */
    static Map<String, Object> toMap(JsonObject jsonObject) {
        final Map<String, Object> map = new ArrayMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            map.put(entry.getKey(), toJavaValue(entry.getValue()));
        }
        return map;
    }

    private static Object toJavaValue(JsonElement jsonElement) {
        if (jsonElement.isJsonObject()) {
            return toMap(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            final List<Object> list = new ArrayList<>(jsonArray.size());
            for (JsonElement element : jsonArray) {
                list.add(toJavaValue(element));
            }
            return list;
        } else if (jsonElement.isJsonNull()) {
            return null;
        } else {
            JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (jsonPrimitive.isBoolean())
                return jsonPrimitive.getAsBoolean();
            else if (jsonPrimitive.isString())
                return jsonPrimitive.getAsString();
            else {
                // Numbers stay exact: "42" parses as BigInteger 42, while "1.5" fails BigInteger
                // parsing and becomes BigDecimal 1.5.
                String number = jsonPrimitive.getAsString();
                try {
                    return new BigInteger(number);
                } catch (NumberFormatException e) {
                    return new BigDecimal(number);
                }
            }
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        T object = null;
        try {
            // If configure has not run, getGson is null and the resulting NullPointerException is
            // caught here too.
            object = getGson().fromJson(json, type);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return object;
    }

    public static <T> T fromJson(InputStream stream, Class<T> type) {
        try {
            // The stream is closed in finally whatever the outcome, so callers must not reuse it.
            return getGson().fromJson(new InputStreamReader(stream), type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return getGson().fromJson(json, type.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJson(InputStream stream, TypeReference<T> type) {
        try {
            return getGson().fromJson(new InputStreamReader(stream), type.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T fromJson(byte[] bytes, TypeReference<T> type) {
        return fromJson(new ByteArrayInputStream(bytes), type);
    }

    public static <T> T fromJson(byte[] bytes, Class<T> type) {
        return fromJson(new ByteArrayInputStream(bytes), type);
    }


    public static <T> List<T> fromJsonList(String json, TypeReference<List<T>> type) {
        try {
            return getGson().fromJson(json, type.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            // Only a thrown error gives the empty list; a null input string still returns null
            // from Gson.
            return Collections.emptyList();
        }
    }

    /**
     * A missing or unreadable file gives null, and closeQuietly skips the null reader when the
     * FileReader constructor fails.
     */
    public static <T> T fromFile(File file, Class<T> type) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return getGson().fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    public static <T> T fromFile(File file, Type type) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return getGson().fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    public static <T> T fromJson(InputStream stream, Type type) {
        try {
            return getGson().fromJson(new InputStreamReader(stream), type);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T fromJson(byte[] bytes, Type type) {
        // Unlike the other overloads, parse errors here propagate to the caller.
        return getGson().fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), type);
    }

    /**
     * The returned iterator owns the reader, so closing the iterator is what closes the stream.
     */
    public static <T> CloseableIterator<T> streamJson(InputStream stream, Class<T> type) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            return new CloseableIterator.JsonLineIterator<>(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached only if constructing the line iterator throws.
        return new CloseableIterator.EmptyIterator<>();
    }

    public static String toJson(Object object) {
        String json = null;
        try {
            json = getGson().toJson(object);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return json;
    }

    public static byte[] toJsonBytes(Object object) {
        byte[] bytes = null;
        try {
            // getBytes uses the platform default charset.
            bytes = getGson().toJson(object).getBytes();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return bytes;
    }

    public static void toJson(Object object, OutputStream output) {
        OutputStreamWriter writer = new OutputStreamWriter(output);
        try {
            getGson().toJson(object, writer);
            // Flushes but leaves output open, so closing it remains the caller's job.
            writer.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void toFile(Object object, File file) {
        BufferedWriter writer = null;
        try {
            // mkdirs creates every directory up to and including the file's own path. delete then
            // removes that empty directory or any old file, and createNewFile leaves an empty file
            // for the writer.
            file.mkdirs();
            file.delete();
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file));
            getGson().toJson(object, writer);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Closes a Closeable, printing the stack trace if the close fails.
     * @param closeable - may be null
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* Keeps JSON fields that the model class does not declare in its unknown elements map. */
    private static final class UnknownElementsAdapter<T extends ExtensibleModel> extends TypeAdapter<T> {

        /**
         * type is the model class to build, and gson is the map-aware instance from configure.
         */
        final Class<T> type;
        final Gson gson;

        @Override public final void write(JsonWriter out, T value) throws IOException {
            Map<String, Object> unknownElements = value.getUnknownElements();
            // Cleared first so the inner gson emits only declared fields, then restored once the
            // object is written.
            value.setUnknownElements(null);
            final String json = gson.toJson(value);
            // Round-trips through a string to turn the declared fields into a plain map that can
            // be merged.
            final Map<String, Object> fields = toMap(parser.parse(json).getAsJsonObject());
            if (unknownElements != null && !unknownElements.isEmpty()) {
                Map<String, Object> all = new ArrayMap<>();
                all.putAll(unknownElements);
                // Added after unknownElements, so current field values overwrite stale entries
                // with the same key.
                all.putAll(fields);
                getGson().toJson(all, Map.class, out);
            } else {
                getGson().toJson(fields, Map.class, out);
            }
            value.setUnknownElements(unknownElements);
        }

        UnknownElementsAdapter(Class<T> type, Gson gson) {
            this.type = type;
            this.gson = gson;
        }

        /**
         * Stores the entire parsed map as unknown elements, declared fields included, and write
         * later lets current field values override those entries.
         */
        @Override public final T read(JsonReader in) throws IOException {
            // getAsJsonObject throws IllegalStateException when the element is an array or
            // primitive.
            final Map<String, Object> unknown = toMap(parser.parse(in).getAsJsonObject());
            // Re-serializes the map with the main gson, then binds the model's declared fields
            // from that text.
            final T model = gson.fromJson(Json.toJson(unknown), type);
            model.setUnknownElements(unknown);
            return model;
        }

    }

}
