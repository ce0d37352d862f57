/*
 * Checks the PBKDF2 generator against known HMAC-SHA1 vectors. Each key is derived from the given
 * password, UTF-8 salt bytes, iteration count and byte length, and its hex form is compared.
 */
package com.akamai.crypto.pbkdf2;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/** RFC 6070: PBKDF2 with HMAC-SHA1. */
public class Pbkdf2GeneratorTest {

    private static String derive(String password, String salt, int iterations, int length) throws Exception {
        Pbkdf2Params params = new Pbkdf2Params("HmacSHA1", "UTF-8", salt.getBytes("UTF-8"), iterations);
        byte[] key = new Pbkdf2Generator(params).generate(password, length);
        // The format width is twice the key length, which keeps the leading zero bytes that
        // BigInteger would drop; the sign argument 1 makes the bytes read as a positive number.
        return String.format("%0" + (key.length * 2) + "x", new BigInteger(1, key));
    }

    @Test
    public void derivesTheRfc6070Vectors() throws Exception {
        assertEquals("0c0420aeb2698345cf5eac70bf2d83c965ad8ee6", derive("password", "salt", 1, 20));
        assertEquals("4b26e5f19ecd8cad1b1bff6b7839d8b12183b633", derive("password", "salt", 4096, 20));
        assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
                derive("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
        // Embedded NUL characters must pass through both the password and the salt unchanged.
        assertEquals("56fa6aa75548099dcc37d7f03425e0c3", derive("pass\0word", "sa\0lt", 4096, 16));
    }

    @Test
    public void lengthZeroGivesOneMacLength() throws Exception {
        // A requested length of 0 must give the full 20-byte HMAC-SHA1 output, the same key as
        // asking for 20 bytes.
        assertEquals(derive("password", "salt", 2, 20), derive("password", "salt", 2, 0));
    }
}
