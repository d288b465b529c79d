/*
 * A single callback telling whether an operation completed.
 */
package com.jalvirio.creativedesigns.utils;

public interface CompletionCallback {
    void onComplete(boolean completed);
}
