package com.torneno.security.auth;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs code as another user, keeping the current user in Spring Security's context.
 */
public final class SpringSecurityContextHelper {
    public static final String ADMIN_USERNAME = "Administrator";

    private SpringSecurityContextHelper() {
    }

    /**
     * The current user's name, or null when nobody is signed in.
     */
    public static String getCurrentUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    /**
     * Calls the callable as the user and then puts the previous user back; a checked exception comes back unchecked.
     */
    public static <T> T runAs(String username, Callable<T> callable) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(new UsernamePasswordAuthenticationToken(username, null, List.of()));
        SecurityContextHolder.setContext(context);
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    public static <T> T runAsAdmin(Callable<T> callable) {
        return runAs(ADMIN_USERNAME, callable);
    }

    public static void runAsAdmin(Runnable runnable) {
        runAs(ADMIN_USERNAME, () -> {
            runnable.run();
            return null;
        });
    }
}
