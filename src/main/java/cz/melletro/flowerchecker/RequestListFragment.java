/*
 * Shows the host activity's requests in a RecyclerView inside a swipe-to-refresh layout, or a
 * welcome screen when there are none. The fragment casts its activity to RequestHost in onCreate
 * and relies on it for the list, refreshing, new-message flags, the rate prompt check and opening
 * a request's detail. onCreateView builds the views and then calls updateList, which re-reads the
 * list from the host, switches visibility and notifies the adapter. The host may call updateList
 * again later. The adapter binds rows from the shared requests field that updateList fills.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.melletro.flowerchecker.model.Request;

import java.util.List;

public class RequestListFragment extends Fragment implements TitledFragment {

	private View rootView;
	private List<Request> requests;
	private RequestHost host;
	private RequestAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * A new instance each call, so none stays tied to an activity that is gone.
	 */
	static RequestListFragment getInstance() {
		return new RequestListFragment();
	}

	@Override
	public int getTitleResource() {
		return R.string.app_name;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the activity does not implement RequestHost.
		// onCreate runs before onCreateView, so host is set by the time the listeners and
		// updateList use it.
		host = (RequestHost) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_request_list, container, false);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The layout is handed to the host with the refresh call, and this fragment never
				// clears the refreshing state itself.
				host.refreshRequests(swipeRefresh);
			}
		});

		// Set the adapter
		View list = swipeRefresh.findViewById(R.id.request_list);
		// If the view is not a RecyclerView, adapter stays null, and updateList checks for that
		// before notifying.
		if (list instanceof RecyclerView) {
			Context context = list.getContext();
			RecyclerView recyclerView = (RecyclerView) list;
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			adapter = new RequestAdapter();
			recyclerView.setAdapter(adapter);
		}

		// The host is asked again each time the view is created, for example after a configuration
		// change.
		if (host.checkForRate())
			RateAppPrompt.showIfAllowed(getContext());

		updateList();
		return rootView;
	}

    public void updateList() {
		// Calls made before onCreate or onCreateView do nothing. The list is still shown later
		// because onCreateView ends by calling this method.
		if (host == null || rootView == null) {
			return;
		}
		// The field is replaced on each call, and the adapter reads only this field, so rows
		// always reflect the latest list fetched from the host.
		requests = host.getRequestList();

		// Exactly one of the two views is visible. A size of 0 hides the list and shows the
		// welcome screen, and a size of 3 does the reverse.
		rootView.findViewById(R.id.request_list).setVisibility(requests.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.welcome_screen).setVisibility(requests.size() == 0 ? View.VISIBLE : View.GONE);

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return this.swipeRefresh;
	}

	public class RequestHolder extends RecyclerView.ViewHolder {
		public final View messageIndicator;
		public Request request;
		public final View view;
		public final TextView title;
		public final TextView text;
		public final ImageView thumb;
		private final TextView ageText;

		public RequestHolder(View view) {
			super(view);
			this.view = view;
			title = (TextView) view.findViewById(R.id.title);
			text = (TextView) view.findViewById(R.id.text);
			thumb = (ImageView) view.findViewById(R.id.thumb);
			ageText = (TextView)view.findViewById(R.id.textAge);
			messageIndicator = view.findViewById(R.id.new_messages_indication);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + text.getText() + "'";
		}
	}

	private class RequestAdapter extends RecyclerView.Adapter {
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRequest((RequestHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createRequestHolder(parent, viewType);
		}

		/**
		 * attachToRoot is false because the RecyclerView adds the row view itself.
		 */
		public RequestHolder createRequestHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_request, parent, false);
			return new RequestHolder(view);
		}

		public void bindRequest(final RequestHolder holder, int position) {
			final Request r = requests.get(position);
			holder.request = r;
			holder.title.setText(r.getStateTitle(getContext()));
			holder.text.setText(r.getStateText(getContext()));
			holder.messageIndicator.setVisibility(host.hasNewMessages(r) ? View.VISIBLE : View.GONE);

			// States 3 and 5 share primaryText, and 0 and 4 share yellow. A state outside 0 to 5
			// sets no colour, so the title keeps whatever colour the view already had.
			if (r.getState() == 1)
				holder.title.setTextColor(getResources().getColor(R.color.accent));
			if (r.getState() == 2)
				holder.title.setTextColor(getResources().getColor(R.color.primaryDark));
			if (r.getState() == 5)
				holder.title.setTextColor(getResources().getColor(R.color.primaryText));
			if (r.getState() == 3)
				holder.title.setTextColor(getResources().getColor(R.color.primaryText));
			if (r.getState() == 0 || r.getState() == 4)
				holder.title.setTextColor(getResources().getColor(R.color.yellow));

			// A zero or negative creation time shows no age, and no images show no thumbnail, so a
			// recycled view keeps nothing of the previous item.
			if (r.getCreated() > 0) {
				// With minute resolution, an item created 90 seconds ago reads as one minute ago.
				holder.ageText.setText(DateUtils.getRelativeTimeSpanString(r.getCreated(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
			} else {
				holder.ageText.setText("");
			}
			if(r.getImages().size()>0){
				// Only the first image is used for the thumbnail.
				ImageLoader.getInstance().displayImage(Utils.getImageUri(Utils.resolveImagePath(getContext(), r.getImages().get(0))), holder.thumb);
			} else {
				// Cancelling stops a load started for the view's previous item from finishing
				// later and replacing the empty thumbnail.
				ImageLoader.getInstance().cancelDisplayTask(holder.thumb);
				holder.thumb.setImageDrawable(null);
			}
			// The listener is replaced on every bind and captures this row's request, so a
			// recycled view opens its current item.
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host.showRequestDetail(r);
				}
			});
		}

		@Override
		public int getItemCount() {
			// Before the first updateList, requests is null, and the list shows no rows.
			return requests == null ? 0 : requests.size();
		}
	}
}
