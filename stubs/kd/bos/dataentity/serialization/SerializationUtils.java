/* Stand-in for the host platform's entity serialization (kd.bos.dataentity.serialization): JSON text to and from maps, lists and values, through Jackson. */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion.
 */
public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializationUtils() {
    }

    /** Parses JSON text into the class (e.g. Map or List). */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    /** Writes a value (maps, lists, strings, numbers, booleans) as JSON text. */
    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
