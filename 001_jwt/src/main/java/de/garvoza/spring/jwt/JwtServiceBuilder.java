/*
 * Collects the settings for a JwtService, checking each value as it is set, and passes them to
 * JwtServiceImpl in build(). The secret and the UserService are required by the constructor. The
 * issuer, expiration time, header name and request attribute name start from the public defaults
 * and can be overridden by chained setters that return the same builder. Each build() call creates
 * a new service from the current values, so one builder can produce several services.
 */
package de.garvoza.spring.jwt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder factory for building JwtService instances, using an explicit Builder
 * pattern.
 * 
 */
public class JwtServiceBuilder {

	private static final Logger log = LoggerFactory.getLogger(JwtServiceBuilder.class);

	/**
	 * Milliseconds: 7 × 24 × 3600 × 1000 = 604800000.
	 */
	public static final long DEFAULT_EXPIRATION_TIME = 604800000L; // one week
	public static final String DEFAULT_ISSUER = "";
	public static final String DEFAULT_HEADER = "x-access-token";
	public static final String DEFAULT_ATTRIBUTE = "jwtSubject";

	private final String secret;
	private final UserService userService;
	private String issuer = DEFAULT_ISSUER;
	private long expirationTime = DEFAULT_EXPIRATION_TIME; // one week
	private String header = DEFAULT_HEADER;
	private String attribute = DEFAULT_ATTRIBUTE;

	public JwtServiceBuilder(String secret, UserService userService) {
		if (secret == null || secret.isEmpty()) {
			throw new IllegalArgumentException("the secret must not be null or empty");
		}
		if (userService == null) {
			throw new IllegalArgumentException("the userService must not be null");
		}
		// Only a null or empty secret is rejected; a short one such as "abc" still builds after a
		// logged warning.
		if (secret.length() < 10) {
			log.warn("The secret for the JWT tokens should be at least 10 characters long. "
					+ "Consider using a longer secret.");
		}
		this.secret = secret;
		this.userService = userService;
	}

	public JwtServiceBuilder issuer(String issuer) {
		if (issuer == null) {
			throw new IllegalArgumentException("the issuer must not be null");
		}
		this.issuer = issuer;
		return this;
	}

	/**
	 * Milliseconds added to the creation time of every token; for example 3600000 makes tokens
	 * expire one hour after they are issued.
	 */
	public JwtServiceBuilder expirationTime(long expirationTime) {
		if (expirationTime <= 0) {
			throw new IllegalArgumentException("the expirationTime must be greater than zero");
		}
		this.expirationTime = expirationTime;
		return this;
	}

	public JwtServiceBuilder header(String header) {
		if (header == null || header.isEmpty()) {
			throw new IllegalArgumentException("the header must not be null or empty");
		}
		this.header = header;
		return this;
	}

	public JwtServiceBuilder attribute(String attribute) {
		if (attribute == null || attribute.isEmpty()) {
			throw new IllegalArgumentException("the attribute must not be null or empty");
		}
		this.attribute = attribute;
		return this;
	}

	/**
	 * The values are handed to the service's final fields, so later setter calls on this builder
	 * do not change a service that was already built.
	 */
	public JwtService build() {
		return new JwtServiceImpl(this.secret, this.header, this.userService, this.issuer,
				this.expirationTime, this.attribute);
	}

}
