/*
 * Holds one record of an activity or fragment appearing or disappearing: its class name, type,
 * start or stop state, duration, a time, and a random ten-character id made at construction.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import com.cyvazo.sdk.smartlook.settings.FileUtils;

public final class ActiveActivity {
    /**
     * Public and mutable because SessionNormalizer rewrites it in place, subtracting the session
     * start.
     */
    public long time;

    private String vc_class_name;
    private long duration;
    public String id;
    private ViewControllerType type;
    private ActivityState state;

    public ActiveActivity(long currentSessionRelativeTimeMillis, String activityName, ViewControllerType type, ActivityState state, long duration) {
        this.time = currentSessionRelativeTimeMillis;
        this.vc_class_name = activityName;
        // Each record draws a fresh random id, so records with identical fields still carry
        // different ids.
        this.id = FileUtils.randomUrlSafeString(10);
        this.type = type;
        this.state = state;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ActiveActivity{" +
                "time=" + time +
                ", vc_class_name='" + vc_class_name + '\'' +
                ", duration=" + duration +
                ", id='" + id + '\'' +
                ", type=" + type +
                ", state=" + state +
                '}';
    }
}
