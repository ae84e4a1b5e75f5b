package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Metadata sent as the record_data part with a recording: the sequence's key and the start time
 * and length of the session part it shows, as read from its session.txt.
 */
public final class RecordData {
    private String record_key;
    private long session_start;
    private long session_duration;

    public RecordData(String recordKey, long sessionStart, long sessionDuration) {
        this.record_key = recordKey;
        this.session_start = sessionStart;
        this.session_duration = sessionDuration;
    }
}
