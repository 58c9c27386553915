/*
 * Holds one contact's names, organization, job title, photo and phone count in plain mutable
 * fields. The id comes with the constructor, setters fill in the other fields as rows arrive, and
 * getters read them back.
 */
package com.lorbetix.mobilecarriers;

/**
 * One contact of the address book, merged from its data rows (name, organization, photo, phones)
 * by ActivityAddressBook. Fields no row sets stay null.
 */
public class Contact {
    /**
     * A boxed Long, so it can hold null; the constructor and setId store whatever they are given.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String middleName;
    private String displayName;
    private String organization;
    private String jobTitle;
    private String nickname;
    private String phoneticName;
    private String fallbackName;
    private String normalizedNumber;
    /**
     * setPhoto keeps the caller's array reference and getPhoto hands back that same reference, so
     * changes to the array show through both.
     */
    private byte[] photo;
    /**
     * Starts at 0 and changes only through incrementPhones; nothing in the class resets it.
     */
    private int phones;

    /**
     * Package-private, so only code in this package creates contacts.
     */
    Contact(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    /**
     * Counts the contact's phone rows; a count of 0 means the contact has no phone.
     */
    public void incrementPhones(int count) {
        // Adds to the count instead of replacing it, so calling it with 1 for each of three phone
        // rows leaves 3.
        this.phones += count;
    }

    public int getPhones() {
        return phones;
    }
}
