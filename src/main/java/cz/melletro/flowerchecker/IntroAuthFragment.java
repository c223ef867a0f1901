/*
 * An intro slide that blocks moving forward until the "user" preferences hold a "userID" entry.
 * When the user tries to advance without one, it shows the snackbar if one has been assigned and
 * asks the authenticator to change account. The authRunning flag makes sure only the first such
 * attempt starts that request, because nothing here clears it. Both factories put the slide's
 * text, image and colours into the arguments bundle. The authenticator is kept only in a field, so
 * an instance rebuilt from its arguments has none, and the null check covers that case.
 */
package cz.melletro.flowerchecker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.design.widget.Snackbar;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;

public final class IntroAuthFragment extends AppIntroBaseFragment implements ISlidePolicy {

    private Authenticator authenticator;
    public Snackbar snackbar;
    public boolean authRunning = false;

    public static IntroAuthFragment newInstance(final Authenticator authenticator, final CharSequence title,
                                                final CharSequence description, @DrawableRes final int imageDrawable,
                                                @ColorInt final int bgColor) {
        // Passes 0 for both title and description colours.
        return newInstance(authenticator, title, description, imageDrawable, bgColor, 0, 0);
    }

    public static IntroAuthFragment newInstance(final Authenticator authenticator, final CharSequence title,
                                                final CharSequence description, @DrawableRes final int imageDrawable,
                                                @ColorInt final int bgColor, @ColorInt final int titleColor,
                                                @ColorInt final int descriptionColor) {
        final IntroAuthFragment fragment = new IntroAuthFragment();
        // The authenticator is set on the instance, not written to the bundle, so it does not
        // survive the fragment being recreated from its arguments.
        fragment.setAuthenticator(authenticator);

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

    private void setAuthenticator(final Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_intro;
    }

    @Override
    public boolean isPolicyRespected() {
        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences preferences = getContext().getSharedPreferences("user", 0);
        // Only the presence of the key counts; its value is not checked.
        return preferences.contains("userID");
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The snackbar is public and stays null unless a caller assigns it, so showing it is
        // optional.
        if (snackbar != null)
            snackbar.show();

        // Setting the flag before the call means later illegal swipes only show the snackbar and
        // do not request another account change.
        if (!authRunning && authenticator != null) {
            authRunning = true;
            authenticator.changeAccount();
        }
    }
}
