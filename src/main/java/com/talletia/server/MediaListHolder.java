/*
 * Gathers browse result rows into two lists, one for containers and one for media files. Per the
 * existing doc comments, containers sit in items and media files sit in folders.
 */
package com.talletia.server;

import com.talletia.util.MediaListItem;

import java.util.ArrayList;
import java.util.List;

public class MediaListHolder {

    private List<MediaListItem> items = new ArrayList<>();
    private List<MediaListItem> folders = new ArrayList<>();

    /**
     * Builds a new list each call, with container rows first and media rows after; changing it
     * does not touch the holder.
     */
    public  List<MediaListItem>  getAll(){
        List<MediaListItem>  mediaListItems=new ArrayList<>();
        mediaListItems.addAll(items);
        mediaListItems.addAll(folders);
        return  mediaListItems;
    }
    public void addItem(MediaListItem item) {
        this.items.add(item);
    }

    public List<MediaListItem> getItems() {
        return items;
    }

    public void addFolder(MediaListItem folder) {
        this.folders.add(folder);
    }

    public List<MediaListItem> getFolders() {
        return folders;
    }

    /** The container rows (held in items). */
    public void addContainer(MediaListItem container) {
        addItem(container);
    }

    public List<MediaListItem> getContainers() {
        return items;
    }

    /** The media file rows (held in folders). */
    public List<MediaListItem> getMediaItems() {
        return folders;
    }

    /**
     * Empties both lists in place, so lists already returned by the getters are emptied too.
     */
    public void clear() {
        folders.clear();
        items.clear();
    }
}
