/*
 * Serializable holder for an int position plus two string lists, image URLs and metadata, kept
 * exactly as passed in.
 */
package com.talletia.util;

import java.io.Serializable;
import java.util.List;

public class ImageUrlInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int position;
	private List<String> imageUrlList;
	/**
	 * Has no setter; only the three-argument constructor fills it, so it stays null after the
	 * empty constructor.
	 */
	private List<String> metaData;

	public ImageUrlInfo() {
	}

	public ImageUrlInfo(int position, List<String> imageUrlList,
			List<String> metaData) {
		this.position = position;
		this.imageUrlList = imageUrlList;
		this.metaData = metaData;
	}

	public List<String> getImageUrlList() {
		return imageUrlList;
	}

	public List<String> getMetaData() {
		return metaData;
	}

	public int getPositon() {
		return position;
	}

	public void setImageUrlList(List<String> imageUrlList) {
		this.imageUrlList = imageUrlList;
	}

	public void setPositin(int position) {
		this.position = position;
	}
}
