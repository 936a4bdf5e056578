/*
 * Stand-in for the HSM: one command of the device. It reads the request (after the
 * opcode) from {@link Request} and returns the reply payload, built with {@link Reply}.
 */
package stubs.hsm;

public interface Command {

    byte[] handle(Request req);
}
