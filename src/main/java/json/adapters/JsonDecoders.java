/*
 * Decodes one JSON value from an android.util.JsonReader positioned at it. Every reader first
 * consumes a JSON null and returns null. The typed readers rely on JsonReader's own conversions.
 * readList and readMap build untyped trees through readAny, which calls back into them for nested
 * containers, so one call consumes a whole value with everything nested in it.
 */
package json.adapters;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one JSON value of the kind each *ValueAdapter is named for (Int gives an Integer, List an
 * ArrayList, Map a LinkedHashMap). A JSON null gives null.
 */
public final class JsonDecoders {

    /**
     * Common shape of the *ValueAdapter singletons; read must consume exactly one value so that
     * the reader ends at the next one.
     */
    public interface ValueReader {
        Object read(JsonReader in) throws IOException;
    }

    private JsonDecoders() {
    }

    /** Consumes a JSON null and reports whether there was one. */
    private static boolean skipNull(JsonReader in) throws IOException {
        // peek does not consume, so a non-null token stays in place for the typed read that
        // follows.
        if (in.peek() != JsonToken.NULL) {
            return false;
        }
        in.nextNull();
        return true;
    }

    // String; a number is returned as its text
    public static Object readString(JsonReader in) throws IOException {
        return skipNull(in) ? null : in.nextString();
    }

    public static Object readInt(JsonReader in) throws IOException {
        return skipNull(in) ? null : Integer.valueOf(in.nextInt());
    }

    public static Object readLong(JsonReader in) throws IOException {
        return skipNull(in) ? null : Long.valueOf(in.nextLong());
    }

    public static Object readDouble(JsonReader in) throws IOException {
        return skipNull(in) ? null : Double.valueOf(in.nextDouble());
    }

    public static Object readBoolean(JsonReader in) throws IOException {
        return skipNull(in) ? null : Boolean.valueOf(in.nextBoolean());
    }

    // JSON array -> ArrayList of its values (see readAny)
    public static Object readList(JsonReader in) throws IOException {
        if (skipNull(in)) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // beginArray throws when the token is neither null nor an array, e.g. a bare number.
        in.beginArray();
        while (in.hasNext()) {
            list.add(readAny(in));
        }
        // Consuming the closing bracket leaves the reader after the whole array, where the caller
        // expects it.
        in.endArray();
        return list;
    }

    // JSON object -> LinkedHashMap in document order (see readAny)
    public static Object readMap(JsonReader in) throws IOException {
        if (skipNull(in)) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        in.beginObject();
        while (in.hasNext()) {
            // If a name repeats, put keeps the later value at the position of the first.
            map.put(in.nextName(), readAny(in));
        }
        in.endObject();
        return map;
    }

    /** Any value: numbers as Long when integral, else Double; arrays and objects as above. */
    private static Object readAny(JsonReader in) throws IOException {
        // The peeked token chooses the decoder without consuming anything.
        switch (in.peek()) {
            case BEGIN_ARRAY:
                return readList(in);
            case BEGIN_OBJECT:
                return readMap(in);
            case BOOLEAN:
                return readBoolean(in);
            case NUMBER:
                // Read as text so that its form decides the type: "42" gives Long 42, while "4.2"
                // or "1e3" fails Long.valueOf and gives a Double.
                String number = in.nextString();
                try {
                    return Long.valueOf(number);
                } catch (NumberFormatException e) {
                    return Double.valueOf(number);
                }
            case NULL:
                in.nextNull();
                return null;
            // String tokens land here, and nextString returns their text unchanged.
            default:
                return in.nextString();
        }
    }
}
