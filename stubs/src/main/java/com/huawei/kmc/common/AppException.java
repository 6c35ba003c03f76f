/*
 * Stand-in for the KMC library's AppException, which no package registry serves:
 * only the constructors that KmcUtil calls.
 */
package com.huawei.kmc.common;

/**
 * Checked exception thrown when a KMC operation fails.
 */
public class AppException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     *
     * @param message what went wrong.
     */
    public AppException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and its cause.
     *
     * @param message what went wrong.
     * @param cause   the underlying failure.
     */
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
// vim: et ts=4 sw=4
