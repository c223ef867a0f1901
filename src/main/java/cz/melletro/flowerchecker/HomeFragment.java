/*
 * Lists the host's requests in a RecyclerView and shows a welcome view instead when there are
 * none. onCreate casts the activity to DownloadActivity. onCreateView builds the list, ties
 * pull-to-refresh to host.refreshFromServer and calls refreshList. refreshList re-reads
 * host.getRequests() into the requests field that the adapter reads by position. Each row shows
 * the state label and text, a title color chosen by state, the relative age, the first image as a
 * thumbnail and a new-messages marker, and a tap opens host.showRequestScreen.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import cz.melletro.flowerchecker.storage.Request;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Screen for listing active requests
 */
public class HomeFragment extends Fragment implements Titled {
    
    /**
     * A new instance each call, so none stays tied to an activity that is gone.
     */
    static HomeFragment getInstance() {
        return new HomeFragment();
    }

    /**
     * Null until onCreateView runs; refreshList checks it before touching any view.
     */
    private View rootView;

    /**
     * Returns null until onCreateView has run.
     */
    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Replaced as a whole on each refreshList call, so the adapter has to be notified after each
     * replacement.
     */
    private List<Request> requests;
    /**
     * Set in onCreate, so it is ready before onCreateView uses it.
     */
    private DownloadActivity host;
    /**
     * Stays null if the request_list view is not a RecyclerView; refreshList then only switches
     * visibility.
     */
    private RequestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the activity does not implement DownloadActivity.
        host = (DownloadActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_request_list, container, false);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // SwipeRefreshLayout keeps its spinner until setRefreshing(false) is called on it,
                // so the layout itself goes to the host with the request.
                host.refreshFromServer(swipeRefresh);
            }
        });
        // The list is looked up inside the swipe layout; with any other view type no adapter is
        // attached.
        View view = swipeRefresh.findViewById(R.id.request_list);
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RequestAdapter();
            recyclerView.setAdapter(adapter);
        }
        
        // The rater prompt is checked only when the first listed request (a draft, else the newest)
        // is accepted.
        if (host.allAccepted()) {
            AppRater.showRaterIfNeeded(getContext());
        }
        // Runs after the adapter is attached, so the first list is bound right away.
        refreshList();
        return rootView;
    }

    public void refreshList() {
        // Calls that come before onCreate or onCreateView do nothing.
        if (host != null && rootView!= null) {
            // size() is called on the result just below, so getRequests must not return null here.
            requests = host.getRequests();
            // Exactly one of the list and the welcome screen is visible: with 0 requests the list
            // is GONE and the welcome screen is VISIBLE, and with 3 it is the other way round.
            rootView.findViewById(R.id.request_list).setVisibility(
                    requests.size() > 0 ? View.VISIBLE : View.GONE);

            rootView.findViewById(R.id.welcome_screen).setVisibility(
                    requests.size() == 0 ? View.VISIBLE : View.GONE);
            if (adapter != null) {
                // A full rebind, because the whole list object was replaced.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.app_name;
    }

    private class RequestAdapter extends RecyclerView.Adapter<RequestViewHolder> {

        @Override
        public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_request, parent, false);
            return new RequestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RequestViewHolder holder, int position) {
            // Reads the requests field, which refreshList keeps current, so positions match the
            // last notify.
            final Request request = requests.get(position);
            holder.request = request;
            holder.titleView.setText(request.getStateLabel(getContext()));
            holder.textView.setText(request.getStateText(getContext()));
            holder.newMessagesIndicator.setVisibility(
                    host.hasNewMessages(request) ? View.VISIBLE : View.GONE);

            // Title color depends on state; a state matching none of these checks leaves the title
            // color as it already is.
            if (request.getState() == Request.STATE_WAIT_FOR_PROCESSING) {
                holder.titleView.setTextColor(getResources().getColor(R.color.accent));
            }
            if (request.getState() == Request.STATE_RESOLVED) {
                holder.titleView.setTextColor(getResources().getColor(R.color.primaryDark));
            }
            if (request.getState() == Request.STATE_UNRESOLVED) {
                holder.titleView.setTextColor(getResources().getColor(R.color.primaryText));
            }
            if (request.getState() == Request.STATE_ACCEPTED) {
                holder.titleView.setTextColor(getResources().getColor(R.color.primaryText));
            }
            if (request.getState() == Request.STATE_WAIT_FOR_UPLOAD
                    || request.getState() == Request.STATE_UPLOADING) {
                holder.titleView.setTextColor(getResources().getColor(R.color.yellow));
            }
            // A created time of 0 or less shows no age. The 60000 ms resolution gives minute
            // steps, such as "5 minutes ago".
            if (request.getCreated() > 0) {
                CharSequence label =  DateUtils.getRelativeTimeSpanString(request.getCreated(),
                        System.currentTimeMillis(), 60000);
                holder.ageView.setText(label);
            } else {
                holder.ageView.setText("");
            }


            // The thumbnail uses only the first image. With no images a recycled row's thumbnail is
            // cleared.
            if (request.getImages().size() > 0) {
                ImageLoader.getInstance().displayImage(AppUtils.toImageUrl(request.getImages().get(0)), holder.thumbView);
            } else {
                // Cancelling stops an image load started by an earlier bind of this recycled view
                // from filling it later.
                ImageLoader.getInstance().cancelDisplayTask(holder.thumbView);
                holder.thumbView.setImageDrawable(null);
            }

            // Set again on each bind so the click opens the request now at this position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.showRequestScreen(request);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Before the first refreshList the field is null, and the list reports 0 items.
            return requests == null? 0: requests.size();
        }
    }

    /**
     * Finds a row's child views once, when the row is inflated, so binding only sets values.
     */
    public class RequestViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView titleView;
        public final TextView textView;
        public final ImageView thumbView;
        private final TextView ageView;
        public final View newMessagesIndicator;

        /**
         * Set in onBindViewHolder to the request this row shows.
         */
        public Request request;

        public RequestViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = view.findViewById(R.id.title);
            textView = view.findViewById(R.id.text);
            thumbView = view.findViewById(R.id.thumb);
            ageView = view.findViewById(R.id.textAge);
            newMessagesIndicator = view.findViewById(R.id.new_messages_indication);
        }

        @Override
        public String toString() {
            // Adds the row's text to the default description, e.g. for logging.
            return super.toString() + " '" + textView.getText() + "'";
        }
    }
}
