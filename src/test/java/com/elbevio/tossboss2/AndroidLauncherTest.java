/*
 * Builds AndroidLauncher under Robolectric, lets onCreate run until it fails, and then checks what
 * the launcher had already wired: the Hmu services, a connected BillingManager bound to the
 * activity, the toast and store-rating behaviour, and a game that starts in the billing state. The
 * shadow records the listener passed to initialize so the game object can be inspected afterwards.
 * A second test checks AndroidScreenController's landscape switch without creating the activity.
 */
package com.elbevio.tossboss2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.widget.Toast;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.elbevio.tossboss.Hmu;
import com.elbevio.tossboss.Notifier;
import com.elbevio.tossboss.TossYourBossBilling;
import com.elbevio.tossboss.TossYourBossGame;
import com.elbevio.tossboss.standin.NoAdManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Starts the Android launcher under Robolectric. libGDX's AndroidGraphics stops at EGL there
 * (UnsatisfiedLinkError in checkGL20, inside initialize), so the game's frames are not drawn; the
 * shadow below only notes what initialize was given and then runs the real one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLauncherTest.ShadowAndroidApplication.class)
public class AndroidLauncherTest {
    @Test
    public void startFillsTheServicesAndStartsTheGameInTheBillingState() throws Exception {
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class);
        Throwable stop = null;
        try {
            // create() is expected to throw; the failure is kept rather than ending the test.
            controller.create();
        } catch (Throwable t) {
            stop = t;
        }
        // Walks the cause chain to the UnsatisfiedLinkError in case it is wrapped; if none is
        // found, stop ends up null and the assertion below fails.
        while (stop != null && !(stop instanceof UnsatisfiedLinkError)) {
            stop = stop.getCause();
        }
        assertTrue("stops at EGL in checkGL20", stop != null && Arrays.stream(stop.getStackTrace())
                .anyMatch(frame -> frame.getMethodName().equals("checkGL20")));
        // The activity is still reachable although create() threw partway.
        AndroidLauncher launcher = controller.get();

        // These services are set before initialize is reached, so they are in place despite the
        // failure.
        assertEquals("1.0 Free", Hmu.versionInformation.getVersionName());
        assertTrue(Hmu.telemetry instanceof AndroidTelemetry);
        assertTrue(Hmu.screenController instanceof AndroidScreenController);
        assertTrue(Hmu.adManager instanceof NoAdManager);
        assertEquals("http://127.0.0.1:8765/", Hmu.baseUrl);
        BillingManager billing = (BillingManager) Hmu.productManager;
        assertSame(launcher, billing.activity);
        Field connected = BillingManager.class.getDeclaredField("isServiceConnected");
        connected.setAccessible(true);
        // isServiceConnected is private and is read by reflection; it is already true because
        // BillingClient's setup answers synchronously here.
        assertTrue(connected.getBoolean(billing));

        // Notifier.LENGTH_LONG must come out as Toast.LENGTH_LONG.
        Hmu.notifier.showMessage("Score sent", Notifier.LENGTH_LONG);
        assertEquals("Score sent", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Hmu.storeRating.show();
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.elbevio.tossboss2", store.getDataString());

        // The game is the listener the shadow recorded before the real initialize failed.
        TossYourBossGame game = (TossYourBossGame) ShadowAndroidApplication.listener;
        Field state = TossYourBossGame.class.getDeclaredField("currentState");
        state.setAccessible(true);
        assertTrue(state.get(game) instanceof TossYourBossBilling);
    }

    @Test
    public void screenControllerRequestsLandscape() {
        // The activity is only built, not created, so initialize never runs and Gdx.app has to be
        // set by hand.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).get();
        Gdx.app = launcher;
        AndroidScreenController screenController = new AndroidScreenController();
        assertFalse(screenController.isLandscape());
        screenController.switchToLandscape();
        assertTrue(screenController.isLandscape());
    }

    @Implements(AndroidApplication.class)
    public static class ShadowAndroidApplication extends ShadowActivity {
        static ApplicationListener listener;
        @RealObject AndroidApplication realApplication;

        @Implementation
        public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
            ShadowAndroidApplication.listener = listener;
            // The @Direct reflector calls the unshadowed initialize; calling it normally would
            // come back into this shadow.
            reflector(Initializer.class, realApplication).initialize(listener, config);
        }
    }

    @ForType(AndroidApplication.class)
    interface Initializer {
        @Direct
        void initialize(ApplicationListener listener, AndroidApplicationConfiguration config);
    }
}
