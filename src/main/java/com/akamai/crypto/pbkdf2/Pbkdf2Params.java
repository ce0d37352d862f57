/*
 * Holds the inputs for Pbkdf2Generator: MAC algorithm name, password encoding, salt and iteration
 * count, plus a key slot that only setKey fills.
 */
package com.akamai.crypto.pbkdf2;

public class Pbkdf2Params
{
    //---------------------------------------------
    // members
    //---------------------------------------------
    protected String    algorithm;
    protected String    encoding;
    protected byte[]    salt;
    protected int       iterations;
    protected byte[]    key;

    //---------------------------------------------
    public Pbkdf2Params()
    {
        // Defaults to UTF-8 and 1000 iterations but no algorithm, which Pbkdf2Generator needs to
        // build its MAC engine.
        this.algorithm = null;
        this.encoding = "UTF-8";
        this.salt = null;
        this.iterations = 1000;
        this.key = null;
    }
    
    //---------------------------------------------
    public Pbkdf2Params( String algorithm, String encoding, byte[] salt, int iterations )
    {
        this.algorithm = algorithm;
        // A null encoding here makes Pbkdf2Generator fall back to the platform default charset.
        this.encoding = encoding;
        this.salt = salt;
        this.iterations = iterations;
        this.key = null;
    }
    
    //---------------------------------------------
    public int getIterations() { return this.iterations; }
    /**
     * Returns the stored array itself, so callers share it with these params.
     */
    public byte[] getSalt() { return this.salt; }
    public byte[] getKey() { return this.key; }
    public String getAlgorithm() { return this.algorithm; }
    public String getEncoding() { return this.encoding; }
    
    public void setKey( byte[] key ) { this.key=key; }
}
