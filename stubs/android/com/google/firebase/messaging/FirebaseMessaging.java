// Stand-in for Firebase messaging's FirebaseMessaging (its push server can't be had here):
// getToken() hands back a completed Task holding this device's token, made once and kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
