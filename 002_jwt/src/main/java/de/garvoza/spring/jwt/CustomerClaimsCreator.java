package de.garvoza.spring.jwt;

import java.util.Map;

/**
 * Define custom JWT claims which get added to the JWT when generating a new token.
 *
 */
public interface CustomerClaimsCreator {

    /**
     * Called once per token creation with the non-empty subject; the returned map becomes the
     * token's custom claims.
     */
    Map<String, Object> createCustomClaims(String subject);
}
