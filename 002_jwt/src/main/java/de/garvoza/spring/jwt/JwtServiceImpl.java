/*
 * Issues and checks JWTs signed with HMAC-SHA256 under one shared secret, and authorizes servlet
 * requests by role. createTokenFromSubject builds a claims set (subject, issued-at, expiry,
 * issuer, custom claims), signs it and copies those values into a Token. For a request, the token
 * is read from the configured header field; getJwtSubjectFromToken parses it, verifies the
 * signature and rejects expired tokens. authenticate then compares the subject's roles from
 * UserService with the required roles. All fields are final and set once in the constructor.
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
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * JwtService implementation which allows generating new tokens with the
 * configured expiration date, issuer, and custom claims.
 */
public class JwtServiceImpl implements JwtService {

    private final String secret;
    private final UserService userService;
    private final String issuer;
    private final long expirationTime;
    private final String headerField;
    private final String attribute;
    /**
     * One header instance is reused for every token, so every token is signed with HS256.
     */
    private final JWSHeader header = new JWSHeader(JWSAlgorithm.HS256);
    private final JWSVerifier verifier;
    private final JWSSigner signer;
    private final CustomerClaimsCreator customClaimCreator;

    /**
     * NOTE: The JwtServiceBuilder should be used to create an instance of the {@link JwtService}.
     * @see JwtService
     */
    protected JwtServiceImpl(String secret, String headerField, UserService userService, String issuer, long expirationTime, String attribute, CustomerClaimsCreator customClaimCreator) {
        this.secret = secret;
        this.headerField = headerField;
        this.userService = userService;
        this.issuer = issuer;
        this.expirationTime = expirationTime;
        this.attribute = attribute;
        // Signer and verifier are built from the same secret bytes, so tokens signed here verify
        // here; getBytes uses the platform default charset.
        this.signer = new MACSigner(secret.getBytes());
        this.verifier = new MACVerifier(secret.getBytes());
        this.customClaimCreator = customClaimCreator;
    }

    @Override
    public Token createTokenFromSubject(String subject) {
        if (subject == null || subject.isEmpty()) {
            throw new IllegalArgumentException("subject must not be null or empty");
        }
        // Claims must be built before signing, because the same claims set is both signed and
        // copied into the returned Token.
        JWTClaimsSet claimsSet = getClaimsSetFromSubject(subject);
        SignedJWT signedJWT = getSignedJWT(claimsSet);
        return getTokenFromSignedJWT(claimsSet, signedJWT);
    }

    @Override
    public Optional<String> getJwtSubject(HttpServletRequest request) {
        String headerToken = request.getHeader(headerField);
        return getJwtSubjectFromToken(headerToken);
    }

    @Override
    public boolean authenticate(HttpServletRequest request, String[] roles) {
        String headerToken = request.getHeader(headerField);
        if (isValidToken(headerToken)) {
            // The token is parsed again; if it has expired since the check above, the subject is
            // empty and no roles are looked up, so access is denied.
            final String[] userRoles = getJwtSubject(request).map(userService::getRolesForSubject).orElse(new String[0]);
            for (String role : roles) {
                for (String userRole : userRoles) {
                    if (role.equals(userRole)) {
                        return true;
                    }
                }
            }
            return false;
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
        // The expiry and issued-at values are milliseconds since the epoch, taken from the claims
        // set rather than recomputed.
        token.setExpirationTime(claimsSet.getExpirationTimeClaim());
        token.setIssuedAt(claimsSet.getIssuedAtClaim());
        token.setIssuer(claimsSet.getIssuerClaim());
        token.setCustomClaims(claimsSet.getCustomClaims());
        return token;
    }

    private JWTClaimsSet getClaimsSetFromSubject(String subject) {
        JWTClaimsSet claimsSet = new JWTClaimsSet();
        claimsSet.setSubjectClaim(subject);
        // Issued-at and expiry read the clock separately, so expiry can be a few milliseconds
        // later than issued-at plus expirationTime.
        claimsSet.setIssuedAtClaim(new Date().getTime());
        claimsSet.setExpirationTimeClaim(calculateExpirationTime());
        claimsSet.setIssuerClaim(issuer);
        // With the default NoCustomClaims this sets null custom claims.
        claimsSet.setCustomClaims(customClaimCreator.createCustomClaims(subject));
        return claimsSet;
    }

    private long calculateExpirationTime() {
        // With the 7-day default, expirationTime is 604800000 ms added to the current time.
        return new Date().getTime() + expirationTime;
    }

    private boolean isValidToken(String token) {
        if (token == null) {
            return false;
        }
        // Validity means signature verified, not expired and a subject present.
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
            // The signature is checked before any claim is read, so claims from a token signed
            // with another secret are never used.
            if (signedJWT.verify(verifier)) {
                ReadOnlyJWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();
                long tokenExpirationTime = claimsSet.getExpirationTimeClaim();
                // The comparison is inclusive, so a token whose expiry equals the current
                // millisecond is already treated as expired.
                if (tokenExpirationTime <= new Date().getTime()) {
                    return Optional.empty();
                }
                return Optional.ofNullable(claimsSet.getSubjectClaim());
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
            // The checked JOSEException is wrapped in JwtServiceException so callers need not
            // handle it.
            throw new JwtServiceException("error signing the token", e);
        }
        return signedJWT;
    }

    /**
     * These protected getters expose the configuration to subclasses.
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
