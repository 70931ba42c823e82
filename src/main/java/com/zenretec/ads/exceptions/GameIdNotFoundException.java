package com.zenretec.ads.exceptions;

/**
 * Thrown when no game id is given or found in the manifest.
 */
public class GameIdNotFoundException extends Exception
{
	/**
	 * Fixed, so serialized instances stay readable when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public GameIdNotFoundException(String message)
	{
		super(message);
	}
}
