package de.garvoza.spring.jwt;

/**
 * Unchecked exception for errors inside the {@link JwtService}.
 * 
 */
public class JwtServiceException extends RuntimeException {

	/**
	 * Fixed so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = -8909566234019643700L;

	public JwtServiceException(String msg) {
		super(msg);
	}

	/**
	 * Used to wrap signing failures so callers need not handle the checked library exception.
	 */
	public JwtServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
