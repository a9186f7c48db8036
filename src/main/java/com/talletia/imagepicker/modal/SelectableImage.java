/*
 * Pairs an ImageModal with a selected flag for pick lists. Equality and hash come only from the
 * wrapped image.
 */
package com.talletia.imagepicker.modal;

public class SelectableImage {
    public SelectableImage() {
    }

    public SelectableImage(ImageModal image) {
        this.image = image;
    }

    public ImageModal image;
    public boolean selected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectableImage that = (SelectableImage) o;

        // The selected flag is ignored, so the same image selected and unselected compares equal.
        return image.equals(that.image);
    }

    @Override
    public int hashCode() {
        return image.hashCode();
    }
}
