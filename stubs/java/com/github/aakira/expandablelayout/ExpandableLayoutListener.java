// Stand-in for the ExpandableLayout library's listener of expand/collapse events.
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {
    void onPreOpen();

    void onPreClose();

    void onOpened();
}
