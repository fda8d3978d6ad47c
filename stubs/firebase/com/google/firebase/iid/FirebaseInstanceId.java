/*
 * Stand-in for Firebase (com.google.firebase:firebase-messaging is not served here): only the
 * members this library calls. A token is computed from the app, the sender and the scope, so the
 * same inputs give the same token and other inputs another.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    /**
     * Hashed locally here, unlike Firebase, which fetches the token from its servers.
     */
    public String getToken(String authorizedEntity, String scope) throws NoSuchAlgorithmException {
        String inputs = app.getApplicationContext().getPackageName() + ":" + app.getOptions().getApplicationId()
                + ":" + authorizedEntity + ":" + scope;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(inputs.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
