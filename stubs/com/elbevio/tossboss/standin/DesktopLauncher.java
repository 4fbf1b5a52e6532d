/*
 * Stand-in for the phone: the desktop start. Opens a 1024x576 window and does the Android
 * launcher's part with desktop parts, then starts the free app's entry state, as the phone does.
 * Hmu.baseUrl: system property tossboss.baseUrl, default the game-server stand-in on 127.0.0.1.
 */
package com.elbevio.tossboss.standin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.elbevio.tossboss.Hmu;
import com.elbevio.tossboss.TossYourBossBilling;
import com.elbevio.tossboss.TossYourBossGame;
import com.elbevio.tossboss2.AndroidTelemetry;
import com.elbevio.tossboss2.AndroidVersionInformation;

public class DesktopLauncher {
	static final String STORE_PAGE = "market://details?id=com.elbevio.tossboss2";

	public static void main(String[] args) {
		fillServices(System.getProperty("tossboss.baseUrl", "http://127.0.0.1:" + GameServer.port() + "/"));
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("tossboss");
		config.setWindowedMode(1024, 576);
		new Lwjgl3Application(new TossYourBossGame(new TossYourBossBilling()), config);
	}

	public static void fillServices(String baseUrl) {
		AndroidVersionInformation versionInformation = new AndroidVersionInformation();
		versionInformation.setVersionNumber("1.0");
		Hmu.versionInformation = versionInformation;
		Hmu.telemetry = new AndroidTelemetry();
		Hmu.screenController = new DesktopScreenController();
		Hmu.notifier = (message, length) -> System.out.println(message);
		Hmu.storeRating = () -> Gdx.net.openURI(STORE_PAGE);
		Hmu.productManager = new UnpaidProductManager();
		Hmu.adManager = new NoAdManager();
		Hmu.baseUrl = baseUrl;
	}
}
