/*
 * Combines a status code and message into one text, so status 404 with message Not Found becomes
 * "HTTP 404 Not Found".
 */
package com.bralatro.mcc.api.tools;

/**
 * Thrown when a server answers with an HTTP status other than 200. Unlike an IOException it
 * means the server was reached.
 */
public class HttpResponseException extends HttpException
{
	private static final long serialVersionUID = -3712466473380561744L;

	public HttpResponseException(int statusCode, String message)
	{
		super("HTTP " + statusCode + " " + message);
	}
}
