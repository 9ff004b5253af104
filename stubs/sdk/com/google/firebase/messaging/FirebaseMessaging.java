// Stand-in for Firebase Cloud Messaging: hands out a fixed token, and deliver() hands a push to the app's handler as the service would.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class FirebaseMessaging {
    public static final String TOKEN = "colourdesign-standin-fcm-token";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    /** Delivers a data message to a running handler (e.g. Robolectric.setupService(fcm_message_handler.class)) on the calling thread. */
    public static void deliver(FirebaseMessagingService handler, Map<String, String> data) {
        handler.onMessageReceived(new RemoteMessage(data));
    }
}
