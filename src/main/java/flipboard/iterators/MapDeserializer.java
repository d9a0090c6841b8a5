/*
 * Decodes any JSON object into a map of plain Java values via Json.toMap. A non-object element
 * makes getAsJsonObject throw IllegalStateException.
 */
package flipboard.iterators;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

final class MapDeserializer implements JsonDeserializer<Object> {

    @Override public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return Json.toMap(json.getAsJsonObject());
    }

}
