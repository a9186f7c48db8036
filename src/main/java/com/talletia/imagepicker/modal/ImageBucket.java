/*
 * Groups images under one named bucket, creating the list on the first added image so that an
 * empty bucket holds no list.
 */
package com.talletia.imagepicker.modal;

import java.util.ArrayList;
import java.util.List;

public class ImageBucket {
    public String name;
    private List<ImageModal> images;

    public void addImage(ImageModal image) {
        if (images == null) {
            images = new ArrayList<>();
        }

        images.add(image);
    }

    public List<ImageModal> getImages() {
        return images;
    }

    public int getImageCount() {
        // An untouched bucket reports 0 here, but getImages returns null until the first addImage
        // call.
        return images == null ? 0 : images.size();
    }
}
