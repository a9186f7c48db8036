/*
 * Wraps one UPnP content-directory entry, either a container or an item, together with the service
 * it came from. It records which kind it holds, so each typed getter returns the object or null
 * instead of failing a cast. Equality compares only the entry's DIDL id.
 */
package com.beldevia.pocketbox;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Container class for either a container (container) or an content item
 */
public class ContentItem {

	private DIDLObject content;

	private String id;
	private Service service;
	private Device device;
	/**
	 * Fixed by the constructor that was called; it alone decides which of getContainer and getItem
	 * returns non-null.
	 */
	private Boolean isContainer;

	public ContentItem(Container container, Service service) {
		this.service = service;
		content = container;
		id = container.getId();
		isContainer = true;
	}

	public ContentItem(Item item, Service service) {
		this.service = service;
		content = item;
		id = item.getId();
		isContainer = false;
	}

	public Container getContainer() {
		return isContainer ? (Container) content : null;
	}

	public Item getItem() {
		return isContainer ? null : (Item) content;
	}

	public Service getService() {
		return service;
	}

	public Boolean isContainer() {
		return isContainer;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) return false;
		ContentItem that = (ContentItem) o;
		// Two wrappers with the same id are equal even when they came from different services.
		return id.equals(that.id);
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}

	@Override
	public String toString() {
		return content.getTitle();
	}
}
