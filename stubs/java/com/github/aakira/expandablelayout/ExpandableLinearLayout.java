// Stand-in for the ExpandableLayout library's ExpandableLinearLayout: a LinearLayout that is
// shown (expanded) or gone (collapsed) at once, without animation, whatever duration is asked;
// the listener hears onPreOpen, onAnimationStart, onAnimationEnd, onOpened (or the Close ones).
// Starts collapsed unless app:ael_expanded="true". Uses the app's R
// (cz.melletro.flowerchecker.R) for that attribute, declared in stubs/res.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.melletro.flowerchecker.R;

public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {
    private boolean expanded;
    private ExpandableLayoutListener listener;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        expanded = a.getBoolean(R.styleable.ExpandableLayout_ael_expanded, false);
        a.recycle();
        initLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Shows the current state again (there are no sizes to recompute here). */
    public void initLayout() {
        setVisibility(expanded ? VISIBLE : GONE);
    }

    @Override
    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (expanded) {
            return;
        }
        if (listener != null) {
            listener.onPreOpen();
            listener.onAnimationStart();
        }
        expanded = true;
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onAnimationEnd();
            listener.onOpened();
        }
    }

    public void collapse() {
        if (!expanded) {
            return;
        }
        if (listener != null) {
            listener.onPreClose();
            listener.onAnimationStart();
        }
        expanded = false;
        setVisibility(GONE);
        if (listener != null) {
            listener.onAnimationEnd();
            listener.onClosed();
        }
    }

    public void expand(long duration, TimeInterpolator interpolator) {
        expand();
    }

    public void collapse(long duration, TimeInterpolator interpolator) {
        collapse();
    }
}
