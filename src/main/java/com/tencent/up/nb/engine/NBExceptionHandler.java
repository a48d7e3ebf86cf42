/*
 * Receives Hippy's JS, native and background-tracing error callbacks. Each one is logged through
 * TLog, and a type label and text are forwarded to the optional listener given at construction.
 */
package com.tencent.up.nb.engine;

import com.tencent.mtt.hippy.adapter.exception.HippyExceptionHandlerAdapter;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.up.nb.common.TLog;

public class NBExceptionHandler implements HippyExceptionHandlerAdapter
{
    /**
     * May be null, in which case each handler only logs.
     */
    private NBExceptionListener mListener;

    public NBExceptionHandler(NBExceptionListener eListener)
    {
        mListener = eListener;
    }

    public interface NBExceptionListener
    {
        void exception(String type, String detail);
    }

    @Override
    public void handleJsException(HippyJsException exception)
    {
        TLog.e("handleJsException ", exception.getMessage() + exception.getStack());
        if (mListener != null)
        {
            // The listener gets only the message; the JS stack itself only goes to the log.
            mListener.exception("handleJsException ", exception.getMessage());
        }
    }

    @Override
    public void handleNativeException(Exception exception, boolean haveCaught)
    {
        // haveCaught is appended straight after the message, so a caught error logs as the message
        // text followed by "true".
        TLog.e("handleNativeException ", exception.getMessage() + haveCaught);
        if (mListener != null)
        {
            mListener.exception("handleNativeException ", exception.getMessage());
        }
    }

    @Override
    public void handleBackgroundTracing(String details)
    {
        TLog.e("handleBackgroundTracing ", details);
        // The tracing details reach the listener unchanged, the same text as the log line.
        if (mListener != null)
        {
            mListener.exception("handleBackgroundTracing ", details);
        }
    }
}
