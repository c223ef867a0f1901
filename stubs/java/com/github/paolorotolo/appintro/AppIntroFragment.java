// Stand-in for AppIntro's AppIntroFragment: the plain slide with title, description, image and
// background colour, shown with the stand-in layout appintro_fragment_intro (app's R).
package com.github.paolorotolo.appintro;

import android.os.Bundle;

import cz.melletro.flowerchecker.R;

public class AppIntroFragment extends AppIntroBaseFragment {

    public static AppIntroFragment newInstance(CharSequence title, CharSequence description,
                                               int imageDrawable, int bgColor) {
        AppIntroFragment slide = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title.toString());
        args.putString(ARG_DESC, description.toString());
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.appintro_fragment_intro;
    }
}
