/*
 * Checks Security.verifyPurchase with a fresh RSA key pair: a SHA1withRSA signature over the UTF-8
 * JSON verifies, while altered JSON, or a signature that is empty or not valid Base64, gives
 * false.
 */
package com.elbevio.tossboss2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

public class SecurityTest {
    @Test
    public void acceptsOnlyTheSignedPurchase() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        String json = "{\"productId\":\"hmutyb00001\",\"purchaseState\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(publicKey, json, signature));
        // Replacing every '1' alters both the productId and the purchaseState, so the signed bytes
        // no longer match.
        assertFalse(Security.verifyPurchase(publicKey, json.replace('1', '2'), signature));
        assertFalse(Security.verifyPurchase(publicKey, json, "not base64!"));
        // Bad signatures return false rather than throwing.
        assertFalse(Security.verifyPurchase(publicKey, json, ""));
    }
}
