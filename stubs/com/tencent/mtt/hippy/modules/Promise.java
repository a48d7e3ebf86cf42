// Stand-in for the Hippy JS engine's promise handed to native methods: keeps what it was settled with.
package com.tencent.mtt.hippy.modules;

public class Promise {
    private boolean mSettled;
    private boolean mRejected;
    private Object mValue;

    public void resolve(Object value) {
        settle(value, false);
    }

    public void reject(Object error) {
        settle(error, true);
    }

    private void settle(Object value, boolean rejected) {
        if (!mSettled) {
            mSettled = true;
            mRejected = rejected;
            mValue = value;
        }
    }

    public boolean isSettled() {
        return mSettled;
    }

    public boolean isRejected() {
        return mRejected;
    }

    public Object getValue() {
        return mValue;
    }
}
