/*
 * Checks a license string against the running app. verifyLicense decodes the license data and an
 * embedded public key with StringCodec, decrypts the data with RSA, and expects three
 * dash-separated fields. The first field must equal the app's package name, and the second, a time
 * in milliseconds, must not be in the past. Caught crypto and I/O errors are printed and leave the
 * result false.
 */
package com.akamai.util;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Class responsible to verify license for AndroidSDKv2
 */
public class LicenseVerifier {

	private static final String ANDROIDSDKV2_PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMSq0_b7hGrpyHdA7wvRfI1jSo_Lwbc5X4FqqMg_fr-oYxh7Hn5kV43Pu-twZdzjHLmpd2qV0y9rD_32gWujwFMCAwEAAQ==";

	private Context context;
	private final String publicKey = ANDROIDSDKV2_PUBLIC_KEY;
	private String licensedPackage;
	private Date expiryDate;

	public LicenseVerifier(Context ctx) {
		context = ctx;
	}

	/**
	 * @return the licensedPackage
	 */
	public String getLicensedPackage() {
		return licensedPackage;
	}

	/**
	 * @return the expiryDate
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Verify the license.
	 */
	public boolean verifyLicense(String licenseData) {
		boolean isLicenseValid = false;

		// The license is valid only for this exact package name.
		String packageName = context.getPackageName();

		try {

			Cipher cipher = Cipher.getInstance("RSA");

			byte[] keyBytes = StringCodec.decode(
					ANDROIDSDKV2_PUBLIC_KEY,
					16);

			// The decoded key bytes must be an X.509 public key encoding for KeyFactory to accept
			// them; otherwise InvalidKeySpecException leads to false.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			// In decrypt mode a public key recovers data produced with the matching private key.
			cipher.init(Cipher.DECRYPT_MODE,
					keyFactory.generatePublic(keySpec));

			byte[] srcBytes = StringCodec.decode(licenseData,
					16);

			srcBytes = cipher.doFinal(srcBytes);

			String separator = "-";
			// Decodes the bytes with the platform default charset.
			String unscrambledLicenseInfo = new String(srcBytes);
			String[] licenseInfoArray = unscrambledLicenseInfo
					.split(separator);

			// split drops trailing empty fields, so text ending in a dash, like "pkg-123-", gives
			// 2 fields and is rejected.
			if (licenseInfoArray.length == 3) {
				// Stored before the checks, so the getters report the parsed values even when the
				// license is rejected.
				this.licensedPackage = licenseInfoArray[0];

				// Expiry date in milliseconds
				long licenseExp = Long.parseLong(licenseInfoArray[1]);
				this.expiryDate = new Date(licenseExp);

				Date currentDate = new Date();

				// The license still passes at the exact expiry instant, since only a current time
				// after it fails.
				if (packageName.equals(licensedPackage)
						&& !currentDate.after(expiryDate)) {
					isLicenseValid = true;
				}
			} else {
				isLicenseValid = false;
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isLicenseValid;
	}

}
