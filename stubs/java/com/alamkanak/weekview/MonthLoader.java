// Stand-in for the week-view library's com.alamkanak.weekview.MonthLoader (see WeekViewEvent): how
// WeekView asks for the events of a month it is about to show.
package com.alamkanak.weekview;

import java.util.List;

public final class MonthLoader {
    private MonthLoader() {
    }

    public interface MonthChangeListener {
        /** The events starting in the month (newMonth 1-12). */
        List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }
}
