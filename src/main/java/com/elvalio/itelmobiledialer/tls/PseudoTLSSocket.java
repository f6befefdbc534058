package com.elvalio.itelmobiledialer.tls;

import com.elvalio.itelmobiledialer.util.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * TLS record framing over a plain TCP socket, with no handshake and no encryption: each message
 * goes out as one application-data record (0x17 0x03 0x03, 2-byte length, payload).
 */
public final class PseudoTLSSocket {

    private final Socket socket = new Socket();
    private volatile boolean disconnected;

    public final void connect(InetSocketAddress address) throws IOException {
        // 40 s connect timeout; connect must run before any read or send.
        socket.connect(address, 40000);
        socket.setTcpNoDelay(true);
    }

    public final void setReadTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    /**
     * Reads one record, copies as much of its payload as fits into buf, skips the rest and
     * returns the payload's full length.
     */
    public final int readTlsRecord(byte[] buf) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] header = new byte[5];
        try {
            StreamUtil.readFully(in, header, 0, 5, false);
            // Big-endian payload length from header bytes 3 and 4; type and version are not
            // checked.
            int length = (header[3] & 0xFF) << 8 | (header[4] & 0xFF);
            int kept = Math.min(length, buf.length);
            StreamUtil.readFully(in, buf, 0, kept, true);
            // Drops the rest so the next read starts at a header: 3000 bytes into a 2048 buffer
            // drops 952.
            StreamUtil.readFully(in, new byte[length - kept], 0, length - kept, true);
            return length;
        } catch (EOFException e) {
            // Only end of stream marks the socket disconnected; a timeout does not.
            disconnected = true;
            throw e;
        }
    }

    /**
     * Synchronized so records from several threads do not interleave.
     */
    public final synchronized void sendApplicationData(byte[] data, int offset, int length) throws IOException {
        byte[] record = new byte[5 + length];
        record[0] = 0x17;
        record[1] = 0x03;
        record[2] = 0x03;
        // The length field holds 16 bits, so a payload stays under 65536 bytes.
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(data, offset, record, 5, length);
        socket.getOutputStream().write(record);
    }

    public final void close() throws IOException {
        socket.close();
    }

    /** True once a read has met the end of the stream. */
    public final boolean isDisconnected() {
        return disconnected;
    }

    public final InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket.getRemoteSocketAddress();
    }
}
