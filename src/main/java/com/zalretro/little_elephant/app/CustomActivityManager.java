/*
 * Tracks open activities in one static list in the order they were added, so the last entry counts
 * as the current activity. Activities must register themselves through addActivity; deleteActivity
 * and finishActivity remove and finish one, and clearAllActivity finishes all of them and empties
 * the list.
 */
package com.zalretro.little_elephant.app;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedList;

public class CustomActivityManager {

    public static LinkedList<AppCompatActivity> activities = new LinkedList<AppCompatActivity>();

    /**
     * 添加Activity
     */
    public static void addActivity(AppCompatActivity activity) {
        activities.add(activity);
    }

    /**
     * 删除Activity
     */
    public static void deleteActivity(AppCompatActivity aty) {
        // Removal comes first and finishing follows only if not already finishing, so calling this
        // on an unregistered activity still finishes it.
        activities.remove(aty);
        if (!aty.isFinishing()) {
            aty.finish();
        }
    }

    /**
     * 结束第一个属于指定类的Activity
     */
    public static void finishActivity(Class<?> activityClz) {
        if (activities != null) {
            // Only the first exact runtime-class match is removed, since equals ignores
            // subclasses; returning at once stops the loop from continuing over a list just
            // changed, which would throw ConcurrentModificationException.
            for (AppCompatActivity activity : activities) {
                if (activity.getClass().equals(activityClz)) {
                    deleteActivity(activity);
                    return;
                }
            }
        }
    }

    /**
     * 结束所有Activity
     */
    public static void clearAllActivity() {
        // Finishes each activity without removing it inside the loop, then clears the list once
        // afterwards, so the list is never changed mid-iteration.
        for (AppCompatActivity aty : activities) {
            if (!aty.isFinishing()) {
                aty.finish();
            }
        }
        activities.clear();
    }

    /**
     * 当前的Activity
     */
    public static AppCompatActivity currentActivity() {
        // Returns null when no activity is registered.
        if (activities != null && activities.size() > 0) {
            return activities.getLast();
        }
        return null;
    }

}
