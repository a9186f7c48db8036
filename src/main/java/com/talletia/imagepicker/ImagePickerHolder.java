/*
 * Holds one static picker reference so an activity launched by the picker can reach the same
 * instance; the picker sets it before launching and sets it back to null on refresh.
 */
package com.talletia.imagepicker;

public class ImagePickerHolder {

    private static ImagePicker picker;

    public static void setPicker(ImagePicker picker) {
        ImagePickerHolder.picker = picker;
    }

    public static ImagePicker getPicker() {
        return picker;
    }

}
