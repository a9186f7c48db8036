package com.beldevia.pocketbox.upnp.statemachine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.beldevia.pocketbox.upnp.MediaRenderer;
import com.talletia.ifun.EventBus.EventMessage;
import com.talletia.ifun.activity.DLNAImagePlayActivity;
import com.talletia.ifun.activity.DLNAMusicPlayActivity;
import com.talletia.ifun.activity.DLNAVideoPlayActivity;
import com.talletia.ifun.application.App;
import com.talletia.server.MediaServerManager;

import org.greenrobot.eventbus.EventBus;
import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;

import java.net.URI;
import java.net.URLConnection;

/**
 * What the renderer's states do with a new track, a play and a seek.
 */
public class PBTransitionHelpers {
    /** The next Play starts the track from its URI ("set_restart") rather than resuming it. */
    static boolean restart;

    public static void setTrackDetails(AVTransport transport, URI uri, String metaData) {
        transport.setMediaInfo(new MediaInfo(uri.toString(), metaData));
        transport.setPositionInfo(new PositionInfo(1, metaData, uri.toString()));
    }

    /**
     * SetAVTransportURI: danmaku text goes to the player on screen; a media URI is stored and its
     * DLNA player opened (not on the phone, whose renderer relays to the chosen TV).
     * Returns false for danmaku (no state change).
     */
    static boolean load(AVTransport transport, URI uri, String metaData) {
        if ("tuituidanmu".equals(uri.toString())) {
            EventBus.getDefault().post(new EventMessage.TextEvent(metaData));
            return false;
        }
        setTrackDetails(transport, uri, metaData);
        restart = true;
        if (MediaServerManager.getInstance().getUpnpService() != null) {
            return true;
        }
        EventBus.getDefault().removeStickyEvent(EventMessage.TitleEvent.class);
        MediaRenderer.getInstance().getPlaylistManager().doPlaylist(null, Uri.parse(uri.toString()));
        Context context = App.getApplication();
        String type = mediaType(uri, metaData);
        Intent intent;
        if ("image".equals(type)) {
            EventBus.getDefault().post(new EventMessage.TagEvent("image_dlna"));
            intent = new Intent(context, DLNAImagePlayActivity.class);
            intent.putExtra("senderInfo", new ImagePlayManager.SenderInfo(uri.toString(), metaData, uri.getHost()));
        } else {
            EventBus.getDefault().post(new EventMessage.TagEvent("audio".equals(type) ? "audio_dlna" : "video_dlna"));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()), context,
                    "audio".equals(type) ? DLNAMusicPlayActivity.class : DLNAVideoPlayActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        return true;
    }

    /** "image", "audio" or "video", from the DIDL class, else from the file name. */
    static String mediaType(URI uri, String metaData) {
        String m = metaData == null ? "" : metaData;
        if (m.contains("object.item.imageItem")) return "image";
        if (m.contains("object.item.audioItem")) return "audio";
        if (m.contains("object.item.videoItem")) return "video";
        String mime = URLConnection.guessContentTypeFromName(String.valueOf(uri.getPath()));
        if (mime != null && mime.startsWith("image")) return "image";
        if (mime != null && mime.startsWith("audio")) return "audio";
        return "video";
    }

    /** Playing entered: restart from the URI after a new track or a stop, else resume. */
    static void played(AVTransport transport) {
        post(new EventMessage.TitleEvent(restart ? "set_restart" : "set_statr", transport.getMediaInfo().getCurrentURI()));
        restart = false;
    }

    static void command(String title) {
        post(new EventMessage.TitleEvent(title, null));
    }

    /**
     * A state entered on the main thread comes from the TV's own remote: its screen tells the
     * renderer first and toggles itself after, so the screens hear of the state once that key is
     * done.
     */
    private static void post(final EventMessage.TitleEvent event) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            EventBus.getDefault().postSticky(event);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().postSticky(event);
            }
        });
    }

    /** Seek target "H:MM:SS" to the players' milliseconds. */
    static void seek(String target) {
        EventBus.getDefault().post(new EventMessage.IndexEvent((int) ModelUtil.fromTimeString(target) * 1000));
    }
}
