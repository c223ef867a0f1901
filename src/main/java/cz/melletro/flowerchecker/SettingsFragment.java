/*
 * Builds the settings screen from R.xml.preferences in onCreate and shows the "userName" stored in
 * the private "user" preferences as the email summary. Clicking that entry asks MainActivity for a
 * sync and shows an indefinite snackbar that stays until updateEmail dismisses it. The download
 * entry asks for confirmation before DownloadActivity.syncRequests runs. Both snackbars need
 * rootView, captured in onCreateView, and the host activity must cast to both MainActivity and
 * DownloadActivity.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.snackbar.Snackbar;

public class SettingsFragment extends PreferenceFragmentCompat implements Titled {

	/**
	 * Holds only the account-change snackbar so updateEmail can dismiss it; the download snackbar
	 * is a separate local.
	 */
	private Snackbar snackbar;
	private SharedPreferences prefs;
	private View rootView;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

	public void updateEmail(String email) {
		if (snackbar != null) {
			snackbar.dismiss();
		}
		findPreference("email").setSummary(email);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		prefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
		Preference userEmail = findPreference("email");
		userEmail.setSummary(prefs.getString("userName", ""));
		userEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppUtils.logEvent(getContext(), "click", "change_account");
				((MainActivity) getActivity()).requestSync();
				snackbar = Snackbar.make(rootView, R.string.auth_toast, Snackbar.LENGTH_INDEFINITE);
				snackbar.show();
				return true;
			}
		});


		findPreference("download").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final DownloadActivity activity = (DownloadActivity) getActivity();
				final View container = AppUtils.findCoordinatorLayout(rootView);
				final Context context = getContext();
				Snackbar snackbar = Snackbar.make(container, R.string.download_question,
						Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						activity.syncRequests();
						Snackbar.make(container, R.string.download_started, Snackbar.LENGTH_SHORT).show();
						AppUtils.logEvent(context, "click", "download_old_request");
					}
				});
				snackbar.show();
				return true;
			}
		});
		// Unless the default preferences hold developer set to true, the developer category is
		// emptied and hidden.
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("developer", false)) {
			((PreferenceCategory) findPreference("developer"))
					.removeAll();
			findPreference("developer").setVisible(false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView = super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public int getTitle() {
		return R.string.menu_settings;
	}
}
