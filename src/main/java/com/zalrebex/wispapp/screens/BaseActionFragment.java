/*
 * Gathers behaviour shared by the screen fragments: accessors that fetch each engine service from
 * the WispEngine singleton, toasts and confirmation dialogs, and helpers for starting chats, call
 * backs, invites, media capture and location picking. It also covers contact avatar loading,
 * keyboard handling, mute dialogs, and font or language switching. Subclasses call these helpers
 * rather than reaching the services directly. State shared by all instances sits in static fields:
 * the current ScreenType, the last custom toast, and flags on other classes such as
 * HomeActivity.tabLayout and CallingFragmentActivity. Call screens depend on the session id in
 * MainZangiActivity's static arguments, and language or font changes end by saving the choice and
 * killing the process.
 */
package com.zalrebex.wispapp.screens;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wispapp.BuyCreditActivity;
import com.zalrebex.wispapp.MainZangiActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.actions.ContactActionType;
import com.zalrebex.wispapp.adapter.AledtDialogAdapter;
import com.zalrebex.wispapp.adapter.FontScaleSizeAdapter;
import com.zalrebex.wispapp.adapter.MuteListAdapter;
import com.zalrebex.wispapp.callactions.CallHelper;
import com.zalrebex.wispapp.model.FontScaleItem;
import com.zalrebex.wispapp.model.LanguageAlertItem;
import com.zalrebex.wispapp.model.MuteListItem;
import com.zalrebex.wispapp.services.LocalStorage;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.screens.contactinfo.ContactsFragment;
import com.zalrebex.wispapp.screens.contactinfo.MultiSelectListFragment;
import com.zalrebex.wispapp.screens.phone.PhoneScreenFlags;
import com.zalrebex.wispapp.screens.sms.ConversationFragment;
import com.zalrebex.wispapp.screens.sms.MapLocationPicker;
import com.zalrebex.wispapp.screens.sms.TakePhotoActivity;
import com.zalrebex.wispapp.screens.thumbs.LetterTileDrawer;
import com.zalrebex.wispapp.util.AesCrypto;
import com.zalrebex.wispapp.util.DialogUtils;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.mute.MuteItem;
import com.zalrebex.zangi.core.model.sms.ChatConversation;
import com.zalrebex.zangi.core.audio.AuthService;
import com.zalrebex.zangi.core.audio.ContactsSyncManager;
import com.zalrebex.zangi.core.audio.MessagingService;
import com.zalrebex.zangi.core.audio.MuteManager;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.RecentCallManager;
import com.zalrebex.zangi.core.audio.RtmpConnectionManager;
import com.zalrebex.zangi.core.audio.ToneSoundPlayer;
import com.zalrebex.zangi.core.service.audio.PreferenceStore;
import com.zalrebex.zangi.core.service.audio.StickerManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Instances keep only their own destroyed flag and screenTag. Everything else is static or fetched
 * from WispEngine on each call, so the accessors return whatever the engine holds at that moment.
 */
public abstract class BaseActionFragment extends Fragment {
    /**
     * Static and built from this class, so subclasses also log under the base class's full dotted
     * name.
     */
    private static String TAG = BaseActionFragment.class.getCanonicalName();
    public static final Object LOCK = new Object();

    /**
     * Static, so one value is shared by every fragment. setCurrentScreen on any instance
     * overwrites it, getCurrentScreen reads it without an instance, and it stays null until some
     * screen sets it.
     */
    protected static ScreenType currentScreen;
    protected static Boolean flagEnabled = false;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened, so the
     * product does not overflow.
     */
    protected static long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	private static CountDownTimer countDownTimer = null;
    /**
     * Last toast shown by showContextToast or showContextToastResId. It is static so that a new
     * toast from any screen cancels the previous one; showToast does not touch it.
     */
    public static Toast toast= null;

    /**
     * Identifiers passed to setCurrentScreen and returned by getCurrentScreen; this class only
     * stores and returns them.
     */
    public enum ScreenType {
        ABOUT_T, AV_QUEUE_T, CHAT_T, CHAT_WITH_T, CHAT_QUEUE_T, CODECS_T, CODERETRIVE_T, CONTACTS_T,
        CONVERSATION_T, COUNTRY_T, DIALER_T, DIFFERENT_T, EDITCONTACT_T, FILETRANSFER_QUEUE_T,
        FILETRANSFER_VIEW_T, GET_CODE_T, HOME_T, GET_CODE_ERROR, HOME_T1, HAWK_T,
        IDENTITY_T, INTERCEPT_CALL_T, GENERAL_T, MESSAGING_T, MORE_T, ROAMING, EDITROAMING, ADD_ROAMING, NATT_T, NETWORK_T, PRESENCE_T, QOS_T, SETTINGS_T, SETTINGS1_T, SETUPSPLASH_T, SIGN_T, CHAT_SETTING_T, CHAT_SETTINGS_T,
        SECURITY_T, SPLASH_T, PROFILE_T, XMPP_CHAT_T, TAB_RECENT_T, TAB_CONTACTS,
        TAB_HISTORY_T, TAB_INFO_T, TAB_ONLINE, TAB_MESSAGES_T, TAB_SMS_T, ADD_CONTACT_NEW, AV_UTILS, CALL_TRYING,
        VIDEO_CALL, INCOMING_CALL, OUTGOING_CALL, IN_CALL, SIGN_IN, PROXITI_BASE, ZNAGI_MESSAGE_DIALOG, USER_PROMOTIONS, RATE_GET_FRAGMENT, GETTING_STARTED_FRAGMENT,
        BALANCE_FRAGMENT,       AV_T , STICKER_GRID_VIEW,MY_FREE_MINUTES,FREE_MINUTES_LIST,SHARE_FACEBOOK,BASE_AV_CALL_SCREEN,VERIFY_FIRST_LOGIN,JOIN_ZANGI,FORGOT_PASS,GROUP_CHAT,RESET_PASS,USER_NUMBER,SCREEN_VERIFY_NUMBER,USER_NUMBER_FORGOT_PASS,SMILE_GRID,FILE_TANS_FRAGMENT,FREE_MINUTES_INFO_FRAGMENT,
        ENTER_PIN_FRAGMENT,STICKERS_LIST,STICKERS_PREVIEW,SCREEN_BUSY,SCREEN_UNAVAILABLE,THUMBNAIL_GALLERRY_FRAGMENT,VIDEO_THUMBNAIL_GALLERRY_FRAGMENT,IMAGE_SEND_FRAGMENT,
        MULTISELECT_LIST,R_SH_IN_RATE,R_SH_IN_SHARE,R_SH_IN_INVITE,STICKER_SHARE,RATES_FRAGMENT,SHARED_MEDIA_FRAGMENT,ABOUT_CREDIT
    }

    /**
     * Each accessor below calls WispEngine.getInstance() every time instead of caching, so it
     * reflects the service objects the engine currently holds.
     */
    public static ScreenService getScreenService() {
		return WispEngine.getInstance().getScreenService();
    }

    protected static LocalStorage getLocalStorage() {
		return WispEngine.getInstance().getLocalStorage();
	}

    protected static StickerManager getStickerManager() {
		return WispEngine.getInstance().getStickerManager();
	}

    /**
     * Set only in onDestroy. goBack checks it so that no back press is sent through a fragment
     * that has already been destroyed.
     */
    private boolean destroyed;

    /**
     * Set from outside through setScreenTag and kept per instance.
     */
    protected String screenTag;
    public void setScreenTag(String screenTag) {
        this.screenTag = screenTag;
    }

    protected BaseActionFragment() {
        destroyed = false;
    }


	public boolean isDestroyed() {
		return destroyed;
	}

	public static ScreenType getCurrentScreen() {
		return currentScreen;
	}

    /**
     * Instance method that writes static state: calling it on any fragment changes the value every
     * fragment sees.
     */
    public void setCurrentScreen(ScreenType screenType) {
        currentScreen = screenType;
    }

    /**
     * getActivity() is dereferenced without a null check, so the fragment must still be attached.
     * The flag only blocks calls made after onDestroy.
     */
    public void goBack() {
        if (!destroyed) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Blocking HTTP GET that returns the response body with its line breaks removed, because
     * readLine strips them before the lines are joined; for example a body of "en\nfr" comes back
     * as "enfr". On Android this must run off the main thread. Any exception is logged, and
     * whatever was read so far is returned, which is the empty string if nothing arrived.
     */
    public static String fetchPinLanguage() {
        String result = "";
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL("https://services.example/api/v2/pinlanguage")
                    .openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setRequestProperty("Content-type", "text/html");
            connection.setRequestProperty("Connection", "close");
            connection.connect();
            // For status codes of 400 and above, getInputStream throws an IOException, which lands
            // in the catch below and yields the empty or partial result.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result = result + line;
            }
            reader.close();
            connection.disconnect();
            return result;
        } catch (Exception e) {
            Logger.warn("", e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.warn("", e.getMessage());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

	/**
	 * The configuration service is exposed as a PreferenceStore; every preference key used in this
	 * class is read and written through it.
	 */
	protected static PreferenceStore getPreferences() {
		return WispEngine.getInstance().getConfigurationService();
    }

    public static StorageFacade getDatabaseManager() {
		return WispEngine.getInstance().getStorageService();
    }

    public static RtmpConnectionManager getConnectionManager() {
		return WispEngine.getInstance().getConnectionManager();
    }

    protected static ContactsSyncManager getContactManager() {
		return WispEngine.getInstance().getContactService();
    }

    protected ProfileService getProfileManager() {
		return WispEngine.getInstance().getProfileManager();
    }

	protected static RecentCallManager getRecentManager() {
		return WispEngine.getInstance().getRecentService();
    }

	protected static MessagingService getMessageManager() {
		return WispEngine.getInstance().getMessagingService();
    }
    
    protected static ToneSoundPlayer getToneSoundPlayer() {
		return WispEngine.getInstance().getSoundService();
    }

	protected static AuthService getAuthService() {
		return WispEngine.getInstance().getAuthService();
    }
    
    protected static MuteManager getMuteService() {
		return WispEngine.getInstance().getMuteService();
	}

    protected WispEngine getZangiApp() {
		return WispEngine.getInstance();
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Null text is dropped silently instead of being passed to showToast.
     */
    protected void showToastIfNotNull(String text) {
        if (text != null) {
            showToast(text);
        }
    }

    public void showToastResId(int text) {
        showResToast(text);
    }

    protected void showMessage(final int message) {
        DialogUtils.showMessageById(getActivity(),message, false);
    }

    public void showResToast(int resId) {
        showContextToastResId(getActivity(), resId);
    }

	/**
	 * Inflates the shared custom toast layout and shows it for the long duration; a null context
	 * does nothing. A toast still on screen from either static variant is cancelled first, so a
	 * new message replaces the old one instead of queueing behind it.
	 */
	public static void showContextToast(Context cnt, String text) {
		if (cnt != null) {
			LayoutInflater inflater = LayoutInflater.from(cnt);
			View layout = inflater.inflate(R.layout.toast_layout, null);
			TextView textView = (TextView) layout
					.findViewById(R.id.toast_layout_text);
			textView.setText(text);
			
			if(toast!=null){
				toast.cancel();
			}
			 toast = new Toast(cnt);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Same as showContextToast, but takes a string resource id, which TextView.setText resolves.
	 */
	public static void showContextToastResId(Context cnt, int text) {
		if (cnt != null) {
			LayoutInflater inflater = LayoutInflater.from(cnt);
			View layout = inflater.inflate(R.layout.toast_layout, null);
			TextView textView = (TextView) layout
					.findViewById(R.id.toast_layout_text);
			textView.setText(text);
			
			if(toast!=null){
				toast.cancel();
			}
			 toast = new Toast(cnt);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Uses a local Toast, so it neither cancels the static toast nor is cancelled by it, and
	 * consecutive calls queue. Does nothing while detached.
	 */
	public void showToast(String text) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			View layout = inflater.inflate(R.layout.toast_layout, null);
			TextView textView = (TextView) layout
					.findViewById(R.id.toast_layout_text);
			textView.setText(text);
			Toast toast = new Toast(activity);
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
	}

    /**
     * The positive button adds every number to the block list using the device zip code, then
     * relabels the given button with the unblock text; cancel does nothing. After it is shown, the
     * dialog is registered with DialogUtils.setCurrentDialog.
     */
    public void confirmBlockContact(final List<String> numbers, final TextView button) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.bloc_button);
            builder.setMessage(R.string.block_contact_info_text);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.bloc_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getZangiApp().getBlockListService().addBlockedNumbers(numbers, PhoneUtils.getZipCode());
                        // getActivity() is read again when the button is tapped, so the fragment
                        // must still be attached at that moment.
                        button.setText(getActivity().getString(R.string.unblock_contact));
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }

    /**
     * Mirror of confirmBlockContact: it removes the numbers and relabels the button with the block
     * text. Unlike the block dialog, this one cannot be dismissed with back, so only its buttons
     * close it.
     */
    public void confirmUnblockContact(final List<String> numbers, final TextView button) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
            builder.setTitle(R.string.unbloc_button);
            builder.setMessage(R.string.unblock_contact_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getZangiApp().getBlockListService().removeBlockedNumbers(numbers, PhoneUtils.getZipCode());
                        button.setText(getActivity().getString(R.string.block_contact));
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            DialogUtils.setCurrentDialog(alert);
        }
    }

    /**
     * Three buttons: negative sends the SMS invite to number, neutral opens the credit purchase
     * screen, and positive, labelled cancel, just cancels. The dialog is not cancelable, so one of
     * the buttons must be pressed. The call back flow shows it when the callee is not registered.
     */
    protected void showInviteOrLearnDialog(final String number,final int alertBody,int alertTitle) {
        if (getActivity() != null) {
            final AlertDialog helpDialog = DialogUtils.createDialogBuilder(getActivity()).create();
            helpDialog.setTitle(alertTitle);
            helpDialog.setCancelable(false);
            helpDialog.setMessage(getString(alertBody));
            helpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.invite_btn),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendInviteSmsDefault(number);
                        }
                    });
            helpDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.learn_how),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openBuyCredit();
                        }
                    });
            helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            helpDialog.cancel();
                        }
                    });
            helpDialog.show();
            DialogUtils.setCurrentDialog(helpDialog);
        }
    }

    /**
     * Two-button variant, either cancel or open the credit purchase screen. The call back flow
     * uses it when the request failed but the callee is registered. Note that the body comes first
     * in the parameters.
     */
    protected void showTitledDialog(int alertBody, int alertTitle) {
        if (getActivity() != null) {
            final AlertDialog helpDialog = DialogUtils.createDialogBuilder(getActivity()).create();
            helpDialog.setTitle(alertTitle);
            helpDialog.setCancelable(false);
            helpDialog.setMessage(getString(alertBody));
            helpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            helpDialog.cancel();
                        }
                    });
            helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.learn_how),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openBuyCredit();
                        }
                    });
            helpDialog.show();
            DialogUtils.setCurrentDialog(helpDialog);
        }
    }
    
    /**
     * Starts BuyCreditActivity from the host activity, so getActivity() must be non-null.
     */
    public void openBuyCredit(){
        if(AppConstants.CREDIT_PURCHASE_ENABLED){
            Intent intent = new Intent(getContext(),BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }else {
            Intent intent = new Intent(getContext(),BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * A single OK button that only closes the dialog, which is not cancelable. The title comes
     * first in the parameters here, the reverse of showTitledDialog.
     */
    protected void showMessageDialog(int alertTitle, int alertBody) {
        if (getActivity() != null) {
            AlertDialog.Builder dlg = DialogUtils.createDialogBuilder(getActivity());
			dlg.setTitle(alertTitle);
			dlg.setMessage(alertBody);
			dlg.setCancelable(false);
			dlg.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
            AlertDialog alert = dlg.create();
			alert.show();
            DialogUtils.setCurrentDialog(alert);
		}
	}

    /**
     * The conversation is stored in the messaging service before ConversationFragment is shown;
     * the empty Bundle carries no extra arguments.
     */
    protected void openConversation(ChatConversation conversation) {
        getMessageManager().setCurrentConversation(conversation);
        Bundle args = new Bundle();
		getScreenService().showFragmentWithArgs(ConversationFragment.class, args);
	}

    /**
     * Same as openConversation, but passes messageId under the scroll key so the conversation
     * screen has the message to scroll to.
     */
    protected void openConversationAtMessage(ChatConversation conversation, long messageId) {
        getMessageManager().setCurrentConversation(conversation);
        Bundle args = new Bundle();
        args.putLong("com.zalrebex.wispapp.SCROLL_TO_MESSAGE", messageId);
        getScreenService().showFragmentWithArgs(ConversationFragment.class, args);
    }
    
    /**
     * The numbers list is read again after fillNumbers, so the checks below use the filled list.
     * A null list leaves nothing to start.
     */
    protected void startChatWithContact(final ZangiContact contact) {
        List<ZangiNumber> currentNumbers = contact.getNumbers();
        if (currentNumbers == null || currentNumbers.isEmpty()) {
			ContactsHelper.fillNumbers(getActivity(), contact);
            currentNumbers = contact.getNumbers();
        }
        final List<ZangiNumber> numbers = currentNumbers;
        if (numbers != null) {
            // With more than one number, the user picks from a list built by AledtDialogAdapter.
            // The chosen position indexes this same numbers list, so the adapter's order must
            // match contact.getNumbers().
            if (numbers.size() > 1) {
                AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ContactFilterMode.ALL);
                AlertDialog.Builder dialog = DialogUtils.createDialogBuilder(getActivity());
                dialog.setTitle(R.string.send_message);
				dialog.setAdapter(adapter,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
                                    // The picked number goes into startConversation's first
                                    // parameter, which is the one that gets normalized, and the
                                    // contact's name fills the second.
                                    startConversation(numbers.get(which).getNumber(), contact.getName(), contact, false);
								dialog.dismiss();
							}
						});
                AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			} else if (numbers.size() == 1) {
                // Exactly one number skips the dialog, and an empty list does nothing.
                startConversation(numbers.get(0).getNumber(), contact.getName(), contact, false);
			}

        }
    }
    
    /**
     * The first parameter holds the number to dial, not a name. It is normalized to a form without
     * '+' using the device zip code. A null result means it could not be parsed and shows the
     * invalid-number toast, and a match with the user's own display name is rejected with its own
     * toast. Otherwise a fresh non-sticky ChatConversation is built, the contact is attached if
     * one is found, the conversation is set as current, and ConversationFragment opens with the
     * normalized number as the c_jid argument.
     */
    protected void startConversation(String name, String number, ZangiContact contact, boolean completeName) {
        String phoneNumber = PhoneUtils.getNumberWithoutPlus(name, PhoneUtils.getZipCode(), false);
        Logger.debug(TAG, "!!!!!Start conversation with " + phoneNumber);
        if (phoneNumber == null) {
			showToastResId(R.string.invalid_number);
        } else if (phoneNumber.equals(PhoneUtils.getDisplayName())) {
			showToastResId(R.string.send_message_same_number);
        } else {
            ZangiContact testContact = contact;
            // A contact without an external id is treated as missing and replaced by a database
            // lookup on the normalized number; that lookup may also return null.
            if(testContact==null || testContact.getExtId()==null){
                testContact =  getDatabaseManager().getContact(phoneNumber);
            }
            ChatConversation conversation = new ChatConversation();
            conversation.setSticky(false);
            // Without a contact, the conversation carries only the number.
            if (testContact != null) {
                conversation.setContactAndNumber(testContact, phoneNumber);
                conversation.addContact(testContact);
            } else {
                conversation.setNumber(phoneNumber);
            }
            getMessageManager().setCurrentConversation(conversation);
            Bundle args = new Bundle();
            args.putString("com.zalrebex.wispapp.c_jid", phoneNumber);
            getScreenService().showFragmentWithArgs(ConversationFragment.class, args);
        }
    }

    /**
     * Validates the number the same way as startConversation, but opens ContactsFragment in
     * SINGLE_CHAT mode instead of a conversation. The unnormalized name is passed as
     * KEY_SELECTED_NUMBER, and extId is added only when it is non-null.
     */
    protected void openChatWithNumber(String name, Long extId) {
		String phoneNumber = PhoneUtils.getNumberWithoutPlus(name,
				PhoneUtils.getZipCode(), false);
		if (phoneNumber == null) {
			showToastResId(R.string.invalid_number);
		} else if (phoneNumber.equals(PhoneUtils.getDisplayName())) {
			showToastResId(R.string.send_message_same_number);
		} else {
            Bundle args = new Bundle();
            if (extId != null)
                args.putLong("com.zalrebex.wispapp.selectedcontactextid", extId);
            if (name != null)
                args.putString("KEY_SELECTED_NUMBER", name);
            args.putSerializable("FOR_WHICH_SCREEN", ContactsFragment.ChatMode.SINGLE_CHAT);
            getScreenService().showFragmentWithArgs(ContactsFragment.class, args);
		}
	}

    /**
     * Without location permission nothing happens; the helper is called with true.
     * LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list such as "network,gps". If the
     * list is present and lacks "gps", a dialog offers the location settings screen; otherwise,
     * including when the setting is null, the map picker starts.
     */
    protected void requestLocation() {
        if (ZangiApplication.haveLocationPermission(getActivity(), true)) {
            String provider = Settings.Secure.getString(getActivity()
                    .getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider != null && !provider.contains("gps")) {
                AlertDialog.Builder builder = DialogUtils.createDialogBuilder(getActivity());
                builder.setTitle(R.string.GPS_title);
                builder.setMessage(R.string.GPS_text);
                builder.setPositiveButton(R.string.turn_on,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // NO_HISTORY keeps the settings screen out of the back stack once
                                // the user leaves it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                DialogUtils.setCurrentDialog(dialog);
            } else {
                Intent intent = new Intent(getActivity(), MapLocationPicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                // Started through the activity, so the result for REQUEST_CODE_LOCATION arrives in
                // the host activity's onActivityResult, not in this fragment's.
                getActivity().startActivityForResult(intent, AppConstants.REQUEST_CODE_LOCATION);
            }
        }
    }

    /**
     * Opens TakePhotoActivity in video mode once camera and storage permissions pass; an
     * EXTRA_VIDEO_QUALITY of 0 asks for low quality. The result goes to the host activity under
     * REQUEST_CODE_CAPTURE, the same request code that openPhotoCapture uses.
     */
    protected void openVideoCapture(){
        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(),true)) {
            Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
            intent.putExtra("capture_from_camera", "video");
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            getActivity().startActivityForResult(intent, AppConstants.REQUEST_CODE_CAPTURE);
        }
    }

    protected void openPhotoCapture(){
        if (ZangiApplication.haveCameraAndStoragePermission(getActivity(),true)) {
            Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
            intent.putExtra("capture_from_camera", "photo");
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getActivity().startActivityForResult(intent, AppConstants.REQUEST_CODE_CAPTURE);
        }
    }
    
    /**
     * The invitation text comes from the same string resource that sendInviteByEmail uses for the
     * email body.
     */
    protected void sendInviteSmsDefault(String phoneNumber) {
        CharSequence text = getText(R.string.invitation_email_text);
        sendSmsIntent(phoneNumber, text);
    }

    /**
     * From API 19 the intent is SENDTO with an smsto: URI, and it is pinned to the default SMS app
     * when one exists. The number is URI-encoded so characters such as '+' or ',' survive. Older
     * devices get a VIEW intent with the MMS/SMS MIME type and the number in the "address" extra.
     * Both carry the text in "sms_body". A failure to start, such as no matching app, is logged
     * and otherwise ignored.
     */
    protected void sendSmsIntent(String phoneNumber, CharSequence text) {
        Intent sendIntent;
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phoneNumber)));
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", phoneNumber);
        }

        sendIntent.putExtra("sms_body", text);

        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds an invite link that carries the sender, the link and the recipients. For example, the
     * numbers ["111", "222"] print as "[111, 222]" and become "111,222" once brackets and spaces
     * are stripped, so the plaintext is displayName;link;111,222. The same comma-joined string is
     * the SMS recipient list. Does nothing for a null or empty list or a null link.
     */
    protected void shareInviteLink(List<String> selectedNumber, CharSequence link) {
        if (selectedNumber != null && !selectedNumber.isEmpty() && link != null) {
            String selectedString = selectedNumber.toString().replace("[", "").replace("]", "").replace(" ", "");
            String inviteString = PhoneUtils.getDisplayName() + ";" + link + ";" + selectedString;
            // AesCrypto works through static state: the key is set first, then the text is
            // encrypted, then the result is read back with getEncryptedText. These three calls
            // must stay in this order.
            AesCrypto.setKey("<invite-aes-key>");
            AesCrypto.encrypt(inviteString);
            inviteString = AesCrypto.getEncryptedText();
            // '+' and '/' become '-' and '_' so the encrypted text can sit in the link's path.
            inviteString = inviteString.replace("+", "-");
            inviteString = inviteString.replace("/", "_");

            // The final link has the form application_link + "/i/iz/" + the encoded text.
            inviteString = getActivity().getString(R.string.application_link) + "/i/iz/" + inviteString;
         sendSmsIntent(selectedString, inviteString);
        }
    }

    /**
     * Static so that it works with any Context. Item 0 opens the contact multi-select list with
     * the INVITE_FRIENDS action under LOAD_ONLY_NOT_ZANGI_CONTACTS, and item 1 starts an email
     * invite. Unlike most dialogs here, it is not registered with DialogUtils.setCurrentDialog.
     */
    static public void showInviteOptions(final Context context) {
        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
        builder.setTitle(R.string.send_invitation_more);
        builder.setCancelable(true);
        builder.setItems(new CharSequence[]{context.getString(R.string.invite_by_SMS),
                        context.getString(R.string.invite_by_mail)},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent();
                                        intent.putExtra(AppConstants.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactActionType.INVITE_FRIENDS);
                                        getScreenService().showFragmentWithIntent(MultiSelectListFragment.class, intent, null, false);
                                        break;
                                    case 1:
                                        sendInviteByEmail(context, context.getString(R.string.send_mail));
                                        break;
                                    default:
                                        break;

                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }

    /**
     * The subject parameter is used only as the chooser title. The email's own subject is always
     * the send_invitation_more string, and no recipients are prefilled.
     */
    static public void sendInviteByEmail(Context context, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String[] to = new String[]{};
        String subj = context.getString(R.string.send_invitation_more);
        String emailText = context.getString(R.string.invitation_email_text);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        emailIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(emailIntent, subject));
    }

    /**
     * Grows the view vertically from zero to full height over 300 ms. The four-argument
     * ScaleAnimation pivots at (0,0), so the growth is anchored at the top. Views that are already
     * visible are left alone, so repeated calls do not restart the animation.
     */
    public void showView(final View v) {
        if (v.getVisibility() != View.VISIBLE) {
            ScaleAnimation anim = new ScaleAnimation((float) 1, (float) 1, (float) 0, (float) 1);
            anim.setDuration(300);
            v.startAnimation(anim);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverse of showView: shrinks the view to zero height over 300 ms and sets GONE only in
     * onAnimationEnd, so the view keeps its place while it animates. Views that are not VISIBLE
     * are left alone.
     */
    public void hideView(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            ScaleAnimation anim = new ScaleAnimation((float) 1, (float) 1, (float) 1, (float) 0);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });
            v.startAnimation(anim);
        }
    }

    /**
     * Sets status and last activity on the first contact number whose normalized form equals
     * number, so number must already be in the form PhoneUtils.getNumberWithoutPlus returns.
     * Returns true only if a number was updated. contact.getNumbers() must not be null, because
     * isEmpty is called on it.
     */
    protected boolean updateContactStatus(ZangiContact contact, String number, int status, long lastActivity) {
        boolean updated = false;

        if (number != null && contact != null && !contact.getNumbers().isEmpty()) {
            for (ZangiNumber contactNumber : contact.getNumbers()) {
                if (contactNumber != null) {
                    String phoneNumber = PhoneUtils.getNumberWithoutPlus(contactNumber.getNumber(), PhoneUtils.getZipCode(), false);
                    if (phoneNumber!=null && phoneNumber.equals(number)) {
                        contactNumber.setStatus(status);
                        contactNumber.setLastActivity(lastActivity);
                        updated = true;
                        break;
                    }
                }
            }
        }

        return updated;
    }

    /**
     * Runs checkZangiNumbers on a new thread so the caller is not blocked; any exception is
     * logged. Null or empty numbers are ignored.
     */
    protected void importUnknownNumber(final String number) {
        if (number != null && !number.isEmpty()) {
            final List<String> numbers = new ArrayList<String>();
            numbers.add(number);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug(TAG, "importing unknown number");
                        getContactManager().checkZangiNumbers(numbers);
                    } catch(Exception e) {
                        Logger.error(TAG, "couldnt import unknown number" + e.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Validates the number, stores it under the IDENTITI_CALL_NUMBER preference key and, if the
     * connection manager reports connected, runs the call back request on ZangiApplication's
     * executor. Returns true only when that task was submitted; the invalid, own-number and
     * disconnected cases show a toast and return false. finishCallBack, which undoes
     * showCallBackProgress, is called here only on the failure branches where the server answered.
     */
    protected boolean startCallBack(final String number, final RelativeLayout loaderLayout, final View view) {
        boolean started = false;
        final String myNumber = PhoneUtils.getDisplayName();
        final String otherNumber = PhoneUtils.getNumberWithoutPlus(number, PhoneUtils.getZipCode(), false);
        if (otherNumber != null) {
            if(otherNumber.equals(myNumber)) {
				showToastResId(R.string.same_number_as_registred);
            } else {
                // The raw, unnormalized number is saved, and this happens before the connection
                // check, so it is stored even when the call back does not start.
                getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
				if (!getConnectionManager().isConnected()) {
                    Logger.error(TAG, "Not registered yet");
					showToastResId(R.string.not_connected_system_error);
                }
                else {
                    AsyncTask asyncTask = new AsyncTask<Void, Void, ServiceResult<String>>() {

                        // Written in doInBackground and read in onPostExecute, which AsyncTask
                        // runs after the background work has finished.
                        ServiceResult<String> callbackResult;
                        ServiceResult<Boolean> balanceResult;

                        @Override
                        protected ServiceResult<String> doInBackground(Void... params) {
                            return doRequests(params);
                        }

                        @Override
                        protected void onPostExecute(ServiceResult<String> result) {
                            handleResult(result);
                        }

                        protected ServiceResult<String> doRequests(Void... params) {
                            Thread.currentThread().setName("makeCallBack");
                            try {
                                // The two requests run in sequence. If the first throws
                                // IOException, the second is skipped and both results stay null;
                                // if only the second throws, callbackResult is kept and
                                // balanceResult stays null.
                                callbackResult = HttpServiceClient.getInstance().requestCallback(otherNumber, false);
                                balanceResult = HttpServiceClient.getInstance().isUserRegistered(otherNumber, false);
                            } catch (IOException e) {
                                Logger.warn(TAG, e.getMessage());
                            }
                            return callbackResult;
                        }

                        // A null result shows a toast. A non-ok result with a known balanceResult
                        // chooses the dialog by whether the callee is registered: registered
                        // callees get the buy-credit dialog and others the invite dialog, and
                        // either way the loader is dismissed. Dialogs appear only when
                        // SHOW_CALLBACK_ALERTS is set. An ok result, or a non-ok one with a null
                        // balanceResult, leaves the UI unchanged.
                        protected void handleResult(ServiceResult<String> result) {
                            super.onPostExecute(result);

                            if (result != null) {
                                if (!result.isOk() && balanceResult != null) {
                                    if (balanceResult.getBody()) {
                                        if (AppConstants.SHOW_CALLBACK_ALERTS) {
                                            showTitledDialog(R.string.not_balance_callback, R.string.call_back);
                                        }
                                        finishCallBack(loaderLayout, view);
                                    } else {
                                        if (AppConstants.SHOW_CALLBACK_ALERTS) {
                                            showInviteOrLearnDialog(otherNumber, R.string.not_balance_callback_not_zangi, R.string.call_back);
                                        }
                                        finishCallBack(loaderLayout, view);
                                    }
                                }
                            } else {
                                showToastResId( R.string.unable_to_make_callback);
                            }
                        }

                    };
                    // executeOnExecutor hands the task to the shared executor instead of the
                    // default serial queue that execute() would use.
                    asyncTask.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
                    started = true;
                }
            }
        } else {
            showToastResId(R.string.invalid_number);
        }

        return started;
    }

    /**
     * Undoes showCallBackProgress: hides the loader, re-enables the static HomeActivity.tabLayout,
     * and re-enables the whole view tree under mainLayout.
     */
    protected void finishCallBack(RelativeLayout loaderLayout, View mainLayout) {
        loaderLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewEnabledRecursive(mainLayout,true);
    }
    
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment. showCallBackProgress relies on that thread being the UI thread.
     */
    final Handler uiHandler = new Handler();

    /**
     * Closes the calling activity first, then asks AvSession to hang up with a null session
     * argument.
     */
    public void closeCall(){
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        closeCallingActivity();
        AvSession.hangUpSession((AvSession)null);
    }

    /**
     * Clears the call-out state in both CallHelper and preferences, even when detached. When
     * attached, it resets the static chat flags and finishes the host, first sending the task to
     * the back if the host was started from the background. The host must be a
     * CallingFragmentActivity because of the cast.
     */
    protected void closeCallingActivity() {
		Logger.debug(TAG,
				"PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallHelper.saveCallOutPreference(false);
        getPreferences().putBoolean("CALL_OUT_ACTION", false);
		if (getActivity() != null) {
			CallingFragmentActivity.chatScreenButtonsState = false;
			PhoneScreenFlags.isChatMaximized = false;
            boolean startedFromBackground = ((CallingFragmentActivity)getActivity()).isStartedFromBackground();
            if (startedFromBackground) {
                getActivity().moveTaskToBack(true);
            }
			getActivity().finish();
			Logger.debug(TAG, "!!!!!Activity finish");
		}
	}

    /**
     * With a session, fake calls end through hangUpFakeCall and others through hangUp, then the
     * activity closes only if no sessions remain. With no session id, or no matching session, the
     * activity closes right away. Returns true when the activity was closed.
     */
    protected boolean hangUpCall() {
        Logger.debug(TAG, "!!!!!hangup call");

        boolean finished = false;
        AvSession session = getCurrentSession();
        if (session != null) {
            long time = System.currentTimeMillis();
            Logger.debug(TAG, "hangUpCall Session Id = "+session.getSessionId()+"getActivityArgs()="+getActivityArgs().toString());
            Logger.debug(TAG, "!!!!!HangUp time" + (System.currentTimeMillis() - time));
            if (session.isFakeCall()) {
                session.hangUpFakeCall();
            } else {
                session.hangUp();
            }

            finished = finishIfNoCalls();
        } else {
            // Finish activity unconditionally
            closeCallingActivity();
            finished = true;
        }

        return finished;
    }


	/**
	 * Holds AvSession.LOCK while checking the count and closing, so another thread synchronizing
	 * on the same lock cannot add or remove a session between the check and the close.
	 */
	protected boolean finishIfNoCalls() {

		synchronized (AvSession.LOCK) {
			if (AvSession.getSessionCount() > 0) {
				return false;
			} else {
				closeCallingActivity();
				return true;
			}

		}
	}

    /**
     * Reads the session id from the activity arguments shared through MainZangiActivity, not from
     * this fragment's own arguments. A null id or an id with no session gives null.
     */
    protected AvSession getCurrentSession() {
        AvSession rv = null;
        String sessionid = getActivityArgs().getString("com.zalrebex.wispapp.AV_SESSION_ID");
		if (sessionid != null) {
            rv = AvSession.getSession(sessionid);
		}
		return rv;
    }

	/**
	 * Read through a static method of MainZangiActivity rather than from this fragment, so every
	 * caller goes through the same source.
	 */
	public Bundle getActivityArgs() {
		return MainZangiActivity.getArguments();
	}

    /**
     * Locks the UI while a call back is pending: shows the loader, disables the tabs and the view
     * tree, and starts a worker thread that advances the bar by 1 every 100 ms. The 100 steps take
     * about 10 s, after which the thread waits 200 ms and restores the UI through uiHandler. The
     * one-element array lets the anonymous runnables change the counter, which a captured local
     * variable could not.
     */
    public void showCallBackProgress(final RelativeLayout loaderLayout,final View view,final ProgressBar progressBar) {
        loaderLayout.setVisibility(View.VISIBLE);
        HomeActivity.tabLayout.setEnabled(false);
        setViewEnabledRecursive(view,false);

        final int[] progressStatus = {0};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (progressStatus[0] < 100) {
                    progressStatus[0] += 1;
                    try {
                        // An interrupt is logged and the loop keeps going, so interrupting the
                        // thread does not stop it early.
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Logger.warn(TAG, ex.getMessage());
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progressStatus[0]);
                        }
                    });
                }

                // Always true once the loop exits, because the loop ends only when progress
                // reaches 100.
                if (progressStatus[0] >= 100) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        Logger.warn(TAG, ex.getMessage());
                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loaderLayout.setVisibility(View.GONE);
                            HomeActivity.tabLayout.setEnabled(true);
                            setViewEnabledRecursive(view, true);
                            progressStatus[0] = 0;
                        }
                    });
                }
            }
        }, "showCallBackThread");
        thread.start();
    }

    public boolean isNetworkConnected() {
        return ZangiApplication.isNetworkConnected();
        }

    /**
     * Fills the name and photo views for a contact or a bare number. For a device contact it tries
     * the contact's photo, then avatar.png under its profile-picture suffix, then a letter tile;
     * the name comes from the contact and false is returned. Without one, it uses the stored
     * profile's name and avatar, or the formatted number. Returns true only when the name shown is
     * the number rather than a real name. The main view gets a scaled bitmap, or deafultResourceId
     * when none was found.
     */
    protected boolean loadContactAvatar(ZangiContact contact, ImageView contactPhoto,
                            ImageView smallContactPhoto, View smallContactLayout,
                            TextView contactName, String selectedNumber,
                            int deafultResourceId) {

        boolean rv = false;

        boolean noAvatar = false;
        String number = selectedNumber;
        Bitmap bitmapPhoto = null;
        String name = "";

        if (contact != null && contact.getExtId()!= null) {
            // Loading contact avatar
            Long contactId = contact.getExtId();
            // The image view's layout height is passed as the requested size, so its layout params
            // must already be set.
            bitmapPhoto = loadContactPhoto(contactId, contactPhoto.getLayoutParams().height);
            if (bitmapPhoto == null && contact.getPpUriSuffix() != null) {
				String filename = StorageFacade.profilePictureDir
						+ contact.getPpUriSuffix() + "/avatar.png";
                bitmapPhoto = BitmapFactory.decodeFile(filename,
                        new BitmapFactory.Options());
            }
            String firstName = contact.getFirstName();
            String lastName = contact.getLastName();

            if (bitmapPhoto == null) {
                // Creating avatar placeholder
                noAvatar = true;
                // A generated tile counts as no avatar: further down it is shown in the large view
                // but kept out of the small round view.
                bitmapPhoto = createLetterTile(firstName, lastName, contact.getExtId());
            }

            contactName.setText(contact.getName());
        } else {

            Profile profile = WispEngine.getInstance().getProfileManager().getProfile(number);
            boolean isNatural = false;

            if (profile != null) {

                // Loading profile avatar/image
                String firstName = profile.getFirstName();
                String lastName = profile.getLastName();

                // Builds "first last" from the profile. For example, first "Ann" and last "Lee"
                // give "Ann Lee", and first null with last "Lee" gives " Lee". When both are empty
                // only spaces remain, so '+' plus the formatted number is shown and the name is
                // marked as a number.
                if (firstName == null || firstName.isEmpty()) {
                    firstName = "";
                }
                if (lastName != null && !lastName.isEmpty()) {
                    firstName =  firstName + " " + lastName;
                }
                if (firstName.replaceAll(" ", "").isEmpty()) {
                    name = "+" + DisplayUtils.formatNumber(number);
                    isNatural = true;
                } else {
                    name = firstName;
                }

                // A non-empty img field means a picture is stored under the profile's number.
                // Without one, the profile is requested from the server and this call shows no
                // photo.
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    String filename = StorageFacade.profilePictureDir
                            + profile.getNumber() + "/avatar.png";
                    bitmapPhoto = BitmapFactory.decodeFile(filename,
                            new BitmapFactory.Options());
                } else {
                    WispEngine.getInstance().getProfileManager().fetchUserProfileFromServer(profile.getNumber());
                }
            } else {
                // Showing the phone number
                name = DisplayUtils.formatNumber(number);
                if (name != null) {
                    if (!name.startsWith("+") && !PhoneUtils.isShortNumber(name)) {
                        name = "+" + name;
                    }
                } else {
                    name = "";
                }
                isNatural = true;
            }

            contactName.setText(name);

            rv = isNatural;
        }

        // The small round view gets only a real photo. For a letter tile roundedPhoto is null and
        // setRoundedImage leaves the view unchanged, but the small layout is still made visible.
        if (bitmapPhoto != null) {
            if (smallContactPhoto != null) {
                Bitmap roundedPhoto = null;
                if (noAvatar) {
                    roundedPhoto = null;
                } else {
                    roundedPhoto = bitmapPhoto;
                }
                setRoundedImage(smallContactPhoto, roundedPhoto);
                if (smallContactLayout != null) {
                    smallContactLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (smallContactLayout != null) {
                    smallContactLayout.setVisibility(View.GONE);
                }
            }
            contactPhoto.setImageBitmap(FileUtils.scaleBitmap(bitmapPhoto, 0, getActivity()));
        } else {
            contactPhoto.setImageResource(deafultResourceId);
            if (smallContactLayout != null) {
                smallContactLayout.setVisibility(View.GONE);
            }
        }

        return rv;
    }

    /**
     * Shrinks del until its text fits the measured width. It starts at textsize and each recursion
     * lowers the size by half the gap between the two dimension resources. For example, with min
     * 14 px and max 22 px the step is 4, so a too-wide 22 px tries 18, then 14, and stops at 14
     * even if the text is still too wide. The view must be measured first: getMeasuredWidth is 0
     * before layout, and then any non-empty text counts as too wide and ends at the minimum.
     */
    protected void fitTextToWidth(TextView del, float textsize) {
        del.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        float min = getResources().getDimensionPixelSize(R.dimen.reguliar_text_size_dp);
        float max = getResources().getDimensionPixelSize(R.dimen.contact_name_size_in_call_dp);
        float step = (max - min)/2;

        int delWidth = del.getMeasuredWidth();
        String txtString = del.getText().toString();
        Paint mTextPaint = new Paint();
        Rect mBounds = new Rect();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // The paint takes the size just applied to the view, so the measured bounds match the
        // candidate size.
        mTextPaint.setTextSize(del.getTextSize());
        mTextPaint.getTextBounds(txtString, 0, txtString.length(), mBounds);
        if (Math.abs(mBounds.right-mBounds.left) > delWidth) {
            if (textsize <= min) {
                del.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                del.setVisibility(View.VISIBLE);
            } else {
                fitTextToWidth(del, textsize-step);
            }
        } else {
            del.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            del.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Loads the large picture for a group, a device contact or a stored profile, preferring
     * image.png over avatar.png in each case. If no bitmap is produced, the view keeps whatever it
     * showed before. Always returns true.
     */
    protected boolean loadUserFullPhoto(ZangiContact contact, ImageView imageView, String selectedContactNumber, boolean isGroup) {
        String number = selectedContactNumber;
        Bitmap bitmapPhoto = null;

        if (isGroup) {
            // Loading group image
            String dirPath = StorageFacade.groupChatDir
                    + selectedContactNumber + "/image.png";
            // For groups, image.png is used when the file exists and avatar.png otherwise.
            // decodeScaledBitmap caps the size at IMAGE_MAX_SIZE, and an IO error leaves no
            // bitmap.
            File file = new File(dirPath);
            String src;
            if (!file.exists()) {
                src = StorageFacade.groupChatDir + selectedContactNumber + "/avatar.png";
            } else {
                src = dirPath;
            }

            try {
                bitmapPhoto = FileUtils.decodeScaledBitmap(src, FileUtils.IMAGE_MAX_SIZE);
            } catch (IOException e) {
                Logger.error(TAG, "setUserFullPhoto() e = "+e.toString());
            }
        } else {
            Profile profile = WispEngine.getInstance().getProfileManager().getProfile(number);
            // A device contact takes precedence over a stored profile for the same number.
            if (contact != null && contact.getExtId() != null) {
                // Loading contact avatar
                Long contactId = contact.getExtId();
                bitmapPhoto = loadContactPhoto(contactId, imageView.getLayoutParams().height);

                // Falling back to the stored profile picture
                if (bitmapPhoto == null && contact.getPpUriSuffix() != null) {
                    String filename = StorageFacade.profilePictureDir
                            + contact.getPpUriSuffix() + "/image.png";
                    bitmapPhoto = BitmapFactory.decodeFile(filename,
                            new BitmapFactory.Options());
                    // Only the avatar is available locally here, so the full profile is requested
                    // from the server.
                    if (bitmapPhoto == null) {
                        filename = StorageFacade.profilePictureDir
                                + contact.getPpUriSuffix() + "/avatar.png";

                        bitmapPhoto = BitmapFactory.decodeFile(filename,
                                new BitmapFactory.Options());
                        WispEngine.getInstance().getProfileManager().fetchUserProfileFromServer(number);
                    }
                }
            } else if (profile != null) {
                // Loading the stored profile picture
                if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                    String pPicDir = StorageFacade.profilePictureDir
                            + profile.getNumber() + "/image.png";
                    bitmapPhoto = BitmapFactory.decodeFile(pPicDir,
                            new BitmapFactory.Options());
                    if (bitmapPhoto == null) {
						pPicDir = StorageFacade.profilePictureDir
								+ profile.getNumber() + "/avatar.png";
                        bitmapPhoto = BitmapFactory.decodeFile(pPicDir,
                                new BitmapFactory.Options());
                        WispEngine.getInstance().getProfileManager().fetchUserProfileFromServer(number);
                    }
                } else {
                    WispEngine.getInstance().getProfileManager().fetchUserProfileFromServer(profile.getNumber());
                }

                // The rotation angle always comes from the EXIF data of image.png and is applied
                // to whichever bitmap was loaded.
                String path = StorageFacade.profilePictureDir
                        + profile.getNumber() + "/image.png";
                int angle = FileUtils.getExifRotation(path);
                bitmapPhoto = FileUtils.rotateBitmap(bitmapPhoto, angle);
            }
        }

        if (bitmapPhoto != null) {
            imageView.setImageBitmap(bitmapPhoto);
            }

        return true;
    }

    /**
     * Tells whether any picture exists without decoding one. It checks the device photo stream
     * first, then the profile manager's check for the contact's suffix; for non-contacts it checks
     * the profile's img field. The stream is opened only to test that it exists and is closed at
     * once.
     */
    protected boolean hasContactPhoto(ZangiContact contact, String selectedContactNumber) {
        boolean detected = false;
        if (contact != null && contact.getExtId() != null) {
            Uri ur = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contact.getExtId());

            InputStream is = ContactsContract.Contacts
                    .openContactPhotoInputStream(getActivity().getContentResolver(),
                            ur, true);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.warn(TAG, e.getMessage());
                }
                return true;
            } else {
                String puri = contact.getPpUriSuffix();
                if (puri != null) {
                    detected = WispEngine.getInstance().getProfileManager().hasProfileImage(contact.getPpUriSuffix(), true);
                }
            }
        } else {
            Profile profile = WispEngine.getInstance().getProfileManager().getProfile(selectedContactNumber);
            if(profile!=null){
                if (profile.getImg()!=null && !profile.getImg().isEmpty()) {
                    detected = true;
                }
            }
        }

        return detected;
    }

    /**
     * A null bitmap leaves the view as it was; otherwise the photo is drawn as a circle, with 3
     * passed as FileUtils' second argument.
     */
    private void setRoundedImage(ImageView photoView,Bitmap bitmap) {
        if (bitmap != null) {
            photoView.setImageBitmap(FileUtils.createCircleBitmap(bitmap, 3));
        }
    }

    /**
     * Opens the device contact photo, asking for the high-resolution version when one exists, and
     * decodes it at the default density. Returns null when the contact has no photo or any
     * exception occurs.
     */
    public Bitmap loadContactPhoto(long id, int size) {
        Bitmap ph = null;
        try {
            Uri u = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, id);
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                    getActivity().getContentResolver(), u, true);


            if (is != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
                op.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
                op.outWidth = size;
                op.outHeight = size;
                ph = BitmapFactory.decodeStream(is, null, op);
                is.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ph;
	}

    /**
     * A Context is needed even while detached, so the application context serves as fallback; if
     * neither exists the method returns null. The tile is circled with 0 as the second argument,
     * where setRoundedImage passes 3.
     */
    public Bitmap createLetterTile(String firstName, String lastName, long id) {
        Context context = null;
        if (getActivity() != null) {
            context = getActivity();
        } else {
            context = ZangiApplication.getContext();
        }

        if(context == null) {
            return  null;
        }

        Bitmap bitmap = new LetterTileDrawer(context, true).createTile(firstName, lastName, id);
        return FileUtils.createCircleBitmap(bitmap, 0);
    }

    /**
     * Does nothing without a host or a view; the view supplies the window token.
     */
    protected void hideKeyboard(View view){
        if(getActivity()==null || view==null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void restartKeyboardInput(View view) {
        if(getActivity()==null || view==null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.restartInput(view);
    }

    /**
     * Asks for the keyboard right away, then again after 200 ms, once focus has been requested
     * and, for an EditText, the cursor has been moved to the end of its text. The delayed step
     * checks getActivity() again because the fragment can be detached during the wait.
     */
    protected void showKeyboard(final View view){
        if(getActivity()==null || view==null) return;
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() != null) {
                    view.requestFocus();
                    if(view instanceof EditText) {
                        EditText editText = (EditText)view;
                        editText.setSelection(editText.getText().length());

                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
        imm.showSoftInput(view, 0);
    }

    /**
     * Depth-first: the view itself is set before its children, and every descendant of a ViewGroup
     * is reached.
     */
    protected void setViewEnabledRecursive(final View view, final boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewEnabledRecursive(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Pairs three string arrays by index: display name, code and native name. The code and
     * native-name arrays must be at least as long as language_arrays. The entry whose code equals
     * the stored LANGUAGE_CODE is marked selected; with nothing stored, the fallback "default"
     * matches only an entry whose code is literally "default".
     */
    protected List<LanguageAlertItem> getLanguages(){
        List<LanguageAlertItem> languages_list = new ArrayList<LanguageAlertItem>();
        String[] languages = getResources().getStringArray(
                R.array.language_arrays);
        String[] language_cod = getResources().getStringArray(
                R.array.language_cod);
        String[] language_nat_arrays = getResources().getStringArray(
                R.array.language_nat_arrays);

        String languageCodeFromPreference = getPreferences().getString(
                AppConstants.LANGUAGE_CODE, "default");

        for (int i = 0; i < languages.length; i++) {
            LanguageAlertItem item = new LanguageAlertItem();
            item.setName(languages[i]);
            item.setCode(language_cod[i]);
            item.setNativeName(language_nat_arrays[i]);
            if (languageCodeFromPreference.equals(language_cod[i])) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            languages_list.add(item);
        }
        return languages_list;
    }
    /**
     * The confirm button unmutes the conversation and cancel just closes the dialog.
     * showMuteOptions shows this when the conversation is already muted.
     */
    protected void confirmMute(final ChatConversation chatConversation) {
        final AlertDialog helpDialog = DialogUtils.createDialogBuilder(getActivity()).create();
        helpDialog.setTitle(R.string.mute_button);
        helpDialog.setCancelable(true);
        helpDialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        helpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helpDialog.cancel();
                    }
                });
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getMuteService().unmute(chatConversation);
                    }
                });

        helpDialog.show();
        DialogUtils.setCurrentDialog(helpDialog);
    }
    /**
     * A muted conversation, meaning any duration other than NOT_MUTED, gets the unmute
     * confirmation instead of a list. Otherwise the items come from mute_array starting at index
     * 1, each tagged with MuteDuration.fromValue of its index, so the array order must line up
     * with the enum values. Choosing an item unmutes for NOT_MUTED and otherwise mutes for the
     * chosen duration. A null conversation does nothing.
     */
    protected void showMuteOptions(final ChatConversation chatConversation) {
        if(chatConversation != null) {
            boolean isMuted = false;
            List<MuteListItem> mute_list = new ArrayList<MuteListItem>();
            String[] mute = getResources().getStringArray(
                    R.array.mute_array);

            MuteItem.MuteDuration currentMute = getMuteService().getMuteDuration(chatConversation);

            MuteListItem list_item;

            int start;
            if (currentMute != null && !currentMute.equals(MuteItem.MuteDuration.NOT_MUTED)) {
                isMuted = true;
            }
            if (isMuted) {
                start = 0;
            } else {
                start = 1;
            }
            if (isMuted) {
                confirmMute(chatConversation);

            } else {
                for (int i = start; i < mute.length; i++) {
                    list_item = new MuteListItem();
                    list_item.setName(mute[i]);
                    list_item.setMuteType(MuteItem.MuteDuration.fromValue(i));

                    if (isMuted) {
                        if (currentMute.equals(MuteItem.MuteDuration.fromValue(i))) {
                            list_item.setSelected(true);
                        } else {
                            list_item.setSelected(false);
                        }
                    }

                    mute_list.add(list_item);
                }
                MuteListAdapter muteAdapter = new MuteListAdapter(mute_list, getActivity());

                AlertDialog.Builder dialog = DialogUtils.createDialogBuilder(getActivity());
                dialog.setTitle(R.string.mute_button);
                dialog.setCancelable(true);

                final List<MuteListItem> items = mute_list;
                dialog.setAdapter(muteAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                MuteItem.MuteDuration type = items.get(whichButton).getMuteType();
                                switch (type) {
                                    case NOT_MUTED:
                                        getMuteService().unmute(chatConversation);

                                        break;
                                    case MUTED_15_MIN:
                                    case MUTED_60_MIN:
                                    case MUTED_8_HRS:
                                    case MUTED_24_HRS:
                                    case MUTED_FOREVER:
                                        getMuteService().mute(chatConversation, type);
                                        break;
                                }
                            }
                        });

                AlertDialog alertDialog = dialog.create();

                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }
    }

    /**
     * When confirmed, unmutes every conversation in the list, in list order.
     */
    protected void confirmMuteList(final List<ChatConversation> chatConversation) {
        final AlertDialog helpDialog = DialogUtils.createDialogBuilder(getActivity()).create();
        helpDialog.setTitle(R.string.mute_button);
        helpDialog.setCancelable(true);
        helpDialog.setMessage(getResources().getString(R.string.mute_unmute_text));
        helpDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        helpDialog.cancel();
                    }
                });
        helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for(int i =0 ;i<chatConversation.size();i++) {
                            getMuteService().unmute(chatConversation.get(i));
                        }
                    }
                });

        helpDialog.show();
        DialogUtils.setCurrentDialog(helpDialog);
    }

    /**
     * Scans the list in order. A null element ends the call with no dialog, and the first muted
     * conversation switches to the unmute confirmation for the whole list. When none is muted, the
     * options are built as in showMuteOptions, rebuilt for each element, and the last build is
     * shown. The chosen duration is then applied to each conversation.
     */
    protected void showMuteOptionsForList(final List<ChatConversation> list) {
        boolean isMuted = false;
        List<MuteListItem> mute_list = new ArrayList<MuteListItem>();
        final List<MuteItem.MuteDuration> duration = new ArrayList<MuteItem.MuteDuration>();
        MuteListAdapter muteAdapter = null;

        for(int i =0;i<list.size();i++) {
            if(list.get(i) == null) {
                return;
            }
            mute_list = new ArrayList<MuteListItem>();
            String[] mute = getResources().getStringArray(
                    R.array.mute_array);

            MuteItem.MuteDuration currentMute = getMuteService().getMuteDuration(list.get(i));
            // One entry per scanned conversation. When the dialog is reached this equals
            // list.size(), so the click loop below covers every conversation.
            duration.add(currentMute);
            MuteListItem list_item;

            int start;
            if (currentMute != null && !currentMute.equals(MuteItem.MuteDuration.NOT_MUTED)) {
                isMuted = true;
            }
            if (isMuted) {
                start = 0;
            } else {
                start = 1;
            }
            if (isMuted) {
                confirmMuteList(list);
                return;

            } else {
                for (int l = start; l < mute.length; l++) {
                    list_item = new MuteListItem();
                    list_item.setName(mute[l]);
                    list_item.setMuteType(MuteItem.MuteDuration.fromValue(l));

                    if (isMuted) {
                        if (currentMute.equals(MuteItem.MuteDuration.fromValue(l))) {
                            list_item.setSelected(true);
                        } else {
                            list_item.setSelected(false);
                        }
                    }

                    mute_list.add(list_item);
                }
                muteAdapter = new MuteListAdapter(mute_list, getActivity());
            }
        }

                AlertDialog.Builder dialog = DialogUtils.createDialogBuilder(getActivity());
                dialog.setTitle(R.string.mute_button);
                dialog.setCancelable(true);

                final List<MuteListItem> items = mute_list;
                dialog.setAdapter(muteAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if(duration.size() != 0){
                                    for(int l=0;l<duration.size();l++){
                                        MuteItem.MuteDuration type = items.get(whichButton).getMuteType();
                                        switch (type) {
                                            case NOT_MUTED:
                                                getMuteService().unmute(list.get(l));

                                                break;
                                            case MUTED_15_MIN:
                                            case MUTED_60_MIN:
                                            case MUTED_8_HRS:
                                            case MUTED_24_HRS:
                                            case MUTED_FOREVER:
                                                getMuteService().mute(list.get(l), type);
                                                break;
                                        }

                                    }
                                }

                            }
                        });

                AlertDialog alertDialog = dialog.create();

                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

    }

    /**
     * Sets the label shown under a muted chat. untilMute is the end time in milliseconds and is
     * unboxed, so it must not be null. Timed mutes show mute_till_text with a short local time,
     * NOT_MUTED clears the text, and MUTED_FOREVER shows a fixed string. A null textView returns
     * at once.
     */
    public void setMuteText(MuteItem.MuteDuration type, Long untilMute,TextView textView ) {
        if(textView == null){
            return;
        } else {
            Calendar mCal = Calendar.getInstance();
            mCal.setTimeInMillis(untilMute);

            String time;
            int weekDay = mCal.get(Calendar.DAY_OF_WEEK);
            Calendar nowCal = Calendar.getInstance();
            int nowDay = nowCal.get(Calendar.DAY_OF_WEEK);

            // Day-of-week numbers are compared. For example, a mute ending on day 6 seen on day 5,
            // or on day 1 seen on day 7, gets the tomorrow prefix.
            if (weekDay != nowDay) {
                time = getResources().getString(R.string.mute_till_tomorrow_text) + " " + DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(mCal.getTime());
            } else {
                time = DateFormat.getTimeInstance(DateFormat.SHORT,Locale.getDefault()).format(mCal.getTime());
            }

            switch (type) {

                case NOT_MUTED:
                    textView.setText("");
                    break;
                case MUTED_15_MIN:
                case MUTED_60_MIN:
                case MUTED_8_HRS:
                case MUTED_24_HRS:
                    textView.setText(String.format(getResources().getString(R.string.mute_till_text), time));
                    break;
                case MUTED_FOREVER:
                    textView.setText(getResources().getString(R.string.mute_unmute_text_on));
                    break;
            }

        }
    }


    /**
     * Lists the font scales from font_scale_arrays and marks the one nearest the stored
     * FONT_SCALE_SIZE, which falls back to the current system fontScale. Every entry must parse as
     * a float. Picking one sets IS_LANGUAGE_CHANGE first, because changeFontScale ends by killing
     * the process and nothing after it runs.
     */
    protected void showFontScaleDialog() {
        float defaultValue = ZangiApplication.getContext().getApplicationContext().getResources().getConfiguration().fontScale;

        List<FontScaleItem> font_size_list = new ArrayList<FontScaleItem>();
        String[] scalas = getResources().getStringArray(
                R.array.font_scale_arrays);
        float[] scale_array = new float[scalas.length];
        float[] closetValue = new float[1];
        for (int i = 0; i < scalas.length; i++) {
            scale_array[i] = (Float.parseFloat(scalas[i]));
        }
        closetValue[0] = closestValue(scale_array, getPreferences().getFloat("FONT_SCALE_SIZE", defaultValue));

        for (float scala : scale_array) {
            FontScaleItem item = new FontScaleItem();
            item.setScale(scala);
            // Exact float equality works here because closestValue returns one of these same array
            // elements.
            if (closetValue[0] == item.getScale()) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            font_size_list.add(item);
        }

        FontScaleSizeAdapter fontsizeAdapter = new FontScaleSizeAdapter(font_size_list, getActivity());

        AlertDialog.Builder dialog = DialogUtils.createDialogBuilder(getActivity());
        dialog.setTitle(R.string.font_scale_size_alert_title);
        dialog.setCancelable(true);

        final List<FontScaleItem> items = font_size_list;
        dialog.setAdapter(fontsizeAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        getPreferences().putBoolean(AppConstants.IS_LANGUAGE_CHANGE, true, true);
                        changeFontScale(items.get(whichButton).getScale());
                    }
                });

        AlertDialog alertDialog = dialog.create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Linear search for the element nearest to value. Ties keep the earlier index because the
     * comparison is strict. For example, {0.85, 1.0, 1.15, 1.3} and 1.1 give distances 0.25, 0.1,
     * 0.05 and 0.2, so the result is 1.15. The array must not be empty, since array[0] is read
     * first.
     */
    private float closestValue(float[] array, float value) {
        int id = 0;
        float min = Math.abs(array[0] - value);
        for(int i = 1; i < array.length; i++) {
            float dist = Math.abs(array[i] - value);
            if(dist < min) {
                min = dist;
                id = i;
            }
        }
        return array[id];
    }

    /**
     * "default" is replaced by the system locale's language before saving. The code is stored, the
     * main activity instance is finished and the process is killed, so the stored preference is
     * what carries the choice; nothing after killProcess runs.
     */
    public void changeLanguage(String lang_code) {
        if (lang_code.equals("default")) {
            lang_code = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        Locale locale = new Locale(lang_code);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        getPreferences().putString(AppConstants.LANGUAGE_CODE, lang_code);

        if(BaseFragmentActivity.sInstance != null)
            BaseFragmentActivity.sInstance.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Applies the scale to this Resources object, stores it with true as the third argument, then
     * finishes the main activity instance and kills the process.
     */
    public void changeFontScale(float fontScale) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.fontScale = fontScale;
        getPreferences()
                .putFloat("FONT_SCALE_SIZE", fontScale, true);
        res.updateConfiguration(conf, dm);

        if(BaseFragmentActivity.sInstance != null)
            BaseFragmentActivity.sInstance.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Null when no identity username has been stored.
     */
    public String getIdentityUsername() {
        return getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    /**
     * Starts an activity of class intentToStart that hosts fragmentClass, passing on the
     * extras and flags of fragmentArgs.
     * @param fragmentClass Fragment class shown by the started activity
     * @param intentToStart Activity class to start
     * @param fragmentArgs Intent whose extras are passed to the fragment
     * @param requestCode Request code for the started activity
     */
    protected boolean startActivityWithFragment(Class<?> fragmentClass, Class<?> intentToStart, Intent fragmentArgs, int requestCode) {
        Intent intent = new Intent(getActivity(), intentToStart);
        // Extras and flags are copied only when fragmentArgs has extras, so an intent with flags
        // but no extras passes no flags. INT_ARGUMENT_KEY is put again with getInt, which gives 0
        // when the key is absent.
        if (fragmentArgs.getExtras() != null) {
            intent.putExtras(fragmentArgs.getExtras());
            intent.addFlags(fragmentArgs.getFlags());
            intent.putExtra(AppConstants.INT_ARGUMENT_KEY, fragmentArgs.getExtras().getInt(AppConstants.INT_ARGUMENT_KEY));
        }
        // The Class object is stored as a Serializable extra for the started activity.
        intent.putExtra("com.zalrebex.wispapp.FragmentName", fragmentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Uses the fragment's own startActivityForResult, so the result returns to this fragment's
        // onActivityResult, unlike requestLocation and the capture helpers. The method always
        // returns true.
        startActivityForResult(intent, requestCode);
	    return true;
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that goBack sees it from this point on.
        destroyed = true;
        super.onDestroy();
    }
}
