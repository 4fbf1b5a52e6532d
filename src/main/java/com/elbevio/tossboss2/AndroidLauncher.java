/*
 * Starts the game on Android. It first fills Hmu's static service slots with Android versions:
 * version info, telemetry, screen control, billing, toasts, store rating, the ad manager and the
 * base URL. Only then does it initialize the libGDX application with a TossYourBossGame built over
 * a TossYourBossBilling, so the game is created after every slot is set.
 */
package com.elbevio.tossboss2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.elbevio.tossboss.Hmu;
import com.elbevio.tossboss.Notifier;
import com.elbevio.tossboss.StoreRating;
import com.elbevio.tossboss.TossYourBossBilling;
import com.elbevio.tossboss.TossYourBossGame;
import com.elbevio.tossboss.standin.NoAdManager;

/**
 * The Android start: hands the game its Android services through Hmu, then starts it in the
 * billing state, which asks the BillingManager whether the full version is bought.
 */
public class AndroidLauncher extends AndroidApplication {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidVersionInformation versionInformation = new AndroidVersionInformation();
        try {
            // A package name that can't be found is only logged; the version number is then left
            // unset and startup carries on.
            versionInformation.setVersionNumber(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Hmu.versionInformation = versionInformation;
        Hmu.telemetry = new AndroidTelemetry();
        Hmu.screenController = new AndroidScreenController();

        BillingManager billingManager = new BillingManager(this, getString(R.string.billing_key));
        // The connection is started with null passed, and the same BillingManager is then
        // published as the product manager.
        billingManager.startConnection(null);
        Hmu.productManager = billingManager;

        // The game calls this from its render thread; a Toast needs the UI thread.
        Hmu.notifier = new Notifier() {
            @Override
            public void showMessage(final String message, final int length) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The game's long flag maps to Toast.LENGTH_LONG; any other length value
                        // maps to LENGTH_SHORT.
                        Toast.makeText(AndroidLauncher.this, message,
                                length == Notifier.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        Hmu.storeRating = new StoreRating() {
            @Override
            public void show() {
                // Opens the app's store listing, addressed by its package name, through an
                // ACTION_VIEW intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        };
        Hmu.adManager = new NoAdManager();
        Hmu.baseUrl = getString(R.string.base_url);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new TossYourBossGame(new TossYourBossBilling()), config);
    }
}
