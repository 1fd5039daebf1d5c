/*
 * Describes one image for a phrase and builds its address for a requested size from a base url, a
 * chosen preset's name and the file name.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import java.util.ArrayList;
import java.util.List;

public class PhraseImage {
	private String name;
	private String url;
	private List<String> targetPhrases = new ArrayList<String>();
	private List<ImagePreset> presets = new ArrayList<ImagePreset>();
	private List<Author> authors = new ArrayList<Author>();
	private int pos;

	public PhraseImage() {
	}

	/**
	 * Uses the caller's presets list as it is; targetPhrases and authors start empty.
	 */
	public PhraseImage(String name, String url, List<ImagePreset> presets, int pos) {
		this.name = name;
		this.url = url;
		this.presets = presets;
		this.pos = pos;
	}

	public List<String> getTargetPhrases() {
		return targetPhrases;
	}

	public void setTargetPhrases(List<String> targetPhrases) {
		this.targetPhrases = targetPhrases;
	}

	public List<ImagePreset> getPresets() {
		return presets;
	}

	public void setPresets(List<ImagePreset> presets) {
		this.presets = presets;
	}

	public List<Author> getAuthors() {
		return authors;
	}

	public void setAuthors(List<Author> authors) {
		this.authors = authors;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addAuthor(Author author) {
		this.authors.add(author);
	}

	public void addTargetPhrase(String targetPhrase) {
		this.targetPhrases.add(targetPhrase);
	}

	/**
	 * Needs at least one preset, or presets.get(0) throws. It picks the last preset in list order
	 * whose width is at least availableWidth and falls back to the first. With widths 800, 400,
	 * 100 and availableWidth 300, the result is 400. Names ending in ".svg" in any case get ".png"
	 * added, so "a.SVG" becomes "a.SVG.png".
	 */
	public String getImageUrl(int availableWidth, int availableHeight) {
		ImagePreset presetToBeUsed = presets.get(0);
		for (ImagePreset preset : presets) {
			if (preset.getWidth() >= availableWidth) {
				presetToBeUsed = preset;
			}
		}
		StringBuilder url = new StringBuilder(100);
		url.append(this.url).append("/").append(presetToBeUsed.getName()).append("/").append(name);
		if (name.toLowerCase().endsWith(".svg")) {
			url.append(".png");
		}
		return url.toString();
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
}
