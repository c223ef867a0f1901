/*
 * Shows one request, the one host.getCurrentRequest() returns. This covers its images, answer
 * details, a card chosen by its state and a collapsible chat, and user actions (accept, send,
 * delete, extra photo, search, share, open link) go to the host. onCreate reads the host and
 * request, and onCreateView builds all views, going back to home when no request is current. The
 * host reports results through onMessageSentFail, onChatUpdated, showAcceptButton and onAccepted,
 * and each acts only when its argument equals the shown request. The chat listener rotates the
 * arrow and, on open, scrolls down and marks messages read. The answer toggle and updateChatHeight
 * swap in an empty listener while they resize, so those effects do not fire then.
 */
package cz.melletro.flowerchecker;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;

import java.util.List;

import cz.melletro.flowerchecker.storage.Message;
import cz.melletro.flowerchecker.storage.Request;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Screen for displaying single request
 */
public class RequestDetailFragment extends Fragment implements Titled {

    /**
     * Cast from the activity in onCreate; getRequests is not used here, but the chat, accept and
     * delete actions are.
     */
    private DownloadActivity host;
    private View rootView;
    /**
     * Read in onCreate and again in onCreateView; the host callbacks compare their argument to it
     * with equals.
     */
    private Request request;
    /**
     * Kept in a field so code that swaps in a temporary listener can put the real one back.
     */
    private ExpandableLayoutListenerAdapter chatListener;
    /**
     * Disabled while a message is sending and when the host reports the chat closed.
     */
    private EditText chatInput;
    /**
     * acceptRequest shows this and hides acceptButton; showAcceptButton or onAccepted swap them
     * back.
     */
    private View acceptProgress;
    private Button acceptButton;

    /**
     * Builds, but does not start, a 100 ms linear rotation from first to second degrees; callers
     * call start().
     */
    private ObjectAnimator rotateArrow(View view, float first, float second) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", first, second);
        rotate.setDuration(100);
        rotate.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return rotate;
    }

    /**
     * Does nothing unless chat.isExpanded() holds. While the calls below run, chat holds an empty
     * ExpandableLayoutListenerAdapter instead of chatListener, so its arrow rotation, scrolling and
     * markMessagesRead are not reached through those calls. chatListener must be set back last.
     */
    private void updateChatHeight(ExpandableLinearLayout chat) {
        if (chat.isExpanded()) {
            chat.setListener(new ExpandableLayoutListenerAdapter() {});
            // Collapsing with zero duration, calling initLayout and expanding again with zero
            // duration makes the open chat take its new content height at once.
            chat.collapse(0, new LinearInterpolator());
            chat.initLayout();
            chat.expand(0, new LinearInterpolator());
            chat.setListener(chatListener);
        }
    }

    /**
     * Adds one key/value row for each RANK_KEYS entry with a value, in RANK_KEYS order, then a
     * certainty row. Nothing is added when the structured answer is null, "" or "{}".
     */
    private void addAnswerParts(LayoutInflater inflater, LinearLayout parts) {

        if (request.getStructuredAnswer() == null
                || request.getStructuredAnswer().equals("")
                || request.getStructuredAnswer().equals("{}")) {
            return;
        }
        for (String key : Request.RANK_KEYS) {
            if (request.getJsonValue(key) != null) {
                View item = inflater.inflate(R.layout.item_answer_part, null);
                ((TextView) item.findViewById(R.id.detail_line_key)).setText(Request
                        .getRankLabel(key, getContext()));
                ((TextView) item.findViewById(R.id.detail_line_value)).setText(request
                        .getJsonValue(key));
                // Every value except the one under the commonname key is set in italics.
                if (!key.equals("commonname")) {
                    ((TextView) item.findViewById(R.id.detail_line_value))
                            .setTypeface(null, Typeface.ITALIC);
                }
                parts.addView(item);
            }
        }
        // The certainty row is added whenever the structured answer passed the check above, even
        // if no rank key had a value. "%d%%" prints a literal percent sign, so a sureness of 85
        // shows as "85%".
        View item = inflater.inflate(R.layout.item_answer_part, null);
        ((TextView) item.findViewById(R.id.detail_line_key)).setText(getText(R.string.certainty));
        ((TextView) item.findViewById(R.id.detail_line_value)).setText(
                String.format("%d%%", request.getSureness()));
        parts.addView(item);
    }

    /**
     * Rebuilds the chat list from host.getMessages, two TextViews per message: a sender line, then
     * the message text. Afterwards it resizes the open chat, locks the input if the chat is
     * closed, and opens the chat after 200 ms when there are new messages.
     */
    private void refreshChat() {
        final ExpandableLinearLayout chat = rootView.findViewById(R.id
                .expandable_chat);
        List<Message> items = host.getMessages(request);
        LinearLayout chatList = chat.findViewById(R.id.chat);
        // Clearing first means repeated calls, such as from onChatUpdated, do not duplicate
        // messages.
        chatList.removeAllViews();
        for (Message message : items) {
            TextView leftTextView = new TextView(getContext());
            TextView rightTextView = new TextView(getContext());
            leftTextView.setTextColor(getResources().getColor(R.color.secondaryText));
            rightTextView.setTextColor(getResources().getColor(R.color.primaryText));
            rightTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            leftTextView.setPadding(0, 30, 0, 0);
            // Messages whose sender is "user" are labelled with the "me" string and aligned right;
            // other messages show the sender name, aligned left.
            if (message.getWho().equals("user")) {
                leftTextView.setText(R.string.me);
                leftTextView.setGravity(Gravity.RIGHT);
                rightTextView.setGravity(Gravity.RIGHT);
            } else {
                leftTextView.setText(message.getWho());
            }
            rightTextView.setText(message.getText());
            // Web URLs in a message become tappable links.
            Linkify.addLinks(rightTextView, Linkify.WEB_URLS);

            chatList.addView(leftTextView);
            chatList.addView(rightTextView);
        }
        // Runs after all message views are added, so the new height includes them.
        updateChatHeight(chat);
        // Closes the chat input and the send button. onMessageSentFail and onChatUpdated enable the
        // input again.
        if (host.isChatClosed(request)) {
            chatInput.setEnabled(false);
            chatInput.setHint(R.string.chat_closed);
            View chatSend = chat.findViewById(R.id.chat_send_button);
            chatSend.setEnabled(false);
        }

        // The delayed expand goes through chat while chatListener is attached, so its onOpened
        // marks the messages read and hides this marker again.
        if (host.hasNewMessages(request)) {
            rootView.findViewById(R.id.new_messages_indication).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // View.findViewById also checks the view it is called on, and chat has this
                    // id, so this returns chat itself.
                    ExpandableLinearLayout expandable = chat.findViewById(R
                            .id.expandable_chat);
                    expandable.expand();
                }
            }, 200);
        }
    }

    private void showTaxonomyHelp() {
        // Turns the help string's markup into HTML: "###" becomes a line break, *text* becomes
        // bold and #text# becomes italic, so "#Rosa canina#" becomes "<i>Rosa canina</i>". "###"
        // has to be replaced first, or the italic pattern would match its "##" as an empty italic
        // span.
        String help = getString(R.string.taxonomy_help_text).replaceAll("###", "<br />")
                .replaceAll("\\*([\\w 0-9]*)\\*", "<b>$1</b>")
                .replaceAll("#([\\w 0-9.']*)#", "<i>$1</i>");


        TextView textView = new TextView(getContext());
        textView.setPadding(20, 10, 10, 10);
        // LinkMovementMethod makes links in the HTML tappable.
        textView.setText(new SpannableString(Html.fromHtml(help)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.setTitle(R.string.taxonomy_help);
        alert.setIcon(R.drawable.ic_info_outline);
        alert.setCancelable(true);
        alert.setView(textView);
        alert.show();
    }

    /**
     * The button stays hidden behind the progress view until the host calls showAcceptButton or
     * onAccepted.
     */
    private void acceptRequest() {
        acceptProgress.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.GONE);
        host.acceptAnswer(request);
    }

    /**
     * Restores the send controls after a failed send; the typed text is not cleared, so it can be
     * sent again.
     */
    public void onMessageSentFail(Request request) {
        if (this.request != null && this.request.equals(request)) {
            chatInput.setEnabled(true);
            rootView.findViewById(R.id.chat_send_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.message_sending).setVisibility(View.GONE);
        }
    }

    /**
     * Only acts when canViewRequest holds. It then rebuilds the chat, clears the input and leaves the
     * sending state.
     */
    public void onChatUpdated(Request request) {
        if (this.request != null && this.request.equals(request)) {
            if (host.canViewRequest(request)) {
                rootView.findViewById(R.id.chat_card).setVisibility(View.VISIBLE);
                refreshChat();
                chatInput.setText("");
                chatInput.setEnabled(true);
                rootView.findViewById(R.id.chat_send_button).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.message_sending).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (DownloadActivity) getActivity();

        request = host.getCurrentRequest();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.request_detail, menu);
        // The extra-photo menu item is enabled only while the request waits for processing.
        if (request.getState() != Request.STATE_WAIT_FOR_PROCESSING) {
            menu.findItem(R.id.menu_request_extra_photo).setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Read again so the view shows the request that is current when the view is created.
        request = host.getCurrentRequest();
        // With no current request the activity is cast to MainActivity and sent home, and no view
        // is returned.
        if (request == null) {
            ((MainActivity) getActivity()).navigateTo(R.id.nav_home);
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_request_detail, container, false);

        LinearLayout images = rootView.findViewById(R.id.images);
        // One card per image: a fixed 250 dp wide, center-cropped view, and tapping the card opens
        // a preview of that image.
        for (final String imageUrl : request.getImages()) {
            View imageCard = inflater.inflate(R.layout.card_image, images, false);
            ImageView imageView = imageCard.findViewById(R.id.image);
            // width 250 dp
            int maxWidth = AppUtils.dpToPx(getContext(), 250);
            imageView.getLayoutParams().width = maxWidth;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(AppUtils.toImageUrl(imageUrl), imageView);
            imageCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showImagePreview(imageUrl, rootView);
                }
            });
            images.addView(imageCard);
        }

        ((TextView) rootView.findViewById(R.id.solved_by)).setText(Html.fromHtml(
                request.getIdentifiedByText(getContext())));

        ((TextView) rootView.findViewById(R.id.you_get)).setText(Html.fromHtml(request
                .describeExpectedResults(getContext())));

        ((TextView) rootView.findViewById(R.id.certainty)).setText(
                Html.fromHtml(request .getCertaintyText(getContext())));

        acceptProgress = rootView.findViewById(R.id.accept_progress);
        acceptButton = rootView.findViewById(R.id.accept_button);
        acceptButton.setText(Html.fromHtml(getText(R.string.accept_button).toString()));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRequest();
            }
        });

        rootView.findViewById(R.id.taxonomy_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonomyHelp();
            }
        });

        rootView.findViewById(R.id.taxonomy_info2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxonomyHelp();
            }
        });

        ((TextView) rootView.findViewById(R.id.answer)).setText(request.getAnswer());

        // A URL containing "wikipedia" in any letter case gets the Wikipedia icon; other URLs keep
        // the icon the layout sets.
        if (request.getUrl() != null && request.getUrl().toLowerCase().contains("wikipedia")) {
            ((ImageView) rootView.findViewById(R.id.web_icon)).setImageResource(R.drawable
                    .ic_wikipedia);
        }

        // The note view is shown only for a non-null, non-empty note.
        if (request.getNote() != null && !request.getNote().isEmpty()) {
            TextView note = rootView.findViewById(R.id.note);
            note.setVisibility(View.VISIBLE);
            note.setText(request.getNote());
        }

        rootView.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode percent-encodes the answer, so "Rosa canina" is sent as
                // "Rosa%20canina" and reserved characters do not split the query.
                String searchUrl = "https://www.google.com/search?q=" + Uri.encode(request.getAnswer());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(searchUrl));
                startActivity(intent);
                AppUtils.logEvent(getContext(), "request", "search");
            }
        });

        rootView.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text has the form base URL, then "/request/", then this hash.
                String share = request.getAnswerHash();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, String
                        .format("%s/request/%s", AppUtils.getBaseUrl(getContext()), share));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_answer_subject));

                startActivity(Intent.createChooser(sendIntent, getString(R.string
                        .share_answer_title)));
                AppUtils.logEvent(getContext(), "request", "share");
            }
        });

        rootView.findViewById(R.id.button_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = request.getUrl();
                // A null or empty URL makes the button do nothing.
                if (link == null || link.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                startActivity(intent);
                AppUtils.logEvent(getContext(), "request", "link");
            }
        });

        // EXPANDABLE
        final ExpandableLinearLayout chat = rootView.findViewById(R.id
                .expandable_chat);

        final ExpandableLayout answer = rootView.findViewById(R.id
                .expandable_answer_detail);
        addAnswerParts(inflater, (LinearLayout) rootView.findViewById(R.id.answer_parts));
        final View triangle = rootView.findViewById(R.id.open_answer_detail_triangle);
        View openButton = rootView.findViewById(R.id.open_answer_detail);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answer.toggle();
                // The empty listener keeps the collapse() call from reaching chatListener.
                // chatListener is set back right after.
                if (!chat.isExpanded()) {
                    chat.setListener(new ExpandableLayoutListenerAdapter() {});
                    chat.collapse();
                    chat.setListener(chatListener);
                }
            }
        });
        // Rotates the answer arrow as the details open and close.
        answer.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                rotateArrow(triangle, -180, 0).start();
            }

            @Override
            public void onPreClose() {
                rotateArrow(triangle, 0, -180).start();
            }
        });

        final View chatTriangle = rootView.findViewById(R.id.open_chat_triangle);

        // Must be assigned before refreshChat below, because updateChatHeight sets chatListener
        // back on chat.
        chatListener = new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                rotateArrow(chatTriangle, -180, 0).start();
            }

            @Override
            public void onPreClose() {
                rotateArrow(chatTriangle, 0, -180).start();
            }

            @Override
            public void onOpened() {
                // Scrolls to the bottom, marks the messages read and hides the new-messages marker.
                ScrollView scroll = rootView.findViewById(R.id.scroll_view);
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                host.markMessagesRead(request);
                rootView.findViewById(R.id.new_messages_indication).setVisibility(View.GONE);
            }
        };


        View openChat = rootView.findViewById(R.id.open_chat);

        openChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chat.toggle();
            }
        });
        // From here on, chat reports its opening and closing to chatListener.
        chat.setListener(chatListener);

        chatInput = rootView.findViewById(R.id.chat_input);
        // Re-fits the open chat when typing or deleting changes the number of lines in the input.
        chatInput.addTextChangedListener(new TextWatcher() {

            // Line count taken before each edit. updateChatHeight runs only when the count changes,
            // for example when the text wraps from 1 line to 2.
            int lineCount = 1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                lineCount = chatInput.getLineCount();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (chatInput.getLineCount() != lineCount) {
                    updateChatHeight(chat);
                }
            }
        });

        final View sendButton = rootView.findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing and leaves the controls as they are.
                if (chatInput.getText() == null || chatInput.getText().toString().isEmpty()) {
                    return;
                }
                // Enters the sending state: the button is hidden, progress is shown and input is
                // disabled. onMessageSentFail or onChatUpdated reverse it.
                sendButton.setVisibility(View.GONE);
                rootView.findViewById(R.id.message_sending).setVisibility(View.VISIBLE);
                // The text is read before the input is disabled; it is cleared only later, by
                // onChatUpdated.
                host.sendMessage(request, chatInput.getText().toString());
                chatInput.setEnabled(false);
            }
        });
        // Runs after chatInput is assigned, because refreshChat may disable it.
        refreshChat();

        // Each state shows its own card; a state matching none of these checks leaves every card
        // as the layout sets it.
        if (request.getState() == Request.STATE_RESOLVED) {
            rootView.findViewById(R.id.accept_card).setVisibility(View.VISIBLE);
        }
        if (request.getState() == Request.STATE_ACCEPTED) {
            rootView.findViewById(R.id.answer_card).setVisibility(View.VISIBLE);
        }
        if (request.getState() == Request.STATE_UNRESOLVED) {
            rootView.findViewById(R.id.info_card).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.info_text)).setText(R.string.unresolved_text);
        }
        if (request.getState() == Request.STATE_UPLOADING) {
            rootView.findViewById(R.id.info_card).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.info_text)).setText(R.string.uploading_text);
            rootView.findViewById(R.id.uploading_indicator).setVisibility(View.VISIBLE);
        }

        if (request.getState() == Request.STATE_WAIT_FOR_PROCESSING) {
            rootView.findViewById(R.id.info_card).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.info_text)).setText(R.string.pending_text);
        }

        // The chat card stays hidden in state 4, even when canViewRequest holds.
        if (host.canViewRequest(request) && request.getState() != Request.STATE_UPLOADING) {
            rootView.findViewById(R.id.chat_card).setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items still pass to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.menu_request_delete:
                host.confirmDeleteRequest(request);
                break;
            case R.id.menu_request_extra_photo:
                host.onExtraPhotoRequest(request);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses the notification whose id equals the request id, so opening the request clears
        // its notification.
        notificationManager.cancel(request.getId());
    }

    @Override
    public int getTitle() {
        return R.string.request_detail_title;
    }

    /**
     * Undoes acceptRequest's loading state for the shown request; the accept card stays visible.
     */
    public void showAcceptButton(Request r) {
        if (request != null && request.equals(r)) {
            acceptProgress.setVisibility(View.GONE);
            acceptButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the accept card and shows the answer card, the same cards onCreateView shows for an
     * accepted request.
     */
    public void onAccepted(Request r) {
        if (request != null && request.equals(r)) {
            acceptProgress.setVisibility(View.GONE);
            acceptButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.accept_card).setVisibility(View.GONE);
            rootView.findViewById(R.id.answer_card).setVisibility(View.VISIBLE);
        }
    }
}
