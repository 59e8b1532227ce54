package com.pelranor.local.weather.report.weather.radar.base;

/**
 * Marks a screen that a presenter reports to.
 */
public interface MvpView {
}
