/*
 * Stands in for the sign-in service (an outside OpenID Connect service, not part of this
 * program): its front end passes the signed-in user's subject identifier in a request header,
 * named by the setting sign-in.header, and this resolver hands the User with that subject to
 * every controller parameter of type User. No header, or an unknown subject, answers 401.
 */
package access.security;

import access.model.User;
import access.repository.UserRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class SignInUserResolver implements WebMvcConfigurer, HandlerMethodArgumentResolver {

    private final UserRepository userRepository;
    private final String header;

    public SignInUserResolver(UserRepository userRepository, @Value("${sign-in.header}") String header) {
        this.userRepository = userRepository;
        this.header = header;
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(this);
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return User.class.equals(parameter.getParameterType());
    }

    @Override
    public User resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        return Optional.ofNullable(webRequest.getHeader(header)).flatMap(userRepository::findBySub)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Not signed in"));
    }
}
