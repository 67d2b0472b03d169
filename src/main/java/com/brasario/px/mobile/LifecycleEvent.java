/*
 * The two activity lifecycle events that BrasarioPX forwards to components.
 */
package com.brasario.px.mobile;

enum LifecycleEvent {
    ActivityResumed,
    ActivityPaused
}
