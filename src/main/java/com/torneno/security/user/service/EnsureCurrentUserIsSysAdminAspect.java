/*
 * Around advice for every method annotated RequiresCurrentUserToBeSysAdmin: it reads the current
 * username from the security context and lets the call through only when UserService reports that
 * user as a system administrator.
 */
package com.torneno.security.user.service;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Refuses a call to a method marked {@link RequiresCurrentUserToBeSysAdmin} unless the current user is a system
 * administrator.
 */
@Aspect
public class EnsureCurrentUserIsSysAdminAspect {

    /**
     * Runtime retention lets the pointcut find the annotation while the program runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface RequiresCurrentUserToBeSysAdmin {
    }

    private final UserService userService;

    public EnsureCurrentUserIsSysAdminAspect(UserService userService) {
        this.userService = userService;
    }

    @Around("@annotation(com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin)")
    public Object ensureCurrentUserIsSysAdmin(ProceedingJoinPoint joinPoint) throws Throwable {
        String username = SpringSecurityContextHelper.getCurrentUsername();
        // A missing user is refused without a database query; the PrivilegeException is wrapped
        // unchecked, so the guarded method needs no throws clause.
        if (username == null || !userService.isSysAdmin(username)) {
            throw new AppianRuntimeException(new PrivilegeException(
                    "Only a system administrator may call " + joinPoint.getSignature().getName()));
        }
        // Returns what the guarded method returns and lets its exceptions through unchanged.
        return joinPoint.proceed();
    }
}
