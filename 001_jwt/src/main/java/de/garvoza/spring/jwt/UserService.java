package de.garvoza.spring.jwt;

/**
 * Service returning the roles for the given subject.
 * 
 */
public interface UserService {
	/**
	 * Called only with the subject of a verified token; the result must not be null, since it is
	 * iterated directly.
	 */
	String[] getRolesForSubject(String subject);
}
