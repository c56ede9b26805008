package de.garvoza.spring.jwt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder class for JwtService implementations.
 * The standard implementation is {@link JwtServiceImpl}.
 *
 */
public class JwtServiceBuilder {

    private static final Logger log = LoggerFactory.getLogger(JwtServiceBuilder.class);

    /**
     * 1000 ms * 60 * 60 * 24 * 7 = 604800000 ms, so tokens expire seven days after issue by
     * default.
     */
    public static final long DEFAULT_EXPIRATION_TIME = 1000L * 60L * 60L * 24L * 7L; // 7days
    public static final String DEFAULT_ISSUER = "";
    public static final String DEFAULT_HEADER = "x-access-token";
    public static final String DEFAULT_ATTRIBUTE = "jwtSubject";
    /**
     * Used as the HS256 key by the built service; it is required and has no default.
     */
    private final String secret;
    private final UserService userService;
    private String issuer = DEFAULT_ISSUER;
    private long expirationTime = DEFAULT_EXPIRATION_TIME;
    private String header = DEFAULT_HEADER;
    private String attribute = DEFAULT_ATTRIBUTE;
    /**
     * Returns null claims, so tokens carry no custom claims unless a creator is set.
     */
    private CustomerClaimsCreator customClaimsCreator = new NoCustomClaims();

    /**
     * Creates a new builder instance. This class follows the
     * <a href="https://en.wikipedia.org/wiki/Builder_pattern">“Builder
     * pattern”</a> so all properties of the {@link JwtService} other than the
     * secret and userService are defaults which can be overridden.
     *
     * @param secret should be at least 10 characters long for security reasons
     * @param userService is used to get the roles of a subject for role-based request authentication
     * @see JwtService
     */
    public JwtServiceBuilder(String secret, UserService userService){
        // A missing secret fails here at construction time rather than later when the service
        // tries to sign.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("the secret must not be null or empty");
        }
        if (userService == null) {
            throw new IllegalArgumentException("the userService must not be null");
        }
        // A short secret only logs a warning; the builder still accepts it.
        if (secret.length() < 10) {
            log.warn("The secret for the JWT tokens should be at least "
                    + "10 characters long");
        }
        this.secret = secret;
        this.userService = userService;
    }

    /**
     * Defines the issuer of the token. Default is {@link #DEFAULT_ISSUER}.
     *
     * @param issuer is used as the issuer of the token
     * @return the builder instance
     */
    public JwtServiceBuilder issuer(String issuer) {
        // An empty issuer is allowed and is the default; only null is rejected.
        if (issuer == null) {
            throw new IllegalArgumentException("the issuer must not be null");
        }
        this.issuer = issuer;
        return this;
    }

    /**
     * Defines the expiration time of the token in milliseconds which will be
     * added to the current time. Default
     * is {@link #DEFAULT_EXPIRATION_TIME}.
     *
     * @param expirationTime is used to define the expiration date of the token
     * @return the builder instance
     * @throws IllegalArgumentException when the expirationTime is less or equal
     * to zero
     */
    public JwtServiceBuilder expirationTime(long expirationTime) {
        // Zero or negative values would produce tokens that are already expired when issued, so
        // every check would fail.
        if (expirationTime <= 0) {
            throw new IllegalArgumentException("the expirationTime must be greater than zero");
        }
        this.expirationTime = expirationTime;
        return this;
    }

    /**
     * Defines the HTTP header field containing the token. Default is {@link #DEFAULT_HEADER}.
     *
     * @param header defines the http header field name
     * @return the builder instance
     */
    public JwtServiceBuilder header(String header) {
        // The service reads the token from this request header, so it must name a real field.
        if (header == null || header.isEmpty()) {
            throw new IllegalArgumentException("the header must not be null or empty");
        }
        this.header = header;
        return this;
    }

    /**
     * Defines the attribute name which is set for the authenticated subject.
     * Default is {@link #DEFAULT_ATTRIBUTE}.
     *
     * @param attribute defines the request attribute name
     * @return the builder instance
     */
    public JwtServiceBuilder attribute(String attribute) {
        if (attribute == null || attribute.isEmpty()) {
            throw new IllegalArgumentException("the attribute must not be null or empty");
        }
        this.attribute = attribute;
        return this;
    }

    /**
     * If there is need to add custom info as JWT claim a CustomClaims
     * implementation can be defined here.
     *
     * @param customClaimsCreator custom JWT claims
     * @return the builder instance
     */
    public JwtServiceBuilder customClaims(CustomerClaimsCreator customClaimsCreator) {
        if (customClaimsCreator == null) {
            throw new IllegalArgumentException("custom claims creator must not be null");
        }
        this.customClaimsCreator = customClaimsCreator;
        return this;
    }

    /**
     * Creates a new JwtServiceImpl instance which handles the token creation.
     *
     * @see JwtServiceImpl
     * @return the configured JwtService instance
     */
    public JwtService build() {
        // Each call builds a new service from the current settings, so later setter calls do not
        // change services already built.
        return new JwtServiceImpl(secret, header, userService, issuer, expirationTime, attribute, customClaimsCreator);
    }

}
