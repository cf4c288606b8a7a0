/*
 * Callback receiving the JSON text that failed to parse together with the exception thrown.
 */
package app.json;

public interface ErrorListener {

    public void onError(String json, Exception error);
}
