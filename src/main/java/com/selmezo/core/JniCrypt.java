/*
 * Declares native entry points for password key derivation, AES decryption of data, headers and
 * files, AES file encryption with thumbnails, and a signature check; every body lives in the
 * library loaded below.
 */
package com.selmezo.core;

import android.content.Context;

public class JniCrypt
{
	public static native void signatureVersify(Context context);
	
	public static native byte[] aesDecryptData(byte[] key, String keyIv, int len);

	public static native byte[] aesDecryptExtData(byte[] text, byte[] key, int keylen);
	
	public static native int aesEncryptFileWithThumbs(byte[] key, int keylen, String inpath, 
			int thumb_size, long filesize, byte[] headdata, String outpath, String cachepath);
	
	public static native int aesDecryptFile(byte[] key, String inpath, String outpath);
	
	public static native byte[] aesDecryptHeadData(byte[] headdata);
	
	public static native byte[] aesDecryptFileHead(String inpath);
	
	public static native byte[] hashGenKey256(String password);
	
	public static native byte[] aesDecryptMultiData(byte[] text, byte[] key, int keylen);
	
	/**
	 * Runs once, when the class is first initialized, so the library is loaded before any native
	 * call; a missing library fails with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("safe_disk_crypt");
	}
}
