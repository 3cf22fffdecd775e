package com.solraro.gadgetsandgizmos.lib.client.ui;

/** All/Selected/Unselected filter for selection tables. */
public enum SelectionFilter {
    ALL,
    SELECTED,
    UNSELECTED;

    /**
     * ALL accepts every row; the other two keep only rows whose selected state matches.
     */
    public boolean matches(boolean selected) {
        return switch (this) {
            case ALL -> true;
            case SELECTED -> selected;
            case UNSELECTED -> !selected;
        };
    }

    /** Cycles ALL, SELECTED, UNSELECTED and back to ALL. */
    public SelectionFilter next() {
        return switch (this) {
            case ALL -> SELECTED;
            case SELECTED -> UNSELECTED;
            case UNSELECTED -> ALL;
        };
    }
}
