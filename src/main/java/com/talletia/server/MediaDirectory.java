/*
 * Static, lazily built tree index for the ContentDirectory server. getRoot creates root container
 * "0" and a fresh id-to-node map. Later nodes are registered by putNode and looked up by getNode
 * or hasNode. reset drops both, so the next getRoot starts an empty tree.
 */
package com.talletia.server;

import java.util.HashMap;

import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

public class MediaDirectory {

    /**
     * Shared by every caller in the process; there is no synchronization.
     */
    private static MediaNode root;
    private static HashMap<String, MediaNode> nodes;

    protected static MediaNode createRoot() {
        Container rootContainer = new Container();
        // UPnP ContentDirectory treats "0" as the root object id and "-1" as the parent of the
        // root.
        rootContainer.setId("0");
        rootContainer.setParentID("-1");
        rootContainer.setTitle("GNaP MediaServer root directory");
        rootContainer.setCreator("GNaP Media Server");
        rootContainer.setRestricted(true);
        rootContainer.setSearchable(true);
        rootContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootContainer.setChildCount(0);

        MediaNode root = new MediaNode("0", rootContainer);
        // Creating the root also replaces the map, so nodes put before this point are lost.
        MediaDirectory.nodes = new HashMap<String, MediaNode>();
        MediaDirectory.nodes.put("0", root);

        return root;
    }

    public static MediaNode getRoot() {
        if (MediaDirectory.root == null)
            MediaDirectory.root = createRoot();

        return MediaDirectory.root;
    }

    public static MediaNode getNode(String id) {
        // nodes exists only after getRoot has run and until reset, so getRoot must be called
        // first.
        if (MediaDirectory.nodes.containsKey(id))
            return MediaDirectory.nodes.get(id);
        else
            return null;
    }

    public static boolean hasNode(String id) {
        return MediaDirectory.nodes.containsKey(id);
    }

    public static void putNode(String id, MediaNode node) {
        MediaDirectory.nodes.put(id, node);
    }

    public static void reset() {
        if (MediaDirectory.root != null) {
            // Empties the root container's child lists before dropping it, so no one still holding
            // the old root sees stale children.
            root.getContainer().getContainers().clear();
            root.getContainer().getItems().clear();
            MediaDirectory.root = null;
        }


        if (MediaDirectory.nodes != null) {
            MediaDirectory.nodes.clear();
            MediaDirectory.nodes = null;
        }

    }
}
