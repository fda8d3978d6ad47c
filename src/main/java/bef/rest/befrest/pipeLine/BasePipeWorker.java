/*
 * Base for pipeline workers. It holds the Handler they send messages to and an optional action
 * callback. The one-argument constructor leaves the callback null.
 */
package bef.rest.befrest.pipeLine;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.befrest.BefrestActionCallBack;

public class BasePipeWorker {
    protected BefrestActionCallBack callBack;
    protected Handler handler;

    public BasePipeWorker(@NonNull Handler handler) {
        this.handler = handler;
    }

    public BasePipeWorker(@NonNull Handler handler, @Nullable BefrestActionCallBack callBacks) {
        this.callBack = callBacks;
        this.handler = handler;
    }
}
