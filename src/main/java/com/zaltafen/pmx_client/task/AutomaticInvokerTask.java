package com.zaltafen.pmx_client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.utils.Utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Runs {@link #doInBackground()} in the background and hands its result to the
 * {@link AutomaticInvokerTaskListener}, if one was supplied.
 *
 * @param <Result> type of the returned result
 */
public abstract class AutomaticInvokerTask<Result> extends AsyncTask<Void, Void, Result> {
    private static final String LOG_TAG = AutomaticInvokerTask.class.getSimpleName();

    private AutomaticInvokerTaskListener<Result> mListener;

    /**
     * Constructor for tasks without a listener
     */
    public AutomaticInvokerTask() {
    }

    /**
     * Constructor for tasks whose result is passed to the listener
     *
     * @param listener task listener ({@link AutomaticInvokerTaskListener})
     */
    public AutomaticInvokerTask(AutomaticInvokerTaskListener<Result> listener) {
        mListener = listener;
    }

    @Override
    protected Result doInBackground(Void... voids) {

        // Any exception from the subclass is logged and swallowed here, so the listener sees a
        // null result rather than an error.
        Result result = null;
        try {
            result = doInBackground();
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: doInBackground ::", e);
        }
        return result;
    }

    /**
     * @return the result of the task or null
     *
     * @throws Exception if the execution of the task fails; it is logged and the result
     * becomes null
     */
    protected abstract Result doInBackground() throws Exception;

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        invokeTaskFinished(result);
    }

    /**
     * Invokes the ({@link AutomaticInvokerTaskListener#onTaskFinished(Object)}) method if the
     * {@link AutomaticInvokerTaskListener} is not null and the result object is not null or if it
     * should have a void return.
     *
     * @param result object returned from the task
     */
    private void invokeTaskFinished(Result result) {
        if (shouldInvokeTaskListener(result)) {
            mListener.onTaskFinished(result);
        }
    }

    /**
     * The listener is not null and one of the below conditions is true:<br>
     * - The result is not null<br>
     * - It should have void return<br>
     *
     * @param result the one returned from the task
     *
     * @return true if one of the above conditions is correct or false otherwise
     */
    private boolean shouldInvokeTaskListener(Result result) {
        // A null result reaches the listener only when its type argument is Void; otherwise a
        // failed or empty task produces no callback at all.
        return mListener != null &&
               (result != null || isTypeVoid());
    }

    /**
     * Checks through the parameterized type of the implemented {@link AutomaticInvokerTaskListener}
     * whether its type argument is {@link Void}, so that it is invoked even if the result
     * received is null.
     *
     * @return true if is of type void or false otherwise
     */
    private boolean isTypeVoid() {
        // Only the first interface of the listener's own class is examined; a listener whose
        // parameterized interface is declared elsewhere, inherited from a superclass, or not
        // parameterized (a lambda), yields an empty name and counts as non-void.
        Type[] interfaces = mListener.getClass().getGenericInterfaces();

        String packageClassTypeString = "";
        if (interfaces.length > 0 && interfaces[0] instanceof ParameterizedType) {
            packageClassTypeString = interfaces[0].toString();
        }

        // The text between the first "<" and the first ">" is taken as the type argument, so for a
        // listener of Void this compares "java.lang.Void".
        String parameterizedTypeName = packageClassTypeString.isEmpty() ? ""
                : packageClassTypeString.substring(packageClassTypeString.indexOf("<") + 1, packageClassTypeString.indexOf(">"));

        return Utils.equals(parameterizedTypeName, Void.class.getName());
    }
}
