/*
 * Satisfies the Telemetry interface with empty method bodies, so screen names and events are
 * dropped.
 */
package com.elbevio.tossboss2;

import com.elbevio.tossboss.Telemetry;

public class AndroidTelemetry implements Telemetry {
    @Override
    public void setScreen(String name) {
    }

    @Override
    public void sendTelemetry(String event, String params) {
    }
}
