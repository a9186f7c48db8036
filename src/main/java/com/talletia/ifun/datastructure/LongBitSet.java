/*
 * Stores membership of ints 0 to 65535 as bits in one shared array of 1024 longs. Every method
 * splits an index into a word (index >>> 6) and a bit within that word (index & 0x3f). add and
 * remove report a change by comparing the word before and after the write, and cardinality sums
 * the set bits of all the words.
 */
package com.talletia.ifun.datastructure;

/**
 * Fixed-size bit set of 65536 bits backed by an array of longs.
 */
public class LongBitSet {
    /**
     * 1024 words of 64 bits give indexes 0 to 65535; a negative index shifts to a word far past
     * the end, so it throws ArrayIndexOutOfBoundsException like 65536 or above.
     */
    private final long[] bits = new long[1024];

    public void set(int index) {
        // Example: index 130 lands in word 2 (130 >>> 6) at bit 2 (130 & 63).
        bits[index >>> 6] |= 1L << (index & 0x3f);
    }

    public void setAll(int... indices) {
        for (int i : indices) {
            bits[i >>> 6] |= 1L << (i & 0x3f);
        }
    }

    public void clear(int index) {
        bits[index >>> 6] &= ~(1L << (index & 0x3f));
    }

    /**
     * Sets the bit and returns true if it was not set before.
     */
    public boolean add(int index) {
        int dataIndex = index >>> 6;
        long value = bits[dataIndex];
        bits[dataIndex] |= 1L << (index & 0x3f);
        // The word changes only if the bit was clear before, so adding a bit that is already set
        // returns false.
        return bits[dataIndex] != value;
    }

    /**
     * Clears the bit and returns true if it was set before.
     */
    public boolean remove(int index) {
        int dataIndex = index >>> 6;
        long value = bits[dataIndex];
        bits[dataIndex] &= ~(1L << (index & 0x3f));
        return bits[dataIndex] != value;
    }

    public boolean get(int index) {
        return (bits[index >>> 6] & (1L << (index & 0x3f))) != 0;
    }

    public boolean containsAll(int... bitIndexes) {
        if (bitIndexes.length == 0) {
            return true;
        }
        for (int i : bitIndexes) {
            if ((1L << (i & 0x3f) & bits[i >>> 6]) == 0) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAllBits(int... bitIndexes) {
        long[] mask = new long[bits.length];
        for (int i : bitIndexes) {
            mask[i >>> 6] |= 1L << (i & 0x3f);
        }
        for (int i = 0; i < mask.length; i++) {
            // A wanted bit that is missing from the set survives the AND with the inverted word,
            // so a nonzero result fails; duplicate indexes fold into one mask bit.
            if ((mask[i] & ~bits[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    public int cardinality() {
        int sum = 0;
        for (long bit : bits) {
            sum += Long.bitCount(bit);
        }
        return sum;
    }

    public static void main(String[] args) {
        LongBitSet longBitSet = new LongBitSet();
        System.out.println(longBitSet.bits.length);
    }
}
