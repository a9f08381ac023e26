/*
 * Holds a user's profile in two groups. First name, last name and an image value are the parts
 * Jackson writes to JSON. The rest is local data marked @JsonIgnore: the phone number, remote and
 * storage paths for a small and an original image, a state integer and a contact ext id. Jackson
 * uses the no-argument constructor when reading JSON, and the String constructor presets the
 * number.
 */
package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Profile {

    private String firstName;
    private String lastName;
    private String img;

    @JsonIgnore
    private String number;
    @JsonIgnore
    private String smallImageAwsRemotePath = null;
    @JsonIgnore
    private String originalImageAwsRemotePath = null;
    @JsonIgnore
    private String smallFilePathInStorage = null;
    @JsonIgnore
    private String originalFilePathInStorage = null;

    /**
     * state starts at 0 and contExtId starts at 0L, so an unset value reads as zero rather than
     * null.
     */
    @JsonIgnore
    private int state = 0;

    public Profile(){

    }

    @JsonIgnore
    public Profile(String number){
        super();
        this.number = number;
    }

    @JsonIgnore
    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    @JsonIgnore
    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    @JsonIgnore
    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    @JsonIgnore
    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }

    @JsonIgnore
    private Long contExtId = 0L;

    public Long getContExtId() {
        return contExtId;
    }

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @JsonIgnore
    public int getState() {
        return state;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }


    @JsonIgnore
    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public void setNumber(String number) {
        this.number = number;
    }
}
