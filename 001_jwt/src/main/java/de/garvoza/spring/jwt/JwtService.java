package de.garvoza.spring.jwt;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Service for creating and verifying JWT tokens for a given subject, using the
 * {@link Token} objects.
 * 
 */
public interface JwtService {

	/**
	 * Signs a token for the subject that expires a configured time from now; the subject must be
	 * non-empty.
	 */
	Token createTokenFromSubject(String subject);

	Optional<String> getJwtSubject(HttpServletRequest request);

	boolean authenticate(HttpServletRequest request, String[] roles);

	String getRequestAttribute();

}
