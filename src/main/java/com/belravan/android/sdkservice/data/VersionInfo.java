/*
 * Holds five version strings for a pen: firmware version, source revision, branch, boot value and
 * build number. Values arrive through the constructor or the setters and leave through the
 * getters, toString or a Parcel. writeToParcel and the Parcel constructor use one fixed order
 * (firmware, revision, branch, boot, build) with writeValue and readValue, so null entries survive
 * the trip. toString lists the fields in a different order with short labels, and that order has
 * no effect on parceling.
 */
package com.belravan.android.sdkservice.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * Version info data structure.
 */
public class VersionInfo implements Parcelable {

  private String firmwareVersion;
  private String scmRevision;
  private String scmBranch;
  private String bootSvn;
  private String buildNumber;

  /**
   *
   * @param firmwareVersion
   * @param scmRevision
   * @param scmBranch
   * @param bootSvn
   * @param buildNumber
   */
  public VersionInfo(String firmwareVersion, String scmRevision, String scmBranch,
      String bootSvn, String buildNumber) {
    this.firmwareVersion = firmwareVersion;
    this.scmRevision = scmRevision;
    this.scmBranch = scmBranch;
    this.bootSvn = bootSvn;
    this.buildNumber = buildNumber;
  }

  /**
   * Each read must sit in the same position as its writeValue in writeToParcel. Because all five
   * fields are strings, a mismatched order would not fail but would swap values.
   */
  public VersionInfo(Parcel in) {
    this.firmwareVersion = (String) in.readValue(String.class.getClassLoader());
    this.scmRevision = (String) in.readValue(String.class.getClassLoader());
    this.scmBranch = (String) in.readValue(String.class.getClassLoader());
    this.bootSvn = (String) in.readValue(String.class.getClassLoader());
    this.buildNumber = (String) in.readValue(String.class.getClassLoader());
  }

   /**
    * With firmwareVersion "1.0" and the other fields null, this yields "fw = 1.0, bn = null, bra =
    * null, rev = null, boot = null", because StringBuilder appends null as text.
    */
   @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("fw = ").append(this.firmwareVersion).append(", ");
    result.append("bn = ").append(this.buildNumber).append(", ");
    result.append("bra = ").append(this.scmBranch).append(", ");
    result.append("rev = ").append(this.scmRevision).append(", ");
    result.append("boot = ").append(this.bootSvn);
    return result.toString();
  }

  public String getBootSvn() {
    return bootSvn;
  }
  /**
   * Returns the buildNumber field, even though this getter's name differs from both the field and
   * setBuildNumber.
   */
  public String getFirmwareBuildNumber() {
    return buildNumber;
  }
  public String getFirmwareVersion() {
    return firmwareVersion;
  }
  public String getScmBranch() {
    return scmBranch;
  }
  public String getScmRevision() {
    return scmRevision;
  }
  public void setBootSvn(String bootSvn) {
    this.bootSvn = bootSvn;
  }
  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }
  public void setFirmwareVersion(String firewareVersion) {
    this.firmwareVersion = firewareVersion;
  }
  public void setScmBranch(String scmBranch) {
    this.scmBranch = scmBranch;
  }
  public void setScmRevision(String scmRevision) {
    this.scmRevision = scmRevision;
  }

  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(this.firmwareVersion);
    dest.writeValue(this.scmRevision);
    dest.writeValue(this.scmBranch);
    dest.writeValue(this.bootSvn);
    dest.writeValue(this.buildNumber);
  }

  public static final Parcelable.Creator<VersionInfo> CREATOR = new Parcelable.Creator<VersionInfo>() {
    public VersionInfo createFromParcel(Parcel in) {
      return new VersionInfo(in);
    }
    public VersionInfo[] newArray(int size) {
      return new VersionInfo[size];
    }
  };
}
