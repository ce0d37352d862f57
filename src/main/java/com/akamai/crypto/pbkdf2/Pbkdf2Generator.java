/*
 * Derives a key from a password by the PBKDF2 scheme. generate encodes the password and keys an
 * HMAC engine with it through setKey; deriveKey then builds as many MAC-sized blocks as the
 * requested length needs. Each block comes from computeBlock, which chains the MAC over the salt
 * plus a 4-byte block number for the configured iteration count and XORs every output together.
 * Parameters come from Pbkdf2Params and must be present before generate, since the default
 * constructor leaves them null.
 */
package com.akamai.crypto.pbkdf2;

import java.io.UnsupportedEncodingException;

/**
 * PBKDF2 key derivation based on an HMAC engine.
 */
public class Pbkdf2Generator
{
    
    //---------------------------------------------
    // members
    //---------------------------------------------
    protected Pbkdf2Params      params;
    protected MacEngine         macEngine;
    
    //---------------------------------------------
    public Pbkdf2Generator()
    {
        this.params = null;
        this.macEngine = null;
    }
    
    //---------------------------------------------
    public Pbkdf2Generator( Pbkdf2Params params )
    {
        this.params = params;
        this.macEngine = null;
    }
    
    //---------------------------------------------
    // internal functions
    //---------------------------------------------
    protected int ceilDiv( int a, int b )
    {
        // Rounds up for positive inputs: ceilDiv(40, 32) = 1 + 1 = 2, while ceilDiv(64, 32) = 2
        // exactly.
        return a/b + (a%b>0?1:0);
    }
    
    //---------------------------------------------
    protected void setKey( byte[] key )
    {
        // The engine is built once from the params' algorithm and reused; later calls only rekey
        // it.
        if( this.macEngine==null )
            this.macEngine = new HmacEngine( this.params.getAlgorithm() );  
        this.macEngine.initKey( key );
    }
    
    //---------------------------------------------
    protected void writeInt( byte[] dest, int pos, int value )
    {                
        // Writes the value big-endian into four bytes, so block number 1 becomes 00 00 00 01, the
        // block index PBKDF2 appends to the salt.
        dest[pos+0] = (byte)((value/(256*256*256))%256);
        dest[pos+1] = (byte)((value/(256*256))%256);
        dest[pos+2] = (byte)((value/256)%256);
        dest[pos+3] = (byte)((value)%256);
    }
    
    //---------------------------------------------
    protected void computeBlock( byte[] block, int blockPos, MacEngine hmac, byte[] salt, int iterations, int blockNum )
    {
        int macLen = hmac.getMacLength();
        // U1 starts as zeros, so the first XOR just copies the first MAC; it ends as the XOR of
        // all iteration outputs.
        byte[] U1 = new byte[macLen];
        // The first MAC input is the salt followed by the block number; each later input is the
        // previous MAC output.
        byte[] U2 = new byte[salt.length+4];
        System.arraycopy( salt, 0, U2, 0, salt.length );
        writeInt( U2, salt.length, blockNum );
        
        // With 0 iterations the loop is skipped and the block stays all zeros.
        for( int i=0; i<iterations; i++)
        {
            U2 = hmac.computeMac(U2);
            xorInto( U1, U2 );
        }
        System.arraycopy( U1, 0, block, blockPos, U1.length );
    }    
    
    //---------------------------------------------
    protected void xorInto( byte[] dest, byte[] src )
    {
        for( int i=0; i<dest.length; i++ )
        {
            dest[i] = (byte)(dest[i]^src[i]);
        }
    }
    
    //---------------------------------------------
    protected byte[] deriveKey( MacEngine hmac, byte[] salt, int iterations, int derivedKeyLen )
    {
        // A null salt is treated as empty, so the first MAC input is just the 4-byte block number.
        salt = (salt==null) ? (new byte[0]) : salt;
        int macLen = hmac.getMacLength();
        int numBlocks = ceilDiv(derivedKeyLen,macLen);
        // For derivedKeyLen 40 and a 32-byte MAC: numBlocks is 2, finalBlockLen is 8 and the work
        // buffer is 64 bytes.
        int finalBlockLen = derivedKeyLen - macLen*(numBlocks-1);
        byte[] block = new byte[ numBlocks * macLen ];
        int blockEndPos = 0;
        
        for( int blockNum=1; blockNum<=numBlocks; blockNum++ )
        {
            computeBlock( block, blockEndPos, hmac, salt, iterations, blockNum );
            blockEndPos += macLen;
        }
                        
        // Only a partial last block needs trimming; when the length is a multiple of the MAC size,
        // the full buffer is returned as it is.
        if( finalBlockLen < macLen )
        {
            byte[] buf = new byte[ derivedKeyLen ];
            System.arraycopy( block, 0, buf, 0, buf.length );
            block = buf;
        }                            
        return block;
    }
        
    //---------------------------------------------
    public byte[] generate( String password, int keyLength )
    {
        String encoding = this.params.getEncoding();
        password = (password==null) ? "" : password;
        
        byte[] passwordBytes;
        try
        {
            // A null encoding uses the platform default charset; an unknown encoding name surfaces
            // as a RuntimeException.
            passwordBytes=encoding==null ? password.getBytes() : password.getBytes(encoding);
        }
        catch( UnsupportedEncodingException e )
        {
            throw new RuntimeException( e );
        }
        setKey( passwordBytes );
        
        // A keyLength of 0 means one MAC's worth of output, e.g. 32 bytes for HmacSHA256.
        keyLength = (keyLength==0) ? this.macEngine.getMacLength() : keyLength;
        return deriveKey( this.macEngine, this.params.getSalt(), this.params.getIterations(), keyLength );
    }
}
