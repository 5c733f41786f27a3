/*
 * Builds an RSA public key from a Base64 modulus and exponent, then encrypts data with it using
 * BouncyCastle's RSA/ECB/PKCS1Padding. Each method catches its own failures, prints them and
 * returns null. The String overload passes that null on instead of encoding it.
 */
package com.norriro.b2b.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class RSAUtils
{
    private static final Provider provider = new BouncyCastleProvider();

    public static RSAPublicKey getPublicKey(String modulus, String exponent)
    {
        RSAPublicKey key = null;
        try
        {
            // Signum 1 reads the decoded bytes as an unsigned magnitude, so a leading byte with
            // its top bit set does not give a negative value.
            BigInteger modulusValue = new BigInteger(1, Base64.decode(modulus,
                    Base64.DEFAULT));
            BigInteger exponentValue = new BigInteger(1, Base64.decode(exponent,
                    Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusValue, exponentValue);
            key = (RSAPublicKey) keyFactory.generatePublic(keySpec);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return key;
    }

    public static byte[] encrypt(PublicKey key, byte[] text)
    {
        byte[] result = null;
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding accepts at most the key size in bytes minus 11, for example 245
            // bytes for a 2048-bit key; longer input throws and comes back as null.
            result = cipher.doFinal(text);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String encrypt(PublicKey key, String text)
    {
        // getBytes() uses the platform default charset, and the ciphertext comes back as
        // single-line Base64.
        byte[] result = encrypt(key, text.getBytes());
        return result == null ? null : Base64.encodeToString(result,
                Base64.NO_WRAP);
    }
}
