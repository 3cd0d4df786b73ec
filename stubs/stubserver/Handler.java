// Stand-in for the service's server: one TR code's handler.
package stubserver;

/**
 * Computes the plain reply packet (from StubServer's Request helpers: reply(..), error(..),
 * queryReply(..)) from the request and what earlier requests left in the Store. The server fills
 * size and checksum and encrypts the reply when the request was encrypted.
 */
public interface Handler {
    byte[] handle(Request r, Store s) throws Exception;
}
