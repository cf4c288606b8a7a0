/*
 * Parses JSON into objects through one lazily built, replaceable Gson instance. getGson builds the
 * default on first use, setGson replaces it, and fromJson catches any parse exception, passes it
 * to the optional listener and returns null.
 */
package app.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class JsonUtils {

    private static final JsonParser jsonParser = new JsonParser();
    private static Gson cachedGson = null;

    private static ErrorListener errorListener = null;

    public static void setGson(final Gson gson) {
        if (JsonUtils.cachedGson != gson) {
            JsonUtils.cachedGson = gson;
        }
    }

    public static Gson getGson() {
        if (JsonUtils.cachedGson == null) {
            final GsonBuilder gb = new GsonBuilder();
            // The default Gson writes null fields instead of omitting them and keeps Java field
            // names unchanged as JSON keys.
            gb.serializeNulls();
            gb.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
            JsonUtils.cachedGson = gb.create();
        }
        return JsonUtils.cachedGson;
    }

    public static <T> T fromJson(final String json, final Class<T> classOfT) {
        final Gson gson = JsonUtils.getGson();
        T result = null;
        try {
            // Because every exception is caught, a null result can mean either a failure or a JSON
            // null value.
            result = gson.fromJson(json, classOfT);
        } catch (final Exception e) {
            notifyError(json, e);
        }
        return result;
    }

    private static void notifyError(final String json, final Exception e) {
        if (errorListener != null) {
            errorListener.onError(json, e);
        }
    }
}
