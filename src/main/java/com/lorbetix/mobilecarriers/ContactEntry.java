/*
 * Carries a contact's phone-type code, custom label, name and photo URI, and can cross a Parcel
 * through CREATOR. getTypeLabel uses customLabel only for type 0. For every other type it asks
 * ContactsContract for the label text, using the application context's resources.
 */
package com.lorbetix.mobilecarriers;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

public class ContactEntry implements Parcelable {
    private int type;
    private String customLabel;
    private String name;
    private String photoUri;

    public static final Parcelable.Creator<ContactEntry> CREATOR = new Parcelable.Creator<ContactEntry>()
    {
        public ContactEntry createFromParcel(Parcel in)
        {
            return new ContactEntry(in);
        }

        public ContactEntry[] newArray(int size)
        {
            return new ContactEntry[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so no content flags are reported.
        return 0;
    }

    String getName(){
        return name;
    }

    /**
     * Type 0 is the custom type among ContactsContract phone types, so its text comes from
     * customLabel. For example, type 2 gives the platform's mobile label with an empty fallback.
     */
    String getTypeLabel(){
        return this.type == 0 ? this.customLabel : ContactsContract.CommonDataKinds.Phone.getTypeLabel(ApplicationContext.getContext().getResources(), this.type, "").toString();
    }

    String getPhotoUri(){
        return photoUri;
    }

    ContactEntry(int type, String label, String photoUri, String name) {
        this.type = type;
        this.customLabel = label;
        this.name = name;
        this.photoUri = photoUri;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // The write order must match the reads in the Parcel constructor: the int type first, then
        // customLabel, name and photoUri.
        parcel.writeInt(type);
        parcel.writeString(customLabel);
        parcel.writeString(name);
        parcel.writeString(photoUri);

    }

    private ContactEntry(Parcel in){
        type = in.readInt();
        customLabel = in.readString();
        name = in.readString();
        photoUri = in.readString();
    }
}
