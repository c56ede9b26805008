/*
 * Tests for the custom claims option and for token expiry. Every subject has the role "admin", and
 * tokens are read from the builder's default header. JUnit 4 builds a fresh instance per test, so
 * each test gets its own builder, even though the tests change it with customClaims and
 * expirationTime.
 */
package de.garvoza.spring.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jwt.SignedJWT;

import java.util.Collections;
import java.util.Optional;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class JwtServiceImplTest {

    /**
     * Every subject gets "admin", so only the token's validity decides the role checks.
     */
    private static final UserService USERS = subject -> new String[] { "admin" };

    private final JwtServiceBuilder builder = new JwtServiceBuilder("0123456789secret", USERS);

    private static MockHttpServletRequest requestWith(String token) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(JwtServiceBuilder.DEFAULT_HEADER, token);
        return request;
    }

    @Test
    public void customClaimsComeBackInTokenAndPayload() throws Exception {
        JwtService service = builder.customClaims(subject -> Collections.singletonMap("name", subject + "!"))
                .build();
        Token token = service.createTokenFromSubject("bob");
        assertEquals(Collections.singletonMap("name", "bob!"), token.getCustomClaims());
        // Parsing the raw JWT with Nimbus shows the claim is inside the signed payload, not only
        // in the returned Token.
        assertEquals("bob!", SignedJWT.parse(token.getToken()).getJWTClaimsSet().getCustomClaim("name"));
        assertTrue(service.authenticate(requestWith(token.getToken()), new String[] { "admin" }));
    }

    @Test
    public void noCustomClaimsByDefault() {
        assertTrue(builder.build().createTokenFromSubject("bob").getCustomClaims().isEmpty());
        // A null claims function is refused.
        assertThrows(IllegalArgumentException.class, () -> builder.customClaims(null));
    }

    @Test
    public void roundTripAndExpiry() throws InterruptedException {
        JwtService service = builder.build();
        String token = service.createTokenFromSubject("bob").getToken();
        assertEquals(Optional.of("bob"), service.getJwtSubject(requestWith(token)));

        // Uses the same secret with a 1 ms lifetime, so after the sleep only the expiry makes the
        // earlier service refuse the token.
        String expired = builder.expirationTime(1).build().createTokenFromSubject("bob").getToken();
        Thread.sleep(5);
        assertFalse(service.getJwtSubject(requestWith(expired)).isPresent());
        assertFalse(service.authenticate(requestWith(expired), new String[] { "admin" }));
    }
}
