/*
 * Filters a batch of server messages. Corrupted and config-push messages are dropped and the rest
 * are passed on in a new pipeline message; those that are not notifications also go to the
 * callback. Any batch also pushes the next keep-alive ping out to the longest configured interval.
 */
package bef.rest.befrest.pipeLine.befrestPipeWorker;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.ConnectionBridge;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.utils.BefrestConfig;
import bef.rest.befrest.utils.BefrestLog;

import java.util.ArrayList;
import java.util.List;

public class TextMessageHandler extends BasePipeWorker
        implements IPipeWorker<BefrestPipeLineMessage, BefrestPipeLineMessage> {

    private static final String TAG = "TextMessageHandler";

    public TextMessageHandler(@NonNull Handler messageHandler, @Nullable BefrestActionCallBack callBack) {
        super(messageHandler, callBack);
    }

    @Override
    public BefrestPipeLineMessage execute(BefrestPipeLineMessage msg) {
        List<BefrestMessage> befrestMessageList = msg.getPayload();
        List<BefrestMessage> res = new ArrayList<>();
        List<BefrestMessage> textMessages = new ArrayList<>();
        // pass on every valid non-config message; plain text ones also go to the callback
        for (BefrestMessage befrestMessage : befrestMessageList) {
            if (befrestMessage.isCorrupted() || befrestMessage.isConfigPush()) {
                // nothing to do
            } else {
                BefrestLog.v(TAG, "TextMessageHandler: befrest message: " + befrestMessage.toString());
                res.add(befrestMessage);
                if (!befrestMessage.isNotification())
                    textMessages.add(befrestMessage);
            }
        }
        // The pending PING is cancelled before the new one is queued, so the delay restarts from
        // now instead of a second ping being stacked. The last PING_INTERVALS entry is used: with
        // intervals {a, b, c} the delay is c.
        handler.removeMessages(ConnectionBridge.PING);
        long pingDelay = BefrestConfig.PING_INTERVALS[BefrestConfig.PING_INTERVALS.length - 1];
        BefrestLog.v(TAG, "Send ping after " + pingDelay + " ms");
        handler.sendEmptyMessageDelayed(ConnectionBridge.PING,
                pingDelay);
        // The callback is called even when the batch held no text messages, and it then receives
        // an empty list.
        if (callBack != null) {
            callBack.onBefrestMessage(textMessages);
        }
        return new BefrestPipeLineMessage(res);
    }
}
