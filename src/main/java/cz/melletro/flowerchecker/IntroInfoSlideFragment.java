/*
 * Builds an AppIntro slide from a Bundle of title, description, image, background and color
 * arguments that the static factories fill, with newInstance handing off to newInstanceWithColors.
 * When the view is created, the base class inflates the layout named by getLayoutId. This class
 * then replaces the title view's layout parameters. The slide policy lets the pager move on
 * without any condition.
 */
package cz.melletro.flowerchecker;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;

/**
 * Intro slide that reuses the AppIntro base fragment but supplies its own layout and title sizing.
 * Its slide policy never blocks moving on.
 */
public final class IntroInfoSlideFragment extends AppIntroBaseFragment implements ISlidePolicy {
    /**
     * Instantiates a new intro slide with default title and description colors.
     *
     * @param title              The title of the slide.
     * @param description        The description of the slide.
     * @param imageDrawable      The image drawable resource ID (like R.drawable....).
     * @param bgColor            The slide background color.
     * @return An instance of this class.
     */
    public static IntroInfoSlideFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {

        // Both colors are passed as 0. Title and description must be non-null, since the builder
        // below calls toString on them.
        return IntroInfoSlideFragment.newInstanceWithColors(title, description, imageDrawable, bgColor, 0, 0);
    }

    /**
     * Instantiates a new intro slide. Custom colors configuration.
     *
     * @param title              The title of the slide.
     * @param description        The description of the slide.
     * @param imageDrawable      The image drawable resource ID (like R.drawable....).
     * @param bgColor            The slide background color.
     * @param titleColor         The color of the Title.
     * @param descriptionColor   The color of the Description.
     * @return An instance of this class.
     */
    public static IntroInfoSlideFragment newInstanceWithColors(CharSequence title, CharSequence description, int imageDrawable, int bgColor, int titleColor, int descriptionColor) {

        final IntroInfoSlideFragment slide = new IntroInfoSlideFragment();

        Bundle args = new Bundle();
        args.putString("title", title.toString());
        // No custom typefaces are set; the keys are stored with null values.
        args.putString("title_typeface", null);
        args.putString("desc", description.toString());
        args.putString("desc_typeface", null);
        // The drawable is stored as a resource id rather than a Drawable, so it fits in the
        // Bundle.
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descriptionColor);

        // Arguments have to be attached before the fragment is added to a manager. The framework
        // keeps this Bundle and hands it back when it recreates the fragment, so all slide content
        // lives here rather than in fields.
        slide.setArguments(args);

        return slide;
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain a view with the id title, because onCreateView looks it up and
        // calls setLayoutParams on it with no null check.
        return R.layout.appintro_fragment_intro;
    }

    @Override
    public boolean isPolicyRespected() {
        // Always true, so leaving this slide is never refused and the callback below has nothing
        // to do.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title view exists only after the base class has inflated the layout, so the override
        // runs after super.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The weight and gravity below take effect only if the title's parent is a LinearLayout.
        // Fresh params also drop any margins the layout file gave the title.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.weight = 3;
        // A zero height with weight 3 makes the title's height a share of the parent's spare
        // space. Its WRAP_CONTENT height is overridden here.
        titleParams.height= 0;
        // LEFT is an absolute side, not START, so the title stays on the left in right-to-left
        // locales as well.
        titleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        View title = v.findViewById(R.id.title);
        title.setLayoutParams(titleParams);
        return v;
    }
}
