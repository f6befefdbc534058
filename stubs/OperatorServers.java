/*
 * OperatorServers - a stand-in, not the real thing.
 *
 * It stands in for the operator's provisioning and SMS server, its SIP switch and its
 * bypass relay, which can't be had here. It logs one line per request it handles to
 * stdout, and every answer is computed from the request; nothing is canned.
 *
 * Run: java stubs/OperatorServers.java --host 127.0.0.1 --provision-port P [--provision-tls-port 443]
 *          --switch-port S --user U --password W [--bypass-port B] [--tls] [--header N]
 */

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorServers {
    static final Map<String, String> opts = new HashMap<>();
    static InetAddress host;
    static int switchPort;
    static Integer bypassPort;
    static boolean tls;
    static int header;
    static String user, password, nonce;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls")) {
                opts.put("tls", "");
            } else {
                opts.put(args[i].substring(2), args[++i]);
            }
        }
        host = InetAddress.getByName(required("host"));
        int provisionPort = Integer.parseInt(required("provision-port"));
        int provisionTlsPort = Integer.parseInt(opts.getOrDefault("provision-tls-port", "443"));
        switchPort = Integer.parseInt(required("switch-port"));
        user = required("user");
        password = required("password");
        bypassPort = opts.containsKey("bypass-port") ? Integer.valueOf(opts.get("bypass-port")) : null;
        tls = opts.containsKey("tls");
        header = Integer.parseInt(opts.getOrDefault("header", "0"));
        SecureRandom rnd = new SecureRandom();
        nonce = String.format("%016x%016x", rnd.nextLong(), rnd.nextLong());

        DatagramSocket provUdp = new DatagramSocket(provisionPort, host);
        ServerSocket provTls = new ServerSocket(provisionTlsPort, 50, host);
        DatagramSocket switchUdp = new DatagramSocket(switchPort, host);
        start(() -> udpLoop(provUdp, OperatorServers::provision));
        start(() -> acceptLoop(provTls, OperatorServers::provisionTls));
        start(() -> udpLoop(switchUdp, OperatorServers::sipUdp));
        for (int off : new int[] {0, 1, 22}) {
            ServerSocket ss = new ServerSocket(switchPort + off, 50, host);
            start(() -> acceptLoop(ss, OperatorServers::switchTcp));
        }
        if (bypassPort != null) {
            DatagramSocket bypass = new DatagramSocket(bypassPort, host);
            start(() -> udpLoop(bypass, (data, from) -> {
                log("bypass " + data.length + " bytes from " + from + " echoed");
                return data;
            }));
        }
        log("stand-in up on " + host.getHostAddress() + ": provisioning " + provisionPort + "/" + provisionTlsPort
                + ", switch " + switchPort + (tls ? " (tls)" : "")
                + (bypassPort != null ? ", bypass " + bypassPort : ""));
    }

    static String required(String name) {
        String v = opts.get(name);
        if (v == null) throw new IllegalArgumentException("--" + name + " is required");
        return v;
    }

    interface Handler { byte[] handle(byte[] data, InetSocketAddress from) throws Exception; }

    interface Conn { void serve(Socket s) throws Exception; }

    interface Loop { void run() throws Exception; }

    static void start(Loop loop) {
        new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                log("error: " + e);
            }
        }).start();
    }

    static void log(String line) {
        System.out.println(line);
    }

    static void udpLoop(DatagramSocket sock, Handler h) throws IOException {
        byte[] buf = new byte[65535];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            sock.receive(p);
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            try {
                byte[] reply = h.handle(Arrays.copyOf(p.getData(), p.getLength()), from);
                if (reply != null) sock.send(new DatagramPacket(reply, reply.length, from));
            } catch (Exception e) {
                log("error handling datagram from " + from + ": " + e);
            }
        }
    }

    static void acceptLoop(ServerSocket ss, Conn c) throws IOException {
        while (true) {
            Socket s = ss.accept();
            start(() -> {
                try (s) {
                    c.serve(s);
                } catch (EOFException e) {
                    // peer closed mid-frame or between frames
                }
            });
        }
    }

    // ---- framing ----

    static byte[] readTlsRecord(DataInputStream in) throws IOException {
        // The three header bytes are skipped unchecked and the payload is taken as plain text,
        // both here and in writeFrame. Real TLS runs a handshake first and encrypts its records,
        // while this record header only frames cleartext.
        in.readFully(new byte[3]); // 0x17 0x03 0x03
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    static void writeFrame(OutputStream out, byte[] payload, boolean asTls) throws IOException {
        byte[] len = {(byte) (payload.length >> 8), (byte) payload.length};
        out.write(tlv(-1, asTls ? new byte[] {0x17, 0x03, 0x03} : new byte[0], len, payload));
        out.flush();
    }

    // ---- provisioning and SMS ----

    static void provisionTls(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        byte[] reply = provision(readTlsRecord(in), (InetSocketAddress) s.getRemoteSocketAddress());
        if (reply != null) writeFrame(s.getOutputStream(), reply, true);
    }

    static byte[] provision(byte[] m, InetSocketAddress from) {
        int type = u16(m, 0);
        String sw = host.getHostAddress() + ":" + switchPort;
        String by = bypassPort != null ? ", bypass " + host.getHostAddress() + ":" + bypassPort : "";
        if (type == 0x0001) {
            Map<Integer, byte[]> a = attrs(m, 20);
            byte[] r = tlv(0x0101, Arrays.copyOfRange(m, 4, 20), addressAttrs());
            r[2] = (byte) ((r.length - 20) >> 8);
            r[3] = (byte) (r.length - 20);
            log("provisioning mode 2 (operator " + str(a.get(0x0104)) + ") from " + from + " -> switch " + sw + by);
            return r;
        }
        Map<Integer, byte[]> a = attrs(m, 4);
        if (type == 0x0103) {
            log("provisioning mode 1 (operator " + str(a.get(0x0104)) + ") from " + from + " -> switch " + sw + by);
            return tlv(0x0104, tlv(0x0108, a.getOrDefault(0x0108, new byte[0])), addressAttrs());
        }
        if (type == 0x0101) {
            String u = str(a.get(0x0105)), p = str(a.get(0x0107)), number = str(a.get(0x0102));
            String text = str(a.get(0x0103));
            int status = u.equals(user) && p.equals(password) && !number.isEmpty() && !text.isEmpty() ? 0 : 1;
            log("SMS to " + number + " from " + str(a.get(0x0106)) + " (user " + u + ", " + text.length()
                    + " chars) -> status " + status);
            return tlv(0x0102, tlv(0x010B, new byte[] {(byte) status}));
        }
        log(String.format("provisioning: unknown type 0x%04X from %s ignored", type, from));
        return null;
    }

    static Map<Integer, byte[]> attrs(byte[] m, int off) {
        Map<Integer, byte[]> a = new HashMap<>();
        while (off + 4 <= m.length) {
            int t = u16(m, off), len = u16(m, off + 2);
            if (off + 4 + len > m.length) break;
            a.put(t, Arrays.copyOfRange(m, off + 4, off + 4 + len));
            off += 4 + len;
        }
        return a;
    }

    static byte[] addressAttrs() {
        byte[] sw = tlv(0x0109, address(switchPort));
        return bypassPort == null ? sw : tlv(-1, sw, tlv(0x010A, address(bypassPort)));
    }

    static byte[] address(int port) {
        byte[] ip = host.getAddress();
        return new byte[] {ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
    }

    /** Type, length of the rest, then the parts; type -1 just concatenates the parts. */
    static byte[] tlv(int type, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int len = 0;
        for (byte[] p : parts) len += p.length;
        if (type >= 0) b.writeBytes(new byte[] {(byte) (type >> 8), (byte) type, (byte) (len >> 8), (byte) len});
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static String str(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    // ---- SIP switch ----

    static byte[] sipUdp(byte[] data, InetSocketAddress from) throws Exception {
        String reply = sip(new String(data, StandardCharsets.UTF_8), "udp " + from);
        return reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
    }

    static void switchTcp(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        String from = "tcp " + s.getRemoteSocketAddress() + " on " + s.getLocalPort();
        while (true) {
            byte[] msg;
            if (tls) {
                msg = readTlsRecord(in);
            } else {
                msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
            }
            String reply = sip(new String(msg, StandardCharsets.UTF_8), from);
            if (reply == null) continue;
            writeFrame(out, tlv(-1, new byte[header], reply.getBytes(StandardCharsets.UTF_8)), tls);
        }
    }

    static final Map<String, String> COMPACT = Map.of("v", "via", "f", "from", "t", "to", "i", "call-id",
            "m", "contact", "l", "content-length");

    static String sip(String msg, String from) throws Exception {
        String[] lines = msg.split("\r\n\r\n|\n\n", 2)[0].split("\r?\n");
        String first = lines[0].trim();
        if (first.startsWith("SIP/2.0")) {
            log("SIP response '" + first + "' from " + from + " ignored");
            return null;
        }
        Map<String, List<String>> h = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c <= 0) continue;
            String name = lines[i].substring(0, c).trim().toLowerCase(Locale.ROOT);
            name = COMPACT.getOrDefault(name, name);
            h.computeIfAbsent(name, k -> new ArrayList<>()).add(lines[i].substring(c + 1).trim());
        }
        String method = first.split(" ")[0];
        if (method.equals("BYE")) {
            log("BYE from " + from + " -> 200");
            return response(h, "200 OK", "");
        }
        if (!method.equals("REGISTER")) {
            // Requests other than REGISTER and BYE get no reply at all, unlike a SIP server, which
            // answers every request except ACK with a final response.
            log(method + " from " + from + " -> no answer");
            return null;
        }
        List<String> auth = h.get("authorization");
        if (auth == null) {
            log("REGISTER (no Authorization) from " + from + " -> 401");
            return challenge(h, false);
        }
        Map<String, String> d = new HashMap<>();
        Matcher mt = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))").matcher(auth.get(0));
        while (mt.find()) d.put(mt.group(1).toLowerCase(Locale.ROOT), mt.group(2) != null ? mt.group(2) : mt.group(3));
        if (!nonce.equals(d.get("nonce"))) {
            log("REGISTER (stale nonce) from " + from + " -> 401 stale");
            return challenge(h, true);
        }
        String ha1 = md5(d.get("username") + ":" + d.get("realm") + ":" + password);
        String ha2 = md5("REGISTER:" + d.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + ha2);
        if (user.equals(d.get("username")) && expected.equals(d.get("response"))) {
            log("REGISTER (user " + d.get("username") + ") from " + from + " -> 200");
            String contact = h.containsKey("contact") ? "Contact: " + h.get("contact").get(0) + "\r\n" : "";
            return response(h, "200 OK", contact + "Expires: 3600\r\n");
        }
        log("REGISTER (user " + d.get("username") + ", bad credentials) from " + from + " -> 403");
        return response(h, "403 Forbidden", "");
    }

    static String challenge(Map<String, List<String>> h, boolean stale) {
        return response(h, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + host.getHostAddress()
                + "\", nonce=\"" + nonce + "\", algorithm=MD5" + (stale ? ", stale=TRUE" : "") + "\r\n");
    }

    static String response(Map<String, List<String>> h, String status, String extra) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + status + "\r\n");
        String[][] copy = {{"via", "Via"}, {"from", "From"}, {"to", "To"}, {"call-id", "Call-ID"}, {"cseq", "CSeq"}};
        for (String[] c : copy) {
            for (String v : h.getOrDefault(c[0], List.of())) sb.append(c[1]).append(": ").append(v).append("\r\n");
        }
        return sb.append(extra).append("Content-Length: 0\r\n\r\n").toString();
    }

    static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
