/*
 * Wraps either a container or an item under an id, so MediaDirectory can store both in one map.
 * The constructor used fixes which kind it is.
 */
package com.talletia.server;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaNode {

    private String id;
    private Container container;
    private Item item;
    private boolean isItem;
    private String parentId;

    public MediaNode(String id, Container container) {
        this.id = id;
        this.container = container;
        this.parentId = null;
        this.isItem = false;
    }

    public MediaNode(String id, Item item , String parentId ) {
        this.id = id;
        this.item = item;
        this.parentId = parentId;
        this.isItem = true;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getParentId() {
        // Container nodes always give null here, since their constructor stores no parent; item
        // nodes give the parent passed in, which may be null.
        return isItem && this.parentId != null ? this.parentId : null;
    }

    public boolean isItem() {
        return this.isItem;
    }
}
