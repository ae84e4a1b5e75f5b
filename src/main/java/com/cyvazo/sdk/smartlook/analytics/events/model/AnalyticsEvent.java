/*
 * Base model for recorded events. The constructor stamps the time since session start, a random
 * id, a copy of the JSON properties and an internal "isBackground" entry taken from the current
 * session's record counter. Subclasses then overwrite type, id, pageUrl, value, time or duration,
 * with type defaulting to custom and duration to UNSET_DURATION.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model;

import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.settings.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {

    static final String MOBILE_SOURCE_TYPE = "mobile";
    public static final String FOCUS_SELECTOR_EVENT_TYPE = "focus";
    public static final String CLICK_SELECTOR_EVENT_TYPE = "click";
    public static final String CUSTOM_EVENT_TYPE = "custom";
    public static final String SCREEN_EVENT_TYPE = "url";
    public static final String SCREEN_EVENT_TYPE_EXIT = "url_exit";
    public static final String ERROR_EVENT_TYPE = "error";
    public static final String INTERNAL_ERROR_EVENT_TYPE = "internal";

    public static final int UNSET_DURATION = -1;

    protected String id;
    protected String type = CUSTOM_EVENT_TYPE;
    protected long duration = UNSET_DURATION;
    public long time; // in milliseconds from session start
    /**
     * Wall-clock milliseconds at construction, set before the constructor body runs, so the
     * three-argument constructor can compute a duration from it.
     */
    public long createdAt = System.currentTimeMillis();
    private String name;
    protected Map<String, Object> props;
    private Map<String, Object> internalProps;
    private String sourceType = MOBILE_SOURCE_TYPE;

    protected String pageUrl = null;
    protected ArrayList<String> elements = new ArrayList<>();
    protected String value = null;

    public AnalyticsEvent(String name, JSONObject props) {
        // Example: a session that started at 1,000,000 ms and an event built at 1,002,500 ms give
        // time 2500; a start time of 0 means no session start is known and gives 0.
        long sessionStartTime = LiveSessionManager.getStartTime();
        if (sessionStartTime == 0L) time = 0;
        else time = System.currentTimeMillis() - sessionStartTime;
        this.name = name;
        // A ten-character random id; ViewEvent and TimedViewEvent replace it with their entry
        // time.
        this.id = FileUtils.randomUrlSafeString(10);

        // Copies each key into a plain map; null props leaves this.props null, and a key whose get
        // throws JSONException is dropped.
        if (props != null) {
            Iterator<String> keysIt = props.keys();
            Map<String, Object> tempProps = new HashMap<>();
            while (keysIt.hasNext()) {
                String key = keysIt.next();
                try {
                    tempProps.put(key, props.get(key));
                } catch (JSONException ignored) {
                }
            }
            this.props = tempProps;
        }

        Map<String, Object> tempInternalProps = new HashMap<>();
        // Needs a session under the empty key, whose record counter is stored as "isBackground".
        tempInternalProps.put("isBackground", LiveSessionManager.getSession("").getRecordCounter());
        this.internalProps = tempInternalProps;
    }

    public AnalyticsEvent(String name, JSONObject props, long screenCreationTime) {
        this(name, props);
        // Example: an event created 3200 ms after screenCreationTime gets duration 3200 instead of
        // UNSET_DURATION.
        duration = createdAt - screenCreationTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isCustomEvent() {
        return type.equals(CUSTOM_EVENT_TYPE);
    }

    @Override
    public String toString() {
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", props=" + props +
                ", internalProps=" + internalProps +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}';
    }
}
