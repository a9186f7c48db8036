/*
 * Answers ContentDirectory Browse requests from the MediaDirectory tree. A metadata browse returns
 * the node itself, and a children browse returns its sub-containers followed by its items. The
 * list is paged by firstResult and maxResults and serialised as DIDL, with item resource paths
 * turned into URLs on the media server.
 */
package com.talletia.server;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * ContentDirectory over the scanned MediaDirectory tree: containers first, then items.
 */
public class MediaContentDirectoryService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        // The returned root is not used; the call is made before the node lookup.
        MediaDirectory.getRoot();
        MediaNode node = MediaDirectory.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        DIDLContent didl = new DIDLContent();
        List<DIDLObject> children = new ArrayList<>();
        if (browseFlag == BrowseFlag.METADATA) {
            // A METADATA browse returns exactly one object, container or item.
            children.add(node.isItem() ? node.getItem() : node.getContainer());
        } else if (!node.isItem()) {
            children.addAll(node.getContainer().getContainers());
            children.addAll(node.getContainer().getItems());
        }
        // maxResults 0 means no limit. With 10 children, firstResult 4 and maxResults 3, the loop
        // sends indices 4 to 6; a firstResult at or beyond the size sends nothing.
        long end = maxResults == 0 ? children.size() : Math.min(children.size(), firstResult + maxResults);
        for (int i = (int) firstResult; i < end; i++) {
            DIDLObject o = children.get(i);
            if (o instanceof Container) {
                didl.addContainer((Container) o);
            } else {
                didl.addItem(withUrls((Item) o));
            }
        }
        try {
            // The second count is the number returned and the third is the total before paging, so
            // a client can ask for further pages.
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), children.size());
        } catch (Exception e) {
            // Any failure while generating the DIDL text is reported as CANNOT_PROCESS with the
            // exception's text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }

    /** A copy of the item whose resources name the file by its full URL on the media HTTP server. */
    private static Item withUrls(Item item) {
        Item copy = new Item(item);
        List<Res> resources = new ArrayList<>();
        for (Res r : item.getResources()) {
            String value = r.getValue().startsWith("http") ? r.getValue()
                    : "http://" + MediaServerManager.getInstance().serverAddress + "/" + r.getValue();
            // Only protocol info, size, duration and resolution are carried over to the new Res.
            Res res = new Res(r.getProtocolInfo(), r.getSize(), value);
            res.setDuration(r.getDuration());
            res.setResolution(r.getResolution());
            resources.add(res);
        }
        copy.setResources(resources);
        return copy;
    }
}
