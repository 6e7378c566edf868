/*
 * Encrypts and decrypts strings with DESede, using a key built from a constant string. Text and
 * ciphertext both pass between String and bytes through ISO-8859-1. The constructor must run
 * before encrypt or decrypt, because it sets the static key and cipher that both methods use.
 */
package es.zentevia.pasarela;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class LocalEncrypter implements Serializable	{

	private static final long serialVersionUID = -4084364738055734877L;
	private static final String CLAVE_PRIVADA = "YOUR_24_BYTE_DESEDE_KEY!";
	/**
	 * The cipher and key are static, so all instances share them and each constructor call
	 * replaces them. Both methods use whatever was set last.
	 */
	private static Cipher cipher;
	private static String algorithm = "DESede";
	private static Key key;
	/**
	 * ISO-8859-1 maps every byte value from 0 to 255 to one character and back, so the ciphertext
	 * survives the trip through a String unchanged. decrypt depends on that.
	 */
	private String charsetName = "ISO-8859-1";

	public LocalEncrypter() throws Exception {	
		// Crear cipher un encriptador/desencriptador	
		// Crear clave a partir de bytes - castear bytes (array) simetrico
		String claveEncriptada = CLAVE_PRIVADA;					
		byte[] clave = claveEncriptada.getBytes(charsetName);	
		key = new SecretKeySpec(clave, algorithm);
		cipher = Cipher.getInstance(algorithm);
	}

	public String encrypt(String param) throws InvalidKeyException,	BadPaddingException, IllegalBlockSizeException	{

		byte[] encryptedBytes = null;
		String cadenaEncryptada = null;

		try {

			// The shared cipher is initialised again on every call, so one object can serve both
			// directions in any order.
			cipher.init(Cipher.ENCRYPT_MODE, key);			
			byte[] bytes = param.getBytes(charsetName);		
			encryptedBytes = cipher.doFinal(bytes);
			cadenaEncryptada = new String(encryptedBytes, charsetName);
			
		} catch (UnsupportedEncodingException uex) {

			Log.d("CATCH ENCRIPTADOR:", uex.toString());
			
		}

		// The result is null only when the charset is rejected. Cipher failures are thrown to the
		// caller.
		return cadenaEncryptada;
		
	}

	public String decrypt(String param) throws InvalidKeyException,	BadPaddingException, IllegalBlockSizeException {

		byte[] plainBytes = null;
		String textoFinal = null;

		try {

			cipher.init(Cipher.DECRYPT_MODE, key);
			// The input must be the exact string encrypt returned, so the bytes rebuilt here match
			// the ciphertext.
			byte[] encryptBytes = param.getBytes(charsetName);
			plainBytes = cipher.doFinal(encryptBytes);
			textoFinal = new String(plainBytes, charsetName);
			
		} catch (UnsupportedEncodingException uex) {
			uex.printStackTrace();
		}

		return textoFinal;
	}

}
