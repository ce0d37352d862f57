/*
 * Checked exception that carries a message together with an error code and a detail code.
 */
package com.akamai.media.errors;

public class PlayerException extends Exception
{
    private int detail;
	private int code;

	public PlayerException(String message, int errorCode, int detailCode)
	{
		super(message);
		detail = detailCode;
		code = errorCode;
	}
}
