package coil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.amazonaws.util.IOUtils;
import com.belsatro.api.Api;
import com.belsatro.api.ApiCallback;
import com.belsatro.api.responseobjects.CreateVideoCallResponse;
import com.belsatro.api.responseobjects.EmptyResponse;
import com.belsatro.api.responseobjects.EventStatusResponse;
import com.belsatro.models.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import coil.request.ImageRequest;

import io.intercom.android.sdk.Intercom;

/**
 * Image request listener; NONE ignores every request. DefaultImpls holds the app's shared API and
 * file helpers.
 */
public interface EventListener {

    EventListener NONE = new EventListener() {
    };

    interface Factory {
        EventListener create(ImageRequest imageRequest);
    }

    final class DefaultImpls {

        /**
         * Starts a video call on the event; the answer carries the room token.
         */
        public static void a(long eventId, ApiCallback<CreateVideoCallResponse> callback) {
            Api.instance.post("/events/" + eventId + "/video_calls/", null, CreateVideoCallResponse.class, callback);
        }

        /**
         * Sends the status under the names Event.getStatus reads back.
         */
        public static void a(long eventId, Event.EventStatus status, ApiCallback<EventStatusResponse> callback) {
            String value = "checkout";
            if (status == Event.EventStatus.ACTIVE) {
                value = "checkin";
            } else if (status == Event.EventStatus.COMPLETE) {
                value = "checkout_complete";
            }
            Map<String, Object> params = new HashMap<>();
            params.put("status", value);
            Api.instance.post("/events/" + eventId + "/status/", params, EventStatusResponse.class, callback);
        }

        /**
         * Copies the picked content into the cache dir under its display name, so the extension
         * still tells the content type. Returns the copy's path, or null if it can't be read.
         */
        public static String a(Context context, Uri uri) {
            String name = null;
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
            }
            if (name == null) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                name = "media" + (ext != null ? "." + ext : "");
            }
            // One folder per copy, so picks with the same name don't overwrite each other.
            File dir = new File(context.getCacheDir(), "picked" + System.nanoTime());
            dir.mkdirs();
            File file = new File(dir, new File(name).getName());
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            } catch (Exception e) {
                return null;
            }
            return file.getAbsolutePath();
        }

        /**
         * Unregisters the push token. The callback, when given, hears success and error alike.
         */
        public static void a(String pushToken, ApiCallback callback) {
            Map<String, Object> params = new HashMap<>();
            params.put("token", pushToken);
            Api.instance.post("/users/me/push_tokens/remove/", params, EmptyResponse.class, callback);
        }

        /**
         * Registers the push token; the answer is not read.
         */
        public static void d(String pushToken) {
            Map<String, Object> params = new HashMap<>();
            params.put("token", pushToken);
            Api.instance.post("/users/me/push_tokens/", params, null, null);
        }

        /**
         * Records a usage event.
         */
        public static void i(String name) {
            Intercom.client().logEvent(name);
        }
    }
}
