package com.akamai.crypto.pbkdf2;

/**
 * interface to an MAC engine, similar to java.security.MessageDigest, but using a key
 */
public interface MacEngine
{
    /**
     * returns the length (size) of the resulting MAC
     */
    public int getMacLength();
    
    /**
     * initialize the underlying algorithm with the given key
     */
    public void initKey( byte[] key );
    
    /**
     * compute the mac of the given data
     */
    public byte[] computeMac( byte[] data );
    
}
