/*
 * Converts a byte array to a lowercase hexadecimal string with two characters per byte, and
 * returns an empty string for null.
 */
package com.akamai.crypto.pbkdf2;

public class HexUtil
{
    
    static public String toHex( byte[] bytes )
    {
        if( bytes == null )
            return "";
        
        StringBuffer sb = new StringBuffer( bytes.length*2 );
        for( int i = 0; i < bytes.length; i++ )
        {
            // Maps -128..127 to 0..255; byte -1 becomes 255, giving 'f' from 255/16=15 and 'f'
            // from 255%16=15.
            int msb = (bytes[i]+256)%256;   // convert to unsigned byte
            int lsb = msb;
            sb.append( "0123456789abcdef".charAt( (msb/16)&0x0F ) );
            sb.append( "0123456789abcdef".charAt( (lsb%16)&0x0F ) );
        }
        return sb.toString();
    }

}
