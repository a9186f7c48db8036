/*
 * Lazily created singleton over one private SharedPreferences file named "preferences", opened
 * with the application context. String, Boolean and Integer values are written through a single
 * reused editor, with a commit after each write or removal. Reads choose the typed getter from the
 * default value's type.
 */
package com.talletia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.ifun.application.App;

public class PreferenceStore {
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    public static volatile PreferenceStore instance;

    /**
     * 获得配置仓库
     * @return PreferenceStore
     */
    public static PreferenceStore getInstance(){
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the second check inside the lock stops two threads from both constructing
        // one.
        if(instance == null){
            synchronized (PreferenceStore.class){
                if (instance == null) {
                    instance = new PreferenceStore();
                }
            }
        }

        return instance;
    }

    private PreferenceStore(){
        this.context = App.getApplication();

        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // One editor serves every later put and remove, so each call's change is committed
        // together with anything else pending in it.
        editor = preferences.edit();
    }

    public void putValue(String key, Object value){
        if( value instanceof String){
            editor.putString(key, (String) value);
        }
        else if(value instanceof Boolean){
            editor.putBoolean(key, (boolean)value);
        }
        else if( value instanceof Integer){
            editor.putInt(key, (int)value);
        }

        // Runs even when the value's type matched no branch, e.g. a Long or null, so such a call
        // writes nothing yet still commits.
        editor.commit();
    }

    /**
     * A default of any other type, or null, returns null. A stored value whose type differs from
     * the default makes the typed getter throw ClassCastException.
     */
    public Object getValue(String key,Object defaluteValue){
        Object value = null;

        if(defaluteValue instanceof String){
            value = preferences.getString(key, (String) defaluteValue);
        }
        else if( defaluteValue instanceof Boolean){
            value = preferences.getBoolean(key, (boolean)defaluteValue);
        }
        else if( defaluteValue instanceof Integer){
            value = preferences.getInt(key, (int)defaluteValue);
        }

        return value;
    }

    public void remove(String key){
        // Skipping absent keys avoids a needless commit.
        if( contains(key)){
            editor.remove(key);
            editor.commit();
        }
    }

    public boolean contains(String key){
        return preferences.contains(key);
    }

    public SharedPreferences getPreferences(){
        return preferences;
    }
}
