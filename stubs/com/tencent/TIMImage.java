// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMImage, one
// stored size of a sent image. The in-memory IM keeps the sender's file as the stored copy, so
// getImage copies that file to the path asked for.
package com.tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TIMImage {
    private final TIMImageType type;
    private final String uuid;
    private final long width;
    private final long height;
    private final String source;

    TIMImage(TIMImageType type, String uuid, long width, long height, String source) {
        this.type = type;
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        this.source = source;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public void getImage(String path, TIMCallBack cb) {
        download(source, path, cb);
    }

    /** Copies the stored file to path, then reports on the main thread. */
    static void download(String source, String path, final TIMCallBack cb) {
        String error = null;
        if (source == null || !new File(source).isFile()) {
            error = "file not found: " + source;
        } else {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(path)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                error = "download failed: " + e.getMessage();
            }
        }
        final String desc = error;
        TIMManager.post(new Runnable() {
            @Override
            public void run() {
                if (desc == null) {
                    cb.onSuccess();
                } else {
                    cb.onError(TIMManager.ERR_FILE, desc);
                }
            }
        });
    }
}
