package com.torneno.security.auth.phpmyadmin;

import java.util.List;
import java.util.Optional;

/**
 * Decides which database schemas a user may open in phpMyAdmin, and counts the users of that access.
 */
public interface PhpMyAdminUserHelper {

    /**
     * The names of the schemas that the user may open, sorted.
     */
    List<String> getSchemasForUser(String username);

    /**
     * The schema of the cloud-provided data source: its configured key without {@code jdbc/}, or empty when none is set.
     */
    Optional<String> getCloudProvidedSchemaName();

    PhpMyAdminAuthStats getPhpMyAdminAuthStats();
}
