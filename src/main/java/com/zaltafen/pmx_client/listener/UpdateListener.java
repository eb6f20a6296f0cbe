package com.zaltafen.pmx_client.listener;

/**
 * Follows one server update: the response is parsed, then stored, or nothing changed, or a step
 * failed.
 *
 * @param <T> the type the response is parsed into
 */
public interface UpdateListener<T> {
    /**
     * Called after parsing and before the data is stored.
     */
    void onJsonParsed(T data);

    void onDatabaseUpdated(T data);

    void onDatabaseUpdateFailed();

    void onResponseFailed(String errorMessage);

    void onNothingDidChange();
}
