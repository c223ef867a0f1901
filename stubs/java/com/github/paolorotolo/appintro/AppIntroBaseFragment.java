// Stand-in for AppIntro's AppIntroBaseFragment: a slide that inflates getLayoutId() and fills
// the views title, description (TextViews) and image (ImageView) and the root background from
// its arguments ("title", "desc", "drawable", "bg_color", "title_color", "desc_color"; a colour
// or drawable of 0 means "leave the layout's own"). Uses the app's R (cz.melletro.flowerchecker.R),
// where the stand-in resources of stubs/res land.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.melletro.flowerchecker.R;

public abstract class AppIntroBaseFragment extends Fragment {
    static final String ARG_TITLE = "title";
    static final String ARG_DESC = "desc";
    static final String ARG_DRAWABLE = "drawable";
    static final String ARG_BG_COLOR = "bg_color";
    static final String ARG_TITLE_COLOR = "title_color";
    static final String ARG_DESC_COLOR = "desc_color";

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        TextView title = view.findViewById(R.id.title);
        title.setText(args.getString(ARG_TITLE));
        if (args.getInt(ARG_TITLE_COLOR) != 0) {
            title.setTextColor(args.getInt(ARG_TITLE_COLOR));
        }

        TextView description = view.findViewById(R.id.description);
        description.setText(args.getString(ARG_DESC));
        if (args.getInt(ARG_DESC_COLOR) != 0) {
            description.setTextColor(args.getInt(ARG_DESC_COLOR));
        }

        if (args.getInt(ARG_DRAWABLE) != 0) {
            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(args.getInt(ARG_DRAWABLE));
        }

        if (args.getInt(ARG_BG_COLOR) != 0) {
            view.setBackgroundColor(args.getInt(ARG_BG_COLOR));
        }
        return view;
    }
}
