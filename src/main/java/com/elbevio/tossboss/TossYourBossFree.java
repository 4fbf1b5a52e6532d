package com.elbevio.tossboss;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.physics.box2d.Box2D;

import java.util.UUID;

/**
 * Free edition state. It loads the free level file, gives each install its own serial and offers
 * the full version as an in-app purchase.
 */
public class TossYourBossFree extends TossYourBossState {

  private boolean firstRun = true;
  
	@Override
	public void create() {
	  initializeGame();
	}

	@Override
  public String getLevelsFileName() {
    return "freelevels.json";
  }

  @Override
	public void initializeGame() {
    
    context.loadMissionPreferences("com.elbevio.tossboss.state", "freelevels.json", "Mission Free");
    context.loadPreferences();
    Box2D.init();
    context.getAssetManager().setLoader(TiledMap.class, new TmxMapLoader(Hmu.resolver));
    // This is the same preferences name that TossYourBossFull reads "/full1SN" from, so serials
    // written here are visible after a switch to the full state.
    Preferences statePreferences = Gdx.app.getPreferences("com.elbevio.tossboss.state");
    
    // ---------- DETERMINING WHICH SCREEN TO SHOW ON STARTUP ----------
    // Migration screen if old paid preferences are found and it has not been shown yet,
    // otherwise EULA (End User Licence agreement) -> Splash

    String dataTag = statePreferences.getString("/dataTag", null);
    boolean showMigration = statePreferences.getBoolean("/showMigration", true);
    // Both conditions are needed. Once "/showMigration" is false, a leftover "/dataTag" is ignored
    // and the free serial path runs instead.
    if(dataTag != null && showMigration) {
      // The old preferences from Toss Your Boss Full have been found!
      // We need to migrate them, then show the migration screen before continuing.
      Hmu.versionInformation.setSerialNumberAndType(dataTag, VersionInformation.SerialType.Paid);
      // The wasPaid flag makes TossYourBossFull reuse this migrated serial rather than generate a
      // new one.
      Hmu.versionInformation.setWasPaid(true);
      DataCollector.getInstance().sendTelementry("SN", Hmu.versionInformation.getUserId() + "|" + Hmu.versionInformation.getSerialNumber() + "|" + Hmu.versionInformation.getSerialNumberType());
      context.backupFullVersionPreferences();
      context.setScreen(new MigrationScreen(context));
    } else {
      // Old preferences haven't been found.
      // Check for a serial previously generated for this version.
      String freeSerialNumber = statePreferences.getString("/freeSN", null);
      // The serial is generated only once per install. The immediate flush keeps it if the app is
      // killed before preferences are saved, so the same serial is used on the next launch.
      if (freeSerialNumber == null) {
        // No serial found. Generate the serial and store in preferences.
        freeSerialNumber = UUID.randomUUID().toString().toUpperCase();
        statePreferences.putString("/freeSN", freeSerialNumber);
        statePreferences.flush();
      }
      Hmu.versionInformation.setSerialNumberAndType(freeSerialNumber, VersionInformation.SerialType.Free);
      
      DataCollector.getInstance().sendTelementry("SN", Hmu.versionInformation.getUserId() + "|" + Hmu.versionInformation.getSerialNumber() + "|" + Hmu.versionInformation.getSerialNumberType());
      if(!context.isLicenseAccepted()) {
        // license has not been accepted, so accept or quit.
        context.setScreen(new EULAScreen(context));
      } else {
        // license has been accepted - onward to Splash screen.
        context.setScreen(new SplashScreen(context));
      }
    }
	  
	  // This runs on every path, after the first screen has been chosen.
	  context.requestStartupInformation();
	}

  @Override
  public boolean isFirstRun() { return this.firstRun; }

  @Override
  public void setFirstRun(boolean flag) { this.firstRun = flag; }

  @Override
  public void purchaseFullVersion() {
    Hmu.productManager.purchase(ProductId.FULL_VERSION_1, new ProductManager.PurchaseListener() {
      
      @Override
      public void purchaseComplete(Product product) {
        Hmu.notifier.showMessage("Transaction Complete", 1); 
        String userId = Hmu.versionInformation.getUserId();
        // A null user id is replaced so the telemetry text reads " Purchased Full 1" rather than
        // "null Purchased Full 1".
        if(userId == null) { userId = ""; }
        DataCollector.getInstance().sendTelementry("InApp", userId + " Purchased Full 1");
        Hmu.adManager.hideAds();
        // The free level state is migrated before the preferences are cleared. Doing these in the
        // other order would drop it.
        context.migrateFreeLevelState();
        context.clearPreferences();
        Gdx.app.debug("BillingManager", "Switching to full state");
        // The full state's initializeGame picks up the Free serial already set, so the user keeps
        // the same serial.
        context.switchState(new TossYourBossFull());
        context.completeAllTrainingLevels();
      }
      
      // On failure only the message is shown. Ads and the free state are left as they are.
      @Override
      public void error(Product product, String error) {
        Hmu.notifier.showMessage(error, 1);
      }
    });
  }

  @Override
  public boolean isFreeVersion() { return true; }
	
}
