/*
 * Runs one PubNub client and turns its messages into in-app notifications for registered handlers.
 * The constructor configures the client and attaches a listener; each message is parsed from JSON
 * into an InAppNotification, a NEW_ROCKETCHAT_MESSAGE first raises the current user's unread
 * count, and the notification then goes to every handler in registration order.
 * subscribeToUserChannel needs InMemoryCache.currentUser to be set, because the channel name is
 * built from that user's ID.
 */
package com.belsatro.pubnub;

import android.util.Log;

import com.belsatro.models.InAppNotification;
import com.belsatro.util.InMemoryCache;
import com.google.gson.Gson;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PubnubHelper {
  public static PubnubHelper instance;
  public PubNub pubNub;

  /**
   * A copy-on-write list lets addHandler run while a message is being dispatched; the dispatch
   * loop walks a snapshot taken when it starts.
   */
  public List<IPubnubHandler> handlers = new CopyOnWriteArrayList<>();

  /**
   * The first call builds the client, so the listener is attached once per created instance.
   */
  public static PubnubHelper getInstance() {
    if (instance == null) {
      instance = new PubnubHelper();
    }

    return instance;
  }

  public PubnubHelper() {
    PNConfiguration pnConfiguration = new PNConfiguration();
    pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
    // The system property "belsatro.pubnub.origin" points a run at another host:port over plain HTTP.
    String origin = System.getProperty("belsatro.pubnub.origin");
    if (origin != null) {
      pnConfiguration.setOrigin(origin);
      pnConfiguration.setSecure(false);
    }

    pubNub = new PubNub(pnConfiguration);

    pubNub.addListener(
        new SubscribeCallback() {
          @Override
          public void status(PubNub pn, PNStatus status) {}

          @Override
          public void presence(PubNub pn, PNPresenceEventResult presence) {}

          @Override
          public void signal(PubNub pn, PNSignalResult signal) {}

          @Override
          public void user(PubNub pn, PNUserResult user) {}

          @Override
          public void space(PubNub pn, PNSpaceResult space) {}

          @Override
          public void membership(PubNub pn, PNMembershipResult membership) {}

          @Override
          public void messageAction(PubNub pn, PNMessageActionResult messageAction) {}

          @Override
          public void message(PubNub pubnub, PNMessageResult message) {
            Log.d("ax", message.getMessage().toString());

            // With no handlers the message is dropped before parsing, so the unread count is not
            // raised either.
            if (handlers.size() == 0) {
              return;
            }

            try {
              Gson gson = new Gson();
              InAppNotification notif =
                  gson.fromJson(message.getMessage().toString(), InAppNotification.class);

              if (notif.type.equals("NEW_ROCKETCHAT_MESSAGE")) {
                if (InMemoryCache.currentUser == null) {
                  // Without a signed-in user a chat notification is neither counted nor passed to
                  // handlers.
                  return;
                }

                // incrementUnreadRocketChatCount treats a null organization as the user's default
                // organization.
                InMemoryCache.currentUser.incrementUnreadRocketChatCount(notif.organizationID);
              }

              for (IPubnubHandler handler : PubnubHelper.this.handlers) {
                handler.handleNotification(notif);
              }
            } catch (Exception e) {
              Log.e("ax", "error handling pubnub message" + message.getMessage(), e);
            }
          }
        });
  }

  public void subscribeToUserChannel() {
    if (InMemoryCache.currentUser == null) {
      return;
    }

    // For user ID 17 the channel is "User|17"; withPresence also subscribes to its presence
    // events, which the listener ignores.
    String channelName = "User|" + InMemoryCache.currentUser.id;
    pubNub.subscribe().channels(Arrays.asList(channelName)).withPresence().execute();
  }

  public void addHandler(IPubnubHandler handler) {
    // Duplicates are detected with equals, so registering the same handler twice keeps one entry.
    if (this.handlers.contains(handler)) {
      return;
    }

    this.handlers.add(handler);
  }
}
