// Stand-in for the service's server: one decoded request, with the helpers handlers use to read
// it and to build their replies.
package stubserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    /** The plain (decrypted) packet, size and flags as in the form sent. */
    public final byte[] packet;
    public final boolean query;
    public final short trCode;
    /** Query-form fields (empty for binary packets). */
    public final Map<String, String> params;

    public Request(byte[] plain) {
        this.packet = plain;
        this.query = (plain[2] & Framing.QUERY) != 0;
        this.params = query
                ? Collections.unmodifiableMap(Framing.params(new String(plain, 5, plain.length - 5, StandardCharsets.UTF_8)))
                : Map.of();
        short code = 0;
        try {
            code = query ? Short.parseShort(params.getOrDefault("TRCODE", "0").trim())
                    : plain.length >= 11 ? ByteBuffer.wrap(plain).getShort(9) : 0;
        } catch (NumberFormatException ignored) {
        }
        this.trCode = code;
    }

    public int u8(int off) { return off < packet.length ? packet[off] & 0xFF : 0; }
    public short s16(int off) { return off + 2 <= packet.length ? ByteBuffer.wrap(packet).getShort(off) : 0; }
    public int i32(int off) { return off + 4 <= packet.length ? ByteBuffer.wrap(packet).getInt(off) : 0; }
    public long i64(int off) { return off + 8 <= packet.length ? ByteBuffer.wrap(packet).getLong(off) : 0; }
    public String text(int off, int len) { return Framing.text(packet, off, len); }
    public String param(String key) { return params.getOrDefault(key, ""); }

    /** Header identity of a binary request: IMEI at 11 (15), MIN at 26. */
    public String imei() { return query ? param("IMEI") : text(11, 15); }
    public long min() {
        if (!query) return i64(26);
        try { return Long.parseLong(param("MINNO").trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * A reply buffer of 50 + bodyLen bytes positioned at 50: the request's header copied (binary
     * form), flags 0, TR code at 9, a nonzero short at 34 and byte 49 zero (a normal reply).
     */
    public ByteBuffer reply(int bodyLen) {
        ByteBuffer b = Framing.binary(trCode, bodyLen);
        if (!query) System.arraycopy(packet, 5, b.array(), 5, Math.min(44, packet.length - 5));
        else b.putLong(26, min());
        b.put(2, (byte) 0).putShort(9, trCode).put(49, (byte) 0);
        if (b.getShort(34) == 0) b.putShort(34, (short) 1);
        return b.position(Framing.HEADER);
    }

    /** A reply whose body is the result byte at 50. */
    public byte[] result(int result) { return reply(1).put(50, (byte) result).array(); }

    /** Sets the header identity of a reply (IMEI 11, MIN 26, country 41). */
    public static ByteBuffer identity(ByteBuffer b, String imei, long min, String country) {
        Framing.putText(b, 11, 15, imei);
        b.putLong(26, min);
        Framing.putText(b, 41, 2, country);
        return b;
    }

    /** An 'E' reply: short code at 50, short length at 52, text from 54. */
    public byte[] error(int code, String text) { return message('E', code, text); }

    /** An 'I' (information) reply, laid out like 'E'. */
    public byte[] info(int code, String text) { return message('I', code, text); }

    private byte[] message(char type, int code, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = reply(4 + t.length);
        b.put(49, (byte) type).putShort((short) code).putShort((short) t.length).put(t);
        return b.array();
    }

    /** A query-form reply that starts with TRCODE and MINNO (SocketTask requires both). */
    public byte[] queryReply(Map<String, String> fields) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("TRCODE", Short.toString(trCode));
        m.put("MINNO", Long.toString(min()));
        m.putAll(fields);
        return Framing.query(m);
    }

    @Override
    public String toString() { return "Request[" + trCode + (query ? " " + params : "") + "]"; }
}
