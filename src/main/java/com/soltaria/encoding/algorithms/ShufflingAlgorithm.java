/*
 * Encodes a string by permuting its characters with a prime stride and then shifting each one by a
 * position-dependent amount, modulo 94, from the space character. Decoding undoes both steps in
 * reverse order. encode draws three random numbers and writes them as big-endian ints in base64
 * ahead of the result, and decode reads them back from the first 16 characters. The largest number
 * picks the stride prime and the smallest sets the shift step, so both methods must derive them
 * the same way.
 */
package com.soltaria.encoding.algorithms;

import com.soltaria.encoding.EncoderException;
import com.soltaria.encoding.EncodingAlgorithm;
import com.soltaria.encoding.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Shuffles the characters of the payload by a prime stride and shifts them
 * within the printable ASCII range. The three random numbers that drive the
 * shuffle are stored base64-encoded in front of the result.
 */
public class ShufflingAlgorithm implements EncodingAlgorithm {

    /**
     * {@inheritDoc}
     */
    @Override
    public String encode(String payload) throws EncoderException {
        Random rand = new java.util.Random();
        int[] numbers = new int[3];
        int last = -1;
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < numbers.length; i++) {
            // Each number lies in [0, 2^24) and is redrawn only if it equals the one just drawn,
            // so adjacent values differ.
            do {
                numbers[i] = Math.abs(rand.nextInt(0x1000000));
            } while (numbers[i] == last);
            last = numbers[i];
            if (numbers[i] > max)
                max = numbers[i];
            if (numbers[i] < min)
                min = numbers[i];

        }
        // The stride is the smallest prime not below the largest number, raised past the payload
        // length when it would fall short.
        long nextPrime = EncodingUtils.getPrimeEqualOrGreater(max);
        if (nextPrime < payload.length()) {
            nextPrime = EncodingUtils.getPrimeEqualOrGreater(payload.length() + 1);
        }
        char[] encodedString = new char[payload.length()];
        // Output position i takes input (i+1)*prime mod length; for length 5 and prime 7 this
        // reads inputs 2, 4, 1, 3, 0.
        for (int i = 0; i < payload.length(); i++) {
            long idx = ((i + 1) * nextPrime % payload.length());
            if (idx < 0)
                idx += nextPrime;
            encodedString[i] = payload.charAt((int) idx);

        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Three 4-byte ints give 12 bytes, which base64 renders as the 16 characters that
            // decode strips off.
            for (int i = 0; i < numbers.length; i++) {
                dos.writeInt(numbers[i]);
            }
            dos.flush();
            dos.close();
        } catch (IOException e) {
            throw new EncoderException("Can't write algorithm numbers", e);
        }
        return EncodingUtils.base64Encode(bos.toByteArray()) + replaceCharacters(new String(encodedString), numbers, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String decode(String payload) throws EncoderException {
        ByteArrayInputStream bais = new ByteArrayInputStream(EncodingUtils.base64Decode(payload.substring(0, 16)));
        DataInputStream dis = new DataInputStream(bais);
        int[] numbers;
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        try {
            numbers = new int[] { dis.readInt(), dis.readInt(), dis.readInt() };
            for (int i = 0; i < numbers.length; i++) {
                if (max < numbers[i])
                    max = numbers[i];
                if (min > numbers[i])
                    min = numbers[i];
            }
        } catch (IOException e) {
            throw new EncoderException("Can't decode algorithm numbers", e);
        }
        long nextPrime = EncodingUtils.getPrimeEqualOrGreater(max);
        if (nextPrime < payload.length()) {
            nextPrime = EncodingUtils.getPrimeEqualOrGreater(payload.length() + 1);
        }

        // Shifts are undone first because encode applied them after the shuffle.
        String data = replaceCharacters(payload.substring(16), numbers, false);
        char[] encodedString = new char[data.length()];
        for (int i = 0; i < data.length(); i++) {
            int idx = (int) ((i + 1) * nextPrime % data.length());
            // Writing each character back to the index encode read it from inverts the
            // permutation.
            encodedString[idx] = data.charAt(i);

        }
        return new String(encodedString);
    }

    private String replaceCharacters(String text, int[] numbers, boolean encode) {
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] < min)
                min = numbers[i];
        }
        char[] newChars = new char[text.length()];
        for (int i = 0; i < newChars.length; i++) {
            // Characters are taken as offsets from space; with min 10, 'A' at position 2 becomes
            // 33+20=53 and is stored as 'U', and decoding subtracts 20 to get back to 'A'.
            int modifier = text.charAt(i) - 32;
            if (encode) {
                modifier = (modifier + i * min) % 94;
            } else {
                modifier = (modifier - i * min) % 94;
            }

            // Java's remainder keeps the sign of the dividend, so a negative result here lies
            // above -94 and one addition of 94 brings it into 0..93.
            if (modifier < 0)
                modifier += 94;
            int charCode = modifier + 32;

            newChars[i] = Character.toChars(charCode)[0];
        }
        return new String(newChars);
    }

    /**
     * Fixed identifier this algorithm reports through the EncodingAlgorithm interface.
     */
    @Override
    public int getAlgorithmId() {
        return 1;
    }

}
