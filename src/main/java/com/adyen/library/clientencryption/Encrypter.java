package com.adyen.library.clientencryption;

/**
 * Encrypts card data on the device so that only the PSP can read it.
 */
public interface Encrypter {

    String encrypt(String plainText) throws EncrypterException;
}
