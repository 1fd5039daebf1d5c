/*
 * Text with language and author; adds nothing to its base class.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

public class Meaning extends EntityWithLanguageAuthorAndText {
}
