/*
 * A Spring Boot web app that issues tokens from a login endpoint and guards a greeting endpoint by
 * role. One JwtService is built in the constructor from a fixed name-to-roles map and a secret
 * property. That same instance backs the interceptor and the argument resolver, so they check the
 * same secret and roles that login signs with. Tokens also carry the subject's roles as a list
 * claim.
 */
package de.garvoza.spring.jwt.example;

import de.garvoza.spring.jwt.JwtService;
import de.garvoza.spring.jwt.JwtServiceBuilder;
import de.garvoza.spring.jwt.JwtServiceInterceptor;
import de.garvoza.spring.jwt.JwtSubject;
import de.garvoza.spring.jwt.JwtSubjectArgumentResolver;
import de.garvoza.spring.jwt.RolesAllowed;
import de.garvoza.spring.jwt.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Example application: anyone may log in by name (there are no passwords here), only users with
 * the role admin may say hello.
 */
@SpringBootApplication
@RestController
public class ExampleApplication implements WebMvcConfigurer {

    /**
     * Fixed at class load and only read afterwards; "alice" is the only admin.
     */
    private static final Map<String, String[]> ROLES = new HashMap<>();

    static {
        ROLES.put("alice", new String[] { "admin" });
        ROLES.put("bob", new String[] { "user" });
    }

    private final JwtService jwtService;

    /**
     * Without the property jwt.secret, this fixed default is used as the secret.
     */
    public ExampleApplication(@Value("${jwt.secret:an example secret, set jwt.secret}") String secret) {
        // rolesOf serves twice: it is the UserService for role checks, and it fills the "roles"
        // claim, which becomes [admin] for alice and an empty list for unknown names.
        jwtService = new JwtServiceBuilder(secret, ExampleApplication::rolesOf)
                .customClaims(subject -> Collections.singletonMap("roles", Arrays.asList(rolesOf(subject))))
                .build();
    }

    private static String[] rolesOf(String subject) {
        // Unknown names get an empty array, so they can log in but pass no role check.
        return ROLES.getOrDefault(subject, new String[0]);
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new JwtServiceInterceptor(jwtService));
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new JwtSubjectArgumentResolver(jwtService));
    }

    /**
     * Any name gets a token; the answer is the Token object with its times, issuer and custom
     * claims.
     */
    @PostMapping("/login")
    public Token login(@RequestParam String user) {
        return jwtService.createTokenFromSubject(user);
    }

    /**
     * Reached only with a valid token whose subject has "admin"; the resolver then passes the
     * token's subject.
     */
    @RolesAllowed(roles = "admin")
    @GetMapping("/hello")
    public String hello(@JwtSubject String subject) {
        return "Hello, " + subject + "!";
    }
}
