/*
 * Chains workers of one input and output type.
 */
package bef.rest.befrest.pipeLine;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SameInputOutputPipeLine<I> {
    private List<IPipeWorker<I, I>> pipeWorkers = new ArrayList<>();

    public SameInputOutputPipeLine register(@NonNull IPipeWorker<I, I> worker) {
        pipeWorkers.add(worker);

        return this;
    }

    /**
     * Workers run in registration order, each receiving the previous output. If any worker returns
     * null, the chain stops and null is returned. With no workers, the input comes back unchanged.
     */
    public I execute(I input) {
        I tmpInput = input;
        for (IPipeWorker<I, I> worker : pipeWorkers) {
            I workerOutput = worker.execute(tmpInput);
            if (workerOutput != null)
                tmpInput = workerOutput;
            else
                return null;
        }


        return tmpInput;
    }
}
