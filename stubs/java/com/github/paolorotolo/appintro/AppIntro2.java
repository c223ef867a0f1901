// Stand-in for AppIntro's AppIntro2: an activity paging through the added slides, with a
// next/done button (id next) and a skip button. Next on a slide that is an ISlidePolicy not yet
// respected calls its onUserIllegallyRequestedNextPage() and stays; swiping forward off such a
// slide is turned back the same way. Next on the last slide calls onDonePressed. Uses the app's
// R (cz.melletro.flowerchecker.R), where the stand-in resources of stubs/res land.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import cz.melletro.flowerchecker.R;

public abstract class AppIntro2 extends AppCompatActivity {
    protected AppIntroViewPager pager;

    private final List<Fragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private Button nextButton;
    private Button skipButton;
    private int shownPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_activity);

        pager = findViewById(R.id.appintro_pager);
        nextButton = findViewById(R.id.next);
        skipButton = findViewById(R.id.appintro_skip);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a re-creation the fragment manager hands back the restored slide; keep
                // that one, as it is the one shown.
                Fragment slide = (Fragment) super.instantiateItem(container, position);
                slides.set(position, slide);
                return slide;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position > shownPosition && refusesToLeave(shownPosition)) {
                    pager.setCurrentItem(shownPosition);
                    return;
                }
                shownPosition = position;
                updateNextButton();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pager.getCurrentItem();
                if (slides.isEmpty() || refusesToLeave(position)) {
                    return;
                }
                if (position == slides.size() - 1) {
                    onDonePressed(slides.get(position));
                } else {
                    pager.setCurrentItem(position + 1);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(slides.isEmpty() ? null : slides.get(pager.getCurrentItem()));
            }
        });
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateNextButton();
    }

    public void showSkipButton(boolean show) {
        skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    /** True if the slide at position is an ISlidePolicy not respected; it is then told so. */
    private boolean refusesToLeave(int position) {
        Fragment slide = slides.get(position);
        if (slide instanceof ISlidePolicy && !((ISlidePolicy) slide).isPolicyRespected()) {
            ((ISlidePolicy) slide).onUserIllegallyRequestedNextPage();
            return true;
        }
        return false;
    }

    private void updateNextButton() {
        boolean last = pager.getCurrentItem() == slides.size() - 1;
        nextButton.setText(last ? R.string.appintro_done : R.string.appintro_next);
    }
}
