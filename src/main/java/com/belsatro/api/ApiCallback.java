/*
 * Receives a request's outcome: a parsed object, or a bare error signal.
 */
package com.belsatro.api;

public interface ApiCallback<T> {
    void onSuccess(T responseObj);
    void onError();
}
