/*
 * Uploads photo questions, conversation messages, account checks and credit purchases to a backend
 * over Volley, and turns its JSON replies into stored Request and Message records. Each public
 * method builds a URL from getBaseUrl, queues it on requestQueue and handles the reply
 * asynchronously. Listeners feed parseRequest and parseConversation, which persist through
 * saveRequest and saveMessage. Those route writes through the static MainActivity while
 * isActivityAlive is true, and otherwise open a RequestDatabase directly. Failures go through
 * handleError, and detachActivity clears the shared activity so late callbacks skip UI work.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.melletro.flowerchecker.storage.Message;
import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;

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

public class FlowerApiClient {

    /**
     * One queue per client, created in the constructor; every instance method adds to it, while
     * the static registerDevice builds its own.
     */
    private final RequestQueue requestQueue;
    private Context context;
    /**
     * Static, so it is shared by all instances: the last constructor that received a MainActivity
     * sets it, and detachActivity on any instance clears it for every client.
     */
    private static MainActivity activity;
    private FirebaseCrashlytics crashLogger = FirebaseCrashlytics.getInstance();
    /**
     * Pixel bounds passed as both width and height to decodeSampledBitmap; the small size is used
     * when the upload_small_photo preference is true, otherwise largeImageSize.
     */
    private static int smallImageSize = 600;
    private static int largeImageSize = 1200;

    /**
     * Sets activity only when the context really is a MainActivity; for any other context the
     * static field keeps whatever value it already had.
     */
    public FlowerApiClient(Context context) {
        if (context instanceof MainActivity)
            activity = (MainActivity) context;
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Chosen at compile time when the argument's static type is MainActivity, so activity is
     * always set.
     */
    public FlowerApiClient(MainActivity activity) {
        this.activity = activity;
        this.context = activity;
        this.requestQueue = Volley.newRequestQueue(activity);
    }

    /**
     * Stores the token and marks it unsent before any network call, so the sent flag stays false
     * unless a request succeeds. The request is made only when a userID is stored. A new queue is
     * created per call and stopped in both listeners, so its threads end with this single request.
     */
    static void registerDevice(Context context, String token) {
        final SharedPreferences userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(FlowerCheckerFirebaseMessagingService.deviceIdKey, token);
        editor.putBoolean(FlowerCheckerFirebaseMessagingService.deviceIdSentKey, false);
        editor.apply();

        if (userPrefs.contains("userID")) {
            String userId = userPrefs.getString("userID", null);
            String url = getBaseUrl(context) + String.format("api/user/%s?platform=android&version=%s&deviceid=%s", userId, AppUtils.getAppVersion(context), token);
            final RequestQueue queue = Volley.newRequestQueue(context);
            JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The editor's earlier edits were already applied, so this apply
                            // writes just the sent flag.
                            editor.putBoolean(FlowerCheckerFirebaseMessagingService.deviceIdSentKey, true).apply();
                            queue.stop();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                        }
                    });
            queue.add(request);
        }
    }

    /**
     * Replies can arrive after the activity has closed, so every UI callback in this class is
     * guarded by this check: null or finishing means skip.
     */
    private boolean isActivityAlive() {
        if (activity == null || activity.isFinishing())
            return false;
        return true;
    }

    /**
     * A non-empty server_url preference is returned as typed and overrides both defaults; callers
     * append relative paths directly to the result, so an override needs its trailing separator.
     */
    static String getBaseUrl(Context context) {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        if (!serverUrl.isEmpty())
            return serverUrl;
        if (AppUtils.isDevServer(context))
            return "https://api2.plant-service.example:445/";
        else
            return "https://api2.plant-service.example:443/";
    }

    /**
     * Builds a Message per entry and passes it to saveMessage; an entry counts as new only when
     * saveMessage returns true, it is not from the user, and rec has a nonzero id. Example: three
     * entries on rec id 5, one newly saved from the botanist side, give one request notification
     * plus the grouped one. The activity is told via onRequestUploaded even when nothing was new.
     */
    private void parseConversation(JSONArray conversation, Request rec) throws JSONException {
        boolean hasNewMessages = false;
        for (int i = 0; i < conversation.length(); i++) {
            JSONObject msgJson = conversation.getJSONObject(i);
            Message message = new Message();
            message.setRequestAccessHash(rec.getAccessHash());
            message.setTimestamp(msgJson.getLong("timestamp"));
            message.setText(msgJson.getString("message"));
            message.setWho(msgJson.getString("who"));
            // User messages, and every message on a request with id 0, are stored already read, so
            // they never show as unread.
            if (message.getWho().equals("user") || rec.getId() == 0)
                message.setReadFlag(true);
            // saveMessage is evaluated first, so every message is stored even when it cannot count
            // as new.
            if (saveMessage(message) && !message.getWho().equals("user") && rec.getId() != 0)
                hasNewMessages = true;
        }
        if (hasNewMessages) {
            AppUtils.showRequestUpdatedNotification(context, rec, R.string.notification_request_message);
            AppUtils.showGroupedNotification(context);
        }
        if (isActivityAlive())
            activity.onRequestUploaded(rec);
    }

    /**
     * Copies server fields onto rec. The getString, getLong and getInt keys are required, and a
     * missing one throws before saveRequest, leaving the changes only on the in-memory object. The
     * conversation is parsed before the state is updated, so onRequestUploaded there sees the
     * previous state. A null sureness keeps the earlier value.
     */
    private void parseRequest(JSONObject response, Request rec) throws JSONException {
        rec.setAnswer(response.getString("answer"));
        rec.setNote(response.getString("note"));
        rec.setUpdated(response.getLong("updated"));
        rec.setAnswerHash(response.getString("answerhash"));
        rec.setUrl(response.getString("url"));
        rec.setStructuredAnswer(response.getString("structuredanswer"));
        if (response.has("conversation"))
            parseConversation(response.getJSONArray("conversation"), rec);
        if (!response.isNull("sureness"))
            rec.setSureness(response.getInt("sureness"));
        rec.setBotanistName(response.getString("botanistname"));
        rec.setSeenCount(response.getInt("seencount"));

        // States: 1 pending, 2 resolved, 3 accepted, 5 unresolved
        String status = response.getString("status");
        // Notifications fire only on a change from STATE_WAIT_FOR_PROCESSING. Example: a waiting
        // rec receiving "resolved" notifies, logs and becomes STATE_RESOLVED; the next refresh
        // finds it already resolved and stays silent.
        if (status.equals("pending"))
            rec.setState(Request.STATE_WAIT_FOR_PROCESSING);
        if (status.equals("resolved")) {
            if (rec.getState() == Request.STATE_WAIT_FOR_PROCESSING) {
                AppUtils.showRequestUpdatedNotification(context, rec, R.string.notification_request_resolved);
                AppUtils.logEvent(context, "request", "resolved");
            }
            rec.setState(Request.STATE_RESOLVED);
        }
        if (status.equals("unresolved")) {
            if (rec.getState() == Request.STATE_WAIT_FOR_PROCESSING) {
                AppUtils.showRequestUpdatedNotification(context, rec, R.string.notification_request_unresolved);
                AppUtils.logEvent(context, "request", "unresolved");
            }
            rec.setState(Request.STATE_UNRESOLVED);
            // Overwrites the note set from "note" above, so unresolved requests show the reason
            // instead.
            rec.setNote(response.getString("unresolvedreason"));
        }
        // Checked last, so a user_response of "yes" overrides whatever state the status produced.
        String userResponse = response.getString("user_response");
        if (userResponse.equals("yes"))
            rec.setState(Request.STATE_ACCEPTED);

        saveRequest(rec);
    }

    /**
     * Connection and timeout failures are only counted as analytics events; any other Volley error
     * is recorded as an exception.
     */
    private void handleError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError)
            AppUtils.logEvent(context, "error", "volley_connection");
        else
            crashLogger.recordException(volleyError);
    }

    /**
     * Returns the insert result, which parseConversation uses to decide whether a message is new.
     * With no live activity, a short-lived database is opened and closed for each message.
     */
    private boolean saveMessage(Message message) {
        if (isActivityAlive())
            return activity.saveMessage(message);
        else {
            RequestDatabase db = new RequestDatabase(context);
            boolean result = db.insertMessage(message);
            db.close();
            return result;
        }
    }

    /**
     * With no live activity, the record is written with updateRequest on a database opened just
     * for this call.
     */
    private void saveRequest(Request rec) {
        if (isActivityAlive())
            activity.onRequestChanged(rec);
        else {
            RequestDatabase db = new RequestDatabase(context);
            db.updateRequest(rec);
            db.close();
        }
    }

    /**
     * Needs an access hash and stops with a toast when it is null. URLEncoder form-encodes spaces
     * as "+", which is replaced with "%20" while a literal plus stays "%2B"; example "hi there"
     * becomes "hi%20there". The reply is a conversation array parsed like the one in parseRequest,
     * and a failure calls onMessageSentFail.
     */
    public void addMessage(final Request request, String text) {
        if (request.getAccessHash() == null) {
            Toast.makeText(context, context.getString(R.string.error_missing_access_hash), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String url = getBaseUrl(context) + String.format("/api2/req/%s/conversation/add?message=%s", request.getAccessHash(),
                    URLEncoder.encode(text, "UTF-8").replace("+", "%20"));

            JsonArrayRequest jsonRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET, url, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            AppUtils.logEvent(context, "request", "message");
                            try {
                                parseConversation(response, request);
                            } catch (JSONException e) {
                                crashLogger.log("Response: " + response);
                                crashLogger.recordException(e);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (isActivityAlive())
                                activity.onMessageSentFail(request);
                            handleError(volleyError);
                        }
                    });
            requestQueue.add(jsonRequest);
        } catch (UnsupportedEncodingException e) {
            crashLogger.recordException(e);
        }
    }

    public void detachActivity() {
        this.activity = null;
    }

    /**
     * Sends one image, item, to the request's extra photo endpoint. A toast is shown before the
     * upload starts and another when it ends.
     */
    public void uploadExtraPhoto(final Request request, final String item) {
        String url = getBaseUrl(context) + String.format("api2/extraphoto/%s", request.getAccessHash());
        Toast.makeText(context, R.string.extra_photo_uploading, Toast.LENGTH_SHORT).show();

        com.android.volley.Request<String> localRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(context, R.string.extra_photo_uploaded, Toast.LENGTH_SHORT).show();
                        AppUtils.logEvent(context, "request", "extra_photo_uploaded");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, R.string.extra_photo_upload_fail, Toast.LENGTH_SHORT).show();
                // On failure every entry equal to item is removed from the request's image list,
                // and the shortened list is saved, so the failed photo is not kept.
                Iterator<String> iterator = request.getImages().listIterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(item))
                        iterator.remove();
                }
                saveRequest(request);
                handleError(volleyError);
            }
        }) {
            // Volley calls this when it builds the body on its network thread, so the image is
            // decoded and Base64-encoded there rather than on the UI thread.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                int imageSize = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_small_photo", false) ? smallImageSize : largeImageSize;
                Bitmap resizedBitmap = AppUtils.decodeSampledBitmap(item, imageSize, imageSize);
                String encodedImage = AppUtils.encodeJpegBase64(resizedBitmap, item);
                params.put("file", encodedImage);
                return params;
            }
        };
        // 30 s timeout, zero retries, multiplier 1: a single attempt, so a slow upload is not sent
        // twice.
        localRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        requestQueue.add(localRequest);
    }

    /**
     * Posts the question, device and location data and all images as form fields. Success moves
     * the request to STATE_WAIT_FOR_PROCESSING with its server id and access hash; any failure
     * resets it to STATE_WAIT_FOR_UPLOAD.
     */
    public void uploadRequest(final Request request, final String email) {
        final String url = getBaseUrl(context) + "upload";

        com.android.volley.Request<String> localRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject r = new JSONObject(new JSONTokener(response));
                            // The created time is the phone's clock at reply time, not a server
                            // value.
                            request.setState(Request.STATE_WAIT_FOR_PROCESSING);
                            request.setServerId(Integer.valueOf(r.getString("requestId")));
                            request.setAccessHash(r.getString("accessHash"));
                            request.setCreated(System.currentTimeMillis());
                            saveRequest(request);
                            if (isActivityAlive())
                                activity.onRequestUploaded(request);
                            AppUtils.logEvent(context, "request", "uploaded");
                        } catch (JSONException e) {
                            // A reply that is not the expected JSON is treated like a network
                            // failure, so the request stays uploadable.
                            Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                            request.setState(Request.STATE_WAIT_FOR_UPLOAD);
                            saveRequest(request);
                            crashLogger.log("Response: " + response);
                            crashLogger.recordException(e);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, R.string.upload_fail, Toast.LENGTH_SHORT).show();
                request.setState(Request.STATE_WAIT_FOR_UPLOAD);
                saveRequest(request);
                AppUtils.logEvent(context, "request", "upload_fail");
                handleError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Requests are tagged "test" when the test_requests preference is on, otherwise
                // "mobile".
                String source = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("test_requests", false) ? "test" : "mobile";
                params.put("source", source);
                params.put("usermail", email);
                params.put("question", request.getQuestion());
                // An unregistered device sends an empty deviceid rather than omitting the field.
                params.put("deviceid", context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(FlowerCheckerFirebaseMessagingService.deviceIdKey, ""));
                params.put("platform", "android");
                params.put("plant_type", String.valueOf(request.getPlantType()));
                params.put("versionCode", String.valueOf(AppUtils.getAppVersion(context)));
                // gps and gpsprecision are sent only when set; the server receives no key for
                // missing values.
                if (request.getGps() != null)
                    params.put("gps", request.getGps());
                if (request.getGpsPrecision() != null)
                    params.put("gpsprecision", request.getGpsPrecision());
                // Image keys start at file1; with three images they are file1, file2, file3, in
                // list order.
                int cnt = 0;
                for (String item : request.getImages()) {
                    int imageSize = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("upload_small_photo", false) ? smallImageSize : largeImageSize;
                    Bitmap resizedBitmap = AppUtils.decodeSampledBitmap(item, imageSize, imageSize);
                    String encodedImage = AppUtils.encodeJpegBase64(resizedBitmap, item);
                    params.put("file" + (++cnt), encodedImage);
                }
                return params;
            }
        };
        localRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        requestQueue.add(localRequest);
    }

    /**
     * The token and any stored old email are URI-encoded into the query. authManager gets exactly
     * one onBackendVerified call: null on success, the JSONException or VolleyError otherwise. The
     * progress indicator is shown here and hidden on every outcome.
     */
    public void verifyEmail(final AuthManager authManager, String idToken) {
        final SharedPreferences userPrefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String url = getBaseUrl(context) + String.format("api/verify/%s?platform=android&version=%s&deviceid=%s", Uri.encode(idToken), AppUtils.getAppVersion(context), userPrefs.getString(FlowerCheckerFirebaseMessagingService.deviceIdKey, ""));
        if (userPrefs.contains("email"))
            url += "&old_email=" + Uri.encode(userPrefs.getString("email", null));

        if (isActivityAlive())
            activity.showProgress(true);

        final JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        final SharedPreferences.Editor userPrefsEditor = userPrefs.edit();
                        try {
                            // The server's "email" field becomes userID, which registerDevice
                            // later checks for.
                            userPrefsEditor.putString("userID", response.getString("email"));
                            userPrefsEditor.putString("userEmail", response.getString("user_email"));
                            userPrefsEditor.putString("userName", response.getString("user_name"));
                            // commit writes synchronously, so the new user values are stored
                            // before onBackendVerified runs.
                            userPrefsEditor.commit();
                            authManager.onBackendVerified(null);
                            if (isActivityAlive()) {
                                activity.applyServerState(response);
                                activity.showProgress(false);
                            }
                        } catch (JSONException e) {
                            authManager.onBackendVerified(e);
                            if (isActivityAlive())
                                activity.showProgress(false);
                            crashLogger.recordException(e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                authManager.onBackendVerified(volleyError);
                if (isActivityAlive())
                    activity.showProgress(false);
                handleError(volleyError);
            }
        });
        requestQueue.add(request);
    }

    /**
     * Identifies the request by its answer hash rather than its access hash. Local state changes
     * to STATE_ACCEPTED only after the server replies with success; a failure leaves the state and
     * reports through onAcceptRequestFail.
     */
    public void acceptAnswer(final Request r, String email) {
        String url = getBaseUrl(context) + String.format("api/user/%s/acceptedanswer?response=yes&requesthash=%s&version=%s", email, r.getAnswerHash(), AppUtils.getAppVersion(context));

        if (isActivityAlive())
            activity.showProgress(true);

        JsonObjectRequest localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        r.setState(Request.STATE_ACCEPTED);
                        saveRequest(r);
                        AppUtils.logEvent(context, "request", "accepted");
                        if (isActivityAlive()) {
                            activity.applyServerState(response);
                            activity.onAcceptRequestSuccess(r);
                            activity.showProgress(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isActivityAlive()) {
                    activity.onAcceptRequestFail(r);
                    activity.showProgress(false);
                }
                handleError(volleyError);
            }
        });
        requestQueue.add(localRequest);
    }

    /**
     * item is appended verbatim as the query string, so it must already be encoded. The reply is
     * applied as the new server state.
     */
    public void buyCredits(String userId, final String item) {
        String url = getBaseUrl(context) + String.format("api/user/%s/buyPoints?%s", userId, item);

        if (isActivityAlive())
            activity.showProgress(true);

        com.android.volley.Request<JSONObject> localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Pattern pattern = Pattern.compile("amount=(\\d+)");
                        Matcher matcher = pattern.matcher(item);
                        // The credit count is only used for logging; example item
                        // "amount=50&token=x" logs 50, and an item without an amount logs 0.
                        int credits = matcher.find() ? Integer.valueOf(matcher.group(1)) : 0;
                        AppUtils.logIntEvent(context, "credits", "buy", credits);
                        // The pending purchase is cleared only on success, so after an error
                        // fetchUser finds it and retries the purchase.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("PENDING_REQUEST_KEY").apply();
                        if (isActivityAlive()) {
                            activity.applyServerState(response);
                            activity.showProgress(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isActivityAlive()) {
                    activity.showProgress(false);
                }
                handleError(volleyError);
            }
        });
        // One attempt only, so a slow purchase call is not repeated automatically.
        localRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        requestQueue.add(localRequest);
    }

    /**
     * Imports server requests not yet stored locally, matched by server id. Each new one starts as
     * STATE_ACCEPTED or STATE_RESOLVED before parseRequest, so its resolved branch sees no waiting
     * state and shows no notifications. A JSONException stops the remaining entries, but the
     * database is still closed and the list refreshed.
     */
    public void downloadAllRequests(String email) {
        String apikey = AppUtils.obscureId(email, 0);
        String url = getBaseUrl(context) + String.format("api2/reqs/all/%s/%s", email, apikey);

        JsonObjectRequest localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        RequestDatabase rdb = new RequestDatabase(context);
                        try {
                            JSONArray requests = response.getJSONArray("requests");
                            int ended = 0;
                            for (int i = 0; i < requests.length(); i++) {
                                JSONObject requestData = requests.getJSONObject(i);
                                Request existingRequest = rdb.getRequestByServerId(requestData.getInt("id"));
                                if (existingRequest == null) {
                                    JSONArray images = requestData.getJSONArray("images");
                                    List<String> imagesList = new LinkedList<String>();
                                    for (int j = 0; j < images.length(); j++) {
                                        imagesList.add(images.getString(j));
                                    }
                                    Request r = new Request(requestData.getString("question"), requestData.getString("gps"), imagesList);
                                    // The server sends seconds and the record holds milliseconds:
                                    // 1000 becomes 1000000.
                                    r.setCreated(requestData.getLong("created") * 1000L);
                                    r.setServerId(requestData.getInt("id"));
                                    r.setAccessHash(requestData.getString("accesshash"));
                                    r.setState(requestData.getString("user_response").equals("yes") ? Request.STATE_ACCEPTED : Request.STATE_RESOLVED);
                                    parseRequest(requestData, r);
                                    // Counts only newly imported requests; existing ones are
                                    // skipped without updating, and the count is shown in the
                                    // toast.
                                    ended++;
                                }
                            }
                            Toast.makeText(context, String.format(context.getString(R.string.download_ended), ended), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            crashLogger.log("Response: " + response);
                            crashLogger.recordException(e);
                        }
                        rdb.close();
                        if (isActivityAlive())
                            activity.refreshRequests();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleError(volleyError);
            }
        });
        requestQueue.add(localRequest);
    }

    /**
     * A stored pending purchase takes priority: this call retries it via buyCredits and skips the
     * user fetch entirely.
     */
    public void fetchUser(final String email) {

        final String pendingRequest = PreferenceManager.getDefaultSharedPreferences(context).getString("PENDING_REQUEST_KEY", null);
        if (pendingRequest != null) {
            buyCredits(email, pendingRequest);
            return;
        }

        if (isActivityAlive())
            activity.showProgress(true);

        String url = getBaseUrl(context) + String.format("api/user/%s?platform=android&version=%s&deviceid=%s", email, AppUtils.getAppVersion(context), context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(FlowerCheckerFirebaseMessagingService.deviceIdKey, ""));
        JsonObjectRequest localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isActivityAlive()) {
                            activity.applyServerState(response);
                            activity.showProgress(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (isActivityAlive())
                    activity.showProgress(false);
                handleError(volleyError);
            }
        });
        requestQueue.add(localRequest);
    }

    /**
     * Only tells the server; the reply body is ignored and no local record is changed here.
     */
    public void deleteRequest(final Request request) {
        String url = getBaseUrl(context) + String.format("api/req/%s/deleted", request.getAccessHash());

        com.android.volley.Request<String> localRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleError(volleyError);
            }
        });
        requestQueue.add(localRequest);
    }

    /**
     * Without a server_url override the fixed status endpoint is used; otherwise "status/error" is
     * appended to the override. Failures are ignored, not even logged.
     */
    public void fetchErrorMessage() {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        String url = serverUrl.isEmpty() ? "http://status.plant-service.example/error" : serverUrl + "status/error";
        JsonObjectRequest localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A message is shown only when the reply has a "message" key and the
                        // activity is alive.
                        if (response.has("message") && isActivityAlive()) {
                            try {
                                activity.showMessage(response.getString("message"));
                            } catch (JSONException e) {
                                crashLogger.log("Response: " + response);
                                crashLogger.recordException(e);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        requestQueue.add(localRequest);
    }

    /**
     * Wraps one request in a list so it goes through the same batched call.
     */
    public void refreshRequest(Request r) {
        List<Request> listReq = new LinkedList<>();
        listReq.add(r);
        fetchRequests(listReq, null);
    }

    public void refreshRequests(final List<Request> requests) {
        fetchRequests(requests, null);
    }

    /**
     * An empty list stops the spinner at once without a network call. All access hashes are joined
     * with ";" into a single URL, and the reply object is keyed by access hash.
     */
    public void fetchRequests(final List<Request> requests, final SwipeRefreshLayout refreshLayout) {

        if (requests.size() == 0) {
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            return;
        }

        List<String> hashes = new LinkedList<>();
        for (Request request : requests) {
            hashes.add(request.getAccessHash());
        }
        String url = getBaseUrl(context) + String.format("api2/reqs/%s", TextUtils.join(";", hashes));

        JsonObjectRequest localRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            for (Request req : requests) {
                                // Entries that are missing or not objects, such as a null, are
                                // skipped, so the other requests still update.
                                if (response.has(req.getAccessHash()) && response.get(req.getAccessHash()) instanceof JSONObject)
                                    parseRequest(response.getJSONObject(req.getAccessHash()), req);
                            }
                            AppUtils.showGroupedNotification(context);
                        } catch (JSONException e) {
                            crashLogger.log("Response: " + response);
                            crashLogger.recordException(e);
                        }
                        // The spinner is stopped on every reply, including one that failed to
                        // parse.
                        if (refreshLayout != null)
                            refreshLayout.setRefreshing(false);
                        if (isActivityAlive())
                            activity.refreshRequests();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
                handleError(volleyError);
            }
        });
        requestQueue.add(localRequest);
    }
}
