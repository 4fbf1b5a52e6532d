package com.elbevio.tossboss;

/**
 * Used to delegate state to make different behavior for each version (free or full).
 */
public abstract class TossYourBossState {

  /**
   * This must be set through setContext before create, because the subclasses use it without a
   * null check.
   */
  protected TossYourBossGame context;

  public void setContext(TossYourBossGame game) {
    this.context = game;
  }

  /**
   * Called upon first load.
   */
  public abstract void create();

  /**
   * Returns the name of the file containing the levels.
   * @return The name of the file for levels.
   */
  public abstract  String getLevelsFileName();

  /**
   * Sets up preferences, serial number and the first screen of the game.
   */
  public abstract void initializeGame();

  /**
   * The flag lives in each state object, so a state created by a switch starts at true.
   */
  public abstract boolean isFirstRun();
  public abstract void setFirstRun(boolean flag);

  /**
   * Whether this is the free version of the game.
   */
  public abstract boolean isFreeVersion();


  /**
   * The free state starts the purchase, while the full state ignores it.
   */
  public abstract void purchaseFullVersion();
}
