/*
 * Rewrites chosen request parameters through DanmuEncoder before a request is sent. It uses a
 * singleton whose table of parameter names is read once, on first use, from annotated public
 * fields of ApiUrls. Each field marked with WordFilterField adds its comma-separated words under
 * the path part of the field's url, so containsWord, filter and filterAsync all look up entries by
 * pathOf of the request id. filter rewrites on the calling thread. filterAsync does the same work
 * in an AsyncTask and then hands the params to the callback, or hands them back at once when
 * nothing applies.
 */
package com.talletia.http.filter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.talletia.http.ApiUrls;
import com.talletia.http.RequestParams;
import com.talletia.ifun.base.utils.Logger2;
import com.talletia.ifun.datastructure.DanmuEncoder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

//使用注解的过滤形式
public class AnnotationWordFilter implements WordFilter {
    /**
     * Built lazily by double-checked locking in getInstance; volatile so other threads do not see
     * a partly constructed instance.
     */
    private static volatile AnnotationWordFilter instance;

    /**
     * Maps a url path to parameter names; stays null until ensureLoaded fills it, which is why
     * every lookup below runs after containsWord.
     */
    private HashMap<String, String[]> wordMap;

    public static AnnotationWordFilter getInstance() {
        if (instance == null) {
            synchronized (AnnotationWordFilter.class) {
                if (instance == null) {
                    instance = new AnnotationWordFilter();
                }
            }
        }
        return instance;
    }

    /**
     * getFields returns only public fields, and field.get(null) needs them to be static; a field
     * that fails is printed and skipped. Words such as "content,title" split into {"content",
     * "title"}. A later field with the same path replaces the earlier entry.
     */
    private void loadAnnotatedWords() {
        Class<ApiUrls> c = ApiUrls.class;
        Field[] fields = c.getFields();
        for (Field field : fields) {
            try {
                WordFilterField annotation = field.getAnnotation(WordFilterField.class);
                if (annotation != null) {
                    String words = annotation.words();
                    if (!TextUtils.isEmpty(words)) {
                        String value = field.get(null).toString();
                        String[] split = words.split(",");
                        wordMap.put(pathOf(value), split);
                        Logger2.debug("WordFilterAnno", "field=" + field.getName() + "\nvalue=" + value + "\n过滤字段=" + Arrays.toString(split));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request classes name other hosts than ApiUrls, so urls are matched by their path.
     */
    private static String pathOf(String url) {
        // For an id like host/ifun/user/info the key is /ifun/user/info; an id without /ifun/ is
        // used whole, and null stays null.
        int i = url == null ? -1 : url.indexOf("/ifun/");
        return i < 0 ? url : url.substring(i);
    }

    /**
     * Synchronized so that concurrent first callers build the table only once.
     */
    private synchronized void ensureLoaded() {
        if (wordMap == null) {
            wordMap = new HashMap<>();
            loadAnnotatedWords();
        }
    }

    @Override
    public boolean containsWord(String id) {
        ensureLoaded();
        return wordMap.containsKey(pathOf(id));
    }

    @Override
    public RequestParams filter(String id, RequestParams params) {
        // Null or empty params and unknown paths pass through unchanged. Otherwise each listed
        // word's current value is replaced by its encoded form in the same params object, which is
        // then returned.
        if (params != null && params.toMap() != null && !params.toMap().isEmpty() && containsWord(id)) {
            String[] words = wordMap.get(pathOf(id));
            if (words != null) {
                for (String word : words) {
                    params.put(word, DanmuEncoder.encode(params.get(word)));
                }
            }
        }
        return params;
    }

    @Override
    public void filterAsync(final String id, final RequestParams params, final FilterCallback callback) {
        if (callback == null) return;
        // When there is nothing to encode, the callback runs synchronously on the caller's thread;
        // otherwise it runs later from onPostExecute on the main thread.
        if (params == null || params.toMap() == null || params.toMap().isEmpty() || !containsWord(id)) {
            callback.onResult(params);
            return;
        }
        new AsyncTask<Void, Void, RequestParams>() {
            @Override
            protected RequestParams doInBackground(Void... params) {
                return filterWords(params);
            }

            @Override
            protected void onPostExecute(RequestParams requestParams) {
                deliverResult(requestParams);
            }

            // Runs off the main thread and changes the caller's params object directly; if an
            // exception occurs, it is printed and the params are returned encoded as far as they
            // got.
            protected RequestParams filterWords(Void... vo) {
                RequestParams original = params;
                try {
                    String[] words = wordMap.get(pathOf(id));
                    if (words == null) return original;
                    for (String word : words) {
                        String value = original.get(word);
                        original.put(word, DanmuEncoder.encode(value));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return original;
            }

            // Called from onPostExecute, so the callback receives the result on the main thread.
            protected void deliverResult(RequestParams result) {
                super.onPostExecute(result);
                callback.onResult(result);
            }
        }.execute();
    }
}
