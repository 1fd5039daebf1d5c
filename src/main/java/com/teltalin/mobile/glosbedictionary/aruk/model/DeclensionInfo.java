/*
 * Holds two public, mutable strings that the constructor sets together; either may be null.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

public class DeclensionInfo {
	public String declension;
	public String declensionForms;

	public DeclensionInfo(String declension, String declensionForms) {
		this.declension = declension;
		this.declensionForms = declensionForms;
	}
}
