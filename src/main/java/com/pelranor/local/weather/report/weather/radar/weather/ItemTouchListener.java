package com.pelranor.local.weather.report.weather.radar.weather;

/**
 * A home page's hour-strip touch listener.
 */
public interface ItemTouchListener extends ScreenStateListener {
}
