// Stand-in for the Intercom support-chat SDK: the client keeps its user, launcher and unread-message
// state in memory.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    public enum Visibility {
        VISIBLE,
        GONE
    }

    private static Intercom client;

    final Application application;
    final String apiKey;
    final String appId;
    String userHash;
    String userId;
    boolean registered;
    final Map<String, Object> userAttributes = new HashMap<>();
    public Visibility launcherVisibility = Visibility.GONE;
    int bottomPadding;
    String pushToken;
    int unreadConversationCount;
    final List<UnreadConversationCountListener> unreadListeners = new ArrayList<>();
    final List<String> loggedEvents = new ArrayList<>();

    Intercom(Application application, String apiKey, String appId) {
        this.application = application;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(application, apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize has not been called.");
        }
        return client;
    }

    public synchronized void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userId = registration.userId;
        registered = true;
    }

    public synchronized void registerUnidentifiedUser() {
        userId = null;
        registered = true;
    }

    public synchronized void updateUser(UserAttributes attributes) {
        userAttributes.putAll(attributes.attributes);
    }

    public synchronized void logEvent(String name) {
        loggedEvents.add(name);
    }

    public synchronized int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    public synchronized void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.add(listener);
    }

    public synchronized void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        unreadListeners.remove(listener);
    }

    /** Opening the conversation reads it, so nothing is unread any more. */
    public void displayMessageComposer() {
        Log.i("Intercom", "Message composer opened for " + (userId != null ? userId : "an unidentified user"));
        setUnreadConversationCount(0);
    }

    public synchronized void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public synchronized void setBottomPadding(int padding) {
        bottomPadding = padding;
    }

    public void logout() {
        synchronized (this) {
            userHash = null;
            userId = null;
            registered = false;
            userAttributes.clear();
            loggedEvents.clear();
        }
        setUnreadConversationCount(0);
    }

    /** Called by the push client stand-in for each support message pushed to this device. */
    public void pushMessageArrived() {
        setUnreadConversationCount(getUnreadConversationCount() + 1);
    }

    /** Called by the push client stand-in with this device's push token. */
    public synchronized void pushTokenArrived(String token) {
        pushToken = token;
    }

    void setUnreadConversationCount(int count) {
        List<UnreadConversationCountListener> listeners;
        synchronized (this) {
            if (count == unreadConversationCount) {
                return;
            }
            unreadConversationCount = count;
            listeners = new ArrayList<>(unreadListeners);
        }
        for (UnreadConversationCountListener listener : listeners) {
            listener.onCountUpdate(count);
        }
    }
}
