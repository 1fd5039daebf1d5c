package com.soltaria.encoding;

import com.soltaria.encoding.algorithms.ShufflingAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Encoding algorithm identifier is inserted into the encoded string so the string can be decoded later. The first 8 characters of the encoded
 * string are the Base64 encoded 4-byte algorithm id. The remaining string is obtained from the input with the given algorithm. The id is mixed
 * with a random value in its higher bits; decoding recovers it modulo ALGORITHM_ID_MOD.
 */
public class Encoder {

	/**
	 * Algorithm ids must lie in 0..31 to survive decoding, since decode keeps only the remainder
	 * modulo 32.
	 */
	private static final int ALGORITHM_ID_MOD = 32;
	/**
	 * With 32 as the multiplier, the random part reaches 2^18 * 32 = 2^23, so the mixed id stays
	 * positive within an int.
	 */
	private static final int ALGORITHM_ID_MULTIP = 256 * 1024;
	private Map<Integer, EncodingAlgorithm> algorithmsById;
	private Random rand;

	public Encoder(List<EncodingAlgorithm> algorithms) {
		rand = new Random();
		algorithmsById = new HashMap<Integer, EncodingAlgorithm>();
		for (EncodingAlgorithm algorithm : algorithms) {
			algorithmsById.put(algorithm.getAlgorithmId(), algorithm);
		}
	}

	public Encoder() {
		rand = new Random();
		algorithmsById = new HashMap<Integer, EncodingAlgorithm>();
	}

	public String encode(String str) throws EncoderException {
		if (str == null || str.trim().length() == 0) {
			throw new EncoderException("String to encode can't be empty");
		}
		if (algorithmsById.isEmpty()) {
			throw new EncoderException("No encoding algorithm is available");
		}
		// Picks a random registered algorithm by walking the key set to a random position.
		int algorithmPosition = rand.nextInt(algorithmsById.size());
		Iterator<Integer> iter = algorithmsById.keySet().iterator();
		int algId = iter.next();
		for (int i = 0; i < algorithmPosition; i++) {
			algId = iter.next();
		}

		return encode(str, algId);
	}

	/**
	 * Encodes the string with the algorithm of the given id.
	 */
	public String encode(String str, int algId) throws EncoderException {
		EncodingAlgorithm encodingAlgorithm = algorithmsById.get(algId);
		if (encodingAlgorithm == null) {
			throw new EncoderException("Can't find encoding algorithm with id: " + algId);
		} else {
			// random high bits are added to the algorithm id; decode takes it modulo ALGORITHM_ID_MOD
			int alg = rand.nextInt(ALGORITHM_ID_MULTIP) * ALGORITHM_ID_MOD + encodingAlgorithm.getAlgorithmId();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(alg);
				dos.flush();
				dos.close();
			} catch (IOException e) {
				throw new EncoderException("Can't encode a string", e);
			}
			ByteBuffer b = ByteBuffer.allocate(4);
			b.putInt(alg);
			// Four bytes Base64-encode to exactly 8 characters with padding, which decode relies
			// on when it cuts the prefix at 8.
			return EncodingUtils.base64Encode(baos.toByteArray()) + encodingAlgorithm.encode(str);
		}
	}

	public String decode(String str) throws EncoderException {
		// Input shorter than 8 characters makes substring throw before any EncoderException.
		ByteArrayInputStream bais = new ByteArrayInputStream(EncodingUtils.base64Decode(str.substring(0, 8)));
		DataInputStream dis = new DataInputStream(bais);
		int algId;
		try {
			// The remainder modulo 32 strips the random high bits and recovers the registered id.
			algId = dis.readInt() % ALGORITHM_ID_MOD;
			dis.close();
		} catch (IOException e) {
			throw new EncoderException("Can't decode string: [" + str + "]", e);
		}
		EncodingAlgorithm encodingAlgorithm = algorithmsById.get(algId);
		if (encodingAlgorithm == null) {
			throw new EncoderException("Can't find encoding algorithm with id: " + algId);
		} else {
			return encodingAlgorithm.decode(str.substring(8));
		}
	}

	/**
	 * Replaces any algorithm already registered with the same id.
	 */
	public void addAlgorithm(EncodingAlgorithm algorithm) {
		if (algorithm == null) {
			throw new IllegalArgumentException("Algorithm can't be null");
		}
		algorithmsById.put(algorithm.getAlgorithmId(), algorithm);
	}

	public static void main(String[] args) throws EncoderException {
		Encoder encoder = new Encoder();
		encoder.addAlgorithm(new ShufflingAlgorithm());
		System.out.println("encoded: " + encoder.encode("ala ma kota"));
		System.out.println("decoded: " + encoder.decode(encoder.encode("ala ma kota")));

		System.out.println(encoder.decode("AFYBgQ==AJo6IwDjY+IAd8oknRieu:_<Zr61n)q7}v1E`\"9[F;w9Uoh$5^r?vtWRfI;#?VPrTA`t"));
		System.out.println(EncodingUtils.base64Encode(encoder.encode("Glosbe Mobile pl la").getBytes()));
		ByteBuffer b = ByteBuffer.allocate(4);
		b.putInt(1);
		System.out.println(Arrays.toString(b.array()));
		System.out.println(Arrays.toString(EncodingUtils.base64Decode(EncodingUtils.base64Encode(b.array()))));
	}
}
