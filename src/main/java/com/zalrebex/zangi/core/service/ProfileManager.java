package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * Keeps profiles by phone number, key or external id, with the current user's profile among them.
 */
public interface ProfileManager extends ServiceStatus {
    Profile getProfileByNumber(String number);

    void updateProfile(Profile contactUpdateProfile, String akey, String key);

    /**
     * Takes both the old and the new phone number, so the profile can follow a number change.
     */
    void updateProfileWithImage(Profile contactUpdateProfile, String oldPhoneNumber, String newPhoneNumber, String imagePath);

    void updateNumberProfile(ZangiNumber number, final Long id);

    void removeProfile(String key);

    void putProfile(String key, Profile p);

    void updateProfileInfo(String oldPhoneNumber, String newPhoneNumber, String json);

    /**
     * The force flag is passed through with the update.
     */
    void updateProfileInfoAndNotify(String oldphone, String newPhoneNumber, String s, boolean force);

    void updateContactProfiles(List<ZangiContact> contacts);

    boolean hasProfileChanged(final Profile profile);

    boolean isProfileAvailable(String key, boolean isZangiContact);

    void reloadProfiles();
    void saveProfile(Profile p, String phone, String serverImagePath);

    void deleteProfileImage(String from);
    /**
     * The forceReload flag is passed along with the freshness check.
     */
    boolean isProfileFresh(String s, boolean forceReload);

    void clearProfileImage(String key);

    void removeProfileById(String key);
    Profile getProfileByExtId(String phoneId);

    Profile getCurrentProfile();
}
