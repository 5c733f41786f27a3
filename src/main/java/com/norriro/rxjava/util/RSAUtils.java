/*
 * Turns a Base64 modulus and exponent into an RSA public key and encrypts with it using PKCS#1
 * v1.5 padding through a Bouncy Castle provider. getPublicKey produces the key that encrypt takes.
 * The String overload wraps the byte version and turns its ciphertext into single-line Base64.
 * Each failure is printed and returned as null rather than thrown, and the String overload passes
 * that null on.
 */
package com.norriro.rxjava.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA公钥加密工具包
 */
public final class RSAUtils {

    /**
     * One provider instance is shared by all calls and passed to getInstance directly, so it need
     * not be registered with Security.
     */
    private static final Provider provider = new BouncyCastleProvider();

    public static RSAPublicKey getPublicKey(String modulusString, String publicExponentString) {
        RSAPublicKey publicKey = null ;
        try {
            // Signum 1 makes the decoded bytes a non-negative number even when the first byte has
            // its high bit set.
            BigInteger e = new BigInteger(1, Base64.decode(publicExponentString, Base64.DEFAULT));
            BigInteger modulus=new BigInteger(1, Base64.decode(modulusString, Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", provider);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, e);
            publicKey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
        }catch (Exception e) {
            e.printStackTrace();
            return null ;
        }
        return publicKey;
    }

    /**
     * 公钥加密
     *
     * @param publicKey
     *            公钥
     * @param plainTextData
     *            明文数据
     * @return 密文，失败时为 null
     */
    public static byte[] encrypt(PublicKey publicKey, byte[] plainTextData) {
        byte[] output = null ;

        try {
            // With RSA, ECB means a single block: plaintext longer than the key size in bytes
            // minus 11 makes doFinal throw, and this method then returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            output = cipher.doFinal(plainTextData);
        } catch (Exception e) {
            e.printStackTrace();
            return null ;
        }
        return output;
    }

    public static String encrypt(PublicKey key, String data) {
        // getBytes uses the platform default charset.
        byte[] encrypt = encrypt(key, data.getBytes());
        if (null == encrypt){
            return null ;
        }
        return Base64.encodeToString(encrypt, Base64.NO_WRAP);
    }
}
