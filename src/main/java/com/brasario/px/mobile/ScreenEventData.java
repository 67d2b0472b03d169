/*
 * Carries the screen name from BrasarioSdk.screen to each component's onScreenEvent.
 */
package com.brasario.px.mobile;

/**
 * The screen the app shows now.
 */
class ScreenEventData {
    final String screenName;

    ScreenEventData(String screenName) {
        this.screenName = screenName;
    }
}
