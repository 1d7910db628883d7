// Stand-in for Amazon GameCircle's achievement progress response: the error of the update, null when none.
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
    public enum ErrorCode { NETWORK_ERROR }

    private final ErrorCode mError;

    UpdateProgressResponse(ErrorCode error) {
        mError = error;
    }

    public boolean isError() {
        return mError != null;
    }

    public ErrorCode getError() {
        return mError;
    }
}
