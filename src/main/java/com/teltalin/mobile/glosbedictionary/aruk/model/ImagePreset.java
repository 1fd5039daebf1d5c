package com.teltalin.mobile.glosbedictionary.aruk.model;

/**
 * A named size in which an image is served.
 */
public class ImagePreset {
	private final int width;
	private final int height;
	private final String name;

	public ImagePreset(int width, int height, String name) {
		this.width = width;
		this.height = height;
		this.name = name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return name;
	}
}
