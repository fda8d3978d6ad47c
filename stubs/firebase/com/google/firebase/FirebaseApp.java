/*
 * Stand-in for Firebase (com.google.firebase:firebase-messaging is not served here): only the
 * members this library calls. An app holds its context and options.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Name is ignored; Firebase registers apps by name.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        return new FirebaseApp(context.getApplicationContext(), options);
    }

    public Context getApplicationContext() {
        return context;
    }


    public FirebaseOptions getOptions() {
        return options;
    }
}
