package com.elbevio.tossboss;

/**
 * The serial and its type are set together, so the type always describes the current serial.
 */
public interface VersionInformation {

  void setSerialNumberAndType(String serial, SerialType type);
  String getSerialNumber();
  SerialType getSerialNumberType();
  String getVersionName();
  String getVersionNumber();
  String getUserId();
  /**
   * This marks a serial migrated from the old paid preferences, which the full version then
   * reuses.
   */
  boolean wasPaid();
  void setWasPaid(boolean flag);
  
  public static enum SerialType {
    Paid,
    Free,
    
    /**
     * Serial type of the full version, including the one unlocked by the
     * in-app purchase in the free version.
     */
    Full1
  };
}
