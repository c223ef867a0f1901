// Stand-in for the ExpandableLayout library's ExpandableLinearLayout: a LinearLayout that is
// shown (expanded) or gone (collapsed) at once, without animation, whatever duration is asked;
// the listener hears onPreOpen and onOpened, or onPreClose. Starts collapsed.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout implements ExpandableLayout {
    private boolean expanded;
    private ExpandableLayoutListener listener;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        }
        expanded = true;
        setVisibility(VISIBLE);
        if (listener != null) {
            listener.onOpened();
        }
    }

    public void collapse() {
        if (!expanded) {
            return;
        }
        if (listener != null) {
            listener.onPreClose();
        }
        expanded = false;
        setVisibility(GONE);
    }

    public void expand(long duration, TimeInterpolator interpolator) {
        expand();
    }

    public void collapse(long duration, TimeInterpolator interpolator) {
        collapse();
    }
}
