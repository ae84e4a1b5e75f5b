/*
 * Read-only result of the identify, event upload and session update calls: a success flag plus
 * error and message strings. It has no constructor or setters, so its fields are only filled
 * reflectively when a reply is parsed, and stay false or null otherwise.
 */
package com.cyvazo.sdk.smartlook.model;

public final class GeneralResponse {
    private boolean ok;
    private String error, message;

    public boolean isOk() {
        return ok;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "GeneralResponse{" +
                "ok=" + ok +
                ", error='" + error + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
