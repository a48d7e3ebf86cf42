/*
 * A checked exception that carries an integer code next to its message; getCode() reads the code
 * back.
 */
package com.tencent.turingsmi.sdk;

public class TuringSMIException extends Exception {

    private final int code;

    public TuringSMIException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
