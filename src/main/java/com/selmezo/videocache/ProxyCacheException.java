package com.selmezo.videocache;

/**
 * Failure of the local caching proxy. A decryption failure carries its MyException as the cause.
 */
public class ProxyCacheException extends Exception {

    public ProxyCacheException(String message) {
        super(message);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
