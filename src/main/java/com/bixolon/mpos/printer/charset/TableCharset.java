package com.bixolon.mpos.printer.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * A single-byte printer code page. U+0000-U+007F always encode to themselves, because the escape
 * sequence builder sends its command bytes through the same charset. The bytes 0x80-0xFF come
 * from a 128-character table, where U+FFFD marks an unused byte. Extra rows give more characters
 * that encode to one byte: the first character of a row is the byte, the others map to it.
 * Characters without a byte are unmappable, so String.getBytes puts '?' in their place.
 */
public abstract class TableCharset extends Charset {

    private final String high;
    private final String[] extra;

    protected TableCharset(String name, String high, String... extra) {
        super(name, null);
        this.high = high;
        this.extra = extra;
    }

    /** The high half of a code page the runtime has, e.g. "IBM437". */
    protected static String runtime(String name) {
        byte[] bytes = new byte[128];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0x80 + i);
        }
        return new String(bytes, Charset.forName(name));
    }

    /** A high half where the bytes first..last hold the characters from base on, in order. */
    protected static String block(int first, int last, char base) {
        char[] table = new char[128];
        for (int i = 0; i < table.length; i++) {
            int b = 0x80 + i;
            table[i] = b >= first && b <= last ? (char) (base + b - first) : '\uFFFD';
        }
        return new String(table);
    }

    private int byteOf(char c) {
        if (c < 0x80) {
            return c;
        }
        int i = c == '\uFFFD' ? -1 : high.indexOf(c);
        if (i >= 0) {
            return 0x80 + i;
        }
        for (String row : extra) {
            if (row.indexOf(c, 1) > 0) {
                return row.charAt(0);
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Charset cs) {
        return cs.getClass() == getClass() || cs.name().equals("US-ASCII");
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetEncoder(this, 1, 1) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    char c = in.get(in.position());
                    int b = byteOf(c);
                    if (b < 0) {
                        // A surrogate pair is one character, and gets one replacement.
                        boolean pair = Character.isHighSurrogate(c) && in.remaining() > 1
                                && Character.isLowSurrogate(in.get(in.position() + 1));
                        return CoderResult.unmappableForLength(pair ? 2 : 1);
                    }
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    out.put((byte) b);
                    in.get();
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetDecoder(this, 1, 1) {
            @Override
            protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                while (in.hasRemaining()) {
                    if (!out.hasRemaining()) {
                        return CoderResult.OVERFLOW;
                    }
                    int b = in.get() & 0xFF;
                    out.put(b < 0x80 ? (char) b : high.charAt(b - 0x80));
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
