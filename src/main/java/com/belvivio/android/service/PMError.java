package com.belvivio.android.service;

/**
 * An error of the SDK, reported to the listeners.
 */
public class PMError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of the error.
     */
    public enum ErrorCode {
        /** A parameter was missing or empty. */
        WRONG_PARAMS,
        /** The SDK failed on its own. */
        INTERNAL,
        /** The mobile API could not be reached. */
        NETWORK,
        /** The mobile API refused the request. */
        API
    }

    private final ErrorCode type;

    /** The HTTP status the mobile API answered with, 0 without an answer. */
    private final int httpStatusCode;

    /** The error code the mobile API gave in its answer, null without one. */
    private final String bridgeError;

    public PMError(final ErrorCode type, final String message) {
        // Errors raised without an answer carry status 0 and no API code.
        this(type, message, 0, null);
    }

    /**
     * bridgeError may be null; an httpStatusCode of 0 means there was no HTTP answer.
     */
    public PMError(final ErrorCode type, final String message, final int httpStatusCode, final String bridgeError) {
        super(message);
        this.type = type;
        this.httpStatusCode = httpStatusCode;
        this.bridgeError = bridgeError;
    }

    public ErrorCode getType() {
        return type;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getBridgeError() {
        return bridgeError;
    }

    @Override
    public String toString() {
        // Prints e.g. "NETWORK: No network connection"; when there is an API code, it follows the
        // type after a slash.
        return type + (bridgeError == null ? "" : "/" + bridgeError) + ": " + getMessage();
    }
}
