/*
 * Contract for user profiles: profiles held by number, stored profiles, the user's own profile,
 * and fetching, uploading, downloading and deleting profile images on a server. putProfile,
 * getProfile and clearProfiles share one number-keyed set, while getStoredProfile and getMyProfile
 * read profiles kept elsewhere.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

public interface ProfileManager extends ServiceStatus {
    void putProfile(String number, Profile profile);

    Profile getProfile(String number);

    void clearProfiles();

    void editOrAddProfile(String fName, String lName, String img, boolean isEditing);

    void fetchUserProfileFromServer(String number);

    void fetchUserImageFromServer(String number);

    void processProfileImage(String filePath);

    void setProfileFromFacebook(String id, String firstName, String lastName);

    void downloadProfileImage(Profile profile, String number, String fileName);

    /**
     * Keyed by number, matching the userNumber passed to uploadProfileImage.
     */
    void stopUpload(String number);

    void uploadProfileImage(Profile _profile, String _filePath, String userNumber, String _fileName);

    void deleteProfileImage(Profile _profile, String userNumber, String fileName);

    Profile getStoredProfile(String number);

    Profile getMyProfile();

    boolean saveMyProfile(Profile profile);

    /**
     * isAvatar picks which of the two image files for a number is checked, and the same flag picks
     * the file in deleteProfileImageFile.
     */
    boolean hasProfileImage(String number, boolean isAvatar);

    boolean deleteProfileImageFile(String number, boolean isAvatar);

    /**
     * Takes the whole contact list, so one call refreshes profiles for every contact passed.
     */
    void syncProfilesFromServer(List<ZangiContact> contacts);

    void syncNumberProfile(ZangiNumber number, Long contactExtId);
}
