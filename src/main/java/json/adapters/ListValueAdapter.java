/*
 * Wraps JsonDecoders.readList as a ValueReader that yields an untyped list, or null for a JSON
 * null.
 */
package json.adapters;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Holds no fields of its own, so this one shared instance serves every caller.
 */
public final class ListValueAdapter implements JsonDecoders.ValueReader {
    public static final ListValueAdapter INSTANCE = new ListValueAdapter();

    public static JsonDecoders.ValueReader getInstance() {
        return INSTANCE;
    }


    /**
     * Elements follow readAny: whole numbers become Long, and nested arrays and objects are
     * decoded recursively.
     */
    @Override public Object read(JsonReader in) throws IOException {
        return JsonDecoders.readList(in);
    }
}
