package com.calnera.infra.ws.keymgt.v2.utils;

import com.calnera.jsystem.util.Base64Utils;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class PLMKeySigningAlgorithm.
 *
 */
public class PLMKeySigningAlgorithm {
	
	/** The Constant HMAC_SHA1_ALGORITHM. */
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Calculate rfc2104hmac.
	 *
	 * @param baseString the base string
	 * @param signingKey the signing key
	 * @return the string
	 * @throws SignatureException the signature exception
	 */
	public static String calculateRFC2104HMAC(String baseString, String signingKey) throws SignatureException {
		String result;
		
		// HMAC-SHA1 yields a 20-byte digest, which standard Base64 turns into 28 characters.
		try {
			// get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKeySpec = new SecretKeySpec(signingKey.getBytes(), HMAC_SHA1_ALGORITHM);

			// get an hmac_sha1 Mac instance and initialize with the signing
			// key
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKeySpec);

			// compute the hmac on input data bytes
			byte[] rawHmac = mac.doFinal(baseString.getBytes());

			// base64-encode the hmac
			result = Base64Utils.encode(rawHmac);

		} catch (Exception e) {
			// Every failure inside the try, including a null argument or an empty key, surfaces as
			// SignatureException carrying only the original message.
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
		return result;

	}
}
