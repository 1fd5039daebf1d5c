/*
 * Contract for a reversible string transform identified by an integer id.
 */
package com.soltaria.encoding;

public interface EncodingAlgorithm {
	int getAlgorithmId();

	String encode(String str) throws EncoderException;

	String decode(String str) throws EncoderException;
}
