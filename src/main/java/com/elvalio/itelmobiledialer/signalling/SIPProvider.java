/*
 * Drives the engine between start and stop. start opens a provisioning socket and receive thread,
 * hands a provisioning request to StunProvisionThread, and starts a thread that waits on
 * provisionLock until a provisioning reply or a DNS answer sets the switch IP. That thread then
 * opens the configured transport, starts its receive thread and registers, answering a 401 with a
 * digest. Receive threads pass datagrams to processDatagram, which routes each one by sender and
 * first bytes to DNS, SMS-reply, provisioning or SIP-response parsing, and pass stream messages to
 * processStreamMessage. The static config is replaced by each constructor and published through
 * getSettings.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.DialerService;
import com.elvalio.itelmobiledialer.media.PacketSink;
import com.elvalio.itelmobiledialer.media.ReceiverThreadTCP;
import com.elvalio.itelmobiledialer.media.ReceiverThreadTLS;
import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine's centre: finds the switch through provisioning, connects to it over the configured
 * transport, registers, and builds and takes apart the SIP, SMS, provisioning and DNS messages
 * that the threads beside it carry.
 */
public final class SIPProvider {

    private static final String TAG = "SIPProvider";

    /**
     * Static so that static helpers such as stripHeader and getSettings can read it without a
     * provider; each construction replaces it with a fresh Config.
     */
    static Config config;
    /** Bypass relays from provisioning, which SocialMediaSocketManager sends through. */
    public static final List<InetSocketAddress> socialAddresses = new CopyOnWriteArrayList<>();

    /**
     * One entry of the stun_servers preference, kept in the listed order.
     */
    static final class StunServer {
        final InetSocketAddress address;
        int requestCount;
        long lastSentTime;

        StunServer(InetSocketAddress address) {
            this.address = address;
        }
    }

    /**
     * Source of the credentials that register checks and of the user-visible messages from
     * onProvisionRoundFinished.
     */
    final DialerService dialerService;
    /** Created with the provider, so that 2xx responses reach it. */
    public final InCallRetransmissionThread inCallRetransmission = new InCallRetransmissionThread(this);
    public SmsListener smsListener;
    public FileTransferManager fileTransferManager;
    public PacketSink packetSink;
    public ReceiverThreadTCP receiverThreadTCP;
    public ReceiverThreadTLS receiverThreadTLS;
    public volatile boolean rbtPlaying;

    /**
     * Cleared by stop. connectWhenProvisioned tests it both in its wait loop and after it, so a
     * stop during provisioning ends that thread without connecting.
     */
    volatile boolean running;
    volatile boolean changingSocket;
    /**
     * sendSignal sets this on the first send after a reply and onPacketReceived clears it, so
     * waitStartTime marks the oldest send still without a reply.
     */
    volatile boolean waitingForReply;
    volatile long waitStartTime;

    volatile boolean provisioning;
    volatile boolean provisionSucceeded;
    /**
     * Monitor that connectWhenProvisioned waits on; stop notifies it so that a waiting thread
     * wakes and sees running false.
     */
    final Object provisionLock = new Object();
    /**
     * Volatile because resetStunSession swaps in a new socket while other threads use it.
     */
    volatile DatagramSocket stunSocket;
    /**
     * 1 or 2; selects how processDatagram has handleProvisionResponse read replies, matching
     * writeProvisionRequest and writeAlternateProvisionRequest.
     */
    volatile int stunMode = 1;
    final List<StunServer> stunServers = new ArrayList<>();
    final InetSocketAddress stunServerAddress;
    final InetSocketAddress[] dnsServers;
    final int dnsServerCount;
    int dnsServerIndex;
    private final String dnsName;
    /**
     * While this is set, datagrams from a configured DNS server are read as DNS answers; the first
     * A record found clears it.
     */
    private volatile boolean dnsQueryPending;
    /**
     * Twelve random bytes from prepareStunRequest, written into each provisioning request and
     * compared against each reply.
     */
    private final ByteArray transactionId = new ByteArray(12);
    /**
     * Limits the failure message to one per provisioning round; beginProvisioningRound resets it.
     */
    private boolean roundReported;
    private UdpRecvThread stunRecvThread;
    private TcpRecvThread tcpRecvThread;

    /**
     * Built once from the switch IP and SWITCH_PORT before the transport opens; every UDP send is
     * addressed to it.
     */
    volatile InetSocketAddress switchAddress;
    private DatagramSocket udpSocket;
    volatile Socket tcpSocket;
    volatile PseudoTLSSocket tlsSocket;

    /**
     * Byte forms of the SMS settings; smsOperatorCode also goes into both provisioning request
     * formats.
     */
    final ByteArray smsOperatorCode;
    final ByteArray smsUserName;
    final ByteArray smsPassword;
    final ByteArray smsSenderId;
    /**
     * handleSmsReply decrements this once per SMS reply.
     */
    volatile int pendingSmsCount;
    /**
     * The SMS whose status handleSmsReply records; it must be set before a reply arrives.
     */
    volatile SmsRecord currentSms;

    private final String userName;
    private final String password;
    /**
     * A random hex label under the reserved .invalid domain, used as the host in Via and Contact
     * so that no real local address is sent.
     */
    private final String localHost = Integer.toHexString(RandomUtil.randomInt()) + ".invalid";
    /**
     * Fixed for the provider's lifetime, like registerTag, so every REGISTER, including the retry
     * after a 401, belongs to one registration and only the CSeq rises.
     */
    private final String registerCallId = Integer.toHexString(RandomUtil.randomInt()) + "@" + localHost;
    private final String registerTag = Integer.toHexString(RandomUtil.randomInt());
    /**
     * Pre-incremented in sendRegister, so the first REGISTER carries CSeq 1 and the digest retry
     * carries 2.
     */
    private int registerCSeq;
    /**
     * Null until the first 401 is answered; from then on every REGISTER includes it.
     */
    private String authorization;
    /**
     * Full text of the latest sendSipMessage; sendBye reads its request URI, From, To, Call-ID and
     * CSeq.
     */
    private volatile String lastRequest;

    /** Reads the settings once, from the service's preferences. */
    public SIPProvider(DialerService dialerService) {
        this.dialerService = dialerService;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(dialerService);
        // Copied once for message building and the digest, whereas register reads the service
        // again each time to decide whether to register at all.
        userName = dialerService.getUserName();
        password = dialerService.getPassword();
        smsUserName = new ByteArray(userName);
        smsPassword = new ByteArray(password);
        smsOperatorCode = new ByteArray(settings.getString("operator_code", ""));
        smsSenderId = new ByteArray(settings.getString("sms_sender_id", ""));
        // Each comma-separated host:port entry becomes one server, in order.
        for (InetSocketAddress address : addresses(settings.getString("stun_servers", "")))
            stunServers.add(new StunServer(address));
        // Needs at least one STUN server: with an empty list, get(0) throws
        // IndexOutOfBoundsException and construction fails.
        stunServerAddress = stunServers.get(0).address;
        dnsServers = addresses(settings.getString("dns_servers", ""));
        dnsServerCount = dnsServers.length;
        dnsName = settings.getString("dns_name", "");

        // From here on, the static field points at this provider's settings.
        config = new Config();
        // A default applies only when its key is absent; a present value must parse as an int (see
        // number).
        config.SWITCH_PORT = number(settings, "switch_port", 5060);
        config.transport = settings.getString("transport", "udp");
        config.byteSaver = number(settings, "byte_saver", 0);
        // Anything other than "true", in any letter case, gives false.
        config.useXorEncoding = Boolean.parseBoolean(settings.getString("xor_encoding", "false"));
        config.headerLength = number(settings, "header_length", 0);
        config.socialMediaSocketCount = number(settings, "social_socket_count", 2);
        config.enableSocialBypass = number(settings, "social_bypass", 0);
        config.socialPacketSendingLimit = number(settings, "social_packet_limit", 50);
    }

    /**
     * Null until the first provider has been constructed.
     */
    public static Config getSettings() {
        return config;
    }

    /** Starts provisioning, and a thread that connects to the switch and registers once it is known. */
    public void start() {
        // Set before any thread starts, so connectWhenProvisioned finds it true on its first
        // check.
        running = true;
        try {
            stunSocket = new DatagramSocket();
        } catch (SocketException e) {
            Log.e(TAG, "Could not open the provisioning socket: " + e.getMessage());
            // Returns with no thread started and no request sent, so nothing will connect or
            // register.
            return;
        }
        // Started before the first request goes out, so it is already reading when the reply
        // arrives.
        stunRecvThread = new UdpRecvThread(this, "stun", stunSocket);
        stunRecvThread.start();
        // The transaction ID must exist before writeProvisionRequest embeds it in the request.
        prepareStunRequest();
        ByteArray request = new ByteArray();
        writeProvisionRequest(request);
        // The request is built once here, always in the mode-1 format, and passed to
        // StunProvisionThread.
        new StunProvisionThread(this, request).start();
        // Runs on its own thread because it blocks on provisionLock until the switch is known.
        new Thread(this::connectWhenProvisioned, "SwitchConnect").start();
    }

    public void stop() {
        // Cleared before the notify below, so the woken connect thread leaves its wait loop and
        // returns.
        running = false;
        synchronized (provisionLock) {
            provisionLock.notifyAll();
        }
        // Closing a DatagramSocket makes a receive blocked on it throw SocketException.
        stunSocket.close();
        if (udpSocket != null)
            udpSocket.close();
        try {
            // The TCP thread leaves within its 1 s read timeout; closing its socket under it would
            // make it reconnect.
            if (tcpRecvThread != null)
                tcpRecvThread.join(2000);
            // Closed only after the join has returned or its 2 s have passed.
            if (tcpSocket != null)
                tcpSocket.close();
            if (tlsSocket != null)
                tlsSocket.close();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Could not close the switch connection: " + e.getMessage());
        }
        inCallRetransmission.stopThread();
    }

    public void sendSms(String number, String text) {
        // Each call runs on a new thread of its own, so sends can overlap.
        new SmsSendThread(this, number, text).start();
    }

    private void connectWhenProvisioned() {
        // Waits while running and no switch IP is set. The loop re-checks after each wake, so a
        // notify that comes before the IP is set just leads to another wait.
        synchronized (provisionLock) {
            while (running && config.isSwitchIpInvalid()) {
                try {
                    provisionLock.wait();
                } catch (InterruptedException e) {
                    // On interrupt it gives up without connecting or registering.
                    return;
                }
            }
        }
        // The wait ended because stop was called, not because a switch IP arrived.
        if (!running)
            return;
        // The port is SWITCH_PORT as it stands: the provisioned port, or switch_port when only DNS
        // supplied the IP.
        switchAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
        try {
            if (config.transport.equals("tcp")) {
                tcpSocket = new Socket();
                // Fails with an IOException after 40 s, which the catch below handles.
                tcpSocket.connect(switchAddress, 40000);
                tcpSocket.setTcpNoDelay(true);
                tcpSocket.setKeepAlive(true);
                // Kept in a field so that stop can join it; the TLS and UDP receive threads are
                // not kept.
                tcpRecvThread = new TcpRecvThread(this, "tcp", tcpSocket);
                tcpRecvThread.start();
            } else if (config.transport.equals("tls")) {
                tlsSocket = new PseudoTLSSocket();
                tlsSocket.connect(switchAddress);
                new TlsRecvThread(this, "tls", tlsSocket).start();
            } else {
                // Left unconnected, so sendSignal names switchAddress on every packet.
                udpSocket = new DatagramSocket();
                new UdpRecvThread(this, "udp", udpSocket).start();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not connect to the switch at " + switchAddress + ": " + e.getMessage());
            // There is no retry: without a transport, no registration is sent.
            return;
        }
        register();
    }

    private void register() {
        // Registers only when both the stored user name and password are non-empty.
        if (dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
            // Only byteSaver 2 selects the compact form; any other value sends full header names.
            if (config.byteSaver == 2)
                sendByteSaverRegistration();
            else
                sendRegistration();
        }
    }

    // ---- SIP ----

    void sendRegistration() {
        sendRegister(false);
    }

    /** REGISTER with compact header names. */
    void sendByteSaverRegistration() {
        sendRegister(true);
    }

    /**
     * Synchronized so the CSeq increment and the read of authorization cannot interleave with
     * authorise on another thread.
     */
    private synchronized void sendRegister(boolean compact) {
        // The switch's IP literal serves as the domain in the request URI, From and To.
        String domain = config.SWITCH_IP.getHostAddress();
        // Compact forms: v for Via, f for From, t for To, i for Call-ID, m for Contact and l for
        // Content-Length; CSeq and Expires have none and stay full.
        String message = "REGISTER sip:" + domain + " SIP/2.0\r\n"
                + (compact ? "v: " : "Via: ") + via() + "\r\n"
                + (compact ? "f: " : "From: ") + "<sip:" + userName + "@" + domain + ">;tag=" + registerTag + "\r\n"
                + (compact ? "t: " : "To: ") + "<sip:" + userName + "@" + domain + ">\r\n"
                + (compact ? "i: " : "Call-ID: ") + registerCallId + "\r\n"
                + "CSeq: " + (++registerCSeq) + " REGISTER\r\n"
                + (compact ? "m: " : "Contact: ") + "<sip:" + userName + "@" + localHost + ";transport=" + config.transport + ">\r\n"
                + "Expires: 3600\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                + (compact ? "l: " : "Content-Length: ") + "0\r\n\r\n";
        sendSignal(new ByteArray(message));
    }

    /** Answers a 401 with an RFC 2617 digest (MD5, no qop) of the user name and password. */
    private synchronized void authorise(String challenge) {
        // A missing realm or nonce comes back as "" and is still used.
        String realm = parameter(challenge, "realm");
        String nonce = parameter(challenge, "nonce");
        String uri = "sip:" + config.SWITCH_IP.getHostAddress();
        // HA1 = md5(user:realm:password) and HA2 = md5("REGISTER:" + uri), then response =
        // md5(HA1:nonce:HA2), each md5 written as 32 lowercase hex digits.
        String response = md5(md5(userName + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        // Kept in the field so that this REGISTER and every later one send it.
        authorization = "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5";
        // Registers again at once. Both this method and sendRegister lock this object, and Java
        // monitors are reentrant, so the nested call does not block.
        register();
    }

    /** Sends an in-call request, which sendBye may later end the dialog of. */
    void sendSipMessage(ByteArray msg) {
        // Saved before sending, so a sendBye straight after this one uses the new dialog.
        lastRequest = msg.toString();
        sendSignal(msg);
    }

    /** Sends BYE in the dialog of the last in-call request. */
    void sendBye() {
        // Read once into a local, since another thread may replace the volatile field in the
        // meantime.
        String request = lastRequest;
        // A CSeq value such as "5 INVITE" is split on whitespace, and cseq[0] is the number; CSeq
        // has no compact name, so none is passed.
        String[] cseq = header(request, "CSeq", null).split("\\s+");
        // The request URI is the second token of the request line: "INVITE sip:200@h SIP/2.0"
        // gives sip:200@h.
        String message = "BYE " + request.split(" ", 3)[1] + " SIP/2.0\r\n"
                + "Via: " + via() + "\r\n"
                + "From: " + header(request, "From", "f") + "\r\n"
                + "To: " + header(request, "To", "t") + "\r\n"
                + "Call-ID: " + header(request, "Call-ID", "i") + "\r\n"
                + "CSeq: " + (Integer.parseInt(cseq[0]) + 1) + " BYE\r\n"
                + "Content-Length: 0\r\n\r\n";
        sendSignal(new ByteArray(message));
    }

    private String via() {
        // A new random branch on each call makes every request its own transaction; z9hG4bK is the
        // RFC 3261 branch prefix, and rport asks for replies to the sending port.
        return "SIP/2.0/" + config.transport.toUpperCase(Locale.ROOT) + " " + localHost + ";rport;branch=z9hG4bK"
                + Integer.toHexString(RandomUtil.randomInt());
    }

    /** Sends to the switch over the live transport and starts the wait for its reply. */
    private synchronized void sendSignal(ByteArray msg) {
        // Only the first send of a wait sets the time, so later sends before a reply do not push
        // waitStartTime forward.
        if (!waitingForReply) {
            waitStartTime = System.currentTimeMillis();
            waitingForReply = true;
        }
        try {
            if (config.transport.equals("tcp")) {
                // TCP frames put a 2-byte big-endian length before the message: a 300-byte message
                // goes out as 0x01 0x2C, then its bytes.
                ByteArray frame = new ByteArray(msg.length + 2).appendByte(msg.length >> 8).appendByte(msg.length).append(msg);
                tcpSocket.getOutputStream().write(frame.arr, 0, frame.length);
            } else if (config.transport.equals("tls")) {
                // One TLS record per message.
                tlsSocket.sendApplicationData(msg.arr, msg.offset, msg.length);
            } else {
                // Each datagram names the switch, since udpSocket is not connected.
                udpSocket.send(new DatagramPacket(msg.arr, msg.offset, msg.length, switchAddress));
            }
        } catch (IOException e) {
            // A failed send is only logged; waitingForReply stays set as though the message had
            // gone out.
            Log.e(TAG, "Could not send to the switch: " + e.getMessage());
        }
    }

    void onPacketReceived() {
        // The wait ends without matching the packet to any request.
        waitingForReply = false;
    }

    /** Drops the header that the switch puts before each message on a stream. */
    static void stripHeader(ByteArray buf) {
        // Moves the view past the header without copying: with headerLength 4, offset rises by 4
        // and length falls by 4, and 0 leaves the buffer unchanged.
        buf.offset += config.getHeaderLength();
        buf.length -= config.getHeaderLength();
    }

    void processStreamMessage(ByteArray buf) {
        // The whole buffer is taken as one SIP message.
        processSipMessage(buf.toString());
    }

    /** Takes SIP responses; requests from the switch are left unanswered. */
    private void processSipMessage(String message) {
        // Requests and anything else that is not a SIP response are dropped.
        if (!message.startsWith("SIP/2.0 "))
            return;
        // Characters 8 to 10 hold the status code, so "SIP/2.0 401 Unauthorized" gives 401;
        // non-digits there throw NumberFormatException.
        int code = Integer.parseInt(message.substring(8, 11));
        // The method is the second CSeq token: "2 REGISTER" gives REGISTER.
        String method = header(message, "CSeq", null).split("\\s+")[1];
        Log.i(TAG, "Response " + code + " to " + method);
        if (code == 401 && method.equals("REGISTER")) {
            authorise(header(message, "WWW-Authenticate", null));
        } else if (code / 100 == 2 && method.equals("BYE")) {
            inCallRetransmission.onSuccessResponse(State.DISCONNECT);
        } else if (code / 100 == 2 && method.equals("INVITE")) {
            // A 2xx to INVITE clears both INVITE kinds, since the response does not say whether it
            // answers a call or a file transfer.
            inCallRetransmission.onSuccessResponse(State.INVITE);
            inCallRetransmission.onSuccessResponse(State.INVITE_FT);
        }
    }

    /** The value of the header with the given full or compact name, or null. */
    private static String header(String message, String name, String compactName) {
        // Stops at the first empty line, which ends the headers, so the body is never searched.
        for (String line : message.split("\r\n")) {
            if (line.isEmpty())
                break;
            int colon = line.indexOf(':');
            // A line without a colon gets an empty name, which no header name matches.
            String lineName = colon < 0 ? "" : line.substring(0, colon).trim();
            // Matching ignores case and the first match wins; a null compactName matches nothing,
            // since equalsIgnoreCase(null) is false.
            if (lineName.equalsIgnoreCase(name) || lineName.equalsIgnoreCase(compactName))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static String parameter(String challenge, String name) {
        // Only quoted values match, and only the first occurrence, so an unquoted one such as
        // algorithm=MD5 gives "". The name is used as a regex pattern.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(challenge);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) reads the digest as positive, and %032x pads with zeros to 32 hex
            // digits, so leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** True when the socket is gone: asked only after a read on it has failed. */
    static boolean isSocketDisconnected(Socket s) {
        // A null, closed or never-connected socket counts as gone without a probe.
        if (s == null || s.isClosed() || !s.isConnected())
            return true;
        try {
            int timeout = s.getSoTimeout();
            // A 1 ms timeout keeps the probe read from blocking.
            s.setSoTimeout(1);
            try {
                return s.getInputStream().read() < 0;
            } finally {
                // Restores the caller's timeout whether the read returned or threw.
                s.setSoTimeout(timeout);
            }
        } catch (SocketTimeoutException e) {
            // A timeout means nothing has arrived yet rather than an ended stream, so the socket
            // counts as connected.
            return false;
        } catch (IOException e) {
            // Any other I/O error, such as a reset, counts as gone.
            return true;
        }
    }

    // ---- Datagrams: DNS answers, SMS and provisioning replies, SIP over UDP ----

    void processDatagram(ByteArray buf, InetSocketAddress from) throws IOException {
        // InetSocketAddress equality needs both the address and the port of a configured DNS
        // server to match; other datagrams skip DNS parsing.
        if (dnsQueryPending && Arrays.asList(dnsServers).contains(from)) {
            handleDnsAnswer(buf.arr);
        } else if (buf.length > 0 && (buf.arr[buf.offset] == 0 || buf.arr[buf.offset] == 1)) {
            // 0x0102 in the first two bytes marks an SMS reply; any other binary reply, including
            // an RFC 5389 response starting with 0x01, is parsed as provisioning.
            if (u16(buf.arr, buf.offset) == 0x0102)
                handleSmsReply(buf.arr, buf.length);
            else
                handleProvisionResponse(buf.arr, buf.length, stunMode);
        } else {
            processSipMessage(buf.toString());
        }
    }

    private void handleSmsReply(byte[] data, int length) {
        // Stays -1 when the reply has no 0x010B attribute.
        int status = -1;
        // Attributes follow the 4-byte header, each as a 2-byte type, a 2-byte length and the
        // value. A 0x010B of length 1 at position 4 puts its status at data[8] and moves pos to 9.
        for (int pos = 4; pos + 4 < length; pos += 4 + u16(data, pos + 2)) {
            if (u16(data, pos) == 0x010B)
                status = data[pos + 4];
        }
        // Status 0 means sent (2); anything else, including a missing status, means failed (1).
        currentSms.status = status == 0 ? 2 : 1;
        pendingSmsCount--;
        // smsListener must be set before a reply arrives.
        smsListener.onSmsStatusChanged(currentSms);
    }

    /**
     * Failures are logged, not thrown, so callers cannot tell whether the datagram left.
     */
    void sendStunMessage(DatagramSocket socket, ByteArray msg, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(msg.arr, msg.offset, msg.length, to));
        } catch (IOException e) {
            Log.e(TAG, "Could not send to " + to + ": " + e.getMessage());
        }
    }

    // ---- Provisioning ----

    /** Draws a new transaction ID for the next requests. */
    void prepareStunRequest() {
        // The (byte) cast keeps the low 8 bits of each random int.
        for (int i = 0; i < 12; i++)
            transactionId.arr[i] = (byte) RandomUtil.randomInt();
        // The array is filled in place, and then the length marks all 12 bytes as in use.
        transactionId.length = 12;
    }

    void resetStunSession() {
        try {
            // Gives provisioning a new local port and moves the receive thread to it; the
            // transaction ID stays the same unless prepareStunRequest is called too.
            stunSocket = new DatagramSocket();
            stunRecvThread.changeSocket(stunSocket);
        } catch (SocketException e) {
            Log.e(TAG, "Could not open a new provisioning socket: " + e.getMessage());
        }
    }

    void setStunMode(int mode) {
        // Affects only replies that arrive after this call.
        stunMode = mode;
    }

    /** Mode 1: a 0x0103 request with the operator code and the transaction ID. */
    void writeProvisionRequest(ByteArray buf) {
        // Type 0x0103, then a zero length placeholder that setBodyLength fills in; buf must be
        // empty on entry.
        buf.appendByte(1).appendByte(3).appendByte(0).appendByte(0);
        appendAttribute(buf, 0x0104, smsOperatorCode);
        appendAttribute(buf, 0x0108, transactionId);
        // Example: a 5-byte operator code gives attributes of 4+5 and 4+12 bytes, a body length of
        // 25, written as 0x00 0x19.
        setBodyLength(buf, 4);
    }

    /** Mode 2: an RFC 5389 Binding Request that carries the operator code. */
    void writeAlternateProvisionRequest(ByteArray buf) {
        // The 20-byte header holds type 0x0001, a length placeholder, the magic cookie 0x2112A442
        // and then the 12-byte transaction ID.
        buf.appendByte(0).appendByte(1).appendByte(0).appendByte(0)
                .appendByte(0x21).appendByte(0x12).appendByte(0xA4).appendByte(0x42).append(transactionId);
        appendAttribute(buf, 0x0104, smsOperatorCode);
        // The length excludes the 20-byte header.
        setBodyLength(buf, 20);
    }

    private static void appendAttribute(ByteArray buf, int type, ByteArray value) {
        // Writes a big-endian type and length, then the value, with no padding after it.
        buf.appendByte(type >> 8).appendByte(type).appendByte(value.length >> 8).appendByte(value.length).append(value);
    }

    private static void setBodyLength(ByteArray buf, int headerLength) {
        // Writes the big-endian body length into bytes 2 and 3 of the message that starts at
        // buf.offset.
        buf.arr[buf.offset + 2] = (byte) ((buf.length - headerLength) >> 8);
        buf.arr[buf.offset + 3] = (byte) (buf.length - headerLength);
    }

    /**
     * Takes the switch and bypass addresses from a reply to this session's request; a reply to
     * another transaction is ignored.
     */
    void handleProvisionResponse(byte[] data, int length, int mode) throws UnknownHostException {
        // In mode 2 the ID sits at bytes 8 to 19 of the header. In mode 1 it comes only from a
        // 0x0108 attribute, so a mode-1 reply without one is ignored.
        boolean ours = mode == 2 && Arrays.equals(data, 8, 20, transactionId.arr, 0, 12);
        InetSocketAddress switchAddr = null;
        List<InetSocketAddress> bypass = new ArrayList<>();
        // Attributes start after the 20-byte or 4-byte header; the loop stops when fewer than 4
        // bytes remain for an attribute header.
        for (int pos = mode == 2 ? 20 : 4; pos + 4 <= length; pos += 4 + u16(data, pos + 2)) {
            int type = u16(data, pos);
            // If 0x0108 appears more than once, the last one decides.
            if (type == 0x0108)
                ours = Arrays.equals(data, pos + 4, pos + 16, transactionId.arr, 0, 12);
            else if (type == 0x0109)
                switchAddr = address(data, pos + 4);
            else if (type == 0x010A)
                bypass.add(address(data, pos + 4));
        }
        if (!ours) {
            Log.w(TAG, "Ignored a provisioning reply to another request");
            return;
        }
        // The port is written before the IP. connectWhenProvisioned waits for a non-null
        // SWITCH_IP, and because both fields are volatile, a thread that sees the new IP also sees
        // this port.
        config.SWITCH_PORT = switchAddr.getPort();
        config.SWITCH_IP = switchAddr.getAddress();
        // The old list is replaced, not merged, so a reply with no 0x010A attributes leaves it
        // empty.
        socialAddresses.clear();
        socialAddresses.addAll(bypass);
        provisionSucceeded = true;
        Log.i(TAG, "Provisioned switch " + switchAddr + ", bypass " + bypass);
    }

    private static InetSocketAddress address(byte[] data, int pos) throws UnknownHostException {
        return new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(data, pos, pos + 4)), u16(data, pos + 4));
    }

    private static int u16(byte[] data, int pos) {
        // The & 0xFF masks undo sign extension: bytes 0x01 0x0B give 0x010B (267), and 0xFF 0xFF
        // give 65535, not -1.
        return (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
    }

    void beginProvisioningRound() {
        // Lets the next round that ends without a switch show the message again.
        roundReported = false;
    }

    /** Tells the user, once a round, that the round ended without a switch address. */
    void onProvisionRoundFinished() {
        // Shows nothing once provisioning or DNS has set the switch IP.
        if (!roundReported && config.isSwitchIpInvalid()) {
            roundReported = true;
            // showMessage posts to the main looper, so this can be called from any thread.
            dialerService.showMessage("Could not reach the server. Trying again.");
        }
    }

    // ---- DNS fallback ----

    void prepareDnsQuery() {
        // From now on, datagrams from a configured DNS server go to handleDnsAnswer.
        dnsQueryPending = true;
    }

    String getDnsQueryName() {
        return dnsName;
    }

    /** A standard RFC 1035 query for the A record of name, with a random ID and RD set. */
    static void writeDnsQuery(ByteArray msg, String name) {
        // Only the low 16 bits of the random int become the ID.
        int id = RandomUtil.randomInt();
        // Twelve header bytes: the ID, flags 0x0100, a QDCOUNT of 1, and zero answer, authority
        // and additional counts.
        msg.appendByte(id >> 8).appendByte(id).appendByte(1).appendByte(0)
                .appendByte(0).appendByte(1).appendByte(0).appendByte(0)
                .appendByte(0).appendByte(0).appendByte(0).appendByte(0);
        // Each label gets a length prefix, so "a.bc" becomes 01 'a' 02 'b' 'c' before the final
        // 00.
        for (String label : name.split("\\.")) {
            ByteArray bytes = new ByteArray(label);
            msg.appendByte(bytes.length).append(bytes);
        }
        // The root 00 ends the name, followed by QTYPE 1 (A) and QCLASS 1 (IN).
        msg.appendByte(0).appendByte(0).appendByte(1).appendByte(0).appendByte(1);
    }

    /** The first A record of the answer becomes the switch address; the port stays as set. */
    private void handleDnsAnswer(byte[] data) throws UnknownHostException {
        // Questions begin after the 12-byte header.
        int pos = 12;
        // QDCOUNT is at bytes 4-5, and each question is a name plus 4 bytes of QTYPE and QCLASS.
        for (int i = u16(data, 4); i > 0; i--)
            pos = skipName(data, pos) + 4;
        // ANCOUNT is at bytes 6-7.
        for (int i = u16(data, 6); i > 0; i--) {
            pos = skipName(data, pos);
            int type = u16(data, pos);
            // After the name come a 2-byte type, a 2-byte class, a 4-byte TTL and then RDLENGTH at
            // +8, so the data starts 10 bytes on.
            int length = u16(data, pos + 8);
            pos += 10;
            // Only type 1 with 4 bytes of data counts; CNAME and other records are skipped by
            // their length.
            if (type == 1 && length == 4) {
                // Cleared first, so later datagrams from the DNS server go to the other branches.
                dnsQueryPending = false;
                config.SWITCH_IP = InetAddress.getByAddress(Arrays.copyOfRange(data, pos, pos + 4));
                Log.i(TAG, "Switch from DNS: " + config.SWITCH_IP);
                return;
            }
            // If no answer is an A record, the query stays pending.
            pos += length;
        }
    }

    private static int skipName(byte[] data, int pos) {
        while (data[pos] != 0) {
            // Both top bits set mark a 2-byte pointer, which ends the name.
            if ((data[pos] & 0xC0) == 0xC0)
                return pos + 2;
            // A plain label is one length byte plus that many bytes.
            pos += (data[pos] & 0xFF) + 1;
        }
        // Steps past the root 00: 03 'w' 'w' 'w' 00 at position 12 returns 17.
        return pos + 1;
    }

    // ---- Media reconnects ----

    /** Reconnects the TCP media stream to the same remote address after a read failed. */
    public void handleTcpMediaFailure() {
        try {
            Socket old = receiverThreadTCP.Socket;
            // Closed first. A closed Socket still reports the address it was connected to, so the
            // reconnect below can reuse that address.
            old.close();
            Socket socket = new Socket();
            // Blocks the calling thread for up to 40 s.
            socket.connect(old.getRemoteSocketAddress(), 40000);
            receiverThreadTCP.resumeReceiving(socket);
        } catch (Exception e) {
            Log.e(TAG, "Could not reconnect the TCP media stream: " + e.getMessage());
        }
    }

    /** Reconnects the TLS media stream to the same remote address after a read failed. */
    public void handleTlsMediaFailure() {
        try {
            PseudoTLSSocket old = receiverThreadTLS.tlsSocket;
            // Closed first; getRemoteAddress reads the underlying Socket, which keeps its last
            // connected address after close.
            old.close();
            PseudoTLSSocket socket = new PseudoTLSSocket();
            socket.connect(old.getRemoteAddress());
            receiverThreadTLS.resumeReceiving(socket);
        } catch (Exception e) {
            Log.e(TAG, "Could not reconnect the TLS media stream: " + e.getMessage());
        }
    }

    private static InetSocketAddress[] addresses(String list) {
        List<InetSocketAddress> result = new ArrayList<>();
        // "a:3478, b:3478" gives two addresses; an empty string gives none, since its only entry
        // has no colon.
        for (String entry : list.split(",")) {
            // lastIndexOf takes the port from after the last colon; an entry with no colon past
            // its first character is dropped.
            int colon = entry.lastIndexOf(':');
            if (colon > 0)
                result.add(new InetSocketAddress(entry.substring(0, colon).trim(), Integer.parseInt(entry.substring(colon + 1).trim())));
        }
        return result.toArray(new InetSocketAddress[0]);
    }

    private static int number(SharedPreferences settings, String key, int defaultValue) {
        // Preferences are stored as strings; the default is used only when the key is absent, and
        // an empty or non-numeric value throws NumberFormatException.
        return Integer.parseInt(settings.getString(key, String.valueOf(defaultValue)));
    }
}
