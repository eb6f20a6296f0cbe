/*
 * Callback with one method that receives a task's result when it finishes.
 */
package com.zaltafen.pmx_client.listener;

public interface AutomaticInvokerTaskListener<Result> {
    void onTaskFinished(Result result);
}
