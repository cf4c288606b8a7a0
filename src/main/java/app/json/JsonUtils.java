package app.json;

import com.google.a.d_2;
import com.google.a.f;
import com.google.a.g;
import com.google.a.q;

public final class JsonUtils {

    private static final q gson = new q();
    private static f cachedGson = null;

    private static ErrorListener errorListener = null;

    public static void setGson(final f gson) {
        if (JsonUtils.cachedGson != gson) {
            JsonUtils.cachedGson = gson;
        }
    }

    /**
     * Builds and caches a default instance on first use; after setGson(null) the next call builds
     * a new one.
     */
    public static f getGson() {
        if (JsonUtils.cachedGson == null) {
            final g gb = new g();
            gb.a();
            gb.a(d_2.IDENTITY);
            JsonUtils.cachedGson = gb.b();
        }
        return JsonUtils.cachedGson;
    }

    /**
     * Returns null when parsing throws; the exception reaches the error listener if one is set,
     * never the caller.
     */
    public static <T> T fromJson(final String json, final Class<T> classOfT) {
        final f gson = JsonUtils.getGson();
        T result = null;
        try {
            result = gson.a(json, classOfT);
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
