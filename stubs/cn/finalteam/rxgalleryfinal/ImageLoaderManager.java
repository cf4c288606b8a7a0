// Stand-in for RxGalleryFinal's image-loader registry (cn.finalteam.rxgalleryfinal; RxGalleryFinal is not served
// by any registry): the app registers one factory (service/App) and asks it for the loader of a key (10).
// Written from the callers.
package cn.finalteam.rxgalleryfinal;

import cn.finalteam.rxgalleryfinal.imageloader.AbsImageLoader;

public class ImageLoaderManager {
    private static final ImageLoaderManager INSTANCE = new ImageLoaderManager();

    /** Makes the loader for a key. */
    public interface Factory {
        AbsImageLoader create(int key);
    }

    private Factory factory;

    public static ImageLoaderManager getInstance() {
        return INSTANCE;
    }

    public void setFactory(Factory factory) {
        this.factory = factory;
    }

    /** The loader for [key]; throws when no factory is registered. */
    public AbsImageLoader get(int key) {
        if (factory == null) throw new IllegalStateException("No image loader factory registered");
        return factory.create(key);
    }
}
