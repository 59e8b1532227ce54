/*
 * Receives a request outcome: a success flag and the raw response object.
 */
package com.pelranor.local.weather.report.weather.radar.network;

public interface ResponseCallback {
	void onResult(boolean success, Object response);
}
