package com.talletia.ifun.EventBus;

import com.talletia.util.MediaListItem;

 /**
  * Base for events carrying a media item; payload stays null until set.
  */
 public  class PayloadHolder {

    public MediaListItem payload;

    public void setPayload(MediaListItem payload) {
        this.payload = payload;
    }

    public MediaListItem getPayload() {
        return payload;
    }

    /** The media container the event carries, set by add. */
    public MediaListItem item;

    public void add(MediaListItem item) {
        this.item = item;
    }
    }
