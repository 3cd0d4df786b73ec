package app.attributes;

/**
 * Receives the result of one SocketTask exchange on the UI thread.
 */
public interface PacketListener {
	/**
	 * @param code   0 on success; negative on failure (-2 connect/send ... -9 header, see SocketTask)
	 * @param packet the received packet (valid up to its size field); undefined on failure
	 * @param msg    "OK!" or the failure text
	 */
	void onPacketReceived(int code, byte[] packet, String msg);
}
