/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry here serves.
 * It holds the members that the app calls: getInstance() and getToken(). The push token is made at random for this
 * app instance and handed out by a completed Task of the served play-services-tasks; no message is ever received.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // The task is complete at once here, unlike Firebase, whose token task may finish later or
        // fail.
        return Tasks.forResult(token);
    }
}
