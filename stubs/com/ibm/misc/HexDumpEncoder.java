// Stand-in for the platform's com.ibm.misc.HexDumpEncoder: the members this library calls, written here.
package com.ibm.misc;

/**
 * Turns bytes into a hex dump: each line holds the offset, up to sixteen
 * bytes in hex and the same bytes as printable characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    /** Returns the hex dump of the bytes, lines separated by newlines. */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset += BYTES_PER_LINE) {
            if (offset > 0) {
                out.append('\n');
            }
            int end = Math.min(offset + BYTES_PER_LINE, bytes.length);
            out.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                out.append(i < end ? String.format("%02X ", bytes[i] & 0xFF) : "   ");
            }
            out.append(' ');
            for (int i = offset; i < end; i++) {
                int c = bytes[i] & 0xFF;
                out.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
        }
        return out.toString();
    }

    /** The same dump as {@link #encodeBuffer(byte[])}. */
    public String encode(byte[] bytes) {
        return encodeBuffer(bytes);
    }
}
