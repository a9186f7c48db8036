/*
 * Keeps the renderer's current track in static fields shared across the app. doPlaylist reads the
 * current URI metadata from the AVTransport, parses the first DIDL item from it, and stores that
 * item, its title and the given URI as a string.
 */
package com.beldevia.pocketbox.upnp;

import android.content.ContentResolver;
import android.net.Uri;

import com.beldevia.pocketbox.util.DlnaMediaModelFactory;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.item.Item;

/**
 * Holds the track the renderer was last given: its URI, its metadata item and title.
 */
public class PlaylistManagerService {
    public static String mUri;
    public static String mCurVideoName;
    public static Item mdlnaMediaModel;

    public static UnsignedIntegerFourBytes getPlayerInstanceId() {
        return MediaRenderer.getPlayerInstanceId();
    }

    /**
     * The metadata comes from the transport's media info, not from uri, so the caller must set the
     * track first; PBTransitionHelpers.load sets it before calling here.
     */
    public void doPlaylist(ContentResolver resolver, Uri uri) {
        String metaData = MediaRenderer.getInstance().getAVTransport().getMediaInfo().getCurrentURIMetaData();
        mdlnaMediaModel = DlnaMediaModelFactory.createFromMetaData(metaData);
        mCurVideoName = mdlnaMediaModel.getTitle();
        mUri = uri.toString();
    }
}
