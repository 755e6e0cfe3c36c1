/*
 * Fixed pair of a picture's file path and file name, filled by PictureActivity's folder scan and
 * read by its grid adapter.
 */
package me.cyvavan.bean;

/**
 * One saved screenshot: the file's path and its name.
 */
public class PictureBean {
	private String imageUrl;
	private String text;

	public PictureBean(String imageUrl, String text) {
		this.imageUrl = imageUrl;
		this.text = text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getText() {
		return text;
	}

}
