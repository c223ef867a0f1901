/*
 * Runs the app's single drawer-driven screen. It swaps fragments into content_frame, owns the
 * local RequestDatabase, a cached list of requests and the account state (points, herbarium link,
 * token), and relays between the fragments and FlowerApiClient. Fragments reach storage, the
 * network and navigation through the interfaces implemented here. The network client reports back
 * through public methods such as applyServerState, onRequestChanged and onMessageSentFail. Storage
 * permission gates the home and new-request screens (request codes 4 and 3), location permission
 * gates the new-request form (code 5), and each permission result re-enters navigateTo or
 * replaceFragment.
 */
package cz.melletro.flowerchecker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.melletro.flowerchecker.storage.Message;
import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many callbacks here act only when currentFragment has a particular type, so a result that
 * arrives while another screen is shown is dropped or only saved to the database.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ImageSelectionFragment.OnImagesConfirmedListener, DownloadActivity, Refreshable, ItemSource, AuthManager.AuthCallback {

    private NavigationView navigationView;
    /**
     * Credit balance shown in the drawer header. It is read from the "points" preferences at
     * startup and overwritten by the server value in applyServerState.
     */
    private int points;
    /**
     * Local store of requests and messages, opened in onCreate and closed in onDestroy.
     */
    private RequestDatabase requestStore;
    /**
     * Network client bound to this activity, created in onCreate and detached in onDestroy.
     */
    private FlowerApiClient cloudSync;
    /**
     * Stays null until onSignedIn runs; onAuthError finishes the activity only while it is still
     * null.
     */
    private String userToken;
    private String userName;
    private String userEmail;
    /**
     * The request being shown or built. When it is null, the next onImagesConfirmed creates a new
     * request; otherwise the chosen photo is added to this one. Only its id survives activity
     * recreation.
     */
    private Request currentRequest;
    /**
     * The fragment last passed to replaceFragment, or the one restored from saved state; it is
     * null before the first navigation.
     */
    private Fragment currentFragment;
    /**
     * When null, the herbarium menu item is hidden and clicking it does nothing.
     */
    private String herbariumLink;
    /**
     * Snapshot from requestStore.getAllRequests(), reloaded by refreshRequests and returned by
     * getRequests.
     */
    private List<Request> requests;
    private AuthManager signInHelper;
    /**
     * Navigation deferred from onActivityResult until onPostResume, when a fragment transaction
     * can be committed; 0 means nothing is pending.
     */
    private int pendingNavItem;

    /**
     * True on a fresh start (see onCreate) or after requestSync; it makes onSignedIn fetch
     * requests and the user from the server.
     */
    private boolean needsSync = false;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Guards sendMessage() so only one message upload runs at a time; both upload callbacks
     * clear it.
     */
    private boolean isSendingMessage;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);

        // Notifications must be posted with this same channel id to use these settings. Creating a
        // channel that already exists with the same values does nothing, so it is safe to call
        // this on every onCreate.
        NotificationChannel channel = new NotificationChannel("request_notifications", name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Changes visibility of FAB according to fragment type.
     */
    private void updateFabVisibility(Fragment fragment) {
        // The new-request button appears only on the home list; every other fragment hides it.
        findViewById(R.id.fab).setVisibility((fragment instanceof HomeFragment) ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates information displayed in navigation drawer.
     */
    private void updateNavHeader() {
        View headerView = navigationView.getHeaderView(0);
        TextView creditCountView = headerView.findViewById(R.id.credit_count);
        creditCountView.setText(String.valueOf(points));

        TextView creditLabelView = headerView.findViewById(R.id.credit_s);
        // Example: 1 point selects the singular label, while 0 or 2 points select the plural one.
        creditLabelView.setText((points == 1) ? R.string.credits_singular : R.string.credits_plural);

        navigationView.getMenu().findItem(R.id.nav_herbarium).setVisible((herbariumLink != null));
        // The credits screen is updated only once its view exists, because updateCreditCount works
        // on that view.
        if(currentFragment instanceof CreditsFragment && currentFragment.getView() != null){
            ((CreditsFragment)currentFragment).updateCreditCount();
        }
    }

    /**
     * Loads account state and updates the navigation drawer.
     * @param immediately  if true, points and herbarium link are reloaded from preferences
     *                     before the view is updated.
     */
    private void loadAccountState(boolean immediately) {
        if(immediately){
            // Used only when no balance has been stored yet: 3 starting credits with the
            // extra-free-credits option, otherwise 1.
            int defaultPoints = AppUtils.hasExtraFreeCredits() ? 3:1;
            points = getSharedPreferences("points", Context.MODE_PRIVATE).getInt("points", defaultPoints);
            herbariumLink = getSharedPreferences("user", Context.MODE_PRIVATE).getString("herbariumlink", null);
        }
        updateNavHeader();
    }

    private void showIntro() {
        startActivityForResult(new Intent(this, IntroActivity.class), 0);
    }

    /**
     * Returns true when the intro was launched. onCreate then skips restoreSession, because the
     * intro's result (request code 0 in onActivityResult) restores the session instead.
     */
    private boolean showIntroIfFirstStart() {
        // Check if we need to display the intro
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if (sharedPreferences.getBoolean("firstStart2", true)) {
            // The user hasn't seen the intro yet, so show it
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag is cleared before the intro starts, so the intro is shown once even if the
            // user leaves it early.
            editor.putBoolean("firstStart2", false);
            editor.apply();
            showIntro();
            return true;
        }
        return false;
    }

    private void replaceFragment(Fragment fragment) {
        // Showing home with at least one stored request needs storage permission. Without it,
        // nothing is shown yet: code 4 is requested, and onRequestPermissionsResult navigates home
        // again once it is granted.
        if (fragment instanceof HomeFragment && requests.size() > 0 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
            return;
        }
        updateFabVisibility(fragment);
        // Every fragment passed here must implement Titled; any other fragment makes this cast
        // throw.
        setTitle(((Titled) fragment).getTitle());
        currentFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
        // Each screen change is logged as a select-content analytics event.
        Bundle bundle = new Bundle();
        String id = fragment.getClass().getName();
        // Logs the simple class name, e.g. "cz.melletro.flowerchecker.HomeFragment" becomes
        // "HomeFragment". With no dot, lastIndexOf gives -1 and the whole name is kept.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id.substring(id.lastIndexOf(".")+1));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private ImageSelectionFragment createNewRequestFragment() {
        // Returning null makes navigateTo skip the switch. Permission code 3 leads
        // onRequestPermissionsResult to retry nav_new_request once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
            return null;
        }
        // Clearing the current request makes the confirmed images start a new request instead of
        // being added to an old one.
        currentRequest = null;
        return ImageSelectionFragment.newInstance(3);
    }

    @Override
    public boolean canAffordRequest() {
        // Credits already reserved by requests waiting for processing are subtracted. Example: 3
        // points with 2 waiting leaves 1, so the user can afford one; 2 points with 2 waiting
        // leaves 0, so they cannot. Zero points fails at once.
        return (points != 0) && points - requestStore.countRequestsInState(Request.STATE_WAIT_FOR_PROCESSING) > 0;
    }

    @Override
    public Request getCurrentRequest() {
        return currentRequest;
    }

    @Override
    public boolean allAccepted() {
        return requestStore.allAccepted();
    }

    @Override
    public void submitRequest(Request r) {
        //immediately mark as waiting for server. If upload fail, it can be resubmitted
        r.setState(Request.STATE_UPLOADING);
        // The new state is stored before the list is reloaded, so the home list shows the request
        // as uploading.
        requestStore.updateRequest(r);
        refreshRequests();
        AppUtils.logEvent(this, "request", "upload");
        SharedPreferences pref = getSharedPreferences("request_start_uploading", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The start time is keyed "req" plus the id. It must be written before showRequestScreen,
        // which treats a missing time (read as 0) as a stale upload and resets the request to
        // waiting.
        editor.putLong("req" + r.getId(), System.currentTimeMillis());
        editor.apply();
        showRequestScreen(r);
        cloudSync.uploadRequest(r, userToken);
    }

    @Override
    public void confirmDeleteRequest(final Request request) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logEvent(MainActivity.this, "request", "delete");
                        // Only requests in the waiting-for-processing state are also deleted on
                        // the server; the others are removed only locally.
                        if (request.getState() == Request.STATE_WAIT_FOR_PROCESSING) {
                            cloudSync.deleteRequest(request);
                        }
                        requestStore.deleteRequest(request);
                        currentRequest = null;
                        // Every equal entry is removed from the cached list, so the home screen no
                        // longer shows it without reloading the database.
                        for (final ListIterator<Request> rit = requests.listIterator(); rit.hasNext(); ) {
                            if (rit.next().equals(request)) {
                                rit.remove();
                            }
                        }
                        navigateTo(R.id.nav_home);
                    }
                }
        ).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alertDialog = dlgAlert.create();
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getText(R.string.delete_request_dialog));
        alertDialog.show();
    }

    @Override
    public void onSignInFailed() {
        // On the settings screen a failed sign-in only redisplays the last known email; on any
        // other screen the activity closes.
        if(currentFragment instanceof SettingsFragment){
            ((SettingsFragment)currentFragment).updateEmail(userEmail);
        }
        else
        {
            finish();
        }
    }

    public void requestSync() {
        // The flag is set before signing out, so the onSignedIn that follows fetches requests and
        // the user from the server.
        needsSync = true;
        signInHelper.signOut();
    }

    public void showProgress(boolean visible) {
        findViewById(R.id.activity_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void navigateTo(int item) {
        // Ids not handled by the switch, and a new-request item blocked by missing permission,
        // leave this null. Then nothing changes except that the drawer closes.
        Fragment fragment = null;

        // Handle navigation view item clicks here.
        switch (item) {
            case R.id.nav_home:
                fragment = HomeFragment.getInstance();
                break;
            case R.id.nav_credits:
                fragment = new CreditsFragment();
                break;
            case R.id.nav_new_request:
                fragment = createNewRequestFragment();
                break;
            case R.id.nav_setting:
                fragment = new SettingsFragment();
                break;
            case R.id.nav_about:
                fragment = new AboutFragment();
                break;
        }
        if (fragment != null) {
            // replaceFragment may itself defer the home screen until storage permission is
            // granted, but the menu item is still checked.
            replaceFragment(fragment);
            ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(item);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }

    public void onAcceptRequestSuccess(Request request) {
        // The accept result is shown only if the detail screen is still open; otherwise it is
        // dropped.
        if (currentFragment instanceof RequestDetailFragment) {
            ((RequestDetailFragment) currentFragment).onAccepted(request);
        }
    }

    /**
     * Tells RequestDetailFragment to show the accept button again
     */
    public void onAcceptRequestFail(Request request) {
        if (currentFragment instanceof RequestDetailFragment) {
            ((RequestDetailFragment) currentFragment).showAcceptButton(request);
        }
    }


    /**
     * Server upload succeeded
     */
    public void onRequestUploaded(Request request) {
        // Clears the guard that sendMessage sets, so another message can be sent.
        isSendingMessage = false;
        if (currentFragment instanceof RequestDetailFragment) {
            ((RequestDetailFragment) currentFragment).onChatUpdated(request);
        }
    }

    /**
     * Sending a chat message failed
     *
     * @param request the request of the message
     */
    public void onMessageSentFail(Request request) {
        // Clears the same guard on failure, so the user can retry.
        isSendingMessage = false;
        if (currentFragment instanceof RequestDetailFragment) {
            ((RequestDetailFragment) currentFragment).onMessageSentFail(request);
        }
    }

    @Override
    public void onSignedIn(String token, String email, String name) {
        userToken = token;
        userName = name;
        userEmail = email;
        if (needsSync) {
            // No swipe layout is passed here, so no refresh spinner is shown for this startup
            // sync.
            cloudSync.fetchRequests(requestStore.getActiveRequests(), null);
            cloudSync.fetchUser(userToken);
        }
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.accountEmailView)).setText(String.format("%s (%s)", email, name));
        if(currentFragment instanceof SettingsFragment){
            ((SettingsFragment)currentFragment).updateEmail(email);
        }
    }

    /**
     * Takes account data from a server JSON object. If a required key ("points", "blocked" or
     * "payment_count") is missing, getInt or getString throws and the rest is skipped. For
     * example, a missing "blocked" leaves the points stored, but the user preferences are not
     * written and the header is not refreshed.
     */
    public void applyServerState(JSONObject serverState) {
        try {
            points = serverState.getInt("points");
            // The link is optional; without it the previous link is kept and written back below.
            if(serverState.has("herbariumlink")) {
                herbariumLink = serverState.getString("herbariumlink");
            }
            // commit() writes the points synchronously, unlike the apply() used for the user
            // preferences.
            getSharedPreferences("points", Context.MODE_PRIVATE).edit().putInt("points", points).commit();
            SharedPreferences.Editor editor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            // Blocked only when the value is exactly "yes"; any other string counts as not
            // blocked.
            editor.putBoolean("blocked", serverState.getString("blocked").equals("yes"));
            editor.putString("herbariumlink", herbariumLink);

            // Paid if either flag equals 1, and a null flag counts as false. Example: paidversion
            // null and has_valid_payment 1 gives payed true.
            boolean payed = serverState.isNull("paidversion") ? false: (serverState.getInt("paidversion") == 1);
            payed |= serverState.isNull("has_valid_payment") ? false: (serverState.getInt("has_valid_payment") == 1);

            editor.putBoolean("payed", payed);
            // Valid when paid or when the user has never paid. Example: not paid with
            // payment_count 2 gives false; payment_count 0 gives true.
            editor.putBoolean("payed_valid", payed || ((serverState.getInt("payment_count") == 0)));
            editor.apply();

            updateNavHeader();
        }
        catch (JSONException e) {
            crashlytics.recordException(e);
        }
    }

    @Override
    public int getPoints() {
        return points;
    }

    public void showUploadSuccess(Request request) {
        Snackbar.make(findViewById(R.id.main_coordinator_layout), R.string.info_uploaded, Snackbar.LENGTH_LONG).show();
    }

    /**
     * @param newRequest Request to display. Replaces current fragment
     */
    @Override
    public void showRequestScreen(Request newRequest) {
        // Set first because the fragments chosen below read it back through getCurrentRequest.
        currentRequest = newRequest;
        int state = newRequest.getState();
        if (state == Request.STATE_WAIT_FOR_UPLOAD) {
            replaceFragment(new NewRequestFragment());
        }
        else if(state == Request.STATE_UPLOADING){
            long now = System.currentTimeMillis();
            SharedPreferences pref = getSharedPreferences("request_start_uploading", Context.MODE_PRIVATE);
            long scheduledTime = pref.getLong("req" + newRequest.getId(), 0L);
            // The limit is 2*60*1000 = 120000 ms. Example: marked at time t and reopened at
            // t+130000, the request is reset to waiting for upload and the form reopens. A missing
            // start time reads as 0, so it always resets.
            if(now-scheduledTime > (2 * 60 * 1000)){
                //request was marked as uploading more than 2 minutes ago, allow user to resubmit request
                newRequest.setState(Request.STATE_WAIT_FOR_UPLOAD);
                requestStore.updateRequest(newRequest);
                replaceFragment(new NewRequestFragment());
            }
            else {
                replaceFragment(new RequestDetailFragment());
            }
        }
        else {
            replaceFragment(new RequestDetailFragment());
        }
    }

    public boolean saveMessage(Message message) {
        // The list is reloaded even if the insert fails; the insert's result is returned to the
        // caller.
        boolean result = requestStore.insertMessage(message);
        refreshRequests();
        return result;
    }

    @Override
    public void onImagesConfirmed(List<String> paths) {
        // With no current request, the images start a new request. Otherwise only the first path
        // is added as an extra photo and uploaded right away; an empty list just saves the request
        // again.
        if (currentRequest == null) {
            currentRequest = new Request(null, null, paths);
            AppUtils.logIntEvent(MainActivity.this, "request", "create", paths.size());
        } else {
            if(paths.size() > 0){
                //extra photo for an existing request: upload it immediately
                String photoName = paths.get(0);
                currentRequest.getImages().add(photoName);
                cloudSync.uploadExtraPhoto(currentRequest, photoName);
                showRequestScreen(currentRequest);
            }
        }
        // Both branches save here, so a new request is written to the store before any form opens.
        requestStore.updateRequest(currentRequest);
        refreshRequests();

        // Only a request still waiting for upload opens the form. If location permission is
        // missing, code 5 is requested, and the result handler opens the form whether it is
        // granted or refused, apart from while the rationale dialog is still open.
        if (currentRequest.getState() == Request.STATE_WAIT_FOR_UPLOAD) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                replaceFragment(new NewRequestFragment());
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        5);
            }
        }
    }

    public void showMessage(String message) {
        // Plain dialog with no buttons; it is dismissed only by cancelling it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }


    /**
     * Called when the request's chat is opened: its messages count as read
     *
     * @param request the shown request
     */
    @Override
    public void markMessagesRead(Request request) {
        requestStore.markMessagesRead(request);
    }

    @Override
    public List<Message> getMessages(Request request) {
        return requestStore.getMessages(request);
    }

    @Override
    public void showCredits() {
        navigateTo(R.id.nav_credits);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Returning false for actions that open no screen keeps the drawer from marking them as
        // selected; returning true marks the chosen screen.
        switch (id) {
            case R.id.nav_support:
                drawer.closeDrawer(Gravity.START);
                contactSupport();
                AppUtils.logEvent(this, "click", "contact_support");
                return false;
            case R.id.nav_herbarium:
                if (herbariumLink != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(herbariumLink));
                    startActivity(intent);
                    AppUtils.logEvent(this, "click", "herbarium");
                }
                return false;
            case R.id.nav_refresh:
                // On the home screen its swipe spinner is turned on and passed along so the fetch
                // can stop it. Elsewhere the data is still downloaded, just without a spinner.
                if(currentFragment instanceof HomeFragment){
                    SwipeRefreshLayout swipeRefresh = ((HomeFragment) currentFragment).getSwipeRefresh();
                    if(swipeRefresh != null) {
                        swipeRefresh.setRefreshing(true);
                    }
                    refreshFromServer(swipeRefresh);
                }
                else {
                    //we are on different fragment, but we can still download update
                    refreshFromServer(null);
                }
                drawer.closeDrawer(Gravity.START);
                AppUtils.logEvent(this, "click", "refresh");
                return false;
            case R.id.nav_intro:
                drawer.closeDrawer(Gravity.START);
                showIntro();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Intro");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                return false;
            default:
                navigateTo(id);
                break;
        }
        return true;
    }


    public void refreshRequests() {
        // The whole list is reloaded from the database. The home list is redrawn only if it is the
        // visible screen; other screens read the new list on demand.
        requests = requestStore.getAllRequests();
        if(currentFragment instanceof HomeFragment){
            ((HomeFragment) currentFragment).refreshList();
        }
    }

    @Override
    public void onAuthError(Exception e) {
        // Errors after a token exists are ignored. Before sign-in, the user sees a toast and the
        // activity closes. Crash reports skip FirebaseNetworkException and FirebaseException
        // messages containing "Network Error".
        if (userToken==null) {
            Toast.makeText(this, R.string.auth_fail, Toast.LENGTH_SHORT).show();
            if (!(e instanceof FirebaseNetworkException)) {
                if(!(e instanceof FirebaseException) || !e.getMessage().contains("Network Error")){
                    crashlytics.recordException(e);
                }
            }
            finish();
        }
    }

    @Override
    public boolean canViewRequest(Request request) {
        return requestStore.canViewRequest(request, this);
    }

    @Override
    public String getUserToken() {
        return userToken;
    }

    @Override
    public void buyCredits(int credits, String purchaseToken, String productId) {
        // The query string maps productId to "product" and purchaseToken to "token"; the
        // amount is passed as %d.
        String lastTransaction = String.format("platform=android&amount=%d&code=%s&product=%s&token=%s&version=%s",
                credits,
                AppUtils.obscureId(getUserToken(), credits),
                productId,
                purchaseToken,
                AppUtils.getAppVersion(this)
        );
        // The transaction string is stored in the default preferences before the server call is
        // made.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("PENDING_REQUEST_KEY", lastTransaction).apply();
        cloudSync.buyCredits(getUserToken(), lastTransaction);
    }

    /**
     * Forwards activity results to the current fragment or the sign-in helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 goes to the credits screen and returns without calling super. Code 0 (intro
        // finished) restores the session and defers home navigation to onPostResume. Code 7 goes
        // to the new-request form, and code 4 goes to the sign-in helper.
        if (requestCode == 3 && (currentFragment instanceof CreditsFragment)) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
            return;
        } else if(requestCode == 0){
            signInHelper.restoreSession();
            pendingNavItem = R.id.nav_home;
        }else if(requestCode == 7 && currentFragment instanceof NewRequestFragment){
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 4) {
            signInHelper.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes the drawer, then hides the full-screen image preview and clears its
        // bitmap. Next it leaves the app from home, or when no fragment is set; from any other
        // screen it returns home.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            View imageWrapper = findViewById(android.R.id.content).findViewById(R.id.imagePreview);
            if (imageWrapper.getVisibility() == View.VISIBLE) {
                imageWrapper.setVisibility(View.GONE);
                (imageWrapper.<ImageView>findViewById(R.id.imagePreView))
                        .setImageBitmap(null);
            } else if (currentFragment == null || currentFragment instanceof HomeFragment) {
                super.onBackPressed();
            } else {
                navigateTo(R.id.nav_home);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate for it to apply to the window.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        cloudSync = new FlowerApiClient(this);
        requestStore = new RequestDatabase(this);
        // Only a fresh start syncs on sign-in; a recreated activity keeps what it had.
        needsSync = savedInstanceState == null;
        signInHelper = new AuthManager(this);
        // The request list is loaded before any navigation, because replaceFragment reads its
        // size.
        refreshRequests();
        // Create default options which will be used for every
        //  displayImage(...) call if no options will be passed to this method
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.ic_error_outline);
        builder.showImageOnFail(R.drawable.ic_error_outline);
        // Images are cached on disk only, not in memory.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        DisplayImageOptions defaultOptions = builder.build();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.defaultDisplayImageOptions(defaultOptions);
        // The unlimited disk cache is used only when a cache directory is available; otherwise the
        // loader keeps its own default.
        if (AppUtils.getImageCacheDir(this) != null) {
            configBuilder.diskCache(new UnlimitedDiskCache(AppUtils.getImageCacheDir(this)));
        }
        ImageLoaderConfiguration config = configBuilder.build();
        ImageLoader.getInstance().init(config);


        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(R.id.nav_new_request);
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        boolean firstStart = showIntroIfFirstStart();

        // On first start the intro is shown instead, and its result restores the session.
        if (!firstStart) {
            //intro triggers sign in on finish
            signInHelper.restoreSession();
        }
        // Reads points and the herbarium link from preferences and fills the drawer header.
        loadAccountState(true);
        // After recreation the request is reloaded by its saved id, and the fragment is restored
        // from the fragment manager rather than recreated.
        if (savedInstanceState != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (savedInstanceState.containsKey("currentRequest")) {
                currentRequest = requestStore.getRequestById(savedInstanceState.getInt("currentRequest"));
            }
            currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            updateFabVisibility(currentFragment);
        } else {
            // Only a fresh start checks for a server error message and, unless the intro is
            // showing, opens home.
            cloudSync.fetchErrorMessage();
            if (!firstStart) {
                navigateTo(R.id.nav_home);
            }
        }
        // The launch intent is handled like any later one, so shared images and notification
        // extras also work on a cold start.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        requestStore.close();
        cloudSync.detachActivity();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        // Shared images are collected from the single-stream extra and, for multiple sends, from
        // the list extra, and the new-request picker opens with them preselected.
        if ((Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
                && intent.getType() != null) {
            List<Uri> images = new LinkedList<>();
            Uri singleUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (singleUri != null){
                images.add(singleUri);
            }
            if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())){
                ArrayList<Uri> incomingUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(incomingUris != null){
                    images.addAll(incomingUris);
                }
            }

            // Null when storage permission is missing; the permission result later opens the
            // picker without these images.
            ImageSelectionFragment imageSelection = createNewRequestFragment();
            if(imageSelection != null) {
                imageSelection.setPreselected(images);
                replaceFragment(imageSelection);
                ((NavigationView) findViewById(R.id.nav_view)).setCheckedItem(R.id.nav_new_request);
            }
        }

        // -1 means the extra is absent, a positive id opens that request, and 0 opens home.
        // Example: requestID 12 shows request 12's screen.
        int requestId = intent.getIntExtra("requestID", -1);
        refreshRequests();
        if (requestId > 0) {
            Request selectedRequest = requestStore.getRequestById(requestId);
            showRequestScreen(selectedRequest);
        } else if (requestId == 0) {
            navigateTo(R.id.nav_home);
        }
        // A campaign intent ends on the credits screen, even after any request or home navigation
        // above.
        if (intent.getBooleanExtra("campaign", false)) {
            navigateTo(R.id.nav_credits);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after the activity has resumed, so the deferred transaction is not committed while
        // state is still saved.
        if (pendingNavItem !=0) {
            navigateTo(pendingNavItem);
            pendingNavItem = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage permission results: code 3 came from the new-request flow and code 4 from
        // showing home. On a grant, the blocked navigation is repeated.
        if (requestCode == 3 || requestCode == 4) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (requestCode == 3) {
                    navigateTo(R.id.nav_new_request);
                } else {
                    navigateTo(R.id.nav_home);
                }

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        }
                ).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (requestCode == 4) {
                                    finish();
                                }
                            }
                        }
                );
                AlertDialog alertDialog = dlgAlert.create();
                alertDialog.setCancelable(true);
                alertDialog.setMessage(getText(R.string.permission_rationale_storage));
                alertDialog.setTitle(getText(R.string.permission_rationale_title));
                alertDialog.show();
            } else {
                // permission denied in "do not ask again" mode - tell user close the app
                Toast.makeText(MainActivity.this, R.string.permission_denied_toast, Toast.LENGTH_LONG).show();
                // Without storage permission the app cannot continue, so it closes after the
                // toast.
                finish();
            }
        }
        // Location permission result (code 5). The new-request form opens when it is granted, when
        // the user cancels the rationale dialog, and when it is denied without a rationale.
        if (requestCode == 5) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                replaceFragment(new NewRequestFragment());

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setPositiveButton(R.string.try_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        5);
                            }
                        }
                ).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                replaceFragment(new NewRequestFragment());
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alertDialog = dlgAlert.create();
                alertDialog.setCancelable(true);
                alertDialog.setMessage(getText(R.string.permission_rationale_gps));
                alertDialog.setTitle(getText(R.string.permission_rationale_title));
                alertDialog.show();
            } else {
                replaceFragment(new NewRequestFragment());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        if (currentRequest != null) {
            // Only the id is saved; onCreate reloads the request from the database.
            savedState.putInt("currentRequest", currentRequest.getId());
        }
        // Only a fragment attached to the fragment manager can be saved with putFragment.
        if (currentFragment != null && currentFragment.isAdded())
        {
            getSupportFragmentManager().putFragment(savedState, "currentFragment", currentFragment);
        }
        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sign-in helper listens only while the activity is started; onStop stops it again.
        signInHelper.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        signInHelper.stopListening();
    }

    /**
     * Downloads requests and messages from cloud
     */
    @Override
    public void refreshFromServer(SwipeRefreshLayout refreshLayout) {
        // The refresh layout is passed so the fetch can stop its spinner; it may be null.
        cloudSync.fetchRequests(requestStore.getActiveRequests(), refreshLayout);
        cloudSync.fetchUser(userToken);
    }

    @Override
    public void sendMessage(Request request, String message) {
        // While one message is uploading, further calls are dropped, not queued.
        if(!isSendingMessage) {
            isSendingMessage = true;
            cloudSync.addMessage(request, message);
        }
    }

    @Override
    public void onRequestChanged(Request updatedRequest) {
        requestStore.updateRequest(updatedRequest);
        // The detail screen is rebuilt only when it shows this same request; the database and list
        // are updated in every case.
        if (currentFragment instanceof RequestDetailFragment && currentRequest.equals(updatedRequest)) {
            showRequestScreen(updatedRequest);
        }
        refreshRequests();
    }


    @Override
    public boolean isChatClosed(Request request) {
        return requestStore.isClosed(request);
    }

    @Override
    public void acceptAnswer(Request request) {
        cloudSync.acceptAnswer(request, userToken);
    }

    @Override
    public void contactSupport() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@plantid.example", null));
        // The subject is built from a format string with the user token; the body holds blank
        // lines for the user to type in, then a separator, the token and the user name.
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.support_email_subject), userToken));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n-----------------\n" + getString(R.string.support_email_text) + " " + userToken + " " + userName);
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public boolean hasNewMessages(Request r) {
        // True when the request has at least one unread message.
        return requestStore.countUnreadMessages(r) > 0;
    }

    @Override
    public List<Request> getRequests() {
        // Returns the list object last loaded by refreshRequests, not a copy.
        return requests;
    }

    @Override
    public void onExtraPhotoRequest(Request request) {
        // Setting the current request makes onImagesConfirmed add the picked photo to this request
        // and upload it.
        currentRequest = request;
        AppUtils.logEvent(this, "request", "upload_extra_photo");
        replaceFragment(ImageSelectionFragment.newInstance(1));
    }

    @Override
    public void syncRequests() {
        // Asks the server for the user's full request set, keyed by the current token.
        cloudSync.downloadAllRequests(userToken);
    }
}
