/*
 * Builds the about screen: it turns a lightly marked-up string resource into formatted, link-aware
 * text and wires buttons for contacting support, opening two external web pages and unlocking a
 * hidden developer setting. Each click is also reported through AppUtils.logEvent. The support
 * button needs the host activity to implement Refreshable.
 */
package cz.melletro.flowerchecker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment implements Titled {

    /**
     * Counts taps on the hidden button for this fragment instance, so it starts again at zero
     * whenever the fragment is recreated.
     */
    private int clickCount = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        TextView aboutText = v.findViewById(R.id.about_text);
        // The markup is rewritten to HTML before parsing. "###" becomes a line break, and text
        // between asterisks made only of word characters and spaces becomes bold, e.g. "*Leaf
        // care*" becomes "<b>Leaf care</b>". "#version#" becomes the app version. Text with other
        // punctuation between asterisks is left as it is.
        Spanned bodyText = Html.fromHtml(getString(R.string.about_content).replaceAll("###", "<br />").replaceAll("\\*([\\w 0-9]*)\\*", "<b>$1</b>").replaceAll("#version#", "" + AppUtils.getAppVersion(getContext())));
        aboutText.setText(bodyText);
        // Runs after setText so that web URLs in the parsed text become clickable.
        Linkify.addLinks(aboutText, Linkify.WEB_URLS);

        // The host activity is cast to Refreshable on each click, so the host must implement it.
        v.findViewById(R.id.support_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Refreshable)getActivity()).contactSupport();
                AppUtils.logEvent(getContext(), "click", "contact_support");
            }
        });

        v.findViewById(R.id.secret_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickCount++;

                // The check is for equality, so the flag is written and the toast shown only on
                // exactly the 20th tap; later taps change nothing.
                if (clickCount == 20) {
                    // apply() writes in the background, and the "developer" flag persists in the
                    // default preferences beyond this screen.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("developer", true).apply();
                    Toast.makeText(getContext(), "Developer setting unlocked", Toast.LENGTH_SHORT).show();
                    AppUtils.logEvent(getContext(), "developer", "activated");
                }
            }
        });

        v.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URL to whichever installed app handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
                startActivity(browserIntent);
                AppUtils.logEvent(getContext(), "click", "facebook");
            }
        });

        v.findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent googleBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/100000000000000000000"));
                startActivity(googleBrowserIntent);
                AppUtils.logEvent(getContext(), "click", "google+");
            }
        });

        return v;
    }

    /**
     * Returns a string resource id, not the text itself.
     */
    @Override
    public int getTitle() {
        return R.string.menu_about;
    }
}
