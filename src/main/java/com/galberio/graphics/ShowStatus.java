/*
 * Declares a callback pair for reporting a status message, either normal or as an error.
 */
package com.galberio.graphics;

public interface ShowStatus {
    void setStatus(String status);

    void setErrorStatus(String status);
}
