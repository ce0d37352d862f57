/*
 * Holds a cipher key and an IV as byte arrays; the IV can be replaced after construction, but the
 * key cannot.
 */
package com.akamai.media.hls;

public class CipherParams
{
	private byte[] key;
	private byte[] iv;
	
	public CipherParams(byte[]key, byte[]iv)
	{
		this.key = key;
		this.iv = iv;
	}
	
	void setIv(byte[] newIv)
	{
		iv = newIv;
	}
	
	byte[] getKey()
	{
		return key;
	}
	
	byte[] getIv()
	{
		return iv;
	}
}
