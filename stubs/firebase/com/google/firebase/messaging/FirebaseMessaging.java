// Stand-in for Firebase Cloud Messaging, whose push service can't be had here (it needs Google
// Play services and the maker's Firebase project). It only hands out this install's device token:
// a random one made on first use and kept in the app's own preferences, as a real token lasts
// until the app is reinstalled. No push message is ever delivered.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging_stub", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "stub-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }
}
