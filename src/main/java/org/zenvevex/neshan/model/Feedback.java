/*
 * Holds the values of one feedback submission in private fields, each read and written through its
 * own getter and setter pair, with no checking or conversion between them.
 */
package org.zenvevex.neshan.model;

/**
 * What the feedback form sends: the chosen rank (1 to 5, 0 = none), the contact details and the
 * comment, and the device and app versions.
 */
public class Feedback {

    /**
     * Starts at 0 until setRank is called, and setRank stores any int as given, so values outside
     * 1 to 5 pass through unchanged.
     */
    private int rank;
    /**
     * Every string field starts as "", so its getter returns an empty string rather than null
     * unless a setter is given null.
     */
    private String uuid = "";
    private String email = "";
    private String phone = "";
    private String comment = "";
    /**
     * Stays 0 until set.
     */
    private int androidVersionSdkInt;
    private String androidVersionRelease = "";
    private String appVersion = "";
    private String deviceModel = "";

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getAndroidVersionSdkInt() {
        return androidVersionSdkInt;
    }

    public void setAndroidVersionSdkInt(int androidVersionSdkInt) {
        this.androidVersionSdkInt = androidVersionSdkInt;
    }

    public String getAndroidVersionRelease() {
        return androidVersionRelease;
    }

    public void setAndroidVersionRelease(String androidVersionRelease) {
        this.androidVersionRelease = androidVersionRelease;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
}
