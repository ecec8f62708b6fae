package com.bralatro.mcc.api.registration;

/**
 * Exception thrown when a registration check fails, see
 * {@link RegistrationManager#performRegistrationCheck(android.content.Context) performRegistrationCheck()}
 */
public class RegistrationException extends Exception {
	private static final long serialVersionUID = 4710446780619575889L;

	/**
	 * Carries only a message. RegistrationManager uses it both for unparsable responses and for
	 * wrapped non-IO failures.
	 */
	public RegistrationException(String message) {
		super(message);
	}

}
