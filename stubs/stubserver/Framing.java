// Stand-in for the service's server (the real one cannot be had): the packet framing that the
// app's SocketTask reads and writes.
package stubserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Prefix: bytes 0-1 total size (unsigned big-endian, includes itself), byte 2 flags, bytes 3-4
 * checksum (low 16 bits of the byte sum over [5, size) as sent; 0 = not checked). Encrypted
 * packets carry AES/ECB/PKCS5Padding of bytes 5.. of the plain packet.
 */
public final class Framing {
    public static final int ENCRYPTED = 0x01, QUERY = 0x08, HEADER = 50;
    /** The same 16 bytes as the app's PacketManager.cipherKey ("GNali-PktKey-001"). */
    public static final byte[] KEY = "GNali-PktKey-001".getBytes(StandardCharsets.US_ASCII);

    private Framing() {}

    public static int checksum(byte[] p, int size) {
        int sum = 0;
        for (int i = 5; i < size; i++) sum += p[i] & 0xFF;
        return sum & 0xFFFF;
    }

    /** Writes the size into bytes 0-1 and the checksum into 3-4; returns the packet. */
    public static byte[] seal(byte[] p) {
        p[0] = (byte) (p.length >> 8);
        p[1] = (byte) p.length;
        int c = checksum(p, p.length);
        p[3] = (byte) (c >> 8);
        p[4] = (byte) c;
        return p;
    }

    public static boolean checksumOk(byte[] p) {
        int stored = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        return stored == 0 || stored == checksum(p, p.length);
    }

    public static byte[] encrypt(byte[] plain) { return crypt(plain, Cipher.ENCRYPT_MODE); }

    public static byte[] decrypt(byte[] sent) { return crypt(sent, Cipher.DECRYPT_MODE); }

    private static byte[] crypt(byte[] p, int mode) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY, "AES"));
            byte[] body = c.doFinal(p, 5, p.length - 5);
            byte[] out = new byte[5 + body.length];
            out[2] = (byte) (mode == Cipher.ENCRYPT_MODE ? p[2] | ENCRYPTED : p[2] & ~ENCRYPTED);
            System.arraycopy(body, 0, out, 5, body.length);
            return seal(out);
        } catch (Exception e) {
            throw new IllegalArgumentException("AES failed: " + e, e);
        }
    }

    /** Reads one whole packet (size first) as sent. */
    public static byte[] readPacket(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int size = d.readUnsignedShort();
        if (size < 5) throw new IOException("bad packet size " + size);
        byte[] p = new byte[size];
        p[0] = (byte) (size >> 8);
        p[1] = (byte) size;
        d.readFully(p, 2, size - 2);
        return p;
    }

    /** Encrypts a plain packet if asked, fills size and checksum, and writes it. */
    public static void writePacket(OutputStream out, byte[] plain, boolean encrypt) throws IOException {
        byte[] p = encrypt ? encrypt(plain) : seal(plain.clone());
        out.write(p);
        out.flush();
    }

    /** A binary packet of 50 + bodyLen zero bytes with the TR code at 9 and a nonzero short at 34. */
    public static ByteBuffer binary(short trCode, int bodyLen) {
        ByteBuffer b = ByteBuffer.wrap(new byte[HEADER + bodyLen]);
        b.putShort(9, trCode).putShort(34, (short) 1).position(HEADER);
        return b;
    }

    /** A query-string packet (flag 0x08) holding the fields in order. */
    public static byte[] query(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        fields.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v));
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[5 + body.length];
        p[2] = QUERY;
        System.arraycopy(body, 0, p, 5, body.length);
        return seal(p);
    }

    /** KEY=value&... (values not URL-encoded; the first '=' splits). */
    public static Map<String, String> params(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return m;
    }

    /** Text of a fixed-size field, cut at the first zero byte and trimmed. */
    public static String text(byte[] p, int off, int len) {
        len = Math.max(0, Math.min(len, p.length - off));
        int end = off;
        while (end < off + len && p[end] != 0) end++;
        return new String(p, off, end - off, StandardCharsets.UTF_8).trim();
    }

    /** Puts text into a fixed-size field, zero-padded and cut to len bytes. */
    public static void putText(ByteBuffer b, int off, int len, String s) {
        byte[] t = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < len; i++) b.put(off + i, i < t.length ? t[i] : 0);
    }
}
