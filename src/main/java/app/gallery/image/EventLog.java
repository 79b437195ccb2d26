/*
 * Keeps two histories: text messages stamped with the current time when added, limited to the
 * newest 100, and tap records whose times the caller supplies. hasRapidTaps reads the tap list to
 * find a quick run of taps. getLastTime and dumpMessages read the message list back. The
 * constructor sets the session start and the start time to the same moment.
 */
package app.gallery.image;

import java.util.ArrayList;

import app.util.DateUtils;

/**
 * Keeps a bounded list of timestamped messages and a list of tap records.
 **/
public class EventLog {

    /**
     * When the log began.
     */
    private long startTime;
    /**
     * Holds LogMessage entries in insertion order, with the oldest at index 0.
     */
    private ArrayList messages;
    private ArrayList records;
    private long sessionStart;

    public EventLog() {
        this.messages = new ArrayList();
        this.records = new ArrayList();
        this.sessionStart = DateUtils.currentTimeMillis();
        this.startTime = this.sessionStart;
    }

    public void addRecord(long time, TapRecord.TapType type) {
        TapRecord tapRecord = new TapRecord(time, type);
        this.records.add(tapRecord);
    }

    public void addMessage(String message, int type) {
        LogMessage messageRecord = new LogMessage(DateUtils.currentTimeMillis(), message, type);
        this.messages.add(messageRecord);
        int max = 100;
        // Each call adds one entry, so the list is over 100 by at most one and the loop runs once,
        // removing index 0: with 101 entries, i=0 removes the oldest and leaves 100.
        if (this.messages.size() > max) {
            for (int i = 0; i < this.messages.size() - max; i++) {
                this.messages.remove(i);
            }
        }
    }

    public void clearMessages() {
        this.messages.clear();
    }

    /**
     * True when the last record is of the second type and came less than 2 s after the fourth-last one.
     */
    public boolean hasRapidTaps() {
        boolean rapid = false;
        int MAX_TIME_INTERVAL = 2000;
        if (this.records.size() > 3) {
            TapRecord lastRecord = (TapRecord) this.records.get(this.records.size() - 1);
            TapRecord fourthLastRecord = (TapRecord) this.records.get(this.records.size() - 4);
            if (lastRecord.type == TapRecord.TapType.B_TYPE_SECOND) {
                // Example: taps at 1000, 1500, 2200 and 2900 ms give 2900 - 1000 = 1900, which is
                // under 2000, so the result is true. With three or fewer records the result stays
                // false.
                rapid = (lastRecord.time - fourthLastRecord.time < MAX_TIME_INTERVAL);
            }
        }
        return rapid;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /** The time of the newest message; the start while there is none. */
    public long getLastTime() {
        return this.messages.isEmpty() ? this.startTime : ((LogMessage) this.messages.get(this.messages.size() - 1)).time;
    }

    /**
     * Walks from the newest message back to the oldest. Type 0 matches every message; any other
     * value matches only messages of that exact type.
     */
    public String dumpMessages(int type) {
        String s = "";
        for (int n = this.messages.size() - 1; n >= 0; n--) {
            LogMessage message = (LogMessage) this.messages.get(n);
            if ((type == 0) || (message.type == type))
                s += DateUtils.formatDate(message.time, "HH:mm:ss.SSS") + ": " + message.text + System.getProperty("line.separator");
        }
        return s;
    }


    public long getSessionStart() {
        return this.sessionStart;
    }

    @Override
    public String toString() {
        return "count=" + this.messages.size();
    }

}
