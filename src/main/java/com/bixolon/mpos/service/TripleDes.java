/*
 * Decrypts hex text with Triple DES in ECB mode without padding, keyed by a string's bytes. The
 * text is zero-filled to a multiple of 8 bytes, decoded two characters per byte, then decrypted in
 * one doFinal call. Any checked exception along the way prints its stack trace and makes decrypt
 * return null instead of throwing.
 */
package com.bixolon.mpos.service;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class TripleDes {

    public static byte[] decrypt(byte[] data, String key) {
        Cipher c3des = null;
        try {
            c3des = Cipher.getInstance("DESEDE/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
            return null;
        }

        // getBytes uses the platform default charset, and DESedeKeySpec rejects a key of fewer
        // than 24 resulting bytes, which makes decrypt return null.
        byte[] keyArr = key.getBytes();
        DESedeKeySpec keyspec = null;
        try {
            keyspec = new DESedeKeySpec(keyArr);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }

        SecretKey myDesKey = null;
        SecretKeyFactory keyfactory = null;
        try {
            keyfactory = SecretKeyFactory.getInstance("DESEDE");
            myDesKey = keyfactory.generateSecret(keyspec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try {
            c3des.init(Cipher.DECRYPT_MODE, myDesKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }

        // Padding runs first so the hex decoder always sees an even length. NoPadding then needs a
        // multiple of 8 decoded bytes: 16 hex characters give one block, while 8 give only 4 bytes
        // and the method returns null.
        data = hexToBytes(padding(data));
        byte[] decipherdata;
        try {
            decipherdata = c3des.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        }

        return decipherdata;
    }

    /**
     * '7' gives 7, and 'C' and 'c' both give 12; any byte outside 0-9 and A-F takes the lowercase
     * branch.
     */
    private static byte hexDigitValue(byte ch_value) {
        if (ch_value >= '0' && ch_value <= '9') {
            ch_value -= 0x30;
        } else if (ch_value >= 'A' && ch_value <= 'F') {
            ch_value -= 'A';
            ch_value += 10;
        } else {
            ch_value -= 'a';
            ch_value += 10;
        }
        return ch_value;
    }

    /**
     * Each character pair becomes one byte, so "1F" gives 0x1F; the copy trims the half-filled
     * buffer to the length actually written.
     */
    private static byte[] hexToBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        for (int i = 0; i < bytes.length; i += 2) {
            buffer.put((byte) ((hexDigitValue(bytes[i]) << 4) | (hexDigitValue(bytes[i + 1]))));
        }
        return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
    }

    /**
     * An array whose length is already a multiple of 8 is returned as is; otherwise it is copied
     * into a zero-filled array of the next multiple, so 10 bytes become 16.
     */
    private static byte[] padding(byte[] buf) {
        if (buf.length % 8 == 0) {
            return buf;
        }
        int len = buf.length + (8 - (buf.length % 8));
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.put(buf);
        return buffer.array();
    }
}
