/*
 * Pairs checkpoint info with its events.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.List;

public class RunCheckInfo {
    public CheckPointInfo cinfo;
    public List<CheckPointEvent> events;

    /**
     * The events are copied into a new list, so aEvents must not be null.
     */
    public RunCheckInfo(CheckPointInfo aCinfo, List<CheckPointEvent> aEvents) {
        cinfo = aCinfo;
        events = new ArrayList<>();
        events.addAll(aEvents);
    }
}
