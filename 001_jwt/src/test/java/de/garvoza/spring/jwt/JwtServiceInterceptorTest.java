/*
 * Runs a controller through MockMvc with the JWT interceptor and the subject argument resolver
 * wired to one service. It checks that an unannotated endpoint stays open, while a @RolesAllowed
 * endpoint needs a valid token with a matching role and then receives its subject.
 */
package de.garvoza.spring.jwt;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

public class JwtServiceInterceptorTest {

	/**
	 * "/open" has no role annotation; "/admin" needs the role "admin" and echoes the injected
	 * subject.
	 */
	@RestController
	static class TestController {

		@GetMapping("/open")
		String open() {
			return "open";
		}

		@RolesAllowed(roles = "admin")
		@GetMapping("/admin")
		String admin(@JwtSubject String subject) {
			return subject;
		}
	}

	/**
	 * "alice" gets "admin" and every other subject gets "user". No header is set, so tokens go in
	 * "x-access-token", and the subject is stored in the request attribute "who".
	 */
	private final JwtService service = new JwtServiceBuilder("0123456789secret",
			subject -> new String[] { "alice".equals(subject) ? "admin" : "user" }).attribute("who").build();

	private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new TestController())
			.addInterceptors(new JwtServiceInterceptor(service))
			.setCustomArgumentResolvers(new JwtSubjectArgumentResolver(service)).build();

	private String tokenOf(String subject) {
		return service.createTokenFromSubject(subject).getToken();
	}

	@Test
	public void rolesAllowedHandlersNeedAMatchingRoleAndGetTheSubject() throws Exception {
		mvc.perform(get("/open")).andExpect(status().isOk());
		// Without a token the interceptor answers 401 before the handler runs.
		mvc.perform(get("/admin")).andExpect(status().isUnauthorized());
		// The token is valid, but bob's only role is "user", so the "admin" endpoint still gives
		// 401.
		mvc.perform(get("/admin").header("x-access-token", tokenOf("bob"))).andExpect(status().isUnauthorized());
		mvc.perform(get("/admin").header("x-access-token", tokenOf("alice"))).andExpect(status().isOk())
				.andExpect(request().attribute("who", "alice")).andExpect(content().string("alice"));
	}
}
