// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMSoundElem.
// On send the local file must exist and gets a uuid; getSoundToFile copies it to the path asked for.
package com.tencent;

import java.io.File;
import java.util.UUID;

public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;
    private String uuid = "";

    public TIMSoundElem() {
        super(TIMElemType.Sound);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUuid() {
        return uuid;
    }

    public void getSoundToFile(String path, TIMCallBack cb) {
        TIMImage.download(this.path, path, cb);
    }

    @Override
    String upload() {
        if (!new File(path).isFile()) {
            return "sound file not found: " + path;
        }
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        return null;
    }
}
