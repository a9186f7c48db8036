/*
 * Wraps one DIDL entry from a browse result, either a container or an item, with the service it
 * came from. The constructor used sets isContainer, which decides whether getContainer or getItem
 * returns the object; the other returns null. Containers carry a child count and an optional
 * first-child path, items a size.
 */
package com.talletia.util;

import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class MediaListItem {
    private String id;
    private Service service;
    private DIDLObject didlObject;
    private int childCount;
    private Boolean isContainer;
    private String firstChildPath;
    private long size;
    /**
     * The browse callback passes -1 when the server gives no count; firstChildPath stays null with
     * this constructor.
     */
    public MediaListItem(Container container, Service service, int childCount){
        this.service = service;
        this.didlObject = container;
        id = container.getId();
        isContainer = true;
        this.childCount = childCount;
    }
    public MediaListItem(Container container, Service service, int childCount, String firstChildPath){
        this.service = service;
        this.didlObject = container;
        id = container.getId();
        isContainer = true;
        this.childCount = childCount;
        this.firstChildPath = firstChildPath;
    }
    /**
     * Container-only fields stay at their defaults: childCount 0 and firstChildPath null.
     */
    public MediaListItem(Item item, Service service, long size){
        this.service = service;
        this.didlObject = item;
        id = item.getId();
        isContainer = false;
        this.size = size;
    }
    public Container getContainer() {
        return isContainer ? (Container) didlObject : null;
    }

    public Item getItem() {
        return isContainer ? null : (Item) didlObject;
    }

    public String getId() {
        return id;
    }

    public Service getService() {
        return service;
    }

    public Boolean getIsContainer() {
        return isContainer;
    }

    /**
     * Two entries are equal when their ids match; service and wrapped object are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaListItem that = (MediaListItem) o;
        return id.equals(that.id);
    }
    @Override
    public int hashCode() {
        return didlObject.hashCode();
    }
    @Override
    public String toString() {
        return didlObject.getTitle();
    }
    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public String getFirstChildPath() {
        return firstChildPath;
    }

    public void setFirstChildPath(String firstChildPath) {
        this.firstChildPath = firstChildPath;
    }

    public long getSize() {
		return size;
	}
}
