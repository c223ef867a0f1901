// Stand-in for the ExpandableLayout library's Utils: makes an interpolator from its type number.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {
    public static final int LINEAR_INTERPOLATOR = 8;

    private Utils() {}

    public static TimeInterpolator createInterpolator(int type) {
        if (type == LINEAR_INTERPOLATOR) {
            return new LinearInterpolator();
        }
        // Only the linear type works in this stub, while the library also builds an interpolator
        // for each of its other type constants.
        throw new IllegalArgumentException("Unknown interpolator type " + type);
    }
}
