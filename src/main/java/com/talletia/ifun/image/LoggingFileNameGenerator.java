/*
 * Names disk cache files by the decimal hash code of each image URI, logging every requested key.
 */
package com.talletia.ifun.image;

import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class LoggingFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String s) {
        Log.i("wxt", "generate:" + s);
        return String.valueOf(s.hashCode());
    }
}
