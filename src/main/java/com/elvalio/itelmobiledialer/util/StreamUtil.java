package com.elvalio.itelmobiledialer.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public final class StreamUtil {

    /**
     * Loops until len bytes have arrived, since read may return fewer; end of stream throws
     * EOFException. The read timeout is thrown only before the first byte of a frame; inside a
     * frame the read goes on, so no part of it is lost.
     */
    public static int readFully(InputStream in, byte[] buf, int off, int len, boolean inFrame) throws IOException {
        int read = 0;
        while (read < len) {
            int n;
            try {
                n = in.read(buf, off + read, len - read);
            } catch (SocketTimeoutException e) {
                // Only a timeout that hits an idle stream, outside a frame, reaches the caller.
                if (!inFrame && read == 0)
                    throw e;
                // Retries at the same offset, so bytes already read stay in order.
                continue;
            }
            if (n < 0)
                throw new EOFException("Stream closed");
            read += n;
        }
        return read;
    }
}
