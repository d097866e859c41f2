package org.mivitec.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/*
 *  This wrapper class provides two functions: 1) it can create a valid triple DES key
 *  from an arbitrary length of data, 2) it adds an MD5 hash to the start of the data to allow
 *  immediate detection of a wrong password or modified message
 */

public class TripleDES 
{	
  private Cipher cipher;
  private SecretKey key;
  
  static private MessageDigest MD5;
  
  static private final int MD5_HASH_LENGTH = 16;
  static private final int PASSWORD_LENGTH = 24;
  
  static 
  {
  	try
  	{
  		MD5 = MessageDigest.getInstance("MD5");
  	}
  	catch (Exception e) { }
  }
	
  public TripleDES(byte[] password) throws Exception
  {
  	if (MD5 == null) throw new Exception("No MD5 hash algorithm found");
  	    	
  	if (password.length != PASSWORD_LENGTH) throw new Exception("Triple DES Password must be 24 bytes long");
  	
    DESedeKeySpec desKeySpec = new DESedeKeySpec(password);
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
    
    key = keyFactory.generateSecret(desKeySpec);
    
    cipher = Cipher.getInstance("DESede");
  }

  public synchronized byte[] encrypt(byte[] message) throws Exception 
  {
  	byte[] hash = null;
  	
  	synchronized (MD5) 
  	{ 
  		MD5.reset(); 
  		MD5.update(message); 
  		hash = MD5.digest(); 
  	}
  	
  	byte[] messageWithHash = new byte[message.length + hash.length];
  	
  	System.arraycopy(hash, 0, messageWithHash, 0, hash.length);
  	System.arraycopy(message, 0, messageWithHash, hash.length, message.length);
  	
    cipher.init(Cipher.ENCRYPT_MODE, key);
    
    return cipher.doFinal(messageWithHash);
  }

  public synchronized byte[] decrypt(byte[] message) throws Exception 
  {
    cipher.init(Cipher.DECRYPT_MODE, key);
    
    byte[] decryptedMessage = cipher.doFinal(message);
    byte[] hash = null;
    
    synchronized (MD5) 
  	{ 
  		MD5.reset(); 
  		
  		MD5.update(decryptedMessage, MD5_HASH_LENGTH, decryptedMessage.length - MD5_HASH_LENGTH); 
  		
  		hash = MD5.digest(); 
  	}

  	for(int i=0; i<MD5_HASH_LENGTH; i++)
  	{
  		if (decryptedMessage[i] != hash[i]) throw new Exception("Invalid message digest. Incorrect password or message altered since encryption");
  	}
  	
  	byte[] actualMessage = new byte[decryptedMessage.length - MD5_HASH_LENGTH];
  	
  	System.arraycopy(decryptedMessage, MD5_HASH_LENGTH, actualMessage, 0, actualMessage.length);
  	
  	return actualMessage;
  }

  public static int getEncryptedSizeFor(int unencryptedSize)
  {
  	return (((unencryptedSize / 8) + 1) * 8) + MD5_HASH_LENGTH;
  }
  
  public static byte[] createRandomPassword()
  {
  	byte[] password = new byte[PASSWORD_LENGTH];
  	
  	new SecureRandom().nextBytes(password);
  	
  	return password;
  }
  
  public static byte[] createPasswordFrom(byte[] str)
  {
  	byte[] password = new byte[PASSWORD_LENGTH];
  	
  	if (str==null || str.length==0) return password;
   
  	for(int i=0; i<password.length; i++)
  	{
  		password[i] = str[i % str.length];
  	}
  	
  	return password;
  }
}
