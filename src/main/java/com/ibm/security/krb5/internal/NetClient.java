/*
 * Opens one exchange with a KDC host and port, choosing the transport by protocol name. Callers
 * get an instance from getInstance, call send, then receive, then close. The TCP subclass connects
 * in its constructor, while the UDP one only resolves the host there. Both use one timeout, in
 * milliseconds, for connecting and for each blocking read.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One exchange with a KDC over UDP or TCP (RFC 4120 section 7.2). The
 * protocol is "udp" or "tcp"; any other name, such as the empty one that
 * KdcSendTask gives, means TCP, which carries a reply of any size.
 */
public abstract class NetClient {

    /**
     * Any protocol other than "udp", in any case, gives TcpClient; either constructor may throw
     * IOException, for example when the host cannot be resolved or reached.
     */
    public static NetClient getInstance(String protocol, String host, int port, int timeout)
            throws IOException {
        return protocol.equalsIgnoreCase("udp") ? new UdpClient(host, port, timeout)
                : new TcpClient(host, port, timeout);
    }

    public abstract void send(byte[] data) throws IOException;

    public abstract byte[] receive() throws IOException;

    public abstract void close() throws IOException;

    /** TCP: each message goes with a 4-byte big-endian length before it. */
    private static final class TcpClient extends NetClient {
        private final Socket socket = new Socket();

        TcpClient(String host, int port, int timeout) throws IOException {
            socket.connect(new InetSocketAddress(host, port), timeout);
            // Without the read timeout a KDC that never answers would block receive forever; a
            // timeout of 0 means no limit for both connect and reads.
            socket.setSoTimeout(timeout);
        }

        @Override
        public void send(byte[] data) throws IOException {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        @Override
        public byte[] receive() throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // readInt is signed, so a prefix with its top bit set comes out negative; the check
            // turns that into an IOException before new byte[] would fail.
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Bad KDC reply length " + length);
            }
            byte[] reply = new byte[length];
            // readFully waits for all length bytes and throws EOFException if the stream ends
            // first.
            in.readFully(reply);
            return reply;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** UDP: one datagram each way. */
    private static final class UdpClient extends NetClient {
        private final DatagramSocket socket = new DatagramSocket();
        private final InetAddress address;
        private final int port;

        UdpClient(String host, int port, int timeout) throws IOException {
            this.address = InetAddress.getByName(host);
            this.port = port;
            socket.setSoTimeout(timeout);
        }

        @Override
        public void send(byte[] data) throws IOException {
            socket.send(new DatagramPacket(data, data.length, address, port));
        }

        @Override
        public byte[] receive() throws IOException {
            // 65507 is the largest UDP payload over IPv4, so no reply datagram is cut short;
            // copyOf then trims the buffer to the bytes actually received.
            DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
