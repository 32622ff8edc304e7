// Stand-in for Google Play services' PendingResult (play-services-base at this API is not served on
// Maven Central): here every result is already known, so await returns it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
