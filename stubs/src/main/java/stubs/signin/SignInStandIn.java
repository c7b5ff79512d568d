/*
 * Stand-in for the sign-in service of the host application, which is not part of this back end:
 * it accepts only the user name the schema was opened for, with no password check.
 */
package stubs.signin;

import java.util.List;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public final class SignInStandIn implements AuthenticationProvider {

    private final String userName;

    public SignInStandIn(String userName) {
        this.userName = userName;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        if (!userName.equals(authentication.getName())) {
            throw new BadCredentialsException("Unknown user: " + authentication.getName());
        }
        return new UsernamePasswordAuthenticationToken(userName, null, List.of(new SimpleGrantedAuthority("ROLE_USER")));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
