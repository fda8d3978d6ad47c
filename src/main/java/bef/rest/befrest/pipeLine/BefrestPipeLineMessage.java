/*
 * A pipeline message whose payload is a list of BefrestMessage. The single-message constructor
 * wraps its argument in Collections.singletonList, which cannot be modified.
 */
package bef.rest.befrest.pipeLine;

import androidx.annotation.NonNull;

import bef.rest.befrest.befrest.BefrestMessage;

import java.util.Collections;
import java.util.List;

public class BefrestPipeLineMessage extends PipeLineMessage<List<BefrestMessage>> {

    public BefrestPipeLineMessage(@NonNull List<BefrestMessage> payload) {
        super(payload);
    }

    public BefrestPipeLineMessage(@NonNull BefrestMessage befrestMessage) {
        super(Collections.singletonList(befrestMessage));
    }
}
