// Stand-in for the week-view library's com.alamkanak.weekview.WeekViewEvent in the variant the app was
// built with (served android-week-view 1.2.6 has no icons; that variant is served by no registry): an
// event of the week view, with a status icon (and the colour of its badge), an info picture, and an
// alert icon (and its badge colour) that WeekView draws on the event.
package com.alamkanak.weekview;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

public class WeekViewEvent {
    private long id;
    private String name;
    private String location;
    private Calendar startTime;
    private Calendar endTime;
    private int color;
    private int iconId;
    private int iconColor;
    private Drawable iconInfoDrawable;
    private int iconAlertId;
    private int iconAlertColor;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    /** Background colour; 0 means the view's default. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Drawable resource id of the status icon; 0 means none. */
    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /** Colour of the round badge under the status icon; 0 means no badge. */
    public int getIconColor() {
        return iconColor;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public Drawable getIconInfoDrawable() {
        return iconInfoDrawable;
    }

    public void setIconInfoDrawable(Drawable iconInfoDrawable) {
        this.iconInfoDrawable = iconInfoDrawable;
    }

    public int getIconAlertId() {
        return iconAlertId;
    }

    public void setIconAlertId(int iconAlertId) {
        this.iconAlertId = iconAlertId;
    }

    public int getIconAlertColor() {
        return iconAlertColor;
    }

    public void setIconAlertColor(int iconAlertColor) {
        this.iconAlertColor = iconAlertColor;
    }
}
