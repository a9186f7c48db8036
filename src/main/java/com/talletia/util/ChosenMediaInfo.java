/*
 * Serializable holder pairing a media type and an int position with a list of SimpleMediaInfo
 * entries; it only stores and returns what callers pass in, with no checks.
 */
package com.talletia.util;

import java.io.Serializable;
import java.util.List;

public class ChosenMediaInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int position;
	private String mediaType;
	/**
	 * Holds the caller's list reference as given, so later changes to that list show through
	 * getSimpleList.
	 */
	private List<SimpleMediaInfo> lSimpleInfo;

	public ChosenMediaInfo() {
	}

	public ChosenMediaInfo(int position, String mediaType,
			List<SimpleMediaInfo> lSimpleInfo) {
		this.position = position;
		this.mediaType = mediaType;
		this.lSimpleInfo = lSimpleInfo;
	}

	public String getMediaType() {
		return mediaType;
	}

	public int getPosition() {
		return position;
	}

	public List<SimpleMediaInfo> getSimpleList() {
		return lSimpleInfo;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSimpleMediaInfo(List<SimpleMediaInfo> lSimpleInfo) {
		this.lSimpleInfo = lSimpleInfo;
	}

}
