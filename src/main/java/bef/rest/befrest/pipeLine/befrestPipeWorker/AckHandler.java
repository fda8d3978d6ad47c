/*
 * Acknowledges received messages and filters out repeats. For every message that is neither
 * corrupted nor a config push, execute collects its ack text. All acks are sent to the handler
 * together as one SEND_ACK message. Only messages whose ids are not yet in the MessageIdPersister
 * are passed on, and those ids are added to it. Saving the persister is debounced on the handler
 * thread.
 */
package bef.rest.befrest.pipeLine.befrestPipeWorker;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bef.rest.befrest.ConnectionBridge;
import bef.rest.befrest.befrest.BefrestActionCallBack;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.pipeLine.BasePipeWorker;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.IPipeWorker;
import bef.rest.befrest.utils.MessageIdPersister;

import java.util.ArrayList;
import java.util.List;

public class AckHandler extends BasePipeWorker implements IPipeWorker<BefrestPipeLineMessage, BefrestPipeLineMessage> {

    private static final String TAG = "AckHandler";
    private MessageIdPersister lastReceivedMessages;

    private Runnable saveLastReceivedMessages = new Runnable() {
        @Override
        public void run() {
            if (lastReceivedMessages != null)
                lastReceivedMessages.save();
        }
    };

    public AckHandler(@NonNull Handler handler, @Nullable BefrestActionCallBack callBacks) {
        super(handler, callBacks);
        lastReceivedMessages = new MessageIdPersister();
    }

    @Override
    public BefrestPipeLineMessage execute(BefrestPipeLineMessage msg) {

        List<BefrestMessage> befrestMessageList = msg.getPayload();
        List<BefrestMessage> res = new ArrayList<>();

        StringBuilder ackBuilder = new StringBuilder();
        for (BefrestMessage message : befrestMessageList) {
            if (!message.isCorrupted() && !message.isConfigPush()) {
                // The ack is collected before the duplicate check, so repeated messages are still
                // acknowledged. For example, acks "a" and "b" build "a&b&", and the trim below
                // turns it into "a&b".
                ackBuilder.append(message.getAckMessage()).append("&");
                if (isNewMessage(message.getMsgId())) {
                    lastReceivedMessages.add(message.getMsgId());
                    res.add(message);
                }
            }
        }

        String ack = ackBuilder.toString();
        if (ack.endsWith("&"))
            ack = ack.substring(0, ack.length() - 1);

        // If no message qualifies, the string is empty and nothing is sent.
        if (ack.length() > 0)
            handler.sendMessage(getAckMessage(ack));


        // Each call cancels any pending save and schedules a new one 2000 ms later. A burst of
        // batches therefore produces a single save, two seconds after the last one.
        handler.removeCallbacks(saveLastReceivedMessages);
        handler.postDelayed(saveLastReceivedMessages, 2000);


        // The result may be an empty list but is never null, so the pipeline continues even when
        // every message was a repeat.
        return new BefrestPipeLineMessage(res);
    }

    /**
     * The constructor always sets the persister. If it were null, every message would count as
     * seen and be dropped.
     */
    private boolean isNewMessage(String msgId) {
        if (lastReceivedMessages != null)
            return !(lastReceivedMessages.contains(msgId));

        return false;
    }

    private Message getAckMessage(String ack) {

        Message m = Message.obtain();
        m.what = ConnectionBridge.SEND_ACK;
        m.obj = ack;

        return m;
    }

}
