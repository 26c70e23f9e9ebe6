// Stand-in for the host's crypter: AES-GCM keyed by the setting CryptKey, texts as Base64.
package luiserver;

import LuiExceptionMsg.LuiException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LuiCrypter {
    private final SecretKeySpec key;

    public LuiCrypter(String keyText) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String encrypt(String text) throws LuiException {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] e = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + e.length).put(iv).put(e).array());
        } catch (GeneralSecurityException ex) {
            throw new LuiException(ex.getMessage(), "", "", "", ex, "", null);
        }
    }

    public String decrypt(String text) throws LuiException {
        try {
            byte[] d = Base64.getDecoder().decode(text);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, d, 0, 12));
            return new String(c.doFinal(d, 12, d.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new LuiException(ex.getMessage(), "", "", "", ex, "", null);
        }
    }
}
