/*
 * Keeps a first-in, first-out queue of pushed images. Every method synchronizes on the manager, so
 * threads can add and take entries concurrently. putData appends an entry, getSenderInfo removes
 * the oldest one, and deleteData drops all entries from one sender address.
 */
package com.beldevia.pocketbox.upnp.statemachine;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Queue of pushed images waiting to be shown, oldest first.
 */
public class ImagePlayManager {
    private final LinkedList<SenderInfo> queue = new LinkedList<>();

    /** One pushed image: its URI, DIDL metadata and the sender's address. */
    public static class SenderInfo implements Serializable {
        private final String uri;
        private final String metaData;
        private final String ipAddress;

        public SenderInfo(String uri, String metaData, String ipAddress) {
            this.uri = uri;
            this.metaData = metaData;
            this.ipAddress = ipAddress;
        }

        public String getUri() {
            return uri;
        }

        public String getMetaData() {
            return metaData;
        }

        public String getIpAddress() {
            return ipAddress;
        }
    }

    public synchronized void putData(SenderInfo info) {
        queue.add(info);
    }

    /**
     * Returns null when the queue is empty; isEmpty followed by this call takes the lock twice, so
     * another thread can empty the queue in between.
     */
    public synchronized SenderInfo getSenderInfo() {
        return queue.poll();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /** Drops the queued images of one sender. */
    public synchronized void deleteData(String ipAddress) {
        for (Iterator<SenderInfo> it = queue.iterator(); it.hasNext(); ) {
            // String.valueOf turns a null address into "null", so an entry without an address
            // never throws here.
            if (String.valueOf(it.next().getIpAddress()).equals(ipAddress)) {
                it.remove();
            }
        }
    }
}
