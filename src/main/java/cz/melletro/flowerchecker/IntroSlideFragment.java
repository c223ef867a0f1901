/*
 * A sign-in intro slide that will not let the user move forward until the "user" preferences
 * contain a "userID" key. A forward attempt without it shows the snackbar if one is set and, once
 * per slide instance, calls signOut on the AuthManager. Web links in the description become
 * clickable.
 */
package cz.melletro.flowerchecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.google.android.material.snackbar.Snackbar;

public final class IntroSlideFragment extends AppIntroBaseFragment implements ISlidePolicy {
  public Snackbar snackbar;

  /**
   * Set only by the factory and not stored in the arguments, so a slide the system recreates has
   * it null and skips signOut.
   */
  private AuthManager listener;
  /**
   * Ensures signOut is called at most once per slide instance.
   */
  public boolean pageNotified = false;

  public static IntroSlideFragment newInstance(AuthManager listener, CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
    return newInstanceWithStyle(listener, title, description, imageDrawable, bgColor, 0, 0);
  }

  /**
   * Title and description are stored as strings and both typefaces as null. newInstance passes 0
   * for both colours.
   */
  public static IntroSlideFragment newInstanceWithStyle(AuthManager listener, CharSequence title, CharSequence description, int imageDrawable, int bgColor, int titleColor, int descColor) {
    IntroSlideFragment slide = new IntroSlideFragment();
    slide.setListener(listener);
    Bundle args = new Bundle();
    args.putString("title", title.toString());
    args.putString("title_typeface", null);
    args.putString("desc", description.toString());
    args.putString("desc_typeface", null);
    args.putInt("drawable", imageDrawable);
    args.putInt("bg_color", bgColor);
    args.putInt("title_color", titleColor);
    args.putInt("desc_color", descColor);

    slide.setArguments(args);

    return slide;
  }

  private void setListener(AuthManager listener) {
    this.listener = listener;
  }

  @Override
  public boolean isPolicyRespected() {
    SharedPreferences userPrefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    // The policy is met as soon as the key exists, whatever its value.
    return userPrefs.contains("userID");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // Turns web URLs in the description into tappable links.
    Linkify.addLinks((TextView) view.findViewById(R.id.description), Linkify.WEB_URLS);
    return view;
  }

  @Override
  public void onUserIllegallyRequestedNextPage() {
    if (snackbar != null) {
      snackbar.show();
    }
    if (!pageNotified && listener != null) {
      pageNotified = true;
      listener.signOut();
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.appintro_fragment_intro;
  }
}
