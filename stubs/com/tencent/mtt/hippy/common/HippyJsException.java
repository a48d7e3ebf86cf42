// Stand-in for the Hippy JS engine's JS error: a message and the JS stack.
package com.tencent.mtt.hippy.common;

public class HippyJsException extends Exception {
    private final String mStack;

    public HippyJsException(String message, String stack) {
        super(message);
        mStack = stack;
    }

    public String getStack() {
        return mStack;
    }
}
