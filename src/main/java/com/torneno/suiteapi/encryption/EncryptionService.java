package com.torneno.suiteapi.encryption;

/**
 * Encrypts secrets, such as the passwords of data sources, to text that can be stored.
 */
public interface EncryptionService {

    String encryptToString(String plainText);

    String decryptToString(String encryptedText);
}
