/*
 * Holds version and licensing values pushed in through setters and returns them through the
 * VersionInformation getters. The only derived value is the version name, which adds a suffix
 * chosen by the serial type and the paid flag.
 */
package com.elbevio.tossboss2;

import com.elbevio.tossboss.VersionInformation;

public class AndroidVersionInformation implements VersionInformation {
    private long validityTimestamp = 0;
    private String versionNumber = "";
    private boolean licensed = false;
    private String serialNumber = "";
    /**
     * Starts as Free, so until setSerialNumberAndType runs the version name carries the Free
     * suffix.
     */
    private SerialType serialNumberType = SerialType.Free;
    private boolean wasPaid = false;
    /**
     * Defaults to "None" until setUserId is called.
     */
    private String userId = "None";

    @Override
    public String getVersionName() {
        // Example with version "1.2": Free gives "1.2 Free", Full1 unpaid gives "1.2 Full", Full1
        // paid gives "1.2", and any other type returns the number unchanged.
        String outVersion = getVersionNumber();
        switch (serialNumberType) {
            case Free:
                outVersion += " Free";
                break;
            case Full1:
                if (!wasPaid) {
                    outVersion += " Full";
                }
                break;
        }
        return outVersion;
    }

    @Override
    public String getVersionNumber() {
        return versionNumber;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public SerialType getSerialNumberType()
    {
        return serialNumberType;
    }

    @Override
    public void setSerialNumberAndType(final String serialNumber, final SerialType type) {
        this.serialNumber = serialNumber;
        this.serialNumberType = type;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    @Override
    public void setWasPaid(boolean paid) {
        wasPaid = paid;
    }

    @Override
    public boolean wasPaid() {
        return wasPaid;
    }

    public void setValidityTimestamp(final long validityTimestamp) {
        this.validityTimestamp = validityTimestamp;
    }

    public void setVersionNumber(final String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setLicensed(final boolean licensed) {
        this.licensed = licensed;
    }
}
