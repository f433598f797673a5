/*
 * The callback pair by which a background job reports either its result or an int error code.
 */
package com.dalmeria.studio;

/**
 * Receives the result of a background job, or an error code (-1) when it failed.
 */
public interface TaskListener<T> {

    void onSuccess(T result);

    void onError(int code);
}
