/*
 * Issues and checks HS256-signed JWTs that travel in a configurable request header.
 * createTokenFromSubject fills a claims set with subject, issue time, expiration and issuer, signs
 * it with the shared-secret signer and copies the serialized form and the claims into a Token.
 * Reading runs the other way: the header value is parsed and its signature checked with a verifier
 * built from the same secret, and the subject is returned only while the expiration still lies in
 * the future. authenticate builds on that check and asks the UserService for the subject's roles.
 * The signer, verifier and JWS header are created once and shared by all calls.
 */
package de.garvoza.spring.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * Reference implementation of the {@link JwtService} interface, based on the
 * HMAC256 cryptographic algorithm.
 * 
 */
public class JwtServiceImpl implements JwtService {

	private final String secret;
	private final UserService userService;
	private final String issuer;
	private final long expirationTime;
	private final String headerField;
	private final String attribute;
	private final JWSHeader header = new JWSHeader(JWSAlgorithm.HS256);
	private final JWSVerifier verifier;
	private final JWSSigner signer;

	protected JwtServiceImpl(String secret, String headerField, UserService userService, String issuer,
			long expirationTime, String attribute) {
		this.secret = secret;
		this.headerField = headerField;
		this.userService = userService;
		this.issuer = issuer;
		this.expirationTime = expirationTime;
		this.attribute = attribute;
		// Signer and verifier use the same secret bytes, so only tokens signed with this secret
		// pass verification.
		this.signer = new MACSigner(secret.getBytes());
		this.verifier = new MACVerifier(secret.getBytes());
	}

	public Token createTokenFromSubject(String subject) {
		if (subject == null || subject.isEmpty()) {
			throw new IllegalArgumentException("subject must not be null or empty");
		}
		JWTClaimsSet claimsSet = getClaimsSetFromSubject(subject);
		SignedJWT signedJWT = getSignedJWT(claimsSet);
		return getTokenFromSignedJWT(claimsSet, signedJWT);
	}

	@Override
	public Optional<String> getJwtSubject(HttpServletRequest request) {
		String headerToken = request.getHeader(headerField);
		return getJwtSubjectFromToken(headerToken);
	}

	/**
	 * Roles must match exactly, by case-sensitive equals. With required roles {"admin", "user"}
	 * and user roles {"user"}, the second outer pass finds the match and returns true. An empty
	 * required-roles array or a subject with no roles leaves the loops without a match, so the
	 * result is false.
	 */
	public boolean authenticate(HttpServletRequest request, String[] roles) {
		String headerToken = request.getHeader(headerField);
		if (isValidToken(headerToken)) {
			// Parses and verifies the header token a second time; a token that has expired since the
			// check above yields no roles, so access is denied.
			String[] userRoles = getJwtSubject(request).map(userService::getRolesForSubject)
					.orElse(new String[0]);
			// return true if at least one role match
			for (String role : roles) {
				for (String userRole : userRoles) {
					if (role.equals(userRole)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public String getRequestAttribute() {
		return attribute;
	}

	private Token getTokenFromSignedJWT(JWTClaimsSet claimsSet, SignedJWT signedJWT) {
		Token token = new Token();
		token.setToken(signedJWT.serialize());
		// The claims are read from the claims set that was signed, so the Token reports the same
		// times and issuer that the serialized token carries.
		token.setExpirationTime(claimsSet.getExpirationTimeClaim());
		token.setIssuedAt(claimsSet.getIssuedAtClaim());
		token.setIssuer(claimsSet.getIssuerClaim());
		return token;
	}

	private JWTClaimsSet getClaimsSetFromSubject(String subject) {
		JWTClaimsSet claimsSet = new JWTClaimsSet();
		claimsSet.setSubjectClaim(subject);
		// Times are milliseconds since the epoch, the same unit that the expiry check in
		// getJwtSubjectFromToken compares against.
		claimsSet.setIssuedAtClaim(new Date().getTime());
		claimsSet.setExpirationTimeClaim(calculateExpirationTime());
		claimsSet.setIssuerClaim(issuer);
		return claimsSet;
	}

	private long calculateExpirationTime() {
		// Example: with the clock at 1000000 ms and the one-week default of 604800000 ms, the
		// claim becomes 605800000.
		return new Date().getTime() + expirationTime;
	}

	/**
	 * Null gives false here. An empty string also ends as false, because getJwtSubjectFromToken
	 * returns empty for it.
	 */
	private boolean isValidToken(String token) {
		if (token == null) {
			return false;
		}
		if (getJwtSubjectFromToken(token).isPresent()) {
			return true;
		}
		return false;
	}

	private Optional<String> getJwtSubjectFromToken(String token) {
		if (token == null || token.isEmpty()) {
			return Optional.empty();
		}
		try {
			SignedJWT signedJWT = SignedJWT.parse(token);
			// A token is accepted only if its signature verifies and its expiration is strictly
			// later than now, so a token expiring at exactly this millisecond is rejected. A
			// verified token without a subject also yields empty, through ofNullable.
			if (signedJWT.verify(verifier)
					&& signedJWT.getJWTClaimsSet().getExpirationTimeClaim() > new Date().getTime()) {
				return Optional.ofNullable(signedJWT.getJWTClaimsSet().getSubjectClaim());
			} else {
				return Optional.empty();
			}
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	private SignedJWT getSignedJWT(JWTClaimsSet claimsSet) {
		SignedJWT signedJWT = new SignedJWT(header, claimsSet);
		try {
			signedJWT.sign(signer);
		} catch (JOSEException e) {
			// The checked signing exception is wrapped unchecked, so createTokenFromSubject needs
			// no throws clause.
			throw new JwtServiceException("error signing the token", e);
		}
		return signedJWT;
	}

	/**
	 * These protected accessors let subclasses read the configuration, which is otherwise private
	 * and final.
	 */
	protected String getHeaderField() {
		return headerField;
	}

	protected String getSecret() {
		return secret;
	}

	protected UserService getUserService() {
		return userService;
	}

	protected String getIssuer() {
		return issuer;
	}

	protected long getExpirationTime() {
		return expirationTime;
	}
}
