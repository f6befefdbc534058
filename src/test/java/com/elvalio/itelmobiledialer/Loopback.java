package com.elvalio.itelmobiledialer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: plays the operator's servers on loopback and starts DialerService against them. */
public final class Loopback {

    public static final InetAddress HOST = InetAddress.getLoopbackAddress();

    /**
     * Writes the settings, with the stun socket as provisioning and DNS server unless the given
     * key-value pairs say otherwise, and starts the service as the host does.
     */
    public static DialerService startService(DatagramSocket stun, String... settings) {
        // clear() keeps settings from an earlier test out. One socket serves as both provisioning
        // and DNS server.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().clear()
                .putString("username", "alice").putString("password", "secret").putString("operator_code", "op7")
                .putString("stun_servers", at(stun.getLocalPort())).putString("dns_servers", at(stun.getLocalPort()));
        // Settings come as key-value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2)
            editor.putString(settings[i], settings[i + 1]);
        editor.commit();
        return Robolectric.buildService(DialerService.class).create().get();
    }

    /** Starts the service and answers its first provisioning request with the switch port. */
    public static DialerService startProvisioned(DatagramSocket stun, int switchPort, String... settings) throws IOException {
        DialerService service = startService(stun, settings);
        DatagramPacket request = receive(stun);
        send(stun, provisionReply(request.getData(), switchPort), request.getSocketAddress());
        return service;
    }

    public static String at(int port) {
        return HOST.getHostAddress() + ":" + port;
    }

    public static DatagramSocket udp() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, HOST);
        // The 15 s timeout makes a missing datagram fail the test instead of hanging it.
        socket.setSoTimeout(15000);
        return socket;
    }

    public static DatagramPacket receive(DatagramSocket socket) throws IOException {
        // Datagrams longer than 2000 bytes are cut to fit the buffer.
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        socket.receive(packet);
        return packet;
    }

    public static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    public static void send(DatagramSocket socket, byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }

    public static int u16(byte[] data, int pos) {
        // Unsigned big-endian. For example, bytes 0x01 0x08 give 264 (0x0108).
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    /** The attributes (type 0x01NN, length, value) that follow the header, by type. */
    public static Map<Integer, String> attributes(byte[] message, int from) {
        Map<Integer, String> result = new HashMap<>();
        // The word at offset 2 is the total attribute length, counted from `from`. Each attribute
        // takes 4 bytes plus its value, so a 3-byte value moves pos on by 7. If a type repeats,
        // the last one wins.
        for (int pos = from; pos < from + u16(message, 2); pos += 4 + u16(message, pos + 2))
            result.put(u16(message, pos), new String(message, pos + 4, u16(message, pos + 2), StandardCharsets.ISO_8859_1));
        return result;
    }

    /** A mode-1 provisioning reply to request: its transaction ID, the switch and the bypass relays. */
    public static byte[] provisionReply(byte[] request, int switchPort, int... bypassPorts) {
        // Echoes the request's 0x0108 value. A request without it makes attribute() throw
        // NullPointerException.
        String attributes = attribute(0x0108, attributes(request, 4).get(0x0108)) + attribute(0x0109, address(switchPort));
        for (int port : bypassPorts)
            attributes += attribute(0x010A, address(port));
        return message(0x0104, attributes);
    }

    public static byte[] message(int type, String attributes) {
        // The char count equals the byte count only because ISO-8859-1 encodes each char as one
        // byte. Chars above 0xFF are not representable.
        return (pair(type) + pair(attributes.length()) + attributes).getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String attribute(int type, String value) {
        return pair(type) + pair(value.length()) + value;
    }

    public static String address(int port) {
        // The raw loopback address bytes, followed by the port as two bytes.
        return new String(HOST.getAddress(), StandardCharsets.ISO_8859_1) + pair(port);
    }

    private static String pair(int value) {
        return "" + (char) (value >> 8 & 0xFF) + (char) (value & 0xFF);
    }

    /** A response to a SIP request, with its Via, From, To, Call-ID and CSeq. */
    public static String response(String request, String status, String... headers) {
        StringBuilder response = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"})
            response.append(name).append(": ").append(header(request, name)).append("\r\n");
        for (String header : headers)
            response.append(header).append("\r\n");
        return response.append("Content-Length: 0\r\n\r\n").toString();
    }

    /** A header's value by its full name or, for the compact form, its first letter. */
    public static String header(String message, String name) {
        // Call-ID's short form is "i" and CSeq has none. Every other name uses its first letter,
        // e.g. Via gives v.
        String compact = name.equals("Call-ID") ? "i" : name.equals("CSeq") ? "CSeq" : name.substring(0, 1);
        // Case-insensitive and per line. An optional trailing \r is dropped. Only the first match
        // is returned.
        Matcher matcher = Pattern.compile("(?im)^(?:" + Pattern.quote(name) + "|" + compact + ")\\s*:\\s*(.*?)\\r?$").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String parameter(String header, String name) {
        // Only quoted values match. An unquoted one, such as algorithm=MD5, gives null.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The RFC 2617 response (no qop) that a REGISTER from alice with password secret must carry. */
    public static String expectedDigest(String authorization, String realm, String nonce) throws Exception {
        String uri = parameter(authorization, "uri");
        // HA1 = md5(user:realm:password) and HA2 = md5(method:uri). The response is
        // md5(HA1:nonce:HA2).
        return md5(md5("alice:" + realm + ":secret") + ":" + nonce + ":" + md5("REGISTER:" + uri));
    }

    private static String md5(String text) throws Exception {
        // %032x restores the leading zeros that BigInteger drops, always giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Listening sockets on loopback at a free port and at that port plus each offset. */
    public static ServerSocket[] servers(int... offsets) throws IOException {
        // If any port at base plus offset is taken, the whole set is retried with a new free base.
        while (true) {
            ServerSocket[] servers = new ServerSocket[offsets.length + 1];
            servers[0] = new ServerSocket(0, 50, HOST);
            try {
                for (int i = 0; i < offsets.length; i++)
                    servers[i + 1] = new ServerSocket(servers[0].getLocalPort() + offsets[i], 50, HOST);
                for (ServerSocket server : servers)
                    server.setSoTimeout(15000);
                return servers;
            } catch (IOException e) {
                // Closes the sockets already opened before retrying, so their ports are not held.
                for (ServerSocket server : servers)
                    if (server != null)
                        server.close();
            }
        }
    }

    /** A 2-byte length frame, as signalling and media go over TCP. */
    public static byte[] frame(byte[] payload) {
        // Big-endian length. For example, 11 bytes give header 0x00 0x0B. Payloads over 65535
        // bytes wrap.
        byte[] frame = Arrays.copyOf(new byte[]{(byte) (payload.length >> 8), (byte) payload.length}, payload.length + 2);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    /** A TLS application-data record. */
    public static byte[] record(byte[] payload) {
        // Content type 0x17 (application data), version 3.3, then a 2-byte length.
        byte[] record = Arrays.copyOf(new byte[]{0x17, 3, 3, (byte) (payload.length >> 8), (byte) payload.length}, payload.length + 5);
        System.arraycopy(payload, 0, record, 5, payload.length);
        return record;
    }

    /** Writes the first byte, waits past the engine's 1 s read timeout, then writes the rest. */
    public static void writeAcrossReadTimeout(OutputStream out, byte[] data) throws Exception {
        out.write(data, 0, 1);
        // 1500 ms is past the 1 s timeout, so the receiver times out in the middle of the data.
        Thread.sleep(1500);
        out.write(data, 1, data.length - 1);
    }

    /** Reads a frame's (headerLength 2) or a record's (headerLength 5) payload. */
    public static String read(InputStream in, int headerLength) throws IOException {
        byte[] header = new byte[headerLength];
        new DataInputStream(in).readFully(header);
        // The length is the header's last two bytes: bytes 0-1 of a frame, bytes 3-4 of a record.
        byte[] payload = new byte[u16(header, headerLength - 2)];
        new DataInputStream(in).readFully(payload);
        return new String(payload, StandardCharsets.ISO_8859_1);
    }

    public static byte[] copy(DatagramPacket packet) {
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits up to 150 × 100 ms = 15 s. It returns quietly on timeout, so callers must assert
        // afterwards.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }
}
