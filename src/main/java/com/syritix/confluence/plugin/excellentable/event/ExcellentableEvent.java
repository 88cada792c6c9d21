package com.syritix.confluence.plugin.excellentable.event;

import java.util.EventObject;

/**
 * Base of the plug-in's own events; each kind names its {@link EventType} id.
 */
public abstract class ExcellentableEvent extends EventObject {

    protected ExcellentableEvent(Object source) {
        super(source);
    }

    public abstract Long getEventTypeId();
}
