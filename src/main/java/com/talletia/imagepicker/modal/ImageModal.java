/*
 * Serializable record of one picked image with its location, name, bucket and selection flag.
 * Equality and hashing look only at url and imagePath, so it can act as a key in sets and maps.
 */
package com.talletia.imagepicker.modal;

import java.io.Serializable;

public class ImageModal implements Serializable {
      public String url;
      public String imagePath;
      public String imageName;
      public String bucketName;
      public boolean isSelected;

    @Override
    public String toString() {
        return "ImageModal{" +
                "url='" + url + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", imageName='" + imageName + '\'' +
                ", bucketName='" + bucketName + '\'' +
                '}';
    }

    /**
     * Two modals with the same url and imagePath are equal even when imageName, bucketName or
     * isSelected differ; two null fields also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageModal modal = (ImageModal) o;

        if (url != null ? !url.equals(modal.url) : modal.url != null) return false;
        return imagePath != null ? imagePath.equals(modal.imagePath) : modal.imagePath == null;

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with 0 for a null, so equal modals hash alike.
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (imagePath != null ? imagePath.hashCode() : 0);
        return result;
    }
}
