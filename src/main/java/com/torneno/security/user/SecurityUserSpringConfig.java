/*
 * Registers the user service and the aspect that guards administrator-only methods, passing the
 * aspect the same UserService bean. proxyTargetClass makes Spring build subclass proxies, so
 * annotated methods are intercepted on classes without an interface too.
 */
package com.torneno.security.user;

import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect;
import com.torneno.security.user.service.UserService;
import com.torneno.security.user.service.UserServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class SecurityUserSpringConfig {

    @Bean
    public UserService userService() {
        return new UserServiceImpl();
    }

    @Bean
    public EnsureCurrentUserIsSysAdminAspect ensureCurrentUserIsSysAdminAspect(UserService userService) {
        return new EnsureCurrentUserIsSysAdminAspect(userService);
    }
}
