// Stand-in for the Tencent IM SDK (old com.tencent API, not served by any registry): TIMImageElem.
// On send the in-memory IM "uploads" the local file: it must exist, and the element then lists it
// as Original, Large and Thumb images (same file, bounds read from it).
package com.tencent;

import android.graphics.BitmapFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class TIMImageElem extends TIMElem {
    private String path = "";
    private int level;
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public TIMImageElem() {
        super(TIMElemType.Image);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    @Override
    String upload() {
        if (!imageList.isEmpty()) {
            return null;
        }
        if (!new File(path).isFile()) {
            return "image file not found: " + path;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        String uuid = UUID.randomUUID().toString();
        for (TIMImageType type : TIMImageType.values()) {
            imageList.add(new TIMImage(type, uuid + "_" + type.name().toLowerCase(),
                    bounds.outWidth, bounds.outHeight, path));
        }
        return null;
    }
}
