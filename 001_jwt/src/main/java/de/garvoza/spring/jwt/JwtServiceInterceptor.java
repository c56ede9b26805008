package de.garvoza.spring.jwt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * {@link HandlerInterceptorAdapter} implementation which checks if a user is
 * authorized to call the desired API endpoint. It uses the {@link JwtService}
 * for this task.
 * 
 * Incoming methods must be annotated with the {@link RolesAllowed} annotation,
 * otherwise access is granted, because it assumed that there is no security
 * concern with the endpoint.
 * 
 */
public class JwtServiceInterceptor extends HandlerInterceptorAdapter {

	private static final Logger log = LoggerFactory.getLogger(JwtServiceInterceptor.class);

	private final JwtService jwtService;

	public JwtServiceInterceptor(JwtService jwtService) {
		this.jwtService = jwtService;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		// Handlers that are not controller methods, such as static resources, pass through
		// unchecked.
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod) handler;
			// Only methods carrying RolesAllowed are protected; unannotated endpoints are open to
			// everyone.
			if (hasRolesAllowed(handlerMethod)) {
				String[] roles = getRoles(handlerMethod);
				// The subject is read before authenticating: a token that still authenticates was
				// valid then too, so the subject is set whenever access is granted.
				String subject = jwtService.getJwtSubject(request).orElse(null);
				if (jwtService.authenticate(request, roles)) {
					log.debug(
							"Authorized request for {} method {} and subject {}",
							handlerMethod.getBeanType(),
							handlerMethod.getMethod().getName(),
							subject);
					// Stores the subject under the configured attribute name so
					// JwtSubjectArgumentResolver can inject it into the controller.
					request.setAttribute(jwtService.getRequestAttribute(), subject);
					return true;
				} else {
					log.info("Unauthorized request for {} method {}", handlerMethod.getBeanType(), handlerMethod
							.getMethod().getName());
					// Sends 401 and returns false so the handler is not invoked.
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return false;
				}

			} else {
				log.debug("No RolesAllowed annotation found");
				return true;
			}
		} else {
			log.debug("Ignored intercepted method, because the handler was no HandlerMethod");
			return true;
		}
	}

	private boolean hasRolesAllowed(HandlerMethod handlerMethod) {
		return handlerMethod.getMethodAnnotation(RolesAllowed.class) != null;
	}

	private String[] getRoles(HandlerMethod handlerMethod) {
		RolesAllowed rolesAllowedAnnotation = handlerMethod.getMethodAnnotation(RolesAllowed.class);
		return rolesAllowedAnnotation.roles();
	}
}
