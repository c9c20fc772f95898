/*
 * Pairs a current and a maximum count for valid users and for named users; each count has its own
 * getter and setter, and nothing is computed from another.
 */
package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;

/**
 * Model class containing the current and maximum user counts.
 */
@JsonData
public class UserStatistics {
    /**
     * All four counts start at 0 and are stored exactly as set, so no setter checks that a current
     * count stays at or below its maximum or that a count is not negative.
     */
    private int currentValidUserCount;
    private int maxValidUserCount;
    private int currentNamedUserCount;
    private int maxNamedUserCount;

    public int getCurrentValidUserCount() {
        return currentValidUserCount;
    }

    public void setCurrentValidUserCount(int currentValidUserCount) {
        this.currentValidUserCount = currentValidUserCount;
    }

    public int getMaxValidUserCount() {
        return maxValidUserCount;
    }

    public void setMaxValidUserCount(int maxValidUserCount) {
        this.maxValidUserCount = maxValidUserCount;
    }

    public int getCurrentNamedUserCount() {
        return currentNamedUserCount;
    }

    public void setCurrentNamedUserCount(int currentNamedUserCount) {
        this.currentNamedUserCount = currentNamedUserCount;
    }

    public int getMaxNamedUserCount() {
        return maxNamedUserCount;
    }

    public void setMaxNamedUserCount(int maxNamedUserCount) {
        this.maxNamedUserCount = maxNamedUserCount;
    }
}
