package com.garveria.zueiras.util;

/**
 * The app's single image loader. Pictures themselves are loaded with Glide.
 */
public class ImageLoader {

    private static ImageLoader _instance;

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (_instance == null) {
            _instance = new ImageLoader();
        }
        return _instance;
    }
}
