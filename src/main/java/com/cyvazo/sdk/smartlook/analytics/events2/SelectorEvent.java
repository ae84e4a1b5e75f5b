/*
 * Describes a click or a focus gain or loss on a view: its bounds, selector name, activity and
 * instance class names, time, duration and a random ten-character id made at construction.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

import com.cyvazo.sdk.smartlook.settings.FileUtils;

public final class SelectorEvent {
    public static final String FOCUS_GAIN_SELECTOR = "focus_start";
    public static final String FOCUS_LOST_SELECTOR = "focus_exit";
    public static final String CLICK_SELECTOR = "click";

    public Bounds view_frame;
    public String selector_name;
    public String vc_class_name;
    public String instance_class_name;
    /**
     * SessionNormalizer first uses this absolute time to look up the orientation, then overwrites
     * it relative to the video start.
     */
    public long time;
    /**
     * The constructor autoboxes its primitive argument, so a freshly built event never holds null
     * here.
     */
    public Long duration;
    public String id;
    public String type;

    /**
     * activityName goes to vc_class_name and vcClass to instance_class_name, so callers must pass
     * them in that order.
     */
    public SelectorEvent(Bounds viewFrame, String selectorName, String activityName, String vcClass, String type, long createdAt, long duration) {
        this.view_frame = viewFrame;
        this.selector_name = selectorName;
        this.vc_class_name = activityName;
        this.instance_class_name = vcClass;
        this.type = type;
        this.time = createdAt;
        this.id = FileUtils.randomUrlSafeString(10);
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "Selector{" +
                "view_frame=" + view_frame +
                ", selector_name='" + selector_name + '\'' +
                ", vc_class_name='" + vc_class_name + '\'' +
                ", instance_class_name='" + instance_class_name + '\'' +
                ", createdAt=" + time + '\'' +
                ", duration=" + duration +
                '}';
    }
}
