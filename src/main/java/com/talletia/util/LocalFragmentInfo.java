package com.talletia.util;

/**
 * Which tab of the local media screen is shown (id) and how deep it is browsed (level).
 */
public class LocalFragmentInfo {
    private int curFragmentId;
    private int curFragmentLevel;

    public LocalFragmentInfo(int curFragmentId, int curFragmentLevel) {
        this.curFragmentId = curFragmentId;
        this.curFragmentLevel = curFragmentLevel;
    }

    public int getCurFragmentId() {
        return curFragmentId;
    }

    public void setCurFragmentId(int curFragmentId) {
        this.curFragmentId = curFragmentId;
    }

    public int getCurFragmentLevel() {
        return curFragmentLevel;
    }

    public void setCurFragmentLevel(int curFragmentLevel) {
        this.curFragmentLevel = curFragmentLevel;
    }
}
