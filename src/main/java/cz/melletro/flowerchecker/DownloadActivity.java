/*
 * Declares the actions HomeFragment and RequestDetailFragment ask of their hosting activity, which
 * each fragment casts to this type. These cover listing and opening requests, reading, sending and
 * marking chat messages, accepting answers, deleting, adding photos and refreshing from the
 * server.
 */
package cz.melletro.flowerchecker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import cz.melletro.flowerchecker.storage.Message;
import cz.melletro.flowerchecker.storage.Request;

/**
 * Interface for defining UI and Request loading options
 */
interface DownloadActivity {

    List<Request> getRequests();

    boolean hasNewMessages(Request request);

    void acceptAnswer(Request request);

    boolean isChatClosed(Request request);

    void onRequestChanged(Request request);

    void sendMessage(Request request, String message);

    /**
     * HomeFragment passes its own SwipeRefreshLayout from the pull-to-refresh listener, so the
     * host receives the view whose spinner is showing.
     */
    void refreshFromServer(final SwipeRefreshLayout swipeRefresh);

    boolean canViewRequest(Request request);

    List<Message> getMessages(Request request);

    void markMessagesRead(Request request);

    void showRequestScreen(Request request);

    void confirmDeleteRequest(final Request request);

    Request getCurrentRequest();

    boolean allAccepted();

    void onExtraPhotoRequest(Request request);

    void submitRequest(Request request);

    boolean canAffordRequest();

    void syncRequests();
}
