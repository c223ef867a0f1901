/*
 * Handles push messages by their data keys. A "sync" key refreshes requests from the server. A
 * "campaign" key stores campaign details and shows a notification that opens MainActivity. Both
 * keys may appear in one message and are handled in turn. Each new push token is registered with
 * the server.
 */
package cz.melletro.flowerchecker;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;

import java.util.Map;

public class FlowerCheckerFirebaseMessagingService extends FirebaseMessagingService {

    public static String deviceIdSentKey = "deviceIDSent";
    public static String deviceIdKey = "deviceID";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Here we process all incoming Firebase Cloud Messaging messages

        Map<String, String> messageData = message.getData();

        if (messageData.containsKey("sync")) {
            FlowerApiClient server = new FlowerApiClient(this);
            RequestDatabase db = new RequestDatabase(this);
            String type = messageData.get("sync");

            // For any other sync type nothing is refreshed, but the database is still opened and
            // closed.
            if (type.equals("all") || type.equals("resolved") || type.equals("unresolved") || type.equals("chat")) {
                if (messageData.containsKey("request_id")) {
                    // With a request_id, only that request is refreshed, and only if it exists
                    // locally.
                    Request request = db.getRequestByServerIdText(messageData.get("request_id"));
                    if (request != null) {
                        server.refreshRequest(request);
                    }
                } else {
                    server.refreshRequests(db.getActiveRequests());
                }
            }

            db.close();
        }

        if (messageData.containsKey("campaign")) {
            SharedPreferences appPrefs = getSharedPreferences("campaign", MODE_PRIVATE);
            SharedPreferences.Editor edit = appPrefs.edit();

            String products = messageData.get("products");
            edit.putString("products", products);
            // "until" arrives in seconds and is stored in milliseconds, e.g. 90 becomes 90000. It
            // must be present and numeric for the parse to succeed.
            edit.putLong("until", Long.valueOf(messageData.get("until")) * 1000);

            // The image is optional. Without one, an image stored by an earlier campaign stays in
            // place.
            if (messageData.containsKey("image"))
                edit.putString("image", messageData.get("image"));

            edit.apply();

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("campaign", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each newer
            // campaign updates its extras instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AppUtils.showRequestNotification(this,
                    messageData.get("notification_title"),
                    messageData.get("notification_message"),
                    pendingIntent);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FlowerApiClient.registerDevice(getApplicationContext(), token);
    }
}
