package com.branerix.erpln.util.encryption;

import java.nio.charset.StandardCharsets;

/**
 * The reversible password encoding (cipher 3) used by the baanlogin protocol for user and
 * password, and for the passwords kept in connectionpoints.xml. Each UTF-8 byte is mixed with a
 * rolling mask and written as two lower-case hex digits, so the result is plain ASCII and twice as
 * long as the input's byte count. It hides a password from a casual reader; it is no protection.
 */
public final class PasswordEncryption
{
    private static final byte[] MASK = {0x5b, 0x13, 0x6e, 0x29, 0x44, 0x71, 0x0d, 0x3a};

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private PasswordEncryption()
    {
    }

    public static String getEncryptionPassword(String iPassword)
    {
        byte[] bytes = iPassword.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            int value = (bytes[i] ^ mask(i)) & 0xff;
            sb.append(HEX[value >> 4]).append(HEX[value & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reverses getEncryptionPassword. Text that is not in the encoded form is returned as it is.
     */
    public static String getDecryptionPassword(String iEncrypted)
    {
        int length = iEncrypted.length();
        if (length % 2 != 0)
        {
            return iEncrypted;
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int high = Character.digit(iEncrypted.charAt(2 * i), 16);
            int low = Character.digit(iEncrypted.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                return iEncrypted;
            }
            bytes[i] = (byte) (((high << 4) | low) ^ mask(i));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int mask(int iIndex)
    {
        return MASK[iIndex % MASK.length] ^ (iIndex * 31);
    }
}
