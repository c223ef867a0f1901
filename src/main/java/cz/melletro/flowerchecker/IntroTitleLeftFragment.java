/*
 * An intro slide built from the same arguments bundle as the other intro slides, which moves its
 * title to the left edge and lets the user always advance. After the base class inflates the view,
 * onCreateView gives the view with id title new LinearLayout parameters. Those parameters give it
 * zero height and a weight of 3, so its height comes from a share of the parent's spare space.
 * That share is set against the weights of its siblings. This only has an effect if the title's
 * parent is a LinearLayout. The slide policy is always met, so the illegal-next-page hook does
 * nothing.
 */
package cz.melletro.flowerchecker;

import android.os.Bundle;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;

public final class IntroTitleLeftFragment extends AppIntroBaseFragment implements ISlidePolicy {

    public static IntroTitleLeftFragment newInstance(final CharSequence title,
                                                final CharSequence description, @DrawableRes final int imageDrawable,
                                                @ColorInt final int bgColor) {
        // Passes 0 for both title and description colours.
        return newInstance(title, description, imageDrawable, bgColor, 0, 0);
    }

    public static IntroTitleLeftFragment newInstance(final CharSequence title,
                                                final CharSequence description,
                                                @DrawableRes final int imageDrawable,
                                                @ColorInt final int bgColor, @ColorInt final int titleColor,
                                                @ColorInt final int descriptionColor) {
        final IntroTitleLeftFragment fragment = new IntroTitleLeftFragment();

        final Bundle args = new Bundle();

        args.putString("title", title.toString());
        // Both typeface keys are present but hold null.
        args.putString("title_typeface", null);
        args.putString("desc", description.toString());
        args.putString("desc_typeface", null);
        args.putInt("drawable", imageDrawable);
        args.putInt("bg_color", bgColor);
        args.putInt("title_color", titleColor);
        args.putInt("desc_color", descriptionColor);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The base class inflates the layout first, so the title view must exist before its
        // parameters are replaced.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The width stays wrap_content, so the text keeps its own width and gravity decides where
        // it sits horizontally.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 3;
        // With a height of 0 and a weight of 3, a vertical LinearLayout parent sizes the title
        // from its weight share instead of from its content.
        layoutParams.height = 0;
        // Gravity LEFT together with CENTER_VERTICAL pins the title to the left and centres it
        // inside its weighted band.
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        view.findViewById(R.id.title).setLayoutParams(layoutParams);
        return view;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_intro;
    }

    @Override
    public boolean isPolicyRespected() {
        // Always true, so the slider never blocks this page and the empty hook below is not
        // needed.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
    }
}
