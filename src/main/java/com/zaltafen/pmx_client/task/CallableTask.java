package com.zaltafen.pmx_client.task;

import java.util.concurrent.Callable;

/**
 * Custom {@link Callable} task that receives the callable to execute making the added listener
 * return the subtype of the task
 *
 * @param <CustomCallable> the {@code Callable} reference implementing the custom task
 * @param <Result>         the return type of the listener call
 */
public class CallableTask<CustomCallable extends Callable<Result>, Result> extends
        BaseTask<CustomCallable, Void, Result> {

    public CallableTask(TaskListener<Result> listener) {
        super(listener);
    }

    @Override
    protected Result doInBackground(CustomCallable... params) {
        // Only the first callable passed to execute is run; further arguments are ignored, and
        // executing with none throws.
        CustomCallable callable = params[0];
        Result result = null;
        try {
            result = callable.call();
        } catch (Exception e) {
            // The failure is reported on the background thread, and onPostExecute still follows
            // with a null result.
            mListener.onTaskFailed(e);
        }
        return result;
    }
}
