/*
 * Bean carrying a profile image string and first and last names, each null until set and settable
 * independently.
 */
package com.zalrebex.zangi.core.model.http;

public class UserProfileObject {

    String img;
    String firstName;
    String lastName;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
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
}
