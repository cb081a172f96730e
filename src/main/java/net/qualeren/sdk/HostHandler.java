package net.qualeren.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Passes the plug-in runtime's load result (arg1 == 1 when it loaded) to the init listener. */
class HostHandler extends Handler {

    /**
     * Bound to the main looper, so onInit always runs on the main thread.
     */
    HostHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener is read when the message is handled, not when it is sent.
        if (Invoker.mListener != null) {
            Invoker.mListener.onInit(msg.arg1 == 1);
        }
    }
}
