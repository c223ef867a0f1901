/*
 * Runs all HTTP traffic between the app and its server through a Volley queue: uploading requests
 * and extra photos, polling for answers, sending conversation messages, accepting answers, buying
 * credits, verifying users and downloading past requests. Each public method builds a URL from
 * getServerUrl, queues a request and returns at once, and an anonymous listener handles the reply
 * later, so results reach callers through callbacks rather than return values. Replies are written
 * into Request and Message objects and saved through storeRequest and storeMessage, which go
 * through the MainActivity while it is active and through a short-lived DBManager otherwise. The
 * mainActivity reference is static, so every instance shares it; the constructors set it,
 * unregister clears it, and each UI call is guarded by isActivityActive. Failed requests end in
 * handleError, which treats connection problems apart from other errors.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import cz.melletro.flowerchecker.model.DBManager;
import cz.melletro.flowerchecker.model.Message;
import cz.melletro.flowerchecker.model.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance creates its own Volley queue in its constructor, and every method called on that
 * instance queues its requests there.
 */
public class Backend {

    /**
     * Passed as both dimensions to Utils.decodeSampledBitmap when building upload bodies;
     * largeSize applies unless the upload_small_photo preference is true, and then smallSize is
     * used.
     */
    private static int largeSize = 1200;
    private static int smallSize = 600;

    /** Context for accessing DB manager */
    private Context context = null;

    /**
     * Static, so it is shared by every Backend: a second constructor call replaces it for all
     * instances, and unregister on any instance clears it for all of them.
     */
    private static MainActivity mainActivity = null;

    /**
     * Created once per instance in the constructor; every instance method except saveDeviceId
     * queues its requests here.
     */
    private final RequestQueue requestQueue;

    /**
     * Sets the shared activity reference unconditionally and uses the activity as the context for
     * preferences, DB access and the queue.
     */
    public Backend(MainActivity mainActivity) {
        Backend.mainActivity = mainActivity;
        context = (Context)mainActivity;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     *
     * @param context Context for accessing DB manager
     */
    public Backend(Context context) {
        // Only a MainActivity context replaces the shared reference; any other context leaves
        // whatever activity an earlier constructor stored in place.
        if(context instanceof MainActivity) {
            Backend.mainActivity = (MainActivity)context;
        }
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Responses arrive after an unknown delay, so each callback checks this before touching the
     * activity; it is false after unregister or once the activity is finishing.
     */
    private boolean isActivityActive() {
        return mainActivity != null && !mainActivity.isFinishing();
    }

    /**
     * Clears only the static activity reference; requests already queued still run, and their
     * callbacks then fall back to the database and skip UI updates.
     */
    public void unregister() {
        mainActivity = null;
    }

    /**
     * Both base URLs end in a slash so callers can append relative paths; the developer one is
     * picked when Utils.useDeveloperServer returns true for this context.
     */
    static String getServerUrl(Context context) {
        if(Utils.useDeveloperServer(context)) {
            return "https://api.backend.example:445/";
        } else {
            return "https://api.backend.example:443/";
        }
    }


    /**
     * Either finishes a stored purchase or fetches the user record; in both branches the JSON
     * reply reaches mainActivity.processUser, because buyCredits hands its reply to processUser as
     * well.
     */
    public void getUserInfo(@NonNull String userID){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String pendingRequestParams = sharedPref.getString("PENDING_REQUEST_KEY", null);
        // A non-null PENDING_REQUEST_KEY holds the query string of a purchase that has not been
        // confirmed yet; buyCredits removes the key once the server accepts it, so later calls
        // take the plain lookup branch.
        if(pendingRequestParams != null) {
            buyCredits(userID, pendingRequestParams);
        } else {
            // User doesn't have pending request
            if(isActivityActive()) {
                // Turns the loading indicator on; both the success and error listeners below turn
                // it off again, provided the activity is still active when they run.
                mainActivity.creditsAreLoading(true);
            }
            // When no device ID has been saved in the user preferences, the deviceid parameter is
            // sent as an empty string.
            String request = getServerUrl(context) + String.format("api/user/%s?platform=android&version=%s&deviceid=%s",
                    userID , Utils.getAppVersion(context), context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_PREF_KEY,""));
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleUserResponse(response);
                        }

                        // Skips processUser entirely when the activity has gone, so a reply that
                        // arrives after unregister is dropped.
                        public void handleUserResponse(JSONObject response) {
                            if(isActivityActive()) {
                                mainActivity.processUser(response);
                                mainActivity.creditsAreLoading(false);
                            }
                        }
                    }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // Stops the indicator before reporting, so a failed lookup never
                            // leaves it spinning.
                            if(isActivityActive()) mainActivity.creditsAreLoading(false);
                            handleError(error);
                        }
                    });

            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Saves the device ID locally and, when a userID is already stored, reports it to the server
     * through the user-info endpoint; the sent flag tracks whether that report has succeeded.
     */
    static void saveDeviceId(Context context, String deviceId) {
        final SharedPreferences userPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        final SharedPreferences.Editor userEditor = userPreferences.edit();
        userEditor.putString(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_PREF_KEY, deviceId);
        // Reset to false on every new ID, so the flag turns true only after this particular ID has
        // reached the server.
        userEditor.putBoolean(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_SENT_PREF_KEY, false);
        userEditor.apply();
        // With no userID saved (the user has not been verified yet), the ID is only stored;
        // verifyUser and getUserInfo send the saved ID later through their deviceid parameters.
        if(userPreferences.contains("userID")) {
            final String userID = userPreferences.getString("userID", null);
            String request = getServerUrl(context) + String.format("api/user/%s?platform=android&version=%s&deviceid=%s",
                    userID , Utils.getAppVersion(context), deviceId);
            // This method is static and has no instance queue, so it creates its own and stops it
            // once the answer is in.
            final RequestQueue queue = Volley.newRequestQueue(context);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleDeviceResponse(response);
                            // Stopped only after the reply has been handled, since this queue
                            // serves just this one request.
                            queue.stop();
                        }

                        // Reuses the editor created above; apply writes asynchronously, so the
                        // flag may reach disk slightly after the callback returns.
                        public void handleDeviceResponse(JSONObject response) {
                            // remember device ID was sent
                            userEditor.putBoolean(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_SENT_PREF_KEY, true).apply();
                        }
                    }, new Response.ErrorListener(){
                        // Ignore errors
                        @Override
                        public void onErrorResponse(VolleyError error){
                            // Failures are ignored here, so the sent flag stays false.
                            queue.stop();
                        }
                    });
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * POSTs the question, its metadata and every image as form fields to the upload endpoint, then
     * records the server's requestId and accessHash on the request; later calls such as
     * refreshRequests, uploadExtraPhoto and sendMessage depend on that access hash.
     */
    public void uploadRequest(@NonNull Request plantRequest, @NonNull String userID) {

        String url = Backend.getServerUrl(context) + "upload";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleUploadResponse(response);
                    }

                    public void handleUploadResponse(String response) {
                        try {
                            JSONObject reader = new JSONObject(new JSONTokener(response));
                            // State 1 is the value updateRequestFromJson also assigns for a
                            // pending status, and it is the state whose move to resolved or
                            // unresolved triggers a notification there.
                            plantRequest.setState(1);
                            // The server returns requestId as a JSON string, so it is read with
                            // getString and then parsed into an integer.
                            plantRequest.setServerId(Integer.valueOf(reader.getString("requestId")));
                            plantRequest.setAccessHash(reader.getString("accessHash"));
                            // The creation time comes from the device clock in milliseconds, not
                            // from the server's reply.
                            plantRequest.setCreated(System.currentTimeMillis());
                            storeRequest(plantRequest);
                            if(isActivityActive()) mainActivity.requestUploaded(plantRequest);
                            Utils.logAction(context, "request", "uploaded");
                        } catch (JSONException e) {
                            // A reply that is not the expected JSON counts as a failed upload: the
                            // request goes back to state 0 and is saved, just as in the error
                            // listener, and the raw body is logged for diagnosis.
                            Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                            plantRequest.setState(0);
                            storeRequest(plantRequest);
                            Crashlytics.log("Response: " + response);
                            Crashlytics.logException(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                // State 0 marks the request as not uploaded; it is saved so the change persists
                // even when no activity is active.
                plantRequest.setState(0);
                storeRequest(plantRequest);
                Utils.logAction(context, "request", "upload_fail");
                handleError(error);
            }
        }) {
            // Volley builds the request body from this map, so the images are decoded and encoded
            // only when the request is sent, not when uploadRequest is called.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to file upload URL
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // With the test_requests preference on, the source field becomes test instead of
                // mobile.
                final boolean testMode = settings.getBoolean("test_requests",false);
                params.put("source", testMode ? "test" : "mobile");
                params.put("usermail", userID);
                params.put("question", plantRequest.getQuestion());
                params.put("deviceid", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_PREF_KEY, ""));
                params.put("platform", "android");
                params.put("plant_type", String.valueOf(plantRequest.getPlantType()));
                params.put("versionCode", String.valueOf(Utils.getAppVersion(context)));
                // The gps and gpsprecision fields are included only when set, so the server may
                // receive neither, one or both.
                if(plantRequest.getGps() != null) {
                    params.put("gps", plantRequest.getGps());
                }
                if(plantRequest.getGpsPrecision() != null) {
                    params.put("gpsprecision", plantRequest.getGpsPrecision());
                }
                // Image fields are numbered from 1 in list order: three paths give file1, file2
                // and file3, and an empty image list sends no file fields at all.
                int i = 0;
                for (String path : plantRequest.getImages()) {
                    int size;
                    // The preference is read again for each image, but because the settings object
                    // does not change between iterations, all images in one upload use the same
                    // size.
                    if (settings.getBoolean("upload_small_photo", false)) {
                        size = smallSize;
                    } else {
                        size = largeSize;
                    }
                    Bitmap bitmap = Utils.decodeSampledBitmap(path, size, size);
                    params.put("file" + (i + 1), Utils.getStringImage(bitmap, path));
                    i++;
                }
                return params;
            }

        };
        // Sets a 30-second timeout, zero retries and a backoff multiplier of 1, so a timed-out
        // upload is reported as failed and is not sent a second time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));

        // Add the request to the Request Queue
        requestQueue.add(stringRequest);
    }

    /**
     * Sends a single photo for a request that already has an access hash; if the upload fails, the
     * path is removed from the request's image list and the change is saved.
     */
    public void uploadExtraPhoto(@NonNull Request plantRequest, @NonNull final String path) {

        String url = Backend.getServerUrl(context) + String.format("api2/extraphoto/%s", plantRequest.getAccessHash());

        // This toast is shown immediately, before the request is even queued; the result is
        // reported by a second toast from one of the listeners.
        Toast.makeText(context ,R.string.extra_photo_uploading, Toast.LENGTH_SHORT).show();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleExtraPhotoResponse(response);
                    }

                    public void handleExtraPhotoResponse(String response) {
                        Toast.makeText(context, R.string.extra_photo_uploaded, Toast.LENGTH_SHORT).show();
                        Utils.logAction(context, "request", "extra_photo_uploaded");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.extra_photo_upload_fail, Toast.LENGTH_SHORT).show();
                // Removes every entry equal to path, not only the first, and then saves, so the
                // stored image list keeps the photo only if the upload succeeded.
                final Iterator<String> iter = plantRequest.getImages().listIterator();
                while (iter.hasNext()) {
                    if (iter.next().equals(path)) {
                        iter.remove();
                    }
                }
                storeRequest(plantRequest);
                handleError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to file upload URL
                Map<String, String> params = new HashMap<>();
                int size;
                // The size choice follows the same preference rule as in uploadRequest.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_small_photo",false)) {
                    size = smallSize;
                } else {
                    size = largeSize;
                }
                Bitmap bitmap = Utils.decodeSampledBitmap(path, size, size);
                params.put("file", Utils.getStringImage(bitmap, path));
                return params;
            }

        };
        // Uses the same 30-second timeout with no retries as uploadRequest.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));

        // Add the request to the Request Queue
        requestQueue.add(stringRequest);

    }

    /**
     * Tells the server, by access hash, that the request was deleted; success needs no handling,
     * and failures are only reported through handleError.
     */
    public void informDeletedRequest(@NonNull final Request request) {

        String url = Backend.getServerUrl(context) + String.format("api/req/%s/deleted", request.getAccessHash());

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(
                com.android.volley.Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleDeletedResponse(response);
                    }

                    // The body is ignored; the call matters only for its effect on the server.
                    public void handleDeletedResponse(String response) {}
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
            }
        });

        // Add the request to the Request Queue
        requestQueue.add(stringRequest);

    }

    /**
     * Convenience overload with no pull-to-refresh widget to stop.
     */
    public void refreshRequests(@NonNull final List<Request> requests) {
        refreshRequests(requests, null);
    }

    public void refreshRequests(@NonNull final List<Request> requests, final SwipeRefreshLayout refreshLayout) {
        // An empty list sends nothing, but the refresh spinner is still stopped so the UI does not
        // keep waiting.
        if (requests.size() == 0) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        } else {

            List<String> hashes = new LinkedList<String>();
            for (Request r : requests) {
                hashes.add(r.getAccessHash());
            }
            // All access hashes go into one path segment joined by semicolons, so requests with
            // hashes ab and cd are fetched with api2/reqs/ab;cd in a single call.
            String request = getServerUrl(context) + String.format("api2/reqs/%s", TextUtils.join(";", hashes) );
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleRefreshResponse(response);
                        }

                        public void handleRefreshResponse(JSONObject response) {
                            try {
                                for (Request r : requests) {
                                    // The reply is keyed by access hash; a request whose hash is
                                    // missing, or whose value is not an object, is skipped and
                                    // keeps its stored data.
                                    if(response.has(r.getAccessHash()) && response.get(r.getAccessHash()) instanceof JSONObject) {
                                        updateRequestFromJson(response.getJSONObject(r.getAccessHash()), r);
                                    }
                                }
                                // A JSONException from any request aborts the loop, so requests
                                // after the bad one are not updated and this notification call is
                                // skipped.
                                Utils.sendStackNotificationIfNeeded(context);
                            } catch (JSONException e) {
                                Crashlytics.log("Response: " + response);
                                Crashlytics.logException(e);
                            }
                            // These steps sit outside the try, so the spinner stops and the list
                            // redraws even when parsing failed partway through.
                            if(refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                            if(isActivityActive()) mainActivity.updateRequests();
                        }
                    }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error){
                            if(refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                            handleError(error);
                        }
                    });
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Wraps the single request in a list so it follows the same path as a batch refresh.
     */
    public void refreshRequest(@NonNull final Request request) {

        final List<Request> list = new LinkedList<Request>();
        list.add(request);
        refreshRequests(list);
    }

    /**
     * Save or update given request via the activity or in local DB
     * @param request Request to be updated
     */
    private void storeRequest(Request request) {
        // While the activity is active it is handed the request; otherwise a DBManager is opened
        // for this one update and closed straight after.
        if(isActivityActive()) {
            mainActivity.saveRequest(request);
        } else {
            DBManager dbManager = new DBManager(context);
            dbManager.updateRequest(request);
            dbManager.close();
        }
    }

    /**
     * Store message via the activity or in local DB
     * @param message Message object to be stored
     * @return True if message was stored
     */
    private boolean storeMessage(Message message) {
        boolean messageStored;
        // The result reports whether the message was actually inserted; storeConversation uses it
        // to decide whether a message counts as new.
        if(isActivityActive()) {
            messageStored = mainActivity.saveMessage(message);
        } else {
            DBManager dbManager = new DBManager(context);
            messageStored = dbManager.insertMessage(message);
            dbManager.close();
        }
        return messageStored;
    }

    /**
     * Copies the server's fields into r, stores any conversation messages, derives the new state
     * from status and user_response, and finally saves r; getString, getLong and getInt throw
     * JSONException when a key is missing, which stops the update before anything is saved.
     */
    private void updateRequestFromJson(JSONObject request, Request r) throws JSONException {
        r.setAnswer(request.getString("answer"));
        r.setNote(request.getString("note"));
        r.setUpdated(request.getLong("updated"));
        r.setAnswerHash(request.getString("answerhash"));
        r.setUrl(request.getString("url"));
        r.setStructuredAnswer(request.getString("structuredanswer"));
        if (request.has("conversation")) {
            JSONArray conversation = request.getJSONArray("conversation");
            storeConversation(conversation, r);
        }
        // Sureness may be null on the server, and a null value leaves the stored sureness
        // unchanged.
        if (!request.isNull("sureness")) {
            r.setSureness(request.getInt("sureness"));
        }
        r.setBotanistName(request.getString("botanistname"));
        r.setSeenCount(request.getInt("seencount"));
        final String status = request.getString("status");
        // The status checks run in order and each reads the state left by the previous one, so the
        // resolved and unresolved branches notify only when the request was in state 1 just
        // before.
        if (status.equals("pending")) {
            r.setState(1);
        }
        if (status.equals("resolved")) {
            // Only a move out of state 1 posts a notification; a request already in state 2 that
            // comes back resolved again is not reported twice.
            if (r.getState() == 1) {
                Utils.notifyRequest(context, r, R.string.notification_request_resolved);
                Utils.logAction(context, "request", "resolved");
            }
            r.setState(2);
        }
        if (status.equals("unresolved")) {
            if (r.getState() == 1) {
                Utils.notifyRequest(context, r, R.string.notification_request_unresolved);
                Utils.logAction(context, "request", "unresolved");
            }
            r.setState(5);
            // For an unresolved request, the note read earlier is replaced by the server's
            // unresolvedreason.
            r.setNote(request.getString("unresolvedreason"));
        }
        // Checked last, so a user_response of yes sets state 3 whatever the status was; a request
        // resolved and accepted in one reply still notifies first and then ends in state 3.
        if (request.getString("user_response").equals("yes")) {
            r.setState(3);
        }
        // Saving happens only after every field has been read, so a missing key leaves the stored
        // copy untouched.
        storeRequest(r);
    }

    /**
     * Offers each conversation entry to storeMessage and posts one notification if at least one
     * new message from someone other than the user was actually inserted; the activity is told to
     * refresh the conversation in any case.
     */
    private void storeConversation(JSONArray conversation, Request request) throws JSONException {
        boolean isNewMessage = false;
        for (int j = 0; j < conversation.length(); j++) {
            final JSONObject conversationItem = conversation.getJSONObject(j);
            final Message m = new Message();
            m.setRequestAccessHash(request.getAccessHash());
            m.setTimestamp(conversationItem.getLong("timestamp"));
            m.setText(conversationItem.getString("message"));
            m.setWho(conversationItem.getString("who"));
            // Messages from the user and every message of a request with id 0 are marked seen; for
            // example, a botanist message on a request with id 7 stays unseen.
            if(m.getWho().equals("user") || request.getId() == 0) {
                m.setSeen(true); // do not notify about already read messages and my own in conversation
            }
            // storeMessage is called before the who and id checks, so every entry is offered for
            // storage; only the notification depends on the extra conditions.
            if (storeMessage(m) && !m.getWho().equals("user") && request.getId() != 0) {
                isNewMessage = true;
            }
        }
        if (isNewMessage) {
            Utils.notifyRequest(context, request, R.string.notification_request_message);
            Utils.sendStackNotificationIfNeeded(context);
        }
        // Runs even when no message was new, so the conversation view refreshes after every sync
        // or send.
        if(isActivityActive()) mainActivity.onMessageUpdate(request);
    }

    /**
     * Reports that the user accepted the answer identified by the request's answer hash; the
     * server replies with the user record, which goes to processUser.
     */
    public void accept(@NonNull final Request plantRequest, String userID) {

        String request = getServerUrl(context) + String.format("api/user/%s/acceptedanswer?response=yes&requesthash=%s&version=%s",
                userID ,plantRequest.getAnswerHash() , Utils.getAppVersion(context));
        if(isActivityActive()) mainActivity.creditsAreLoading(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleAcceptResponse(response);

                    }

                    public void handleAcceptResponse(JSONObject response) {
                        // State 3 is set only after the server confirms, and it is the same value
                        // updateRequestFromJson sets when user_response is yes.
                        plantRequest.setState(3);
                        storeRequest(plantRequest);
                        Utils.logAction(context, "request", "accepted");
                        if(isActivityActive()) {
                            mainActivity.processUser(response);
                            mainActivity.onAcceptRequestSuccess(plantRequest);
                            mainActivity.creditsAreLoading(false);
                        }
                    }
                }, new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // The request's state is not touched on failure; only the activity is
                        // told, so it can restore its own UI.
                        if(isActivityActive()) {
                            mainActivity.onAcceptRequestFail(plantRequest);
                            mainActivity.creditsAreLoading(false);
                        }
                        handleError(error);
                    }
                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends one chat message with GET as a URL parameter; the reply is the full conversation
     * array, which is merged through storeConversation just like during a refresh.
     */
    public void sendMessage(@NonNull final Request plantRequest, String message) {
        if (plantRequest.getAccessHash() == null) {
            Toast.makeText(context, context.getString(R.string.error_missing_access_hash), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // URLEncoder writes spaces as plus signs, so these are turned into %20: hello
                // world is sent as hello%20world, while a literal plus in the message was already
                // encoded as %2B and is not affected.
                String request = getServerUrl(context) + String.format("/api2/req/%s/conversation/add?message=%s", plantRequest.getAccessHash(), URLEncoder.encode(message, "UTF-8").replace("+", "%20"));
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                        (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                handleMessageResponse(response);
                            }

                            public void handleMessageResponse(JSONArray response) {
                                Utils.logAction(context, "request", "message");
                                try {
                                    // Storing the returned conversation also triggers
                                    // onMessageUpdate on the activity, which refreshes the view.
                                    storeConversation(response, plantRequest);
                                } catch (JSONException e) {
                                    Crashlytics.log("Response: " + response);
                                    Crashlytics.logException(e);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(isActivityActive()) mainActivity.onMessageSentFail(plantRequest);
                                handleError(error);
                            }
                        });

                requestQueue.add(jsonArrayRequest);
            } catch (UnsupportedEncodingException e){
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Buy credits
     * @param userID User ID
     * @param parameters URL query parameters (ids, store, etc.)
     */
    public void buyCredits(String userID , final String parameters){
        // The parameters string is appended to the query unchanged, so the caller must supply it
        // already URL-encoded.
        String url = getServerUrl(context) + String.format("api/user/%s/buyPoints?%s", userID , parameters);
        if(isActivityActive()) mainActivity.creditsAreLoading(true);
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBuyResponse(response);
            }

            public void handleBuyResponse(JSONObject response) {
                // The credit amount is read from the parameters only for logging:
                // store=x&amount=50 logs 50, and a string with no amount field logs 0.
                Matcher m = Pattern.compile("amount=(\\d+)").matcher(parameters);
                int amount = m.find() ? Integer.valueOf(m.group(1)) : 0;
                Utils.logAction(context, "credits", "buy", amount);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // The pending purchase is removed only after a successful reply, so a failed call
                // leaves it for getUserInfo to retry.
                sharedPref.edit().remove("PENDING_REQUEST_KEY").apply();
                if(isActivityActive()) {
                    mainActivity.processUser(response);
                    mainActivity.creditsAreLoading(false);
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                if(isActivityActive()) mainActivity.creditsAreLoading(false);
                handleError(error);
            }
        });
        // Uses a 30-second timeout and no retries, so a purchase call is never resent
        // automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        requestQueue.add(request);
    }


    /**
     * Fetches a JSON message from a fixed plain HTTP address that does not depend on getServerUrl,
     * and shows its message field if there is one; failures of any kind are ignored.
     */
    public void pingFallbackServer() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, "http://fallback.example/error", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleFallbackResponse(response);
                    }

                    public void handleFallbackResponse(JSONObject response) {
                        // A reply without a message field, or one that arrives after the activity
                        // has gone, shows nothing.
                        if (response.has("message") && isActivityActive()) {
                            try {
                                mainActivity.showFallbackMessage(response.getString("message"));
                            } catch (JSONException e) {
                                Crashlytics.log("Response: " + response);
                                Crashlytics.logException(e);
                            }
                        }
                    }
                }, new Response.ErrorListener(){
                    // Ignore errors
                    @Override
                    public void onErrorResponse(VolleyError error){}
                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Fetches all of the user's requests from the server, using a security hash derived from the
     * userID, and saves only those whose server id is not already in the local database; a toast
     * then reports how many were added.
     */
    public void downloadRequest(String userID) {

        String request = getServerUrl(context) + String.format("api2/reqs/all/%s/%s", userID, Utils.getSecurityHash(userID, 0));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, request, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleDownloadResponse(response);
                    }

                    public void handleDownloadResponse(JSONObject response) {
                        DBManager dbManager = new DBManager(context);
                        try {
                            JSONArray jsonRequests = response.getJSONArray("requests");
                            int count = 0;
                            for (int i = 0; i < jsonRequests.length(); i++) {
                                JSONObject jsonRequest = jsonRequests.getJSONObject(i);
                                // check if stored request with this ID already exists, download only new
                                if (dbManager.getRequestByServerId(jsonRequest.getInt("id")) == null) {
                                    JSONArray jsonImages = jsonRequest.getJSONArray("images");
                                    List<String> images = new LinkedList<String>();
                                    for (int j = 0; j < jsonImages.length(); j++) {
                                        images.add(jsonImages.getString(j));
                                    }
                                    Request r = new Request(jsonRequest.getString("question"), jsonRequest.getString("gps"), images);
                                    // The server sends the creation time in seconds, converted
                                    // here to milliseconds: 1500 becomes 1500000.
                                    r.setCreated(jsonRequest.getLong("created") * 1000L);
                                    r.setServerId(jsonRequest.getInt("id"));
                                    r.setAccessHash(jsonRequest.getString("accesshash"));
                                    // The state is set before updateRequestFromJson runs, so it is
                                    // never 1 for a resolved or unresolved request, and downloaded
                                    // requests therefore do not post notifications.
                                    int state = jsonRequest.getString("user_response").equals("yes") ? 3 : 2;
                                    r.setState(state);
                                    // This saves the new request through storeRequest, which may
                                    // open a second DBManager while the one above is still open.
                                    updateRequestFromJson(jsonRequest, r);
                                    count++;
                                }
                            }
                            // A JSONException skips this toast, although requests stored before
                            // the failure remain saved.
                            Toast.makeText(context, String.format(context.getString(R.string.download_ended), count), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Crashlytics.log("Response: " + response);
                            Crashlytics.logException(e);
                        }
                        // Closed outside the try, so the lookup connection is released whether
                        // parsing succeeded or not.
                        dbManager.close();
                        if(isActivityActive()) mainActivity.updateRequests();
                    }
                }, new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        handleError(error);
                    }
                });

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Send user token and get response about user. If an old email is saved, send it too.
     * @param authenticator Authenticator object to start verification tasks after response
     * @param token User token
     */
    public void verifyUser(Authenticator authenticator, String token) {
        // These are the same user preferences that saveDeviceId and uploadRequest read, and the
        // reply below writes userID into them.
        final SharedPreferences sharedPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String request = Backend.getServerUrl(context) + String.format("api/verify/%s?platform=android&version=%s&deviceid=%s", token, Utils.getAppVersion(context), sharedPref.getString(FlowerCheckerFirebaseInstanceIDService.DEVICE_ID_PREF_KEY,""));
        // A previously saved email is appended, URL-encoded.
        if(sharedPref.contains("email")) {
            request += "&old_email="+Uri.encode(sharedPref.getString("email",null));
        }
        // Every path below (success, JSON failure, network error) turns the loading indicator off
        // again.
        if(isActivityActive()) mainActivity.creditsAreLoading(true);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, request,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                handleVerifyResponse(response);
            }

            public void handleVerifyResponse(JSONObject response) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                try {
                    // The server's email field becomes the stored userID, which saveDeviceId
                    // checks before it reports a device ID.
                    editor.putString("userID", response.getString("email"));
                    editor.putString("userEmail", response.getString("user_email"));
                    editor.putString("userName", response.getString("user_name"));
                    // commit writes synchronously, so the values are on disk before onUserVerified
                    // runs and the authenticator can read them.
                    editor.commit();
                    authenticator.onUserVerified(null);
                    if(isActivityActive()) {
                        mainActivity.processUser(response);
                        mainActivity.creditsAreLoading(false);
                    }
                } catch (JSONException e) {
                    // A reply missing any of the three fields is passed to the authenticator as an
                    // error; fields written to the editor before the failure are not committed.
                    authenticator.onUserVerified(e);
                    if(isActivityActive()) mainActivity.creditsAreLoading(false);
                    Crashlytics.logException(e);
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                authenticator.onUserVerified(error);
                if(isActivityActive()) mainActivity.creditsAreLoading(false);
                handleError(error);
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Connection and timeout failures are only logged as an analytics action; every other Volley
     * error is reported to Crashlytics as an exception.
     */
    private void handleError(VolleyError error) {
        if (!(error instanceof NoConnectionError ||
                error instanceof TimeoutError)) {
            Crashlytics.logException(error);
        } else {
            Utils.logAction(context, "error", "volley_connection");
        }
    }
}
