// Stands in for the host's class of this name: turns bytes into text and back (Base64), so a
// binary configuration can travel as a string.
package com.hp.nis.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TextEncoder {
    public static String byteArrayToLineEncodedString(byte[] bytes, int lineLength) {
        String text = byteArrayToEncodedString(bytes);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += lineLength) {
            sb.append(text, i, Math.min(text.length(), i + lineLength)).append('\n');
        }
        return sb.toString();
    }

    public static byte[] lineEncodedStringToByteArray(String text) {
        return encodedStringToByteArray(text);
    }

    public static String byteArrayToEncodedString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Characters outside the Base64 alphabet, such as line breaks, are skipped. */
    public static byte[] encodedStringToByteArray(String text) {
        return Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
