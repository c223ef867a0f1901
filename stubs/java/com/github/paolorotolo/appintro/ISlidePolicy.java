// Stand-in for AppIntro's ISlidePolicy: a slide that can refuse moving on to the next one.
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
