package com.garveria.zueiras.util;

/**
 * The app's single image loader. Pictures themselves are loaded with Glide.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }
}
