/*
 * Asks a device's ContentDirectory service for the direct children of one container and turns them
 * into MediaListItem rows. The UPnP result arrives on a control-point thread, where the rows are
 * built. They are then posted to the handler, whose thread replaces the caller's list and sends
 * empty message 0. On failure nothing is posted, so the list stays as it was and the handler gets
 * no message.
 */
package com.talletia.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Browses the children of one container of a media server (containers first, then items) into
 * the given list on the handler's thread, then sends the handler an empty message 0.
 */
public class ContainerLoader {

    public static void browse(AndroidUpnpService upnpService, Device device, String containerId,
                              final List<MediaListItem> items, final Handler handler) {
        final Service service = device.findService(new UDAServiceId("ContentDirectory"));
        upnpService.getControlPoint().execute(new Browse(service, containerId, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                final List<MediaListItem> found = new ArrayList<MediaListItem>();
                for (Container c : didl.getContainers()) {
                    // A container passes its child count, or -1 when the server does not report
                    // one.
                    found.add(new MediaListItem(c, service, c.getChildCount() == null ? -1 : c.getChildCount()));
                }
                for (Item i : didl.getItems()) {
                    Res res = i.getFirstResource();
                    // An item passes the size of its first resource, or 0 when it has no resource
                    // or the size is missing.
                    found.add(new MediaListItem(i, service, res == null || res.getSize() == null ? 0 : res.getSize()));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is changed only on the handler's thread, so readers there never
                        // see it half filled.
                        items.clear();
                        items.addAll(found);
                        handler.sendEmptyMessage(0);
                    }
                });
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }
}
