/*
 * Builds the More tab of the settings area: rows that open other screens or activities, the user's
 * avatar, name, number and server, and an optional credit balance. Two toggles are backed by the
 * TURN_ON_VOIP_BLOCKING and TURN_ON_LOW_BANDWIDTH_MODE database settings and mirrored in boolean
 * fields; enabling either one through its change handler switches the other off. updateBalance
 * fetches the balance on a background thread and posts the result back through a main-looper
 * Handler; it runs on resume, on a balance-request broadcast and when registration succeeds. The
 * profile-picture receiver is registered in onCreateView and removed in onDestroyView. The balance
 * and registration receivers are registered in onResume and removed in onPause.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.BuyCreditActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WhyZangiFragmentActivity;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.stikers.StickersTabActivity;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.wispapp.screens.thumbs.ImageLoader;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.HttpServiceClient;
import com.zalrebex.zangi.core.audio.ProfileService;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class ScreenTabMore extends BaseActionFragment {

	private final String logTag = ScreenTabMore.class.getCanonicalName();
	private ImageView accountIcon;
	private TextView accountIdText;
	private TextView phoneNumberText;
	private TextView serverText;
	private BroadcastReceiver registrationReceiver;
	private BroadcastReceiver balanceReceiver;
	private BroadcastReceiver profilePictureReceiver;
	private TextView balanceText;
	private ProgressBar balanceLoader;
	private ImageView arrowIcon;
	/**
	 * Read through PhoneUtils.getDisplayNameOr with an empty fallback and read again on each
	 * resume. It builds the local avatar path and is matched against profile-picture broadcasts.
	 */
	private String userNumber;
	/**
	 * Bound to the main looper so the balance thread can post view updates back to the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private RelativeLayout bypassVoipContainer;
	private RelativeLayout lowBandwidthContainer;
	private SwitchCompat lowBandwidthSwitch;
	private SwitchCompat bypassVoipSwitch;
	private RelativeLayout settingsLayout;
	private AvatarInitialLoader avatarLoader = null;
	/**
	 * Static, so it is shared by all instances: -1 until the first successful balance fetch, then
	 * the last balance the server returned.
	 */
	private static double lastKnownBalance = -1;
	/**
	 * Current avatar URI; its string form is the image-cache key evicted before a new picture is
	 * shown.
	 */
	Uri profilePictureUri;

	/**
	 * Row visibility flags; refreshSwitches hides a row whose flag is false and also clears that
	 * row's stored setting.
	 */
	private boolean lowBandwidthVisible;
	private boolean bypassVoipVisible;

	/**
	 * In-memory copies of the two settings: lowBandwidthEnabled mirrors TURN_ON_VOIP_BLOCKING and
	 * bypassVoipEnabled mirrors TURN_ON_LOW_BANDWIDTH_MODE. The setters write the database first,
	 * then the field.
	 */
	private boolean lowBandwidthEnabled;
	private boolean bypassVoipEnabled;

	private final boolean whyZangiEnabled;

	/**
	 * Held in fields because the change handlers detach and reattach these same instances around
	 * their own setChecked calls.
	 */
	private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			onLowBandwidthChanged(b);
		}
	};

	private CompoundButton.OnCheckedChangeListener bypassVoipListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			onBypassVoipChanged(b);
		}
	};

	private View.OnClickListener stickersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Offline, a tap only shows a toast. Online, the sticker share-complete flag is
			// cleared if set, and the store opens only when the storage permission check passes.
			if (WispEngine.getInstance().getConnectionManager().isConnected()) {
				if (WispEngine.getInstance().getConfigurationService().getBoolean(AppConstants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false)) {
					WispEngine.getInstance().getConfigurationService().putBoolean(AppConstants.IS_FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false, true);
				}
				if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
					Intent intent = new Intent(getActivity(), StickersTabActivity.class);
					getActivity().startActivity(intent);
				}
			} else {
				showToastResId(R.string.not_connected);
			}
		}
	};

	private View.OnClickListener faqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getScreenService().showFragment(WebDescScreen.class);
		}
	};


	public ScreenTabMore() {
		super();
		setScreenTag(logTag);
		setCurrentScreen(ScreenType.MORE_T);
		userNumber = PhoneUtils.getDisplayNameOr("");
		whyZangiEnabled = AppConstants.WHY_ZANGI_ENABLED;
		lowBandwidthVisible = AppConstants.LOW_BANDWIDTH_MODE_AVAILABLE;
		bypassVoipVisible = false;
		// Both settings are read in the constructor so the flags are ready before onCreateView;
		// onResume reads them again.
		lowBandwidthEnabled = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false);
		bypassVoipEnabled = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.screen_tab_more, container, false);
		avatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.chat_default_avatar);
		
		accountIcon = (ImageView)v.findViewById(R.id.account_icon_id);
		phoneNumberText = (TextView) v.findViewById(R.id.account);

		lowBandwidthContainer = (RelativeLayout) v.findViewById(R.id.low_bandwidch_container);
		lowBandwidthSwitch = (SwitchCompat) v.findViewById(R.id.low_bandwidch_switch);

		bypassVoipContainer = (RelativeLayout) v.findViewById(R.id.bypass_voip_blocking_container);
		bypassVoipSwitch = (SwitchCompat) v.findViewById(R.id.bypass_voip_blocking_switch);

		settingsLayout = (RelativeLayout) v.findViewById(R.id.settings_layout);
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getScreenService().showFragment(SettingsScreen.class);
			}
		});
		// This runs before the switch listeners are attached below, so these first setChecked
		// calls cannot reach the change handlers.
		refreshSwitches();

		lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The low-bandwidth switch displays getBypassVoipEnabled (see refreshSwitches), so
				// tapping the row passes the inverse of that flag, which flips the switch.
				onLowBandwidthChanged(!getBypassVoipEnabled());
			}
		});

		bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern for the other row: the bypass switch displays
				// getLowBandwidthEnabled, so the new state is that flag's inverse.
				onBypassVoipChanged(!getLowBandwidthEnabled());
			}
		});

		lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
		bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);

		RelativeLayout serverButton = (RelativeLayout) v.findViewById(R.id.server_layout);
		RelativeLayout sendLogButton = (RelativeLayout) v.findViewById(R.id.send_log_layout);

		View appLek = v.findViewById(R.id.app_functionality_switch);
		View appLekLine = v.findViewById(R.id.divider_line_app_func);

		balanceText = (TextView) v.findViewById(R.id.balance_count);
		balanceLoader = (ProgressBar) v.findViewById(R.id.balance_loader);
		arrowIcon = (ImageView) v.findViewById(R.id.arrow_icon_bal);
		TextView addCreditButton = (TextView) v.findViewById(R.id.add_credit_button);
		// With credit enabled, the balance text, loader and add-credit button show and the arrow
		// hides; otherwise it is the reverse.
		if (AppConstants.ADD_CREDIT_ENABLED) {
			balanceText.setVisibility(View.VISIBLE);
			balanceLoader.setVisibility(View.VISIBLE);
			addCreditButton.setVisibility(View.VISIBLE);
			arrowIcon.setVisibility(View.GONE);
		} else {
			balanceText.setVisibility(View.GONE);
			balanceLoader.setVisibility(View.GONE);
			addCreditButton.setVisibility(View.GONE);
			arrowIcon.setVisibility(View.VISIBLE);
		}

		TextView whyZangiTextView = (TextView) v.findViewById(R.id.why_app_text_view);
		// The app-functionality row, its divider, the server row and the send-log row are hidden
		// here regardless of any flag.
		appLek.setVisibility(View.GONE);
		appLekLine.setVisibility(View.GONE);
		serverButton.setVisibility(View.GONE);
		sendLogButton.setVisibility(View.GONE);
		// The row title follows whyZangiEnabled, the same flag the click handler below uses to
		// choose between WhyZangiFragmentActivity and the application link.
		if (whyZangiEnabled) {
			whyZangiTextView.setText(R.string.why_zangi_title);
		} else {
			whyZangiTextView.setText(R.string.about_zangi);
		}
		serverText = (TextView) v.findViewById(R.id.server_text_view);
		RelativeLayout myAccountButton = (RelativeLayout) v.findViewById(R.id.my_accaunt);
		accountIdText = (TextView)v.findViewById(R.id.account_id);
		View stickersStore =  v.findViewById(R.id.stickers_store);
        if (AppConstants.STICKER_MARKET_ENABLED) {
            stickersStore.setVisibility(View.VISIBLE);
            stickersStore.setOnClickListener(stickersClickListener);
        } else {
            stickersStore.setVisibility(View.GONE);
        }

		View faq =  v.findViewById(R.id.web_desc);
		if (AppConstants.FAQ) {
			faq.setVisibility(View.VISIBLE);
		} else {
			faq.setVisibility(View.GONE);
		}
		faq.setOnClickListener(faqClickListener);

		RelativeLayout aboutZangiButton = (RelativeLayout)v.findViewById(R.id.about_zangi_fild);
		aboutZangiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (whyZangiEnabled) {
					Intent whyZangiIntent = new Intent(getActivity(), WhyZangiFragmentActivity.class);
					startActivity(whyZangiIntent);
				} else {
					Uri marketUri = Uri.parse(getActivity().getString(R.string.application_link));
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(marketIntent);
				}
			}
		});

		RelativeLayout balanceLayout = (RelativeLayout) v.findViewById(R.id.balance_layout);
		RelativeLayout invite = (RelativeLayout) v.findViewById(R.id.invite_to_zangi);

		if (AppConstants.BALANCE_ENABLED) {
			balanceLayout.setVisibility(View.VISIBLE);
		} else {
			balanceLayout.setVisibility(View.GONE);
		}

		balanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), BuyCreditActivity.class);
				getActivity().startActivity(i);
			}
		});

		addCreditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppConstants.CREDIT_PURCHASE_ENABLED) {
					Intent i = new Intent(getContext(), BuyCreditActivity.class);
					getActivity().startActivity(i);
				} else {
					Intent i = new Intent(getContext(), BuyCreditActivity.class);
					getActivity().startActivity(i);
				}
			}
		});

		// The server text comes from a preference key with a default host, and onResume reads it
		// again.
		String serverAddress = getPreferences().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "media.server.example");		
		serverText.setText(serverAddress);
		serverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getScreenService().showFragment(ServerListFragment.class);
			}
		});
		sendLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "logs@support.example" });
				// The subject joins the current time and ZangiApplication.getModelSDKString(), so
				// each sent log can be told apart.
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"APP LOG_" + Calendar.getInstance().getTime() + " " + ZangiApplication.getModelSDKString());
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("app log"));

				// Older platforms accept a plain file URI, newer ones need a content URI
				Uri uri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
						? Uri.parse("file://" + Logger.getLogFilePath())
						: FileProvider.getUriForFile(getActivity(), "com.zalrebex.wispapp.provider", new File(Logger.getLogFilePath()));
				intent.putExtra(Intent.EXTRA_STREAM, uri);

				startActivity(intent);
			}
		});
		invite.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				BaseActionFragment.showInviteOptions(getActivity());
			}
		});

		myAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getScreenService().showFragment(AccountScreen.class);
			}
		});
		// Created here but registered only in onResume, for GET_BALANCE_REQUEST; every such
		// broadcast starts a new balance fetch.
		balanceReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBalance(balanceText, balanceLoader);
			}
		};
		// refreshProfile uses avatarLoader and accountIdText, so it must run after both are set
		// above.
		refreshProfile();
		profilePictureReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				String userNumberIntent = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER");
				// A broadcast counts only when its user-number extra equals userNumber converted
				// by PhoneUtils.getNumberWithoutPlus with the zip code; a missing extra is
				// ignored.
				if (userNumberIntent != null && userNumberIntent.equals(PhoneUtils.getNumberWithoutPlus(userNumber, PhoneUtils.getZipCode(),  false))) {
					if (intent.hasExtra("com.zalrebex.wispapp.PROFILE_PICTURE_URI")) {
						final String entryUri = intent.getStringExtra("com.zalrebex.wispapp.PROFILE_PICTURE_URI");
						// The old bitmap is evicted from the shared image cache first, so the
						// avatar is drawn from the new URI and not from a cached image.
						ImageLoader.getImageCache().removeBitmap(String.valueOf(profilePictureUri));
						profilePictureUri = Uri.parse(entryUri);
						avatarLoader.displayImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar);
					}
				}
			}
		};
		
		// Registered for the life of the view; onDestroyView unregisters it.
		getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT"));
		
		RelativeLayout faqFild = (RelativeLayout) v.findViewById(R.id.faq_fild);
		faqFild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openFaq();
			}
		});
		faqFild.setVisibility(View.GONE);
		
		return v;
	}

	private void openFaq() {
		// Builds the FAQ address by appending /faq to the application_link string and opens it
		// with ACTION_VIEW.
		Uri intentUri = Uri.parse(getString(R.string.application_link)+"/faq");
		Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
		startActivity(intent);
	}

	/**
	 * Checks the bypass switch from getLowBandwidthEnabled and the low-bandwidth switch from
	 * getBypassVoipEnabled. For a hidden row, the matching setting is cleared through its setter,
	 * so no network-change call is made. bypassVoipVisible is set to false in the constructor and
	 * not assigned anywhere else, so every call hides the bypass row and clears
	 * TURN_ON_VOIP_BLOCKING if it is on.
	 */
	private void refreshSwitches() {
		if (bypassVoipVisible) {
			bypassVoipSwitch.setChecked(getLowBandwidthEnabled());
			bypassVoipContainer.setVisibility(View.VISIBLE);
		} else {
			if (getLowBandwidthEnabled()) {
				setLowBandwidthEnabled(false);
			}
			bypassVoipContainer.setVisibility(View.GONE);
		}

		if (lowBandwidthVisible) {
			lowBandwidthContainer.setVisibility(View.VISIBLE);
			lowBandwidthSwitch.setChecked(getBypassVoipEnabled());
		} else {
			if (getBypassVoipEnabled()) {
				setBypassVoipEnabled(false);
			}
			lowBandwidthContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the display name, or the your_name string as a fallback, and the avatar. When the
	 * profile names an image, the local copy under profilePictureDir, userNumber and avatar.png is
	 * shown if the profile manager reports it. If there is no local copy, account states 1, 2 or 5
	 * request a download and leave the icon as it is. With no image name or no profile, the
	 * default avatar is set.
	 */
	private void refreshProfile() {
		Profile account = getProfileManager().getMyProfile();
		if (account != null) {
			accountIdText.setText(ProfileService.getDisplayName(account, getString(R.string.your_name)));
			String path = StorageFacade.profilePictureDir +userNumber + "/avatar.png";
			if (account.getImg() != null && !account.getImg().isEmpty()) {
				if (getProfileManager().hasProfileImage(userNumber, true)) {
					profilePictureUri = Uri.parse(path);
					avatarLoader.displayImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar);
				} else if (account.getState() == 1
						|| account.getState() == 5
						|| account.getState() == 2) {
					getProfileManager().downloadProfileImage(account, userNumber, "avatar");
				}
			} else {
				this.accountIcon.setImageResource(R.drawable.default_contact_avatar);
			}
		} else {
			this.accountIcon.setImageResource(R.drawable.default_contact_avatar);
		}
	}

	/**
	 * The null check means repeated calls register only one receiver. onPause unregisters it and
	 * nulls the field, so the next onResume builds and registers a new one.
	 */
	private void registerRegistrationReceiver() {
		if (registrationReceiver == null) {
			registrationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (!"com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED".equals(action)) {
						return;
					}
					ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
					if (args == null) {
						Logger.error(logTag, "Invalid event args");
						return;
					}
					Logger.info(logTag, "Home Signal Receive " + args.getEventType() + "!!!!!!!!!!");
					// Failed, in-progress and unregistration states clear the balance and show the
					// loader. REGISTRATION_OK fetches the balance again, and any other event type
					// is ignored.
					switch (args.getEventType()) {
						case CONNECTION_NOK:
						case REGISTRATION_NOK:
						case REGISTRATION_INPROGRESS:
						case UNREGISTRATION_NOK:
						case UNREGISTRATION_OK:
						case UNREGISTRATION_INPROGRESS:
							showBalanceLoading(balanceText, balanceLoader);
							break;
						case REGISTRATION_OK:
							updateBalance(balanceText, balanceLoader);
							break;
					}
				}
			};
			getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.wispapp.ACTION_REGISTRATION_CHANGED"));
		}
	}


	@Override
	public void onPause() {
        Logger.info(logTag,"!!! onPause");
		super.onPause();
		// These pair with the registrations in onResume; the profile-picture receiver stays until
		// onDestroyView.
		getActivity().unregisterReceiver(balanceReceiver);
		getActivity().unregisterReceiver(registrationReceiver);
		registrationReceiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshProfile();
		// The settings are read again from the database so the fields match the stored values
		// before refreshSwitches applies them to the switches.
		lowBandwidthEnabled = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false);
		bypassVoipEnabled = getDatabaseManager().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false);
		refreshSwitches();
		updateBalance(balanceText, balanceLoader);
		userNumber = PhoneUtils.getDisplayNameOr("");
		// Shown as a plus sign followed by DisplayUtils.formatNumber of the display number.
		String userDbNumber = "+"+ DisplayUtils.formatNumber(userNumber);
		phoneNumberText.setText(userDbNumber);
		String serverAddress = getPreferences().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "media.server.example");
		serverText.setText(serverAddress);
		getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.wispapp.GET_BALANCE_REQUEST"));
		registerRegistrationReceiver();
	}

	/**
	 * Does nothing unless ADD_CREDIT_ENABLED is set. When connected, a background thread first
	 * posts a reset (empty text, loader visible), then makes the blocking getUserBalance(true)
	 * call; an exception is logged and leaves the result null. Offline, only the text is cleared
	 * and the loader keeps its current visibility.
	 */
	private void updateBalance(final TextView balanceText, final View balanceLoader) {
		if (!AppConstants.ADD_CREDIT_ENABLED) {
			return;
		}
		if (WispEngine.getInstance().getConnectionManager().isConnected()) {
			new Thread("get balance thread") {
				@Override
				public void run() {
					super.run();
					Logger.info(logTag, "Balance request!!!!!!!!!!");
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								balanceText.setText("");
								if (balanceLoader.getVisibility() != View.VISIBLE) {
									balanceLoader.setVisibility(View.VISIBLE);
								}
							}
						});
					}
					ServiceResult<ZangiUserBalance> res = null;
					try {
						res = HttpServiceClient.getInstance().getUserBalance(true);
					} catch (Exception e) {
						Logger.error(logTag, "Error" + e.getMessage());
					}
					String balance = null;
					if (res != null) {
						if (res.isOk() && res.getBody() != null) {
							if (res.getBody().getBalance() != null) {
								lastKnownBalance = res.getBody().getBalance().doubleValue();
								// The currency code is saved only when none is stored yet; the
								// stored value defaults to empty, so a length below 1 means unset.
								String saveCurencyCode = getDatabaseManager().getStringSetting(AppConstants.CURRENCY_CODE_VALUE, "");
								if (saveCurencyCode.length() < 1) {
									getDatabaseManager().setSetting(AppConstants.CURRENCY_CODE_VALUE, res.getBody().getCurrencyCode());
								}
								// Two decimals in the default locale, then the code. For example,
								// a balance of 12.5 with code EUR gives 12.50 EUR, or 12,50 EUR in
								// a locale with a decimal comma.
								balance = String.format(Locale.getDefault(), "%.2f %s", lastKnownBalance, res.getBody().getCurrencyCode());
							}
						}
					}
					if (mainHandler != null) {
						final String message = balance;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Logger.debug(logTag, "BALANCE = " + message);
								// On any failure the message is null, so the text stays empty and
								// the loader stays visible until a later fetch succeeds.
								if (message != null) {
									balanceText.setText(message);
									balanceLoader.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}
			}.start();
		} else {
			balanceText.setText("");
		}
	}

	/**
	 * Works on the fragment's own fields rather than the parameters, and does nothing until
	 * onCreateView has set both.
	 */
	private void showBalanceLoading(final TextView balanceText, final View balanceLoader) {
		if (!AppConstants.ADD_CREDIT_ENABLED) {
			return;
		}
		if (this.balanceText != null && this.balanceLoader != null) {
			this.balanceText.setText("");
			if (this.balanceLoader.getVisibility() != View.VISIBLE) {
				this.balanceLoader.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean getLowBandwidthEnabled() {
		return lowBandwidthEnabled;
	}

	/**
	 * Stores the boolean as its string form and then updates the field; it does not touch the
	 * switch or send any network-change notice.
	 */
	public void setLowBandwidthEnabled(boolean enabled) {
		getDatabaseManager().setSetting(AppConstants.TURN_ON_VOIP_BLOCKING, String.valueOf(enabled));
		lowBandwidthEnabled = enabled;
	}

	public boolean getBypassVoipEnabled() {
		return bypassVoipEnabled;
	}

	public void setBypassVoipEnabled(boolean enabled) {
		getDatabaseManager().setSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(enabled));
		bypassVoipEnabled = enabled;
	}

	/**
	 * Applies a low-bandwidth state: updates the switch, stores the value through
	 * setBypassVoipEnabled (TURN_ON_LOW_BANDWIDTH_MODE), and calls ZangiWrapper.onNetChange with
	 * the current network type. If this enables the mode while VOIP blocking is on, blocking is
	 * switched off. The nested call passes false, so the recursion stops after one step. Example:
	 * blocking is on and the user taps this row, so onLowBandwidthChanged(true) stores true, then
	 * onBypassVoipChanged(false) unchecks and clears blocking.
	 */
	private void onLowBandwidthChanged(boolean enabled) {
		// Detach the listener so setChecked does not call back into this method
		lowBandwidthSwitch.setOnCheckedChangeListener(null);
		lowBandwidthSwitch.setChecked(enabled);
		lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
		setBypassVoipEnabled(enabled);
		ZangiWrapper.onNetChange(NetworkReachability.getReachability().getNetworkType());
		if (enabled && getLowBandwidthEnabled()) {
			onBypassVoipChanged(false);
		}
	}

	/**
	 * Mirror of onLowBandwidthChanged for the VOIP-blocking switch, stored through
	 * setLowBandwidthEnabled (TURN_ON_VOIP_BLOCKING). This method sends no network-change notice
	 * itself, but switching the other mode off through onLowBandwidthChanged(false) does send one.
	 */
	private void onBypassVoipChanged(boolean enabled) {
		// The same detach and reattach as in onLowBandwidthChanged keeps setChecked from
		// re-entering this method.
		bypassVoipSwitch.setOnCheckedChangeListener(null);
		bypassVoipSwitch.setChecked(enabled);
		bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);
		setLowBandwidthEnabled(enabled);
		if (enabled && getBypassVoipEnabled()) {
			onLowBandwidthChanged(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registration in onCreateView, so a recreated view registers a new receiver
		// without stacking on the old one.
		getActivity().unregisterReceiver(profilePictureReceiver);
	}
}
