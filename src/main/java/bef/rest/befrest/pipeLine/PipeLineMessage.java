/*
 * Carries one payload between pipeline workers. The payload is fixed when the message is built and
 * has no setter.
 */
package bef.rest.befrest.pipeLine;

import androidx.annotation.NonNull;

public class PipeLineMessage<I> {
    private I payload;

    public PipeLineMessage(@NonNull I payload) {
        this.payload = payload;
    }

    public I getPayload() {
        return payload;
    }
}
