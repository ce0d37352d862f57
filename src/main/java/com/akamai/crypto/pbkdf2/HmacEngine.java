/*
 * Adapts a javax.crypto Mac for the named algorithm to MacEngine, which the PBKDF2 generator uses.
 * initKey must run before computeMac, and checked crypto exceptions are rethrown as
 * RuntimeException.
 */
package com.akamai.crypto.pbkdf2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacEngine implements MacEngine
{
    protected Mac       mac;
    protected String    algorithm;
    protected int       macLength;

    public HmacEngine( String algorithm )
    {
        this.algorithm = algorithm;
        try
        {
            this.mac = Mac.getInstance( algorithm );
            this.macLength = this.mac.getMacLength();
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new RuntimeException( e );
        }
    }
    
    @Override
    public int getMacLength()
    {
        return this.macLength;
    }

    @Override
    public byte[] computeMac(byte[] data)
    {
        // doFinal resets the Mac but keeps its key, so each repeated call after one initKey
        // computes an independent MAC, as the PBKDF2 iteration loop needs.
        return this.mac.doFinal( data );
    }

    @Override
    public void initKey( byte[] key )
    {
        try
        {
            this.mac.init( new SecretKeySpec(key,this.algorithm) );
        }
        catch( InvalidKeyException e )
        {
            throw new RuntimeException( e );
        }
    }

}
