/*
 * Stand-in for the platform's exceptions (kd.bos.exception): an error code, a code with its
 * message pattern (String.format style) that exceptions fill with their arguments.
 */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
