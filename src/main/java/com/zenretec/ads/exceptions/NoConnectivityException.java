package com.zenretec.ads.exceptions;

/**
 * Thrown when the device is not connected.
 */
public class NoConnectivityException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public NoConnectivityException(String message)
	{
		super(message);
	}
}
