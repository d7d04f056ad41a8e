package com.torneno.suiteapi.common.exceptions;

/**
 * The codes of the back end's errors.
 */
public enum ErrorCode {
    RDBMS_SCHEMA_PASSWORD_DECRYPTION_ERROR
}
