/*
 * Serializable record of one media item whose getDuration fills a missing duration by probing the
 * uri through MediaPlayer and caching the result.
 */
package com.talletia.util;

import android.media.MediaPlayer;

import java.io.IOException;
import java.io.Serializable;

import org.jupnp.model.ModelUtil;

public class SimpleMediaInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uri;
	private String name;
	private String metaData;
	private String protocolInfo;
	private String duration;
	/**
	 * Kept apart from duration; getDuration never reads or updates it.
	 */
	private int msec;

	public SimpleMediaInfo() {
	}

	public SimpleMediaInfo(String uri, String name, String metaData,
			String protocolInfo, String duration, int msec) {
		this.uri = uri;
		this.name = name;
		this.metaData = metaData;
		this.protocolInfo = protocolInfo;
		this.duration = duration;
		this.msec = msec;
	}

	// Probes the media for its length when none is known; otherwise drops any fractional seconds.
	public String getDuration() {
		if (duration==null) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(uri);
				mediaPlayer.prepare();
				// MediaPlayer reports milliseconds, so integer division drops the remainder, e.g.
				// 125500 gives 125 seconds; storing the text lets later calls skip the probe.
				duration = ModelUtil.toTimeString(mediaPlayer.getDuration() / 1000);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Releases the player on success and after each caught failure; a failed probe
				// leaves duration null, so the next call probes again.
				mediaPlayer.release();
			}
		}else {
			int index = duration.lastIndexOf(".");
			// A dot at index 0 is kept; e.g. 0:02:05.500 returns 0:02:05 while the field keeps the
			// fraction.
			if (index>0) {
				return duration.substring(0, index);
			}
		}
		return duration;
	}

	public String getMetaData() {
		return metaData;
	}

	public int getMsec() {
		return msec;
	}

	public String getName() {
		return name;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}

	public String getUri() {
		return uri;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public void setMsec(int msec) {
		this.msec = msec;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public void setUir(String uri) {
		this.uri = uri;
	}

}
