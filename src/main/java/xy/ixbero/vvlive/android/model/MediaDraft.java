package xy.ixbero.vvlive.android.model;

/**
 * A picture, voice or video being edited: a local file (path) not yet uploaded, or the uploaded
 * one (url, key).
 */
public class MediaDraft {
    private String path = "";
    private String url = "";
    private String key = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean hasFile() {
        return path != null && !path.isEmpty();
    }
}
