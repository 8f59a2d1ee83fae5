/*
 * Signals header failures as an IOException with an integer code (PARTIAL, BAD_LABEL or BAD_CRC,
 * else UNKNOWN); because builds one with that code's default message.
 */
package org.obberen.util.diskqueue;

import java.io.IOException;

public class HeaderException extends IOException {

    public static final int UNKNOWN = 0;
    public static final int PARTIAL = 1;
    public static final int BAD_LABEL = 2;
    public static final int BAD_CRC = 3;

    protected static final String[] DEFAULT_MESSAGES = {
        "Unknown error",
        "Partial transfer",
        "Unexpected label",
        "CRC mismatch"
    };

    protected final int code;

    public HeaderException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public static HeaderException because(int code) {
        return new HeaderException(code, defaultMessage(code));
    }

    public static String defaultMessage(int code) {
        // A code outside 0..3, say 7, picks index 0, "Unknown error", while the exception's code
        // field still keeps 7.
        return DEFAULT_MESSAGES[0 <= code && code < DEFAULT_MESSAGES.length? code : 0];
    }

    public int code() {
        return code;
    }

}
