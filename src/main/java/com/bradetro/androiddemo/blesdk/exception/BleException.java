/*
 * Carries a failure message plus an integer code; the message-only constructor leaves the code at
 * 0.
 */
package com.bradetro.androiddemo.blesdk.exception;

public class BleException extends Exception {

    private int code;

    public BleException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public BleException(String msg) {
        super(msg);
    }

    public int getCode() {
        return code;
    }
}
