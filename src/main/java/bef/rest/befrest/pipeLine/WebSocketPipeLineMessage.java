/*
 * A pipeline message wrapping one WebSocket message plus a timeout flag. The flag is false unless
 * the two-argument constructor sets it, and it cannot change afterwards.
 */
package bef.rest.befrest.pipeLine;

import androidx.annotation.NonNull;

import bef.rest.befrest.autobahnLibrary.WebSocketMessage;

public class WebSocketPipeLineMessage extends PipeLineMessage<WebSocketMessage.Message> {
    private boolean isTimeOut;

    public WebSocketPipeLineMessage(@NonNull WebSocketMessage.Message payload) {
        super(payload);
        isTimeOut = false;
    }

    public WebSocketPipeLineMessage(@NonNull WebSocketMessage.Message payload, boolean isTimeOut) {
        super(payload);
        this.isTimeOut = isTimeOut;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the payload text followed by the timeout flag, for example "<payload>.
        // isTimeOut : true".
        return getPayload().toString() + ".     isTimeOut : " + isTimeOut();
    }
}
