/*
 * Loads the word list once into shared static state, then masks text in a single pass. encode
 * calls ensureLoaded first and returns the text unchanged while no cached list can be read; a
 * failed load stores nothing, so the next call tries again.
 */
package com.talletia.ifun.datastructure;

import com.talletia.http.filter.SensitiveWordsDownloader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Masks the words of the downloaded sensitive-word list (one word a line, or comma separated)
 * with '*'. The words are kept in a char trie; the bit set holds the chars that start a word.
 */
public class DanmuEncoder {
    private static TreeNode root;
    private static LongBitSet firstChars;

    /**
     * Synchronized, so only one thread builds the trie. The root check makes later calls return at
     * once.
     */
    private static synchronized boolean ensureLoaded() {
        if (root != null) return true;
        InputStream in = SensitiveWordsDownloader.openCachedWords();
        if (in == null) return false;
        TreeNode words = new TreeNode(0);
        LongBitSet first = new LongBitSet();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Splits on both the ASCII comma and the full-width comma, so either separator
                // works on a line.
                for (String word : line.split("[,，]")) {
                    word = word.trim();
                    if (word.isEmpty()) continue;
                    first.set(word.charAt(0));
                    TreeNode node = words;
                    for (int i = 0; i < word.length(); i++) {
                        node = node.getOrAddChild(word.charAt(i), i == word.length() - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Both fields are assigned only after the whole file has been read. If the read throws,
        // root stays null and the next encode retries the load.
        root = words;
        firstChars = first;
        return true;
    }

    public static String encode(String text) {
        if (text == null || text.isEmpty() || !ensureLoaded()) return text;
        char[] out = text.toCharArray();
        for (int i = 0; i < out.length; i++) {
            // The first-char set rejects most positions at once, before the trie is walked.
            if (!firstChars.get(text.charAt(i))) continue;
            TreeNode node = root;
            int end = -1;
            // The walk reads from the original text, not from out, so matches that overlap an
            // earlier masked span are still found. end keeps the last flagged node, so the longest
            // listed word wins: with "ab" and "abc" listed, "xabcd" becomes "x***d".
            for (int j = i; j < out.length && (node = node.findChild(text.charAt(j))) != null; j++) {
                if (node.isFlagged()) end = j;
            }
            // When no word ends on this path, end stays -1 and nothing is masked.
            for (int j = i; j <= end; j++) out[j] = '*';
        }
        return new String(out);
    }
}
