/*
 * Shows the user's own account: name, phone number, avatar, password row, referral and
 * recent-calls links, and sign-out. The edit menu item or a tap on the name switches between a
 * read-only container and edit fields. Leaving edit mode saves changed names through the profile
 * manager, and uploads or deletes the picture when photoChanged is set. New pictures come from the
 * camera, the gallery or the profile image viewer. Each one is cropped square into a temp file and
 * passed to the profile manager. A broadcast receiver, registered in onCreateView and unregistered
 * in onDestroy, shows the processed picture and saves right away when pendingPhotoUpdate is set.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.v;
import com.b.a.x;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.actions.NavigationAction;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.HomeActivity;
import com.zalrebex.wispapp.screens.ProfileImageActivity;
import com.zalrebex.wispapp.screens.register.RegistrationActivity;
import com.zalrebex.wispapp.screens.sms.gallery.enums.GalleryPickAction;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.user.UserCredentials;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.PrefKeys;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountScreen extends BaseActionFragment {

    /**
     * Canonical class name, used both as the screen tag and as the log tag.
     */
    private static final String TAG = AccountScreen.class.getCanonicalName();

    /**
     * These five fields are filled by updatePasswordState. hasPassword later decides which
     * registration screen the pass-code row opens.
     */
    TextView passCodeTitleView;
    TextView passCodeDescView;
    String countryCode;
    String identityPhoneNumber;
    boolean hasPassword;

    private RelativeLayout signOutButton;

	private TextView firstNameView;
    private TextView lastNameView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private View editInfoContainer;
    private View accountContainer;
    private TextView editPhotoView;
    private LoginButton facebookLoginButton;
    private ImageView avatarView;
    private RelativeLayout progressBar;
    private BroadcastReceiver profilePictureReceiver;
    /**
     * Set by launchCamera just before the camera starts, and read back when TAKE_PHOTO_REQUEST
     * returns. The result handler therefore relies on launchCamera having run in this fragment
     * instance.
     */
    private String currentPhotoPath;
    /**
     * Points at the stored avatar path when a profile exists, and is replaced by the URI each
     * picture broadcast carries.
     */
    private Uri photoUri;
    /**
     * Baseline for change detection. A name save happens only when the edit fields differ from
     * these, and both are refreshed after a name-only save.
     */
    private String originalFirstName;
    private String originalLastName;
    /**
     * The three request codes are distinct so onActivityResult can route each result to its own
     * case.
     */
    private final int PICK_PHOTO_REQUEST = 1945;
    private final int TAKE_PHOTO_REQUEST = 1954;
    private final int PROFILE_IMAGE_REQUEST = 2017;
    private boolean isEditing = false;
    /**
     * True once a new picture has arrived or delete was chosen. It makes the next save upload or
     * delete the image instead of saving names only. It is cleared after that save and whenever
     * edit mode is entered.
     */
    private boolean photoChanged = false;
    /**
     * A non-empty hash means the user has a picture. It picks the "edit" or "add" label and
     * whether the delete option is offered. It becomes null on delete, and is copied into the
     * profile's img on every save.
     */
    private String avatarHash = null;
    private Profile profile;
    private String userNumber;
    /**
     * Captured in onCreateOptionsMenu. A tap on the first name passes it to toggleEditMode so the
     * icon and title follow the mode.
     */
    private MenuItem editProfileMenuItem;
    /**
     * When true, a processed-picture broadcast saves at once through saveProfileChanges instead of
     * waiting for the user to press Done.
     */
    boolean pendingPhotoUpdate = false;
    /**
     * Always true here, so the referral row is shown and the referral code setting is blanked on
     * every resume.
     */
    private final boolean referralEnabled = true;

    /**
     * Reads the own profile and display number once, at construction. Later code works on these
     * snapshots until a broadcast or a save replaces the profile.
     */
    public AccountScreen() {
        profile = getProfileManager().getMyProfile();
        if (profile != null) {
            avatarHash = profile.getImg();
        }
        // An empty string is the fallback. userNumber keys the picture directory, the receiver's
        // user check and the image viewer extra.
        userNumber = PhoneUtils.getDisplayNameOr("");
        setScreenTag(TAG);
        setCurrentScreen(ScreenType.BALANCE_FRAGMENT);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.screen_my_account, container, false);

        // Without this, onCreateOptionsMenu is never called and editProfileMenuItem stays unset.
        setHasOptionsMenu(true);
        LinearLayout fBPicker = (LinearLayout) view.findViewById(R.id.facebook_profile_picker);
        if (AppConstants.FACEBOOK_PROFILE_ENABLED){
            fBPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callOnClick exists only from API 15. Older devices use performClick. Either
                    // way the tap on the row starts the LoginButton's own login flow.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                        facebookLoginButton.callOnClick();
                    } else {
                        facebookLoginButton.performClick();
                    }
                }
            });
        } else {
            fBPicker.setVisibility(View.GONE);
        }
        passCodeTitleView = (TextView) view.findViewById(R.id.pass_code_title);
        passCodeDescView = (TextView) view.findViewById(R.id.pass_code_text_desc);
        // Must run after both pass-code views are found, because it writes their text.
        updatePasswordState();
        view.findViewById(R.id.pass_code_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), RegistrationActivity.class);
                // An existing password leads to the enter-password screen. Otherwise the
                // reset-password screen opens so one can be set.
                intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", hasPassword ? RegistrationActivity.RegistrationScreen.ENTER_PASSWORD_SCREEN : RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
                intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true);
                // Request code 4854 is matched in onActivityResult, where a finished flow
                // refreshes this row.
                startActivityForResult(intent, 4854);
            }
        });

         progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar_rel);
         editPhotoView = (TextView) view.findViewById(R.id.edit_photo);
         editInfoContainer = view.findViewById(R.id.edit_info_container);
         accountContainer = view.findViewById(R.id.account_container);
         firstNameEdit = (EditText) view.findViewById(R.id.edit_first_name);
         lastNameEdit = (EditText) view.findViewById(R.id.edit_last_name);
         editPhotoView.setOnClickListener(editPhotoClickListener);
         // editPhotoView, editInfoContainer and accountContainer must already be assigned, because
         // setEditMode changes their visibility.
         setEditMode(false);

         // Splitting a single word yields a one-element mutable list, here just public_profile.
         List<String> permissions = new ArrayList<String>(Arrays.asList("public_profile".split(",")));
         facebookLoginButton = (LoginButton) view.findViewById(R.id.login_with_facebook_original_button);
         facebookLoginButton.setApplicationId(getResources().getString(R.string.app_id));
         // Ties the login result to this fragment. onActivityResult then forwards every result to
         // the button.
         facebookLoginButton.setFragment(this);
         facebookLoginButton.setReadPermissions(permissions);
        facebookLoginButton.setSessionStatusCallback(sessionStatusCallback);
        facebookLoginButton.setOnErrorListener(new LoginButton.OnErrorListener() {
            @Override
            public void onError(FacebookException e) {
                showToastResId(R.string.my_account_fb_error);
                Logger.debug(TAG, "PROF_ILE onError Exeption = " + e.toString());
            }
        });

        signOutButton = (RelativeLayout) view.findViewById(R.id.sign_out_btn);
        avatarView = (ImageView) view.findViewById(R.id.account_icon_id);
		TextView accountView = (TextView) view.findViewById(R.id.account);
        firstNameView = (TextView) view.findViewById(R.id.account_id);
        firstNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode(editProfileMenuItem);
            }
        });
        lastNameView = (TextView) view.findViewById(R.id.last_name_visible);
		View recentCallsView = view.findViewById(R.id.my_recent_calls);
        RelativeLayout referralCodeLayout = (RelativeLayout) view.findViewById(R.id.referral_code_layout);
		View recentCallsTextView = view.findViewById(R.id.my_recent_calls_text);

        // showProfile fills the edit fields first, and the baseline is read back from them. A null
        // last name thus becomes "" and is not later seen as a change.
        showProfile(profile);
        originalLastName = lastNameEdit.getText().toString();
        originalFirstName = firstNameEdit.getText().toString();
		// The formatted number is shown with a leading plus sign.
		String phone = DisplayUtils.formatNumber(userNumber);
		phone = "+" + phone;

		accountView.setText(phone);
		accountView.setText(phone);

        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutDialog();
            }
        });

        if (referralEnabled) {
            referralCodeLayout.setVisibility(View.VISIBLE);
            referralCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getScreenService().showFragment(ReferralCodeFragment.class);
                }
            });
        } else {
            referralCodeLayout.setVisibility(View.GONE);
        }
		if (AppConstants.RECENT_CALLS_ENABLED) {
			recentCallsView.setVisibility(View.VISIBLE);
			recentCallsTextView.setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider_line_0).setVisibility(View.VISIBLE);
			recentCallsView.setOnClickListener(webLinkClickListener);
			recentCallsTextView.setOnClickListener(webLinkClickListener);
		} else {
			recentCallsView.setVisibility(View.GONE);
			recentCallsTextView.setVisibility(View.GONE);
			view.findViewById(R.id.divider_line_0).setVisibility(View.GONE);
		}
        String avatarDefaultFileDir = null;
        // The avatar path is built as profilePictureDir + userNumber + "/avatar.png". The decode
        // below reads that same path.
        if (profile != null) {
            avatarDefaultFileDir = StorageFacade.profilePictureDir + userNumber + "/avatar.png";
            photoUri = Uri.parse(avatarDefaultFileDir);

            // With an image hash, a local file is decoded and shown as a circle. Without a local
            // file, a download starts only for states 1, 2 or 5. Without a hash, the default
            // avatar and the "add" label are used.
            if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                if (getProfileManager().hasProfileImage(userNumber, true)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = 160; //the screen density it was made for
                    options.outHeight = avatarView.getLayoutParams().height;
                    options.outWidth = avatarView.getLayoutParams().width;
                    Bitmap profileImage = BitmapFactory.decodeFile(avatarDefaultFileDir, options);
                    // A null decode, for an unreadable file, leaves the layout's own image and
                    // label in place.
                    if (profileImage != null) {
                        avatarView.setImageBitmap(FileUtils.createCircleBitmap(profileImage, 0));
                        editPhotoView.setText(R.string.my_account_photo_edit);
                    }
                } else if (profile.getState() == 1 || profile.getState() == 5 ||
                        profile.getState() == 2) {
                    getProfileManager().downloadProfileImage(profile, userNumber, "avatar");
                }
            } else {
                avatarView.setImageResource(R.drawable.default_contact_avatar);
                editPhotoView.setText(R.string.string_add);
            }
        } else {
            avatarView.setImageResource(R.drawable.default_contact_avatar);
            editPhotoView.setText(R.string.string_add);
        }
        // Ignores broadcasts for any other user number. An intent with a PROFILE_PICTURE_TYPE
        // extra is a profile refresh that may report a deletion. Any other intent carries a
        // processed picture to display.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedUserName = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER");
                if (receivedUserName == null || !receivedUserName.equals(userNumber))
                    return;
                if (intent.hasExtra("com.zalrebex.wispapp.PROFILE_PICTURE_TYPE")) {
                    // Reloads the profile from the engine's profile manager, so later saves work
                    // on the fresh copy.
                    profile = WispEngine.getInstance().getProfileManager().getMyProfile();
                    if (intent.hasExtra("com.zalrebex.wispapp.PROFILE_PICTURE_IS_DELETEED")) {
                        boolean isDeleted = intent.getBooleanExtra("com.zalrebex.wispapp.PROFILE_PICTURE_IS_DELETEED", false);
                        progressBar.setVisibility(View.GONE);
                        // Only a true deletion flag resets the avatar. A false flag just hides the
                        // progress bar.
                        if (isDeleted) {
                            avatarView.setImageResource(R.drawable.default_contact_avatar);
                            editPhotoView.setText(R.string.string_add);
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Records the new picture and marks photoChanged, so the next save uploads it.
                    // The hash is kept from before when the intent carries none.
                    String receivedUri = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_URI");
                    if (intent.hasExtra("com.zalrebex.wispapp.PROFILE_PICTURE_HASH")) {
                        avatarHash = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_HASH");
                    }
                    photoUri = Uri.parse(receivedUri);
                    photoChanged = true;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTargetDensity = 160; //the screen density it was made for
                    options.outHeight = avatarView.getLayoutParams().height;
                    options.outWidth = avatarView.getLayoutParams().width;
                    Bitmap profileImage = BitmapFactory.decodeFile(photoUri.getPath(), options);
                    avatarView.setImageBitmap(FileUtils.createCircleBitmap(profileImage, 0));
                    // The label follows avatarHash. If no hash arrived and none existed before, it
                    // stays on "add" even though a picture is shown.
                    if (avatarHash != null && !avatarHash.isEmpty()) {
                        editPhotoView.setText(R.string.my_account_photo_edit);
                    } else {
                        editPhotoView.setText(R.string.string_add);
                    }

                    // Set when the picture was started from an avatar tap or from the image
                    // viewer, so the change is saved without entering edit mode.
                    if (pendingPhotoUpdate) {
                        saveProfileChanges();
                    }
                }
            }
        };
        // Registered for the life of the fragment. onDestroy undoes it.
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT"));

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing photo opens the full-screen viewer, whose result comes back as
                // PROFILE_IMAGE_REQUEST. Otherwise the options dialog opens, and the pending flag
                // makes the chosen picture save itself. Cancelling the dialog clears the flag
                // again.
                if (hasContactPhoto((ZangiContact)null, userNumber)) {
                    Intent i = new Intent(getActivity(), ProfileImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("profile_image", "profile_image");
                    i.putExtras(bundle);
                    i.putExtra("com.zalrebex.wispapp.PROFILE_IMAGE_KEY", userNumber);
                    startActivityForResult(i, PROFILE_IMAGE_REQUEST);
                } else {
                    showPhotoOptionsDialog();
                    pendingPhotoUpdate = true;
                }
            }
        });

		return view;
	}

    /**
     * Only the positive button signs out. It passes the host activity, which signOut checks for
     * null before doing anything.
     */
    private void showSignOutDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.are_you_sure_from_sign_out)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut(getActivity());
                    }
                }).create().show();
    }

    /**
     * Credentials are looked up by zip code plus the stored identity number. hasPassword is true
     * only when credentials exist and their generated flag is not 1. Missing credentials, or a
     * flag of 1, show the set-password texts.
     */
    private void updatePasswordState() {
        countryCode = PhoneUtils.getZipCode();
        identityPhoneNumber = getPreferences().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");
        UserCredentials credentials = ZangiApplication.getInstance().getZangiCommonStorageService().getUserCredentials(countryCode + identityPhoneNumber);
        hasPassword = false;
        if (credentials != null) {
            hasPassword = credentials.getIsGeneratedPassword() != 1;
        }

        if (hasPassword) {
            passCodeTitleView.setText(R.string.my_account_change_password_title);
            passCodeDescView.setText(R.string.my_account_change_password_desc);
        } else {
            passCodeTitleView.setText(R.string.my_account_set_password_title);
            passCodeDescView.setText(R.string.my_account_set_password_desc);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // With referralEnabled true, each resume writes an empty REFERRAL_CODE setting.
        refreshLoginState(referralEnabled);
	}

    private void refreshLoginState(boolean val) {
        if (val) {
            getDatabaseManager().setSetting(AppConstants.REFERRAL_CODE, "");
        }
    }

    /**
     * Uses ProfileService's display name, with "" as the second argument, only to decide
     * emptiness. An empty or null result shows the "your name" placeholder and clears both edits.
     * Otherwise the profile's names are copied, with nulls turned into "". If the name is
     * non-empty but profile is null, the views are left as they are.
     */
    private void showProfile(Profile profile) {
        String photoOpt = "";
        String display = ProfileService.getDisplayName(profile, photoOpt);
        if (display == null || display.isEmpty()) {
            firstNameView.setText(getResources().getString(R.string.your_name));
            lastNameView.setText("");
            firstNameEdit.setText("");
            lastNameEdit.setText("");
        } else {
            if (profile != null) {
                String firstName = "";
                if (profile.getFirstName() != null)
                    firstName = profile.getFirstName();
                String lastName = "";
                if (profile.getLastName() != null)
                    lastName = profile.getLastName();
                firstNameView.setText(firstName);
                lastNameView.setText(lastName);
                firstNameEdit.setText(firstName);
                lastNameEdit.setText(lastName);
            }
        }
    }

    /**
     * Shared by both recent-calls views, so either one opens the web login.
     */
    private View.OnClickListener webLinkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openRecentsWebLogin();
		}
	};

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView. Without it the activity would keep a
        // receiver that points at this destroyed fragment.
        getActivity().unregisterReceiver(profilePictureReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_account, menu);
        // Kept so a tap on the first-name view can toggle the mode through the same item.
        editProfileMenuItem = menu.findItem(R.id.edit_profile);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * setEditMode flips isEditing first, so the branch below tests the new mode. On leaving, names
     * are applied only if they differ from the baseline, avatarHash is always copied into img, and
     * a new Profile is made when none exists. A name-only change, say "Ann Lee" to "Ann Ray", sets
     * state 4 and saves. A photo change sets state 3 and uploads temp/image.png when img is
     * non-null, or sets state 6 and deletes the image. Otherwise nothing is persisted.
     */
    private void toggleEditMode(MenuItem item) {
        setEditMode(!isEditing);
        if (!isEditing) {
            item.setIcon(R.drawable.edit_profile);
            item.setTitle(R.string.edit);
            hideKeyboard(firstNameEdit);
            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();
            boolean updateProfile = false;
            if (profile != null) {
                if (!firstName.equals(originalFirstName) || !lastName.equals(originalLastName)) {
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                    updateProfile = true;
                }
                profile.setImg(avatarHash);
            } else {
                profile = new Profile(userNumber);
                if (!firstName.equals(originalFirstName) || !lastName.equals(originalLastName)) {
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                    updateProfile = true;
                }
                profile.setImg(avatarHash);
            }
            showProfile(profile);

            // When names and the photo both changed, the names reach the profile only through
            // saveMyProfile. editOrAddProfile is skipped and the baseline is not refreshed.
            if (!photoChanged && updateProfile) {
                profile.setState(4);
                getProfileManager().saveMyProfile(profile);
                getProfileManager().editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(),
                        false);
                originalFirstName = profile.getFirstName();
                originalLastName = profile.getLastName();
            } else if (photoChanged) {
                if (profile.getImg() != null) {
                    profile.setState(3);
                    getProfileManager().stopUpload(profile.getNumber());
                    WispEngine.getInstance().getProfileManager().uploadProfileImage(profile, StorageFacade.profilePictureDir + "temp/image.png", userNumber, "image");
                } else {
                    profile.setState(6);
                    getProfileManager().stopUpload(profile.getNumber());
                    getProfileManager().deleteProfileImage(profile, profile.getNumber(), "avatar");
                }
                getProfileManager().saveMyProfile(profile);
                photoChanged = false;
            }
        } else {
            item.setIcon(R.drawable.confirm);
            item.setTitle(R.string.done_btn);
            showKeyboard(firstNameEdit);
            // Entering edit mode drops any earlier photo flag. Only pictures picked during this
            // session count on Done.
            photoChanged = false;
        }
    }

    /**
     * The same save rules as leaving edit mode in toggleEditMode, but the mode and menu item are
     * left alone. It runs from the picture receiver when pendingPhotoUpdate is set, and after the
     * image viewer reports a delete.
     */
    private void saveProfileChanges() {
        hideKeyboard(firstNameEdit);
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        boolean updateProfile = false;
        if (profile != null) {
            if (!firstName.equals(originalFirstName) || !lastName.equals(originalLastName)) {
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                updateProfile = true;
            }
            profile.setImg(avatarHash);
        } else {
            profile = new Profile(userNumber);
            if (!firstName.equals(originalFirstName) || !lastName.equals(originalLastName)) {
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                updateProfile = true;
            }
            profile.setImg(avatarHash);
        }
        showProfile(profile);

        if (!photoChanged && updateProfile) {
            profile.setState(4);
            getProfileManager().saveMyProfile(profile);
            getProfileManager().editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(),
                    false);
            originalFirstName = profile.getFirstName();
            originalLastName = profile.getLastName();
        } else if (photoChanged) {
            if (profile.getImg() != null) {
                profile.setState(3);
                getProfileManager().stopUpload(profile.getNumber());
                WispEngine.getInstance().getProfileManager().uploadProfileImage(profile, StorageFacade.profilePictureDir + "temp/image.png", userNumber, "image");
            } else {
                profile.setState(6);
                getProfileManager().stopUpload(profile.getNumber());
                getProfileManager().deleteProfileImage(profile, profile.getNumber(), "avatar");
            }
            getProfileManager().saveMyProfile(profile);
            photoChanged = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile:
                // A manual toggle clears the pending flag, so later picture broadcasts wait for
                // the next Done instead of saving by themselves.
                pendingPhotoUpdate = false;
                toggleEditMode(item);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Edit mode shows the photo label and the edit fields and hides the account container.
     * Read-only mode does the reverse. The label text is refreshed only when entering edit mode.
     */
    private void setEditMode(boolean val) {
        if (val) {
            isEditing = true;
            if (avatarHash != null && !avatarHash.isEmpty()) {
                editPhotoView.setText(R.string.my_account_photo_edit);
            } else {
                editPhotoView.setText(R.string.string_add);
            }
            editPhotoView.setVisibility(View.VISIBLE);
            editInfoContainer.setVisibility(View.VISIBLE);
            accountContainer.setVisibility(View.GONE);
        } else {
            isEditing = false;
            editPhotoView.setVisibility(View.GONE);
            editInfoContainer.setVisibility(View.GONE);
            accountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the avatar tap, this leaves pendingPhotoUpdate untouched. A picture chosen here is
     * saved when the user presses Done.
     */
    private View.OnClickListener editPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPhotoOptionsDialog();
        }
    };

    /**
     * Item indices are fixed: 0 takes a photo, 1 opens the gallery, and 2, offered only when
     * avatarHash is non-empty, deletes. Delete changes only local state and the avatar, and takes
     * effect on the next save.
     */
    private void showPhotoOptionsDialog() {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.profile_photo_alert_titile);
        CharSequence items[];
        if (avatarHash != null && !avatarHash.isEmpty()) {
            items = new CharSequence[] {getString(R.string.take_photo), getString(R.string.choose_photo),
                    getString(R.string.delete_photo)};
        } else {
            items = new CharSequence[] {getString(R.string.take_photo), getString(R.string.choose_photo)};
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The camera starts only when the permission helper returns true.
                        // Otherwise the tap does nothing further here.
                        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(), true)) {
                            launchCamera(TAKE_PHOTO_REQUEST);
                        }
                        break;
                    case 1:
                        getScreenService().openGalleryForResultFromFragment(AccountScreen.this, GalleryPickAction.SELECT_IMAGE_FOR_PROFILE, PICK_PHOTO_REQUEST, null);
                        break;
                    case 2:
                        photoChanged = true;
                        avatarHash = null;
                        avatarView.setImageResource(R.drawable.default_contact_avatar);
                        editPhotoView.setText(R.string.string_add);
                        break;
                }
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        DialogUtils.setCurrentDialog(dialog);
        // Picking an item dismisses rather than cancels the dialog. Only a back press or an
        // outside tap clears the pending flag.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPhotoUpdate = false;
            }
        });
    }

    /**
     * Static, so it reads no fragment state. The steps run in order: Facebook logout, keep the
     * values that must survive, clear preferences and arguments, restore those values, unregister
     * push in the background, reset the login flags, finish the open activities, stop the engine
     * on its own thread, then relaunch MainZangiActivity.
     */
    private static void signOut(final Activity activity) {
        if (activity == null) {
            Logger.error(TAG, "__signOut___activity == null");
            return;
		}
        ZangiMainApplication.callFacebookLogout(activity);

        v.a("Sign Out", x.Info);

		getPreferences().putBoolean(AppConstants.FIRST_LOGIN_SUCCESS, false);

        String lastLoginUserName = "";
        lastLoginUserName = PhoneUtils.getDisplayNameOr("");
        String languageCode = getPreferences().getString(AppConstants.LANGUAGE_CODE, "default");
        // Read before the preferences are cleared, so the background task still has the id to
        // unregister.
        final String registrationId = getPreferences().getString(PrefKeys.REGISTRATION_ID, "");

        // A value stored under REGISTRATION_ID before the clear causes LOCALIZATION_LANGUAGE to be
        // set to "en" afterwards.
        String localization = getPreferences().getString(PrefKeys.REGISTRATION_ID, null);
        int missedCallsCount = getPreferences().getInt(AppConstants.MISSED_CALLS_LABEL, 0);
        MainZangiActivity.getArguments().clear();
        getPreferences().clear();
        getPreferences().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", lastLoginUserName, true);
        getPreferences().putInt(AppConstants.MISSED_CALLS_LABEL, missedCallsCount);
        getPreferences().putString(AppConstants.LANGUAGE_CODE, languageCode);
        if (localization != null) {
            getPreferences().putString("LOCALIZATION_LANGUAGE", "en");
        }

        Logger.error(TAG, "AsyncTaskAsyncTask start");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
                    // Runs on the app's main executor, off the UI thread. Any failure is only
                    // logged, and sign-out continues either way.
                    HttpServiceClient.getInstance().unregisterPushNotification(registrationId, false);
                    HttpServiceClient.getInstance().stop();
                } catch (Exception ex) {
                    Logger.error(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());

        getPreferences().putBoolean("isRegistred", false, true);
        getPreferences().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getPreferences().putBoolean("continue", false, true);
        MainZangiActivity.firstLogin = true;
        MainZangiActivity.actionHandled = false;
        MainZangiActivity.getArguments().putBoolean("com.zalrebex.wispapp.fromLogin", false);
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        // Finishes the engine's stored activity and drops the reference. The passed activity is
        // finished only when the engine holds none.
        if (WispEngine.getInstance().getActivity() != null) {
            WispEngine.getInstance().getActivity().finish();
            WispEngine.getInstance().setActivity(null);
        } else {
            activity.finish();
        }

        WispEngine.getInstance().cancelAllNotifications();
        new Thread(new Runnable() {
            @Override
            public void run() {
                WispEngine.getInstance().stop();
            }
        }).start();
        Intent home = new Intent(ZangiApplication.getContext(), MainZangiActivity.class);
        // NEW_TASK is required because the start comes from the application context. CLEAR_TASK
        // removes the task's existing activities, so the relaunch opens on a fresh task.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiMainApplication.getContext().startActivity(home);
	}

	/**
	 * Builds the site's login URL from the display number with its country-code prefix cut off by
	 * length. For example, "37499123456" with zip "374" gives username "99123456". The number must
	 * be at least as long as the code, or substring throws.
	 */
	private void openRecentsWebLogin() {
		String phone = PhoneUtils.getDisplayNameOr("");
		String password = getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
		String countryCode = PhoneUtils.getZipCode();
		phone = phone.substring(countryCode.length(), phone.length());
		Uri uri = Uri.parse(getActivity().getString(R.string.application_link) + "/en/home/login?username=" + phone + "&password=" + password + "&country=" + countryCode + "&uri_string=recents");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first, so Facebook login results reach the button no matter which case below
		// runs.
		facebookLoginButton.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult");
        // Any exception from these cases is caught, logged and shown to the user as a camera error
        // toast.
        try {
            switch (requestCode) {
                case PICK_PHOTO_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        progressBar.setVisibility(View.VISIBLE);
                        // The gallery returns a file path in the PHOTO_URI extra. Cropping starts
                        // only if that file exists.
                        String uriString = data.getStringExtra("com.zalrebex.wispapp.PHOTO_URI");
                        File file = new File(uriString);
                        if (file.exists()) {
                            cropImage(Uri.fromFile(file));
                        }
                    }
                    break;
                case TAKE_PHOTO_REQUEST:
                    // Progress is shown before the result is checked. On a cancelled capture the
                    // temp file is deleted and the progress bar hidden again.
                    progressBar.setVisibility(View.VISIBLE);
                    File imageFile = new File(currentPhotoPath);
                    Uri contentUri = Uri.fromFile(imageFile);
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.info(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                        Logger.info(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                        cropImage(contentUri);
                    } else {
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
                case PROFILE_IMAGE_REQUEST:
                    // The viewer may return a new picture path, a delete request or a captured
                    // photo path. Each is checked separately. The picture cases set
                    // pendingPhotoUpdate so the processed image saves at once, and delete saves
                    // right away.
                    if (resultCode == Activity.RESULT_OK) {
                        String uriString = data.getStringExtra("com.zalrebex.wispapp.PHOTO_URI");
                        String takePhoto = data.getStringExtra("take_photo");
                        if (uriString != null) {
                            Logger.debug(TAG, "onActivityResult URI = " + uriString);
                            File file = new File(uriString);
                            if (file.exists()) {
                                cropImage(Uri.fromFile(file));
                            }
                            pendingPhotoUpdate = true;
                        }
                        if (data.getStringExtra("delete") != null && data.getStringExtra("delete").equals("delete")) {
                            photoChanged = true;
                            avatarHash = null;
                            avatarView.setImageResource(R.drawable.default_contact_avatar);
                            saveProfileChanges();
                        }
                        if (takePhoto != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            File imgFile = new File(takePhoto);
                            contentUri = Uri.fromFile(imgFile);
                            Logger.info(TAG, "!!!!!mCurrentPhotoPath=" + currentPhotoPath);
                            Logger.info(TAG, "!!!!!contentUri.getPath() = " + contentUri.getPath());
                            cropImage(contentUri);
                            pendingPhotoUpdate = true;
                        }
                    }
                    break;
                case 6709:
                    // The result is read through Crop.getOutput in handleCropResult.
                    handleCropResult(resultCode, data);
                    break;
                case 4854:
                    // Only a flow that ends with SHOW_HOME_SCREEN refreshes the password row.
                    // Every other outcome leaves it as it was.
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")){
                        NavigationAction newResult = (NavigationAction)data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                        Logger.info(TAG, "onActivityResult() ActivityNavigation = " + newResult.name());
                        switch (newResult){
                            case SHOW_HOME_SCREEN:
                                updatePasswordState();
                                break;
                            default:
                                break;
                        }
                    }

            }
        } catch (Exception ex) {
            Logger.error(TAG, "Error during capture from camera e = " + ex.getMessage());
            Toast.makeText(ZangiApplication.getContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Runs only when the app directories can be ensured. It aims the camera at temp/avatar.png
     * under the profile picture directory and stores that path for the result handler.
     */
    private void launchCamera(final int requestCode) {
        if (FileUtils.ensureAppDirectories()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File dir = new File(StorageFacade.profilePictureDir + "temp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir.getPath() + "/avatar.png");
            currentPhotoPath = f.getAbsolutePath();
            Uri outPutUri;
            // From API 24 on, file URIs passed to another app are rejected, so a FileProvider
            // content URI is used above API 23.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) // 23
            {
                outPutUri = Uri.fromFile(f);
            }
            else
            {
                outPutUri  = FileProvider.getUriForFile(getActivity(),  "com.zalrebex.wispapp.provider",f);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
            cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L);
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, requestCode);
        }
    }

    /**
     * A non-image path is refused with a toast and the progress bar is hidden. Otherwise a square
     * crop writes to the temp "cropped" file and is started with this fragment, so its result
     * returns to onActivityResult.
     */
    private void cropImage(Uri source) {
        if (!FileUtils.isImageFile(source.getPath())) {
            showToast("Not supported image type");
            progressBar.setVisibility(View.GONE);
        } else {
            Uri destination = Uri.fromFile(getCroppedFile());
            Crop.of(source, destination)
                    .asSquare()
                    .start(getActivity(), this);
        }
    }

    /**
     * On success the cropped path goes to processProfileImage. The avatar is not updated here; it
     * changes only when profilePictureReceiver gets a picture broadcast. On failure the cropped
     * file is removed and progress is hidden.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            String resultUriString = resultUri.getPath();
            getProfileManager().processProfileImage(resultUriString);
        } else {
            deleteCroppedFile();
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Only OPENED and CLOSED_LOGIN_FAILED are handled, and every other state is ignored. OPENED
     * fetches the user and fills the views and edits from the name. The originals are not updated,
     * so the fetched names count as changes on the next save.
     */
    Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
        @SuppressWarnings("incomplete-switch")
        public void call(Session session, SessionState state, Exception exception) {
            if (session != null) {
                switch (state) {
                    case OPENED: {
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    String userId = user.getId();
                                    String name = user.getName();
                                    String middlename = user.getMiddleName();
                                    String firstname = "", lastname = "";
                                    // Only the first two space-separated words are used. For
                                    // example, "Ann Marie Lee" gives first name "Ann" and last
                                    // name "Marie", and "Lee" is dropped.
                                    String[] names = name.split(" ");
                                    if (names.length > 0) {
                                        firstname = names[0];
                                        if (names.length > 1)
                                            lastname = names[1];
                                    }
                                    firstNameView.setText(firstname);
                                    lastNameView.setText(lastname);
                                    firstNameEdit.setText(firstname);
                                    lastNameEdit.setText(lastname);
                                    Logger.debug(TAG, "PROF_ILE userId = " + userId + " firstname = " + firstname + " lastname = " + lastname + " name = " + name + " middlename = " + middlename);
                                    getProfileManager().setProfileFromFacebook(userId, firstname, lastname);
                                }
                                // Logs out of Facebook after every completed request, even when no
                                // user came back.
                                ZangiMainApplication.callFacebookLogout(getActivity());
                            }
                        }).executeAsync();
                        break;
                    }
                    case CLOSED_LOGIN_FAILED:
                        // Guarded so a failure to show the toast is only logged.
                        try {
                            showToastResId(R.string.my_account_fb_error);
                        } catch (Exception ex) {
                            Logger.error(TAG, "CLOSED_LOGIN_FAILED " + ex.toString());
                        }
                        break;
                }
            }
        }
    };

    /**
     * Removes tempDir + "/cropped", the same path getCroppedFile returns, if the directory and the
     * file exist.
     */
    private void deleteCroppedFile() {
        File parentFile = new File(StorageFacade.tempDir);
        if (parentFile.exists()) {
            File croppedFile = new File(parentFile.getPath() + "/cropped");
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
        }
    }

    /**
     * Creates the temp directory when missing, so the crop step always has a parent folder to
     * write into.
     */
    private File getCroppedFile() {
        File parentFile = new File(StorageFacade.tempDir);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        return new File(parentFile.getPath() + "/cropped");
    }
}
