package com.velvovan;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the UnityPlayer stand-in logged: one "object.method: message" line a message. */
public final class UnityMessages {
    /**
     * Gives a fresh copy on each call, holding only lines logged under the "Unity" tag, in the
     * order they were logged.
     */
    public static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
