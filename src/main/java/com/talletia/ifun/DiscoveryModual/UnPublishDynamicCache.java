/*
 * Keeps one static, lazily created list of pending unpublished items; adding skips any item
 * already present by equals, removing drops the list back to null once it empties, and peeking
 * returns the first-added item without removing it.
 */
package com.talletia.ifun.DiscoveryModual;

import com.talletia.ifun.bean.UnPublishDynamicBean;

import java.util.ArrayList;
import java.util.List;

public class UnPublishDynamicCache {
    private static List<UnPublishDynamicBean> pendingDynamics;

    public static void addPendingDynamic(UnPublishDynamicBean dynamic) {
        if (pendingDynamics == null) {
            pendingDynamics = new ArrayList<>();
        }

        if (!pendingDynamics.contains(dynamic)) {
            pendingDynamics.add(dynamic);
        }

    }

    public static void removePendingDynamic(UnPublishDynamicBean dynamic) {
        if (pendingDynamics == null) {
            return;
        }

        if (pendingDynamics.contains(dynamic)) {
            pendingDynamics.remove(dynamic);
        }

        if (pendingDynamics.isEmpty()) {
            // Resetting to null lets the next add start a fresh list.
            pendingDynamics = null;
        }
    }

    public static UnPublishDynamicBean peekPendingDynamic() {
        if (pendingDynamics == null || pendingDynamics.size() <= 0) {
            return null;
        } else {
            return pendingDynamics.get(0);
        }
    }
}
