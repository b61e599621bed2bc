// Stand-in for Firebase Cloud Messaging: topic subscriptions live on Google's servers. It keeps the set
// of topics the app is subscribed to and logs each change.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.TreeSet;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Any topic string is kept here. Firebase throws IllegalArgumentException for names
        // outside its allowed topic format.
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed " + topic);
        return new Task<>(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribed " + topic);
        return new Task<>(null);
    }

    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
