package server;

/** A reply in the "message" envelope, with these fields at its top level (the old Login). */
final class Msg {
    final Rec top;

    Msg(Rec top) {
        this.top = top;
    }
}
