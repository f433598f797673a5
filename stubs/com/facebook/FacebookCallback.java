package com.facebook;

/**
 * Stand-in for Facebook Login's FacebookCallback (a sign-in service that can't be had here): hears
 * how a login ended.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
