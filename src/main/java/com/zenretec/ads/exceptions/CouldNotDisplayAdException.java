package com.zenretec.ads.exceptions;

/**
 * Thrown when an ad can't be displayed.
 */
public class CouldNotDisplayAdException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public CouldNotDisplayAdException(String message)
	{
		super(message);
	}
}
