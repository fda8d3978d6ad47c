/*
 * One pipeline stage mapping an input to an output; SameInputOutputPipeLine treats a null output
 * as a stop.
 */
package bef.rest.befrest.pipeLine;

public interface IPipeWorker<I, O> {
    O execute(I param);
}
