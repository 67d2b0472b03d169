package com.brasario.px.mobile;

/**
 * The app's own; held by the renderer.
 */
public interface UIDelegate {
}
