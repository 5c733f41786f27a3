/*
 * Stand-in of the app's shop server, for runs and tests on this machine (not the real server):
 * public key, log in, log out and the user info the main tabs read on start. State in memory;
 * written from the app's callers (LoginActivity, RSAUtils, UserFragment, AccountFragment,
 * InfoFragment, InsiderFragment, SalesmanFragment).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

public class SessionRoutes {

    static void register(ShopServer s) {
        s.get("app/system/publicKey\\.jhtml", SessionRoutes::publicKey);
        s.post("app/login\\.jhtml", SessionRoutes::login);
        s.get("app/logout\\.jhtml", SessionRoutes::logout);
        s.get("logout\\.jhtml", SessionRoutes::logout);
        s.get("app/member/info\\.jhtml", SessionRoutes::memberInfo);
        s.get("app/siteNotice/unread\\.jhtml", SessionRoutes::unreadNotice);
        s.get("supply/info\\.jhtml", SessionRoutes::salesmanInfo);
    }

    /**
     * A new key pair for the session; modulus and exponent as Base64 of their unsigned big-endian
     * bytes (the 1024-bit modulus without toByteArray()'s leading zero byte), which
     * RSAUtils.getPublicKey decodes.
     */
    static Object publicKey(Req r) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        r.session.keyPair = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) r.session.keyPair.getPublic();
        Base64.Encoder base64 = Base64.getEncoder();
        byte[] modulus = key.getModulus().toByteArray();
        return Req.obj("modulus", base64.encodeToString(Arrays.copyOfRange(modulus, 1, modulus.length)),
                "exponent", base64.encodeToString(key.getPublicExponent().toByteArray()));
    }

    /**
     * The plain text of a password the app encrypted with the session's public key
     * (RSA/ECB/PKCS1Padding, Base64), or null when it cannot be decrypted.
     */
    static String decrypt(Req r, String encrypted) {
        if (r.session.keyPair == null || encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, r.session.keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static Object login(Req r) {
        JsonObject user = r.state.find("users", "username", r.param("username"));
        String password = decrypt(r, r.param("password"));
        if (user == null || password == null || !password.equals(user.get("password").getAsString())) {
            throw Req.refuse("用户名或密码错误");
        }
        r.session.userId = user.get("id").getAsLong();
        r.session.flowLoggedIn = false;
        return Req.obj("isSalesman", "salesman".equals(user.get("role").getAsString()));
    }

    static Object logout(Req r) {
        r.session.userId = null;
        r.session.flowLoggedIn = false;
        return new JsonObject();
    }

    /**
     * The member's info; customerBean.insider goes out as JSON text, which the app parses again.
     * aptitudes are left out: the app fetches them from their own endpoint.
     */
    static Object memberInfo(Req r) {
        JsonObject info = Req.pick(r.member(), "logo", "username", "email", "customerBean");
        JsonObject customer = info.getAsJsonObject("customerBean");
        customer.addProperty("insider", customer.get("insider").toString());
        return info;
    }

    /**
     * {count} of the site notices the user has neither read nor deleted; 0 when anonymous.
     */
    static Object unreadNotice(Req r) {
        int count = 0;
        JsonObject user = r.userOrNull();
        if (user != null) {
            for (JsonElement e : r.state.list("siteNotices")) {
                JsonObject notice = e.getAsJsonObject();
                if (!notice.getAsJsonArray("readBy").contains(user.get("id"))
                        && !notice.getAsJsonArray("deletedBy").contains(user.get("id"))) {
                    count++;
                }
            }
        }
        return Req.obj("count", count);
    }

    static Object salesmanInfo(Req r) {
        return Req.pick(r.salesman(), "name", "flowStartDate", "flowEndDate");
    }
}
