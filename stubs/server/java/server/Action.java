package server;

/** One web-service action. */
interface Action {
    Object run(Req r);
}
