/*
 * Turns emoticon codes such as "[@012]" in message text into the characters mapped in
 * emoji_map.properties on the classpath. loadEmojiMap reads that file into a HashMap held through
 * a WeakReference. replaceEmojiCodes and buildEmojiSampleText both scan text with the same
 * "[@digits]" pattern and replace each code that has a mapping.
 */
package com.talletia.util;

import android.text.TextUtils;

import com.talletia.ifun.base.utils.IoUtils;
import com.talletia.ifun.base.utils.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Title EmojiMapper
 * @Description 根据文件emoji_map.properties, 将表情代码替换为对应表情
 */
public class EmojiMapper {
    /**
     * A weak reference lets the garbage collector drop the map under memory pressure; loadEmojiMap
     * then rebuilds it on its next call.
     */
    private static WeakReference<Map<String, String>> emojiCache = null;

    /**
     * 读取 emoji_map.properties文件内容返回为key-value键值对
     */
    public static Map<String, String> loadEmojiMap() {
        // The referent is read into a local once, so it cannot be cleared between the null check
        // and its use.
        Map<String, String> cached = emojiCache == null ? null : emojiCache.get();
        if (cached == null) {
            Map<String, String> map = new HashMap<String, String>();
            InputStream is = null;
            try {
                Properties prop = new Properties();
                is = EmojiMapper.class.getClassLoader()
                        .getResourceAsStream("emoji_map.properties");
                prop.load(new InputStreamReader(is, "UTF-8"));
                Enumeration en = prop.propertyNames();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    String value = prop.getProperty(key);
                    map.put(key, value);
                    Logger2.debug("PropertyReader", "key=" + key + ",value=" + value);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(is);
            }

            // The map is cached even when loading failed, so an IOException leaves an empty map in
            // place until the reference is cleared.
            emojiCache = new WeakReference<>(map);
            return map;
        }

        return cached;
    }

    /**
     * 按照正则表达式[@数字] 查找表情代码并替换为对应的表情字符
     */
    public static String replaceEmojiCodes(String originalMsg) {
        // Empty text, or text without an emoticon tag, is returned unchanged without loading the
        // map.
        if (!TextUtils.isEmpty(originalMsg) && StringUtils.containsEmoticonTag(originalMsg)) {
            String regExp = "(\\[@){1}[0-9]+[\\]]{1}";
            Map<String, String> map = loadEmojiMap();
            try {
                // The matcher keeps scanning the original text while originalMsg is rebuilt.
                // String.replace swaps every occurrence at once, so a repeated code is already
                // gone when the matcher reaches it again. Codes with no mapping, such as an
                // unknown "[@999]", stay as written.
                for (Matcher m = Pattern.compile(regExp).matcher(originalMsg); m.find(); ) {
                    String mapKey = m.group();
                    String mapVal = map.get(mapKey);
                    if (mapVal != null) {
                        originalMsg = originalMsg.replace(mapKey, mapVal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return originalMsg;
    }

    // 生成 [@000] 到 [@076] 的表情代码并替换为对应表情
    public static String buildEmojiSampleText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 77; i++) {
            // Pads to three digits: i = 7 gives "[@007]" and i = 42 gives "[@042]".
            if (i < 10) {
                builder.append(String.format("[@00%d]",i));
            }else {
                builder.append(String.format("[@0%d]",i));
            }
            builder.append(",");
        }

        String text = builder.toString();

        String regExp = "(\\[@){1}[0-9]+[\\]]{1}";

        HashMap<String, String> map = null;
        // The cast holds because loadEmojiMap always builds a HashMap.
        map = (HashMap<String, String>) loadEmojiMap();

        try {
            for (Matcher m = Pattern.compile(regExp).matcher(text); m.find(); ) {
                String mapKey = m.group();
                String mapVal = map.get(mapKey);
                if (mapVal != null) {
                    text = text.replace(mapKey, mapVal);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }
}
