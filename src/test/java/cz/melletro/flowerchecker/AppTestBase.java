/*
 * Gives each test a fresh FlowerService with the app's server_url pointed at it, the first-start
 * flag cleared and storage permission granted. Afterwards it tears down the activity, then the
 * service. Tests seed the user and the request database with signIn, draft and pending before
 * startMain, so the activity finds that state when it is built. Answers from background threads
 * are applied only when the main looper is idled, which waitFor does in a loop.
 */
package cz.melletro.flowerchecker;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;
import flowerservice.FlowerService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the service stand-in: a signed-in user, MainActivity and waiting for answers. */
public abstract class AppTestBase {
    /**
     * Used as user id, email and upload usermail alike, so the service's record and the local
     * preferences name the same account.
     */
    protected static final String USER = "ann@example.org";
    protected final Application context = RuntimeEnvironment.getApplication();
    protected FlowerService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startService() throws IOException {
        service = new FlowerService().start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server_url", service.baseUrl()).putBoolean("firstStart2", false).commit();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The sign-in stand-in keeps its user in a static, as Firebase keeps its session.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void stopAll() {
        // The activity goes first and its queued work is idled while the service still runs, so
        // work posted during shutdown runs before the service stops.
        if (controller != null) controller.pause().stop().destroy();
        idle();
        service.stop();
    }

    /** The user is known to the service and stored as signed in. */
    protected void signIn() throws IOException {
        // A GET of the verify path with a token built for USER and Ann makes the service know the
        // user; the response body is not used.
        http("api/verify/" + FlowerService.idToken(USER, "Ann"), null);
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("userID", USER)
                .putString("userEmail", USER).putString("userName", "Ann").commit();
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline. At about 20 ms per round, the condition is checked up to roughly
        // 500 times before fail.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected boolean shown(int id) {
        View v = view(id);
        // isShown also needs every ancestor to be visible and the view to be attached to a window.
        // A missing id gives false, not an exception.
        return v != null && v.isShown();
    }

    /** Taps the home list's row at the position. */
    protected void openFromHome(int position) {
        RecyclerView list = activity.findViewById(R.id.request_list);
        // The row may not be bound yet when the list fills after a fetch, so this waits up to ten
        // seconds for its view holder.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected String photo(String name) throws IOException {
        File file = new File(context.getCacheDir(), name + ".jpg");
        // A 64 by 48 solid green JPEG gives the app a real, decodable image file; the same name
        // overwrites the earlier file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A drafted request, stored as the new-request form leaves it. */
    protected Request draft(String question) throws IOException {
        // The file name comes from the question's hash code, so equal questions share one photo
        // file. The ArrayList copy makes the photo list growable, which Arrays.asList alone is
        // not.
        Request request = new Request(question, null, new ArrayList<>(Arrays.asList(photo("p" + question.hashCode()))));
        RequestDatabase db = new RequestDatabase(context);
        db.updateRequest(request);
        db.close();
        return request;
    }

    /** A request sent by this user to the service from elsewhere, stored as pending here. */
    protected Request pending(String question) throws Exception {
        Request request = draft(question);
        // POSTs the upload form as another client would. The accessHash in the JSON answer is then
        // used to find the service's copy and its id.
        String hash = new org.json.JSONObject(http("upload", Map.of("usermail", USER, "question", question,
                "file1", "AAAA"))).getString("accessHash");
        request.setState(1);
        request.setAccessHash(hash);
        request.setServerId(service.request(hash).getId());
        RequestDatabase db = new RequestDatabase(context);
        db.updateRequest(request);
        db.close();
        return request;
    }

    protected Request stored(int id) {
        RequestDatabase db = new RequestDatabase(context);
        Request request = db.getRequestById(id);
        db.close();
        return request;
    }

    /** Calls the service as another client would: GET, or POST of the form when it is given. */
    protected String http(String path, Map<String, String> form) throws IOException {
        // Paths are joined to baseUrl with no separator, so callers pass them without a leading
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + path).openConnection();
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Only values are URL-encoded and the first pair gets no ampersand, e.g.
                // usermail=ann%40example.org&question=... Map.of gives no fixed order, so the
                // pairs may come in any order.
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            // Enabling output turns the default GET into a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException on an error status, so a failing service call fails
        // the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
