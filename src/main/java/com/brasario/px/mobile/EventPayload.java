/*
 * An event's type and name. EngagementMatcher joins the enum name and the name into the trigger
 * key; for example, SCREEN and home give SCREEN:home.
 */
package com.brasario.px.mobile;

/**
 * An event of the app's, matched against the engagements' triggers.
 */
class EventPayload {
    enum EventType { CUSTOM, SCREEN, TAP, ENGAGEMENT }

    private final EventType type;
    private final String name;

    EventPayload(EventType type, String name) {
        this.type = type;
        this.name = name;
    }

    EventType getType() {
        return type;
    }

    String getName() {
        return name;
    }
}
