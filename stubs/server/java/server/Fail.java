package server;

/** A failed call: the error code or text the app compares, and for NOT_BELONGS the reason. */
final class Fail extends RuntimeException {
    final String reason;

    Fail(String code) {
        this(code, null);
    }

    Fail(String code, String reason) {
        super(code, null, false, false);
        this.reason = reason;
    }
}
