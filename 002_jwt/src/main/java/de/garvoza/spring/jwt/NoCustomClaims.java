package de.garvoza.spring.jwt;

import java.util.Map;

/**
 * Default null-implementation for custom JWT claims. 
 * 
 */
public class NoCustomClaims implements CustomerClaimsCreator {

    @Override
    public Map<String, Object> createCustomClaims(String subject) {
        // Returning null here means the token gets no custom claims.
        return null;
    }
    
}
