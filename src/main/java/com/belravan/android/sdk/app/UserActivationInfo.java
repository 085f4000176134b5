/*
 * Holds the user and pen details gathered for activation, and carries them between components as a
 * Parcelable. Getters for name, email, country and region replace null with an empty string and
 * store it, opt-in defaults to "true", and the locale getter overwrites the field with the current
 * default language. writeToParcel and the Parcel constructor must keep the same field order, since
 * values are read back by position.
 */
package com.belravan.android.sdk.app;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;

public class UserActivationInfo implements Parcelable {

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor and allocate
     * typed arrays.
     */
    public static final Creator<UserActivationInfo> CREATOR = new Creator<UserActivationInfo>() {
        @Override
        public UserActivationInfo createFromParcel(Parcel parcel) {
            return new UserActivationInfo(parcel);
        }

        @Override
        public UserActivationInfo[] newArray(int size) {
            return new UserActivationInfo[size];
        }
    };

    private String logTag = UserActivationInfo.class.getName();

    private String penLabel;

    private String editedPenLabel;

    private String firstName;

    private String lastName;

    private String emailAddress;

    private String countryKey;

    private String country;
    
    private String regionKey;

    private String locale;

    private String optIn;

    public UserActivationInfo() {
    	
    }
    
    /**
     * Reads the ten values in the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    public UserActivationInfo(Parcel in) {
        Log.d(logTag, "UserActivationInfo() - BEFORE");
        this.penLabel = (String) in.readValue(String.class.getClassLoader());
        this.editedPenLabel = (String) in.readValue(String.class.getClassLoader());
        this.firstName = (String) in.readValue(String.class.getClassLoader());
        this.lastName = (String) in.readValue(String.class.getClassLoader());
        this.emailAddress = (String) in.readValue(String.class.getClassLoader());
        this.countryKey = (String) in.readValue(String.class.getClassLoader());
        this.locale = (String) in.readValue(String.class.getClassLoader());
        this.optIn = (String) in.readValue(String.class.getClassLoader());
        this.country = (String) in.readValue(String.class.getClassLoader());
        this.regionKey = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * @return the First Name
     */
    public String getFirstName() {
        // Null becomes an empty string and is stored, so this getter never returns null and the
        // field itself changes on the first call.
        if (this.firstName == null)
            this.firstName = "";
        return this.firstName;
    }

    /**
     * @param aPenLabel the aPenLabel to set
     */
    public void setPenLabel(String aPenLabel) {
        this.penLabel = aPenLabel;
    }

    /**
     * @return the Last Name
     */
    public String getLastName() {
        if (this.lastName == null)
            this.lastName = "";
        return this.lastName;
    }

    /**
     * @param anEditedPenLabel the edited pen label to set
     */
    public void setEditedPenLabel(String anEditedPenLabel) {
        this.editedPenLabel = anEditedPenLabel;
    }

    /**
     * @return the Email address
     */
    public String getEmail() {
        if (this.emailAddress == null)
            this.emailAddress = "";
        return this.emailAddress;
    }

    /**
     * @param aFirstName
     */
    public void setFirstName(String aFirstName) {
        this.firstName = aFirstName;
    }

    /**
     * @return the Region Key
     */
    public String getRegionKey() {
    	// Same rule as the name getters: an unset region key becomes an empty string and stays
    	// that way.
    	if (this.regionKey == null)
            this.regionKey = "";
        return this.regionKey;
    }

    /**
     * @param aLastName
     */
    public void setLastName(String aLastName) {
        this.lastName = aLastName;
    }
    /**
     * @return the language of the default locale
     */
    public String getLocale() {
        // Ignores any value from setLocale or the parcel; each call replaces it with the current
        // default language, such as "en".
        this.locale = Locale.getDefault().getLanguage();
        return this.locale;
    }

    /**
     * @param anEmailAddress
     */
    public void setEmail(String anEmailAddress) {
        this.emailAddress = anEmailAddress;
    }

    /**
     * @return the optIn
     */
    public String getOptIn() {
        // An unset opt-in counts as the string "true" and is saved, so the user is opted in unless
        // a value was set.
        if (this.optIn == null)
            this.optIn = "true";
        return this.optIn;
    }

    /**
     * @param aCountryKey
     */
    public void setCountryKey(String aCountryKey) {
        this.countryKey = aCountryKey;
    }

    /**
     * @return the country display name, "" when unset
     */
    public String getCountry() {
        if (this.country == null)
            this.country = "";
        return this.country;
    }

    /**
     * @param aCountry the country display name
     */
    public void setCountry(String aCountry) {
        this.country = aCountry;
    }

    /**
     * @param aRegionKey
     */
    public void setRegionKey(String aRegionKey) {
        this.regionKey = aRegionKey;
    }

    /**
     * @param aLocal
     */
    public void setLocale(String aLocal) {
        this.locale = aLocal;
    }

    /**
     * @param anOptIn
     */
    public void setOptIn(String anOptIn) {
        this.optIn = anOptIn;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Country and region key are left out of this text, and null fields print as "null".
        sb.append("userPenLabel = " + this.penLabel + ", ");
        sb.append("userEditedPenLabel = " + this.editedPenLabel + ", ");
        sb.append("userFirstName = " + this.firstName + ", ");
        sb.append("userLastName = " + this.lastName + ", ");
        sb.append("userEmailAddress = " + this.emailAddress + ", ");
        sb.append("userCountryKey = " + this.countryKey + ", ");
        sb.append("userLocale = " + this.locale + ", ");
        sb.append("userOptIn = " + this.optIn);
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue tags each value with its type, so null fields come back as null when read
        // with readValue.
        parcel.writeValue(this.penLabel);
        parcel.writeValue(this.editedPenLabel);
        parcel.writeValue(this.firstName);
        parcel.writeValue(this.lastName);
        parcel.writeValue(this.emailAddress);
        parcel.writeValue(this.countryKey);
        parcel.writeValue(this.locale);
        parcel.writeValue(this.optIn);
        parcel.writeValue(this.country);
        parcel.writeValue(this.regionKey);
    }
}
