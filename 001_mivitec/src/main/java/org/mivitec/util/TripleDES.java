package org.mivitec.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/** TripleDES encryption algorithm using the DESede JCE transformation.
  * An MD5 hash of the payload is stored with each message so that
  * decryption can verify it.
  */
public class TripleDES
{
  private Cipher cipher;
  private SecretKey key;
  /**
   * One static MessageDigest is shared by all instances and is not thread-safe, so every use locks
   * on it.
   */
  private static MessageDigest MD5;
  private static final int MD5_HASH_LENGTH = 16;
  /**
   * A DESede key is three 8-byte DES keys.
   */
  private static final int PASSWORD_LENGTH = 24;

  static {
    try {
      MD5 = MessageDigest.getInstance("MD5");
    } catch (Exception exc) {}
  }

  public TripleDES(byte[] keyBytes) throws Exception
  {
    if (MD5 == null)
      throw new Exception("No MD5 hash algorithm found");
    if (keyBytes.length != PASSWORD_LENGTH)
      throw new Exception("Triple DES Password must be 24 bytes long");

    DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    key = keyFactory.generateSecret(keySpec);
    // Without a mode or padding in the name, the provider's defaults apply, and both ends must use
    // the same defaults. getEncryptedSizeFor assumes 8-byte block padding.
    cipher = Cipher.getInstance("DESede");
  }

  /** Encrypt a message, prefixed by its MD5 hash.
    */
  public synchronized byte[] encrypt(byte[] message) throws Exception
  {
    byte[] digest;
    synchronized (MD5) {
      MD5.reset();
      MD5.update(message);
      digest = MD5.digest(); //16 bytes
    }
    //Prepend an MD5 hash of the message so it can be checked on decryption
    byte[] newMessage = new byte[message.length + digest.length];
    System.arraycopy(digest, 0, newMessage, 0, digest.length);
    System.arraycopy(message, 0, newMessage, digest.length, message.length);
    
    // The cipher is initialised again on every call; the method lock keeps encrypt and decrypt
    // from sharing it at the same time.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(newMessage);
  }

  /**
    * Decrypt the bytes. This method throws an exception
    * if the password is wrong or the stream was corrupted.
    */
  public synchronized byte[] decrypt(byte[] enc) throws Exception
  {
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] decrypted = cipher.doFinal(enc);

    int n;
    byte[] digest;
    synchronized (MD5) {
      MD5.reset();
      // Input that decrypts to fewer than 16 bytes gives a negative length here, and the digest
      // call throws.
      MD5.update(decrypted, MD5_HASH_LENGTH, decrypted.length - MD5_HASH_LENGTH);
      digest = MD5.digest();
    }
    for (n = 0; n < MD5_HASH_LENGTH; n++)
      if (decrypted[n] != digest[n])
        throw new Exception("Invalid message digest. Incorrect password or message altered since encryption");

    byte[] msg = new byte[decrypted.length - MD5_HASH_LENGTH];
    System.arraycopy(decrypted, MD5_HASH_LENGTH, msg, 0, msg.length);
    return msg;
  }

  /**
    * Return the number of bytes the encrypted version of this message
    * will take up. 
    */
  public static int getEncryptedSizeFor(int size)
  {
    // Example: 14 bytes -> ((14 / 8) + 1) * 8 + 16 = 32, which is 30 bytes (digest plus message)
    // padded to 32. A multiple of 8 still gains a full block: 16 -> 40.
    return ((size / 8) + 1) * 8 + MD5_HASH_LENGTH;
  }

  /** A random 24 byte key.
    */
  public static byte[] createRandomPassword()
  {
    byte[] password = new byte[PASSWORD_LENGTH];
    new SecureRandom().nextBytes(password);
    return password;
  }

  /** A 24 byte key made by repeating the given bytes.
    */
  public static byte[] createPasswordFrom(byte[] str)
  {
    byte[] password = new byte[PASSWORD_LENGTH];
    // Null or empty input returns the 24-byte array with no bytes set.
    if (str == null || str.length == 0)
      return password;
    // Example: {1, 2, 3} is repeated 8 times to fill 24 bytes.
    for (int i = 0; i < password.length; i++)
      password[i] = str[i % str.length];
    return password;
  }

  public static void main(String[] args) throws Exception
  {
    byte[] keyBytes = new byte[PASSWORD_LENGTH];
    SecureRandom rng = new SecureRandom();
    rng.nextBytes(keyBytes);

    TripleDES tripleDES = new TripleDES(keyBytes);
    byte[] bytes = "this is a test".getBytes();
    byte[] enc = tripleDES.encrypt(bytes);

    System.out.println(enc.length + "   " + Base64.toBase64(enc));
    bytes = "this is a tesT".getBytes();
    byte[] enc2 = tripleDES.encrypt(bytes);
    System.out.println(enc2.length + "   " + Base64.toBase64(enc2));


    tripleDES = new TripleDES(keyBytes);
    bytes = tripleDES.decrypt(enc);
    System.out.println(new String(bytes));
  }

}
