// Stand-in for the transfer SDK's transfer error: a code the screens map to a message
// (0 declined, 1/2/4 discovery or connection, 3 verify, 5 storage, 6 unsupported, 7 incomplete, 8 password).
package com.lenovo.channel.exception;

public class TransmitException extends Exception {
    private final int code;

    public TransmitException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
