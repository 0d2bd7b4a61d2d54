/*
 * Encrypts a known plain text with 3DES in ECB mode without padding, turns the cipher bytes into
 * hex with three Utility helpers, and checks that these agree on lower and upper case.
 * TripleDes.decrypt must then return the plain text from both hex forms. With a 16-character key
 * it must return null.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bixolon.mpos.service.TripleDes;
import com.bixolon.mpos.utility.Utility;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.Test;

/** TripleDes decrypts hex text of a 3DES-ECB ciphertext; the hex comes from the Utility helpers. */
public class TripleDesDecryptTest {

    @Test
    public void decryptsLowerAndUpperCaseHexAndRefusesAShortKey() throws Exception {
        String key = "0123456789abcdefFEDCBA98";
        // The plain text is 24 ASCII bytes, a multiple of the 8-byte block, as NoPadding requires.
        byte[] plain = "track 2;4111111111111111".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes())));
        byte[] secret = cipher.doFinal(plain);

        String lower = Utility.toHexStringNoSpace(secret);
        String upper = Utility.stringToHex(new String(secret, StandardCharsets.ISO_8859_1));
        // toHexString separates bytes with spaces; with the spaces removed it must match the
        // lower-case form.
        assertEquals(lower, Utility.toHexString(secret).replace(" ", ""));
        assertEquals(lower.toUpperCase(), upper);
        assertArrayEquals(plain, TripleDes.decrypt(lower.getBytes(), key));
        assertArrayEquals(plain, TripleDes.decrypt(upper.getBytes(), key));

        assertNull(TripleDes.decrypt(lower.getBytes(), "0123456789abcdef"));
    }
}
