package com.zenretec.ads.exceptions;

/**
 * Thrown when the banner size asked for is not served.
 */
public class UnsupportedBannerSizeRequestException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedBannerSizeRequestException(String message)
	{
		super(message);
	}
}
