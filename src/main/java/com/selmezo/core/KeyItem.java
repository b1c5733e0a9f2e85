/*
 * Holds one encryption key record: a tip string, a type code, the key bytes wrapped by a local
 * keystore key, and verification data encrypted under the raw key. toJsonString and the
 * two-argument constructor form a round trip that carries the tip outside the JSON.
 * getBackupString exports tip, type and verification data but not the wrapped key. verify unwraps
 * the key and checks that it decrypts the verification data.
 */
package com.selmezo.core;

import app.netdisk.KeyStoreCipher;
import app.media.Base64Codec;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyItem implements Serializable
{	
	public String keyTip;
	public Integer keyType;
	public byte[] encKey;
	public byte[] verifyData;
	
	public KeyItem(String keyTip, int keyType, byte[] encKey, byte[] verifyData)
	{
		this.keyTip = keyTip;
		this.keyType = keyType;
		this.encKey = encKey;
		this.verifyData = verifyData;
	}
	
	/**
	 * Builds a JSON object of keyTip, keyType and Base64 verifyData by hand; encKey is never
	 * included, so the wrapped key is not part of the backup.
	 */
	public String getBackupString()
	{
		//从编码格式上将verifydata进行转换
		String verifydata_str = Base64Codec.encode(this.verifyData);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append('{');
		buffer.append("\"keyTip\":\"").append(this.keyTip).append("\",");
		buffer.append("\"keyType\":").append(this.keyType).append(",");
		buffer.append("\"verifyData\":").append('"').append(verifydata_str).append('"');		
		buffer.append("}");
		return buffer.toString();
	}
	
	public boolean isLocalEncrypt() 
	{
		// Only type codes 2 and 4 report true; every other code counts as not local.
		return keyType == 2 || keyType == 4;
	}
	
	public String toJsonString()
	{
		//从编码格式上将verifydata和enckey进行转换
		String enckey_str = "";
		// A null or empty array becomes an empty string instead of being encoded.
		if( this.encKey != null && this.encKey.length > 0 )
			enckey_str = Base64Codec.encode(this.encKey);
		
		String verifydata_str = "";
		if( this.verifyData != null && this.verifyData.length > 0 )
			verifydata_str = Base64Codec.encode(this.verifyData);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append('{');
		buffer.append("\"keyType\":").append(this.keyType).append(",");
		buffer.append("\"verifyData\":").append('"').append(verifydata_str).append('"').append(",");		
		buffer.append("\"encKey\":").append('"').append(enckey_str).append('"');
		buffer.append("}");
		return buffer.toString();
	}
	
	public KeyItem(String tip, String jsonStr) throws JSONException
	{
		JSONObject obj = new JSONObject(jsonStr);
		this.keyTip = tip;
		// getInt and getString throw JSONException when a key is missing, so both encKey and
		// verifyData must be present in the JSON, even as empty strings.
		this.keyType = obj.getInt("keyType");
		String enckey = obj.getString("encKey");
		this.encKey = Base64Codec.decode(enckey);		
		String verifydata = obj.getString("verifyData");
		this.verifyData =Base64Codec.decode(verifydata);
	}
	
	public boolean verify()
	{
		// Without both the wrapped key and the verification data there is nothing to check, so the
		// method fails before touching the keystore.
		if( this.encKey == null || this.encKey.length == 0 )
			return false;
		if( this.verifyData == null || this.verifyData.length == 0 )
			return false;

		//1. 用本地kek解开原始密钥
		KeyStoreCipher localKek = new KeyStoreCipher("com.safedisk.local.kkey");
		byte raw_data[] = localKek.decrypt(this.encKey);
		if( raw_data == null )
			return false;

		//2. 导入原始密钥后解密验证数据
		KeyStoreCipher keyCipher = new KeyStoreCipher(this.keyTip);
		try
		{
			keyCipher.importKey(raw_data);
	    	byte decrypt_data[] = keyCipher.decrypt(this.verifyData);
	    	// Any non-null result counts as a match; the decrypted content itself is not compared
	    	// with anything.
	    	if( decrypt_data != null )
				return true;
    	} 
    	catch (NoSuchAlgorithmException e)
	    {
	    	e.printStackTrace();
		} 
	    catch (KeyStoreException e)
	    {
	    	e.printStackTrace();
		}
	    catch (CertificateException e)
	    {
	    	e.printStackTrace();
		}
	    catch (IOException e)
	    {
	    	e.printStackTrace();
		}
			
		return false;
	}
}
