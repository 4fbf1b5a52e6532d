package com.elbevio.tossboss;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.physics.box2d.Box2D;

import java.util.UUID;

/**
 * Full edition state. It keeps one serial under "/full1SN" and always reports it with type Full1.
 */
public class TossYourBossFull extends TossYourBossState {

  private boolean firstRun = true;

  @Override
  public void create() {
    initializeGame();
  }

  @Override
  public void initializeGame() {
    DataCollector.getInstance().sendTelementry("appstate", "createFull");
    // FULL VERSION USES LEGACY SERIAL NUMBERS
    
    // If the purchase occured, there will be an assigned serial number
    // for the free version.
    // If this is the first run of the full version, we may be moving from
    // the free to the paid version. First check that the free version
    // has a SN. If so, use this SN.
    Preferences statePrefs = Gdx.app.getPreferences("com.elbevio.tossboss.state");
    // Once "/full1SN" is stored, it is reused on every launch, and the choice below runs only the
    // first time.
    String serialToUse = statePrefs.getString("/full1SN", null);
    if(serialToUse == null) {
      // The serial is chosen in this order: a migrated paid serial, then a Free serial set earlier
      // in this session, then a fresh UUID.
      if (Hmu.versionInformation.wasPaid()) {
          serialToUse = Hmu.versionInformation.getSerialNumber();
        } else if(Hmu.versionInformation.getSerialNumber() != null && Hmu.versionInformation.getSerialNumberType() == VersionInformation.SerialType.Free) {
          serialToUse = Hmu.versionInformation.getSerialNumber();
        } else {
          serialToUse = UUID.randomUUID().toString().toUpperCase();
        }
       // The serial is flushed right away so the same one survives a crash before exit.
       statePrefs.putString("/full1SN", serialToUse);
       statePrefs.flush();
    }
    Hmu.versionInformation.setSerialNumberAndType(serialToUse, VersionInformation.SerialType.Full1);

    DataCollector.getInstance().sendTelementry("SN", Hmu.versionInformation.getUserId() + "|" + Hmu.versionInformation.getSerialNumber() + "|" + Hmu.versionInformation.getSerialNumberType());

    // Unlike the free state, the serial is settled before preferences load, and no mission
    // preferences are loaded.
    context.loadPreferences();
    context.getAssetManager().setLoader(TiledMap.class, new TmxMapLoader(Hmu.resolver));

    Box2D.init();

    // has the EULA been displayed on this device?
    if (!context.isLicenseAccepted()) {
      // license has not been accepted, so accept or quit.
      context.setScreen(new EULAScreen(context));
    } else if (Gdx.app.getType() == Application.ApplicationType.WebGL && Hmu.screenController.isMobile()) {
      // display warning message
      context.setScreen(new MobileScreen(context));
    } else {
      // license has been accepted - onward to Splash screen.
      context.setScreen(new SplashScreen(context));
    }

    context.requestStartupInformation();
  }

  @Override
  public boolean isFirstRun() {
    return this.firstRun;
  }

  @Override
  public void setFirstRun(boolean flag) {
    this.firstRun = flag;
  }

  @Override
  public String getLevelsFileName() {
    return "levels.json";
  }

  @Override
  public boolean isFreeVersion() {
    return false;
  }

  /**
   * This does nothing, since the full version has nothing left to buy.
   */
  @Override
  public void purchaseFullVersion() {
    
  }

}
