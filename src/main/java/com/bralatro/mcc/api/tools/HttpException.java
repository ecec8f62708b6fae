package com.bralatro.mcc.api.tools;

/**
 * Exception thrown if there is an error with a HTTP connection.
 *
 */
public class HttpException extends Exception
{
	private static final long serialVersionUID = 1874516498433590517L;

	/**
	 * Carries only a message; no cause or status code is kept.
	 */
	public HttpException(String message)
	{
		super(message);
	}
}
