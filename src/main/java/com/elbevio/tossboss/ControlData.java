/*
 * Holds remote switches for telemetry, the Firebase flag and named fields, together with an active
 * flag, all persisted in the app's preferences. The no-argument constructor restores them and
 * expires them by age: after more than 5 whole days since the last update telemetry goes off, and
 * after more than 10 the app is marked inactive. The other constructor stores fresh values with
 * the current time and asks the app to exit when they say inactive.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.ObjectSet;

public class ControlData {

    private boolean telemetryOn = false;
    private ObjectSet<String> fields = new ObjectSet<>();
    private boolean firebase = false;
    private long lastUpdate = 0;
    private boolean active = false;


    public ControlData() {
        Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
        telemetryOn = prefs.getBoolean("/telemetryOn", false);
        firebase = prefs.getBoolean("/firebase", false);
        String list = prefs.getString("/fieldsPacked", null);
        if(list != null) {
            String[] values = list.split(",");
            for(String value : values) {
                fields.add(value);
            }
        }

        lastUpdate = prefs.getLong("/lastControlUpdate", 0L);
        // Integer division counts whole days, so 5.9 days gives 5 and does not pass; with no
        // stored time lastUpdate is 0, so both limits pass.
        if((System.currentTimeMillis() - lastUpdate)/(1000*60*60*24) > 5 ) {
            //5 days so turn off
            telemetryOn = false;
            prefs.putBoolean("/telemetryOn", telemetryOn);
            prefs.flush();
        }

        active = prefs.getBoolean("/active", true);

        if((System.currentTimeMillis() - lastUpdate)/(1000*60*60*24) > 10) {
            //10 days, disable app
            active = false;
            prefs.putBoolean("/active", active);
            prefs.flush();
        }
    }
    public ControlData(boolean telemetryOn, String fieldNames, boolean firebase, boolean active) {
        this.telemetryOn = telemetryOn;
        // Field names arrive comma-separated, the same packed form the other constructor splits
        // when reading.
        String[] values = fieldNames.split(",");
        for(String value : values) {
            fields.add(value);
        }
        this.firebase = firebase;
        this.active = active;

        Preferences prefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
        prefs.putBoolean("/telemetryOn", telemetryOn);
        prefs.putBoolean("/firebase", firebase);
        prefs.putString("/fieldsPacked", fieldNames);
        lastUpdate = System.currentTimeMillis();
        prefs.putLong("/lastControlUpdate", lastUpdate);
        prefs.putBoolean("/active", active);

        if(!active) {
            // The preferences are still flushed after this exit request.
            Gdx.app.exit();
        }
        prefs.flush();
    }

    public boolean isTelemetryOn() {
        return telemetryOn;
    }
    public boolean isFirebase() {
        return firebase;
    }

    public boolean isFieldOn(String fieldName) {
        return fields.contains(fieldName);
    }

    public boolean isActive() {
        return active;
    }
}
