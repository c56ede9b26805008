/*
 * Resolves String controller parameters marked @JwtSubject to the subject stored as a request
 * attribute, under the name given by jwtService.getRequestAttribute(). It does not read or verify
 * tokens itself; it only returns what other code, such as the interceptor, put on the request.
 */
package de.garvoza.spring.jwt;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class JwtSubjectArgumentResolver implements HandlerMethodArgumentResolver {

	private final JwtService jwtService; 
	
	public JwtSubjectArgumentResolver(JwtService jwtService) {
		if (jwtService == null) {
			throw new IllegalArgumentException("jwtService must not be null");
		}
		this.jwtService = jwtService;			
	}
	
	@Override
	public boolean supportsParameter(MethodParameter methodParameter) {
		// Both conditions must hold, so an annotated parameter of another type is left to other
		// resolvers.
		return (methodParameter.getParameterAnnotation(JwtSubject.class) != null 
				&& methodParameter.getParameterType().equals(String.class));
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {

		// The parameter gets null when there is no request or the attribute was never set, for
		// example on an endpoint where nothing stored a subject.
		if (webRequest != null
				&& webRequest.getAttribute(jwtService.getRequestAttribute(), RequestAttributes.SCOPE_REQUEST) != null) {
			return webRequest.getAttribute(jwtService.getRequestAttribute(), RequestAttributes.SCOPE_REQUEST);
		} else {
			return null;
		}
	}

}
