/*
 * Runs the request lifecycle through MainActivity against the service object held in the base
 * class: uploading a draft, failures, refreshes by pull-down and by drawer, accepting an answer,
 * chat, an extra photo, deleting, downloading old requests, the status message, unread marks, row
 * rebinding and recreation without a current request. send opens the first home row and presses
 * send; resolvedAndOpened and chatOn prepare the service's side before openResolved starts the app
 * and waits for the fetched state. After service.setFailing(true), the tests expect the next call
 * to fail and check that the controls come back.
 */
package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cz.melletro.flowerchecker.storage.Request;
import cz.melletro.flowerchecker.storage.RequestDatabase;
import flowerservice.FlowerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request jobs through MainActivity and FlowerApiClient, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest extends AppTestBase {

    /** Sends the draft from its form; the screen that follows is shown before any answer is handled. */
    private void send() {
        // Always row 0, so every test using it has a single request.
        openFromHome(0);
        assertTrue(current() instanceof NewRequestFragment);
        view(R.id.button_send).performClick();
        // Runs pending fragment transactions without idling the looper, so the uploading text can
        // be checked before the answer is handled.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private String infoText() {
        return ((TextView) view(R.id.info_text)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void submittedDraftShowsUploadingThenPendingWithServerIds() throws Exception {
        signIn();
        Request draft = draft("What is it?");
        startMain();
        send();
        assertTrue(current() instanceof RequestDetailFragment);
        assertEquals(activity.getString(R.string.uploading_text), infoText());

        // State 1 arrives with the server's id and access hash; after idle the screen shows the
        // pending text.
        waitFor(() -> stored(draft.getId()).getState() == 1);
        Request sent = stored(draft.getId());
        FlowerService.Req onServer = service.requestsOf(USER).get(0);
        assertEquals(onServer.getAccessHash(), sent.getAccessHash());
        assertEquals(onServer.getId(), sent.getServerId());
        assertEquals("What is it?", onServer.getQuestion());
        // One image, the one the draft was stored with.
        assertEquals(1, onServer.getImageCount());
        idle();
        assertEquals(activity.getString(R.string.pending_text), infoText());
    }

    @Test
    public void failedUploadMakesTheRequestEditableAgain() throws Exception {
        signIn();
        Request draft = draft("Which tree?");
        startMain();
        // The failure is switched on only after start, so the upload is the call that meets it.
        service.setFailing(true);
        send();
        // The request returns to state 0, the form is shown again and the upload_fail toast
        // appears.
        waitFor(() -> stored(draft.getId()).getState() == 0);
        idle();
        assertTrue(current() instanceof NewRequestFragment);
        assertEquals(activity.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullDownRefreshShowsResolvedAnswerNotificationAndCredits() throws Exception {
        signIn();
        Request request = pending("Rose?");
        startMain();
        service.resolve(request.getAccessHash(), "Rosa canina", "{\"genus\":\"Rosa\",\"species\":\"canina\"}", 90, "Eva", "", "");
        HomeFragment home = (HomeFragment) current();
        // The pull-down gesture ends in the layout's listener; the test calls it as the gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set to true first, so the test can wait for the app to turn it off when
        // the refresh is done.
        home.getSwipeRefresh().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.getSwipeRefresh())).onRefresh();
        waitFor(() -> !home.getSwipeRefresh().isRefreshing());
        // Also waits for the drawer header's credit count, refreshed by the same pull-down, to
        // read "0".
        waitFor(() -> ((TextView) ((NavigationView) view(R.id.nav_view)).getHeaderView(0).findViewById(R.id.credit_count)).getText().toString().equals("0"));

        assertEquals(2, stored(request.getId()).getState());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.notification_request_resolved),
                shadowOf(notifications).getNotification(request.getId()).extras.getCharSequence("android.title").toString());
        openFromHome(0);
        assertTrue(shown(R.id.accept_card));
        assertTrue(((TextView) view(R.id.solved_by)).getText().toString().contains("Eva"));
    }

    @Test
    public void drawerRefreshShowsTheUnresolvedReason() throws Exception {
        signIn();
        Request request = pending("Moss?");
        startMain();
        service.unresolve(request.getAccessHash(), "The photo is blurred.");
        activity.onNavigationItemSelected(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_refresh));
        // The drawer refresh brings state 5, and the detail shows the unresolved text and the
        // reason in note.
        waitFor(() -> stored(request.getId()).getState() == 5);
        openFromHome(0);
        assertEquals(activity.getString(R.string.unresolved_text), infoText());
        assertTrue(shown(R.id.note));
        assertEquals("The photo is blurred.", ((TextView) view(R.id.note)).getText().toString());
    }

    private void resolvedAndOpened(String question) throws Exception {
        Request request = pending(question);
        service.resolve(request.getAccessHash(), "Bellis perennis", "{}", 80, "Eva", "", "");
        openResolved(request);
    }

    /** Starts the app, which fetches the request resolved on the service, and opens it. */
    private void openResolved(Request request) {
        startMain();
        // The app fetches on start, and the row opens only after the stored request has reached
        // state 2.
        waitFor(() -> stored(request.getId()).getState() == 2);
        openFromHome(0);
    }

    @Test
    public void acceptingReplacesTheAcceptCardWithTheAnswer() throws Exception {
        signIn();
        resolvedAndOpened("Daisy?");
        // Accepting shows the answer card with the name, hides the accept card and records "yes"
        // on the service.
        view(R.id.accept_button).performClick();
        waitFor(() -> shown(R.id.answer_card));
        assertFalse(shown(R.id.accept_card));
        assertEquals("Bellis perennis", ((TextView) view(R.id.answer)).getText().toString());
        assertEquals("yes", service.requestsOf(USER).get(0).getUserResponse());
    }

    @Test
    public void failedAcceptGivesTheButtonBack() throws Exception {
        signIn();
        resolvedAndOpened("Daisy?");
        service.setFailing(true);
        view(R.id.accept_button).performClick();
        // The button hides at once and comes back after the failure, with the progress view hidden
        // again.
        assertEquals(View.GONE, view(R.id.accept_button).getVisibility());
        waitFor(() -> view(R.id.accept_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.accept_progress).getVisibility());
        assertTrue(shown(R.id.accept_card));
    }

    private void chatOn(String question) throws Exception {
        Request request = pending(question);
        service.resolve(request.getAccessHash(), "Ficus", "{}", 70, "Eva", "", "");
        // One botanist message; the assertions count two chat children per message: 2, then 4,
        // then 6.
        service.botanistMessage(request.getAccessHash(), "Eva", "Any more photos?");
        openResolved(request);
    }

    private void say(String text) {
        ((EditText) view(R.id.chat_input)).setText(text);
        view(R.id.chat_send_button).performClick();
    }

    private int chatLines() {
        return ((android.view.ViewGroup) view(R.id.chat)).getChildCount();
    }

    @Test
    public void chatSendsAndShowsMessagesButNoEmptyOne() throws Exception {
        signIn();
        chatOn("Fig?");
        assertTrue(shown(R.id.chat_card));
        assertEquals(2, chatLines());
        // An empty message is not sent: the send button stays, and the service ends with three
        // messages, not four.
        say("");
        assertEquals(View.VISIBLE, view(R.id.chat_send_button).getVisibility());
        say("It grows indoors.");
        waitFor(() -> chatLines() == 4);
        say("It is two metres high.");
        waitFor(() -> chatLines() == 6);
        assertTrue(view(R.id.chat_input).isEnabled());
        List<String[]> conversation = service.requestsOf(USER).get(0).getConversation();
        assertEquals(3, conversation.size());
        // Element 1 of a conversation entry holds the text.
        assertEquals("It is two metres high.", conversation.get(2)[1]);
    }

    @Test
    public void closedConversationDisablesTheInput() throws Exception {
        signIn();
        Request request = pending("Palm?");
        service.resolve(request.getAccessHash(), "Palm", "{}", 70, "Eva", "", "");
        service.botanistMessage(request.getAccessHash(), "Eva", "Bye.");
        // A closed conversation disables both the input and the send button when the detail opens.
        service.closeConversation(request.getAccessHash());
        openResolved(request);
        assertFalse(view(R.id.chat_input).isEnabled());
        assertFalse(view(R.id.chat_send_button).isEnabled());
    }

    @Test
    public void failedMessageGivesTheInputBack() throws Exception {
        signIn();
        chatOn("Fig?");
        service.setFailing(true);
        // The input is disabled while sending and is enabled again after the failure, with the
        // sending indicator hidden.
        say("Hello?");
        assertFalse(view(R.id.chat_input).isEnabled());
        waitFor(() -> view(R.id.chat_input).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.chat_send_button).getVisibility());
        assertEquals(View.GONE, view(R.id.message_sending).getVisibility());
    }

    @Test
    public void extraPhotoIsAddedToAPendingRequest() throws Exception {
        signIn();
        Request request = pending("Cactus?");
        startMain();
        openFromHome(0);
        shadowOf(activity).clickMenuItem(R.id.menu_request_extra_photo);
        idle();
        ImageSelectionFragment selection = (ImageSelectionFragment) current();
        android.content.Intent picked = new android.content.Intent().setData(android.net.Uri.fromFile(new java.io.File(photo("extra"))));
        // The picked file is delivered straight to the fragment with request code 2; confirming
        // uploads it, so the service counts two images.
        selection.onActivityResult(2, android.app.Activity.RESULT_OK, picked);
        view(R.id.imagesConfirmButton).performClick();
        waitFor(() -> service.request(request.getAccessHash()).getImageCount() == 2);
        assertEquals(2, stored(request.getId()).getImages().size());
    }

    @Test
    public void deletingAPendingRequestTellsTheService() throws Exception {
        signIn();
        Request request = pending("Fern?");
        startMain();
        openFromHome(0);
        // Delete from the menu plus the positive button removes the request both on the service
        // and locally.
        shadowOf(activity).clickMenuItem(R.id.menu_request_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> service.requestsOf(USER).isEmpty());
        assertNull(stored(request.getId()));
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void settingsDownloadBringsOldRequestsHome() throws Exception {
        signIn();
        // Two uploads go straight to the service over HTTP, so the device knows neither request
        // until the download.
        http("upload", java.util.Map.of("usermail", USER, "question", "Old one", "file1", "AAAA"));
        http("upload", java.util.Map.of("usermail", USER, "question", "Older one", "file1", "AAAA"));
        startMain();
        activity.navigateTo(R.id.nav_setting);
        idle();
        SettingsFragment settings = (SettingsFragment) current();
        settings.findPreference("download").performClick();
        idle();
        // The download preference shows a snackbar; its action starts the download.
        View ok = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(ok);
        ok.performClick();
        waitFor(() -> activity.getRequests().size() == 2);
        // The toast reports the two downloaded requests.
        assertEquals(String.format(activity.getString(R.string.download_ended), 2), ShadowToast.getTextOfLatestToast());
        activity.navigateTo(R.id.nav_home);
        idle();
        assertTrue(shown(R.id.request_list));
    }

    @Test
    public void serviceStatusMessageIsShownAtStart() throws Exception {
        signIn();
        service.setStatusMessage("Botanists are on holiday.");
        startMain();
        // The status message arrives after start, so the test waits for the alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Botanists are on holiday.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void openingTheChatMarksMessagesReadWithoutACopy() throws Exception {
        signIn();
        chatOn("Fig?");
        // The chat starts with an unread botanist message, so the indication shows; after 300 ms
        // it disappears and the request counts as read.
        assertTrue(activity.hasNewMessages(activity.getCurrentRequest()));
        assertTrue(shown(R.id.new_messages_indication));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(shown(R.id.new_messages_indication));
        assertFalse(activity.hasNewMessages(activity.getCurrentRequest()));
        activity.onBackPressed();
        idle();
        // Marking the messages read leaves one request in the list, and reopening shows no
        // indication.
        assertEquals(1, activity.getRequests().size());
        openFromHome(0);
        assertFalse(shown(R.id.new_messages_indication));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeRowReboundToARequestWithoutPhotoOrAgeShowsNeither() throws Exception {
        signIn();
        Request sent = pending("Sent");
        // Created five minutes ago and stored again, so its row shows a non-empty age.
        sent.setCreated(System.currentTimeMillis() - 5 * 60000);
        RequestDatabase db = new RequestDatabase(context);
        db.updateRequest(sent);
        // A second stored request with no images, which gets its own row.
        db.updateRequest(new Request("No photo", null, new ArrayList<>()));
        db.close();
        startMain();
        RecyclerView list = activity.findViewById(R.id.request_list);
        // Two rows, so 1 - sentRow is the other row's position.
        int sentRow = activity.getRequests().indexOf(sent);
        waitFor(() -> list.findViewHolderForAdapterPosition(sentRow) != null);
        HomeFragment.RequestViewHolder row = (HomeFragment.RequestViewHolder) list.findViewHolderForAdapterPosition(sentRow);
        waitFor(() -> row.thumbView.getDrawable() != null);
        TextView age = row.itemView.findViewById(R.id.textAge);
        assertFalse(age.getText().toString().isEmpty());
        // The list recycles the row for the other request, a draft with no photo and no time yet.
        list.getAdapter().onBindViewHolder(row, 1 - sentRow);
        idle();
        assertNull(row.thumbView.getDrawable());
        assertEquals("", age.getText().toString());
    }

    @Test
    public void detailWithoutACurrentRequestGoesHome() throws Exception {
        signIn();
        Request request = pending("Gone?");
        startMain();
        openFromHome(0);
        assertTrue(current() instanceof RequestDetailFragment);
        RequestDatabase db = new RequestDatabase(context);
        // The shown request is deleted from storage under the open detail.
        db.deleteRequest(request);
        db.close();
        // The system recreates the activity; the shown request is no longer stored.
        controller.recreate();
        activity = controller.get();
        idle();
        // With no stored request to restore, the current request is null and home is shown.
        assertNull(activity.getCurrentRequest());
        assertTrue(current() instanceof HomeFragment);
    }
}
