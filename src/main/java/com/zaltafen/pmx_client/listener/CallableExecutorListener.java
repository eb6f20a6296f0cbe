package com.zaltafen.pmx_client.listener;

/**
 * Receives the outcome of each callable that a CallableExecutor ran.
 *
 * @param <CustomCallable> the type of the executed callables
 */
public interface CallableExecutorListener<CustomCallable> {
    /**
     * Each call carries the callable, so one listener can tell several callables apart.
     */
    void onExecutionFinished(CustomCallable callable);

    void onExecutionFailed(CustomCallable callable, Exception exception);

    void onExecutionCancelled(CustomCallable callable);
}
