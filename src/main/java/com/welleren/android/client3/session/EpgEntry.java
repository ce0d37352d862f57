/*
 * Mutable holder of five strings, filled through setters and read back through getters. Nothing is
 * parsed or checked, so times stay in whatever text form they were set.
 */
package com.welleren.android.client3.session;

/**
 * One EPG entry kept for the EPG list: a programme's start and end time, title, the channel logo
 * and a description (the channel type).
 */
public class EpgEntry {
    /**
     * Every field is null until its setter runs, and the setters accept null.
     */
    private String startTime;
    private String endTime;
    private String title;
    private String image;
    private String description;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
