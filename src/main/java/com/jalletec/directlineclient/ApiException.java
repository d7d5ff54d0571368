package com.jalletec.directlineclient;

/**
 * A Direct Line call that the service answered with an HTTP error status.
 */
public class ApiException extends Exception {
    /**
     * The status of the answer, such as 401 or 404. A failure with no answer never becomes an
     * ApiException.
     */
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The HTTP status code of the answer.
     */
    public int getCode() {
        return code;
    }
}
