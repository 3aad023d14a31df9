/*
 * Encrypts and decrypts strings with DES in ECB mode and PKCS5 padding, taking and returning
 * Base64 text through B64Utils. _key and _cipher are static state shared by all three public
 * methods, and all of them lock on the class. getSecretKey generates a key on first use and
 * returns its Base64 form. encryptData and decodeData replace _key whenever the caller's key
 * differs, so a later getSecretKey returns the caller's key rather than a generated one. algoID is
 * accepted everywhere but never read.
 */
package com.calnera.infra.ws.keymgt.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncodingUtils {

  private static String ALGORITHM = "DES";
  private static String CIPHER_TYPE = "DES/ECB/PKCS5Padding";
  private static SecretKey _key = null;
  private static Cipher _cipher = null;
  private static String KEY_SEPARATOR = "|";
  private final static String _version = "1.0"; 

  public static String getSecretKey(int algoID) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // first task need to generate the Key !
       SecretKey secretKey = getCurrentSecretKey(algoID);
       byte[] encoded = secretKey.getEncoded();
       return B64Utils.encode(encoded);
  }

  /**
   * Generation happens only while _key is null. Once encryptData or decodeData has installed a
   * caller key, that key is returned instead.
   */
  private static synchronized SecretKey getCurrentSecretKey(int algoID) throws NoSuchAlgorithmException {
    // generate and keep the key in memory if none exists yet,
    // else use the stored key
    if (_key==null)
      _key = KeyGenerator.getInstance(ALGORITHM).generateKey();
    return _key;
  }

  public synchronized static String encryptData(String inputMessage,String secretKeyEncoded,int algoID)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
       String returnedEncodedKey = "";
      if (inputMessage == null || inputMessage.length() == 0)
          throw new IllegalArgumentException("encryptData inputMessage NULL or EMPTY");
      if (secretKeyEncoded == null || secretKeyEncoded.length() == 0)
          throw new IllegalArgumentException("encryptData secretKey NULL or EMPTY");

      if (_cipher == null)
        _cipher = Cipher.getInstance(CIPHER_TYPE);
    // Compares Base64 forms so the SecretKeySpec is rebuilt only when the supplied key changes.
    // The new key stays in _key for every later call.
    if (_key==null || !B64Utils.encode(_key.getEncoded()).equals(secretKeyEncoded))
        _key = new SecretKeySpec(B64Utils.decode(secretKeyEncoded), ALGORITHM);


       // The single shared cipher is re-initialised on every call because decodeData switches it
       // to decrypt mode. Class-level synchronization keeps one call's init and doFinal from
       // interleaving with another's.
       _cipher.init(Cipher.ENCRYPT_MODE,_key);
       returnedEncodedKey = B64Utils.encode(_cipher.doFinal(inputMessage.getBytes("UTF-8")));

       return returnedEncodedKey;
  }

  public synchronized static String decodeData(String inputEncodedMessage,String secretKeyEncoded,int algoID)
      throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
      IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
    if (inputEncodedMessage == null || inputEncodedMessage.length() == 0)
          throw new IllegalArgumentException("encryptData inputMessage NULL or EMPTY");
      if (secretKeyEncoded == null || secretKeyEncoded.length() == 0)
          throw new IllegalArgumentException("encryptData secretKey NULL or EMPTY");
    if (_key==null || !B64Utils.encode(_key.getEncoded()).equals(secretKeyEncoded))
        _key = new SecretKeySpec(B64Utils.decode(secretKeyEncoded), ALGORITHM);

    if (_cipher == null)
        _cipher = Cipher.getInstance(CIPHER_TYPE);

    _cipher.init(Cipher.DECRYPT_MODE, _key);

    byte[] decoded = _cipher.doFinal(B64Utils.decode(inputEncodedMessage));

    // Decoding with UTF-8 mirrors encryptData's getBytes("UTF-8"), so non-ASCII text round-trips
    // unchanged.
    return new String(decoded,"UTF-8"); 
  }

}
