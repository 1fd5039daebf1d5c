/*
 * Turns a JSON object into nine lists of strings, one per known key, and keeps them behind plain
 * getters and setters. fromJsonObject calls the same helper for every key, so after parsing each
 * list is non-null, though the setters can later put any list or null in its place.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdditionalFields {
	private List<String> note;
	private List<String> declension;
	private List<String> ipa;
	private List<String> sampa;
	private List<String> audio;
	private List<String> partOfSpeech;
	private List<String> gender;
	private List<String> hyphenations;
	private List<String> declensionForms;

	/**
	 * Each key is read on its own. A key that is absent or not an array gives an empty list rather
	 * than null, so callers can iterate any getter's result straight after parsing.
	 */
	public static AdditionalFields fromJsonObject(JSONObject jsonObject) throws JSONException {
		AdditionalFields af = new AdditionalFields();
		af.note = convertArrayToListOfStrings(jsonObject, "note");
		af.declension = convertArrayToListOfStrings(jsonObject, "declension");
		af.ipa = convertArrayToListOfStrings(jsonObject, "ipa");
		af.sampa = convertArrayToListOfStrings(jsonObject, "sampa");
		af.audio = convertArrayToListOfStrings(jsonObject, "audio");
		af.partOfSpeech = convertArrayToListOfStrings(jsonObject, "partOfSpeech");
		af.gender = convertArrayToListOfStrings(jsonObject, "gender");
		af.hyphenations = convertArrayToListOfStrings(jsonObject, "hyphenations");
		af.declensionForms = convertArrayToListOfStrings(jsonObject, "declensionForms");
		return af;
	}

	/**
	 * Builds the list by taking the "T" string of each array element, in order. Elements without
	 * "T" are skipped, so the result can be shorter than the array.
	 */
	private static List<String> convertArrayToListOfStrings(JSONObject object, String arrayKey) throws JSONException {
		List<String> ret = new ArrayList<String>();
		if (object.has(arrayKey)) {
			Object arrayObj = object.get(arrayKey);
			if (arrayObj instanceof JSONArray) {
				JSONArray array = (JSONArray) arrayObj;
				for (int i = 0; i < array.length(); i++) {
					// Every element must be a JSON object: getJSONObject throws JSONException for
					// anything else, and that exception leaves fromJsonObject, so one bad element
					// fails the whole parse.
					JSONObject obj = array.getJSONObject(i);
					if (obj.has("T")) {
						String val = obj.getString("T");
						if (arrayKey == "audio" && val.startsWith("//")) {
							val = "https:" + val;
						}
						ret.add(val);
					}

				}
			}
		}
		return ret;
	}

	public List<String> getNote() {
		return note;
	}

	public void setNote(List<String> note) {
		this.note = note;
	}

	public List<String> getDeclension() {
		return declension;
	}

	public void setDeclension(List<String> declension) {
		this.declension = declension;
	}

	public List<String> getIpa() {
		return ipa;
	}

	public void setIpa(List<String> ipa) {
		this.ipa = ipa;
	}

	public List<String> getSampa() {
		return sampa;
	}

	public void setSampa(List<String> sampa) {
		this.sampa = sampa;
	}

	public List<String> getAudio() {
		return audio;
	}

	public void setAudio(List<String> audio) {
		this.audio = audio;
	}

	public List<String> getPartOfSpeech() {
		return partOfSpeech;
	}

	public void setPartOfSpeach(List<String> partOfSpeech) {
		this.partOfSpeech = partOfSpeech;
	}

	public List<String> getGender() {
		return gender;
	}

	public void setGender(List<String> gender) {
		this.gender = gender;
	}

	public List<String> getHyphenations() {
		return hyphenations;
	}

	public void setHyphenations(List<String> hyphenations) {
		this.hyphenations = hyphenations;
	}

	public List<String> getDeclensionForms() {
		return declensionForms;
	}

	public void setDeclensionForms(List<String> declensionForms) {
		this.declensionForms = declensionForms;
	}

}
