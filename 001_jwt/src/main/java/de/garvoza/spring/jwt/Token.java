package de.garvoza.spring.jwt;

import java.util.Map;

/**
 * A signed JWT token together with the claims it was created with, as handed
 * out by the {@link JwtService}, for example as the JSON answer of a login.
 * 
 */
public class Token {

	private String token;
	/**
	 * The difference expirationTime - issuedAt is the configured lifetime. With
	 * expirationTime(60000) it comes to 60000 ms, plus at most the few milliseconds spent creating
	 * the token.
	 */
	private long expirationTime;
	private long issuedAt;
	private String issuer;
	private Map<String, Object> customClaims;

	/**
	 * The serialized signed JWT, which the client sends back in the configured header.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Milliseconds since the epoch at which the token expires.
	 */
	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * Milliseconds since the epoch at which the token was issued.
	 */
	public long getIssuedAt() {
		return issuedAt;
	}

	public void setIssuedAt(long issuedAt) {
		this.issuedAt = issuedAt;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public Map<String, Object> getCustomClaims() {
		return customClaims;
	}

	public void setCustomClaims(Map<String, Object> customClaims) {
		this.customClaims = customClaims;
	}
}
