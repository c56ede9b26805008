/*
 * Unit tests for the service built by JwtServiceBuilder. One shared service signs with a fixed
 * secret, issuer "me", a 60000 ms lifetime and the header "auth", and each test sends tokens back
 * to it through mock requests. The tests cover the round trip, role checks, rejection of other or
 * broken tokens, and argument checks.
 */
package de.garvoza.spring.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Optional;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class JwtServiceImplTest {

	/**
	 * Only "alice" has a role, "admin". Every other subject gets an empty array, so it has no
	 * roles at all.
	 */
	private static final UserService USERS = subject -> "alice".equals(subject) ? new String[] { "admin" }
			: new String[0];

	private final JwtService service = new JwtServiceBuilder("0123456789secret", USERS).issuer("me")
			.expirationTime(60000).header("auth").build();

	private static MockHttpServletRequest requestWith(String header, String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader(header, token);
		return request;
	}

	@Test
	public void tokenGivesBackItsSubject() {
		Token token = service.createTokenFromSubject("alice");
		assertEquals(Optional.of("alice"), service.getJwtSubject(requestWith("auth", token.getToken())));
		assertEquals("me", token.getIssuer());
		// Both times are in milliseconds, so the gap should be the configured 60000 ms, with less
		// than a second of slack.
		long span = token.getExpirationTime() - token.getIssuedAt();
		assertTrue(span >= 60000 && span < 61000);
	}

	@Test
	public void authenticateNeedsOneMatchingRole() {
		MockHttpServletRequest request = requestWith("auth", service.createTokenFromSubject("alice").getToken());
		assertTrue(service.authenticate(request, new String[] { "user", "admin" }));
		// One shared role is enough. "user" alone does not match alice's only role "admin", and an
		// empty list never matches.
		assertFalse(service.authenticate(request, new String[] { "user" }));
		assertFalse(service.authenticate(request, new String[0]));
		// A request with no token header is refused rather than throwing.
		assertFalse(service.authenticate(new MockHttpServletRequest(), new String[] { "admin" }));
	}

	@Test
	public void foreignExpiredOrMalformedTokensGiveNoSubject() throws InterruptedException {
		// Signed with a different secret, so the shared service must not accept its signature.
		String foreign = new JwtServiceBuilder("another secret", USERS).build().createTokenFromSubject("alice")
				.getToken();
		// A 1 ms lifetime plus the 5 ms sleep below ensures the token has expired before it is
		// checked.
		String expired = new JwtServiceBuilder("0123456789secret", USERS).expirationTime(1).build()
				.createTokenFromSubject("alice").getToken();
		Thread.sleep(5);
		assertFalse(service.getJwtSubject(requestWith("auth", foreign)).isPresent());
		assertFalse(service.getJwtSubject(requestWith("auth", expired)).isPresent());
		assertFalse(service.getJwtSubject(requestWith("auth", "not.a.token")).isPresent());
	}

	@Test
	public void builderAndServiceRejectBadArguments() {
		// An empty secret and a null user service are refused when the builder is created; the
		// other setters check their values when called.
		assertThrows(IllegalArgumentException.class, () -> new JwtServiceBuilder("", USERS));
		assertThrows(IllegalArgumentException.class, () -> new JwtServiceBuilder("0123456789secret", null));
		JwtServiceBuilder builder = new JwtServiceBuilder("0123456789secret", USERS);
		assertThrows(IllegalArgumentException.class, () -> builder.issuer(null));
		assertThrows(IllegalArgumentException.class, () -> builder.expirationTime(0));
		assertThrows(IllegalArgumentException.class, () -> builder.header(""));
		assertThrows(IllegalArgumentException.class, () -> builder.attribute(null));
		assertThrows(IllegalArgumentException.class, () -> service.createTokenFromSubject(""));
	}
}
