/*
 * Node of a tree keyed by int, whose child list is created on first insert. getOrAddChild and
 * findChild both walk that list in order and return the first child whose key matches.
 * getOrAddChild merges into an existing child instead of adding a second one with the same key,
 * and its flag can only set a node's flag, while setFlagged can also clear it.
 */
package com.talletia.ifun.datastructure;

import java.util.LinkedList;
import java.util.List;

public class TreeNode {
    private int key;
    private List<TreeNode> children;
    private boolean flagged;

    public TreeNode(int key) {
        this.key = key;
    }

    public TreeNode(int key, boolean flagged) {
        this.key = key;
        this.flagged = flagged;
    }

    /**
     * Returns the node it was given, so getOrAddChild can hand back the new child directly.
     */
    private TreeNode addChild(TreeNode treeNode) {
        if (this.children == null) {
            this.children = new LinkedList<>();
        }
        this.children.add(treeNode);
        return treeNode;
    }

    public TreeNode getOrAddChild(int key, boolean flagged) {
        if (children != null) {
            for (TreeNode treeNode : children) {
                if (treeNode.key == key) {
                    // A later call with false keeps an already flagged child flagged.
                    if (!treeNode.flagged && flagged) {
                        treeNode.flagged = true;
                    }
                    return treeNode;
                }
            }
        }
        return addChild(new TreeNode(key, flagged));
    }

    public TreeNode findChild(int key) {
        if (children != null) {
            for (TreeNode treeNode : children) {
                if (treeNode.key == key) {
                    return treeNode;
                }
            }
        }
        return null;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public int hashCode() {
        return key;
    }
}
