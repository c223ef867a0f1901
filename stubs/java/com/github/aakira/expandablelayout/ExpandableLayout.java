// Stand-in for the ExpandableLayout library's common interface of expandable views.
package com.github.aakira.expandablelayout;

public interface ExpandableLayout {
    void toggle();

    void setListener(ExpandableLayoutListener listener);
}
