/*
 * Turns a contact key into a circular avatar bitmap for the shared ImageLoader pipeline. The key
 * can be a phone number String, a stored contact id Long, a ZangiContact, or a Uri naming a local
 * image file. For a resolved contact it tries, in order, the contact's own image, the system
 * contacts photo, a downloaded profile picture and finally a generated letter tile. A number with
 * no contact falls back to the profile manager's stored picture. Otherwise null is returned, so
 * the base class shows the placeholder or notifies the listener.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.util.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.io.InputStream;

public class AvatarInitialLoader extends ImageLoader {
	private final String TAG = AvatarInitialLoader.class.getSimpleName();

	String zipCode;

	/**
	 * Passing true for cacheEnabled means decoded avatars are stored in the shared memory cache
	 * under String.valueOf of the key. The placeholder is decoded once here and shown while a load
	 * is running.
	 */
	public AvatarInitialLoader(Context context, int placeholderResId) {
		super(context, true);
		setCrossFadeEnabled(true);
		setPlaceholder(placeholderResId);

		zipCode = PhoneUtils.getZipCode();
	}

	@Override
	protected Bitmap decodeBitmap(Object data) {
		Bitmap bmp = null;
		ZangiContact contact = null;
		Profile profile = null;
		try {
			if (data instanceof String) {
				contact = WispEngine.getInstance().getContactService().findContactByNumber((String) data);
			} else if (data instanceof Long) {
				contact = WispEngine.getInstance().getContactService().getStoredContact((Long) data);
			} else if (data instanceof ZangiContact) {
				contact = (ZangiContact) data;
			} else if (data instanceof Uri) {
				// A Uri is read as a file path and returned directly, bypassing the contact and
				// profile lookups below.
				bmp = BitmapFactory.decodeFile(((Uri) data).getPath(), new BitmapFactory.Options());
				bmp = FileUtils.createCircleBitmap(bmp, 0);
				return bmp;
			}
			if (contact != null) {
				Bitmap bmpLoad = loadContactPhoto(contact);
				if (bmpLoad != null)
					return bmpLoad;

				Bitmap bitmap = null;

				String ppUriSuffix = contact.getPpUriSuffix();
				// The suffix names a subfolder of the profile picture directory; e.g. suffix "abc"
				// reads profilePictureDir + "abc/avatar.png".
				if (ppUriSuffix != null && !ppUriSuffix.isEmpty()) {
					bitmap = BitmapFactory.decodeFile(StorageFacade.profilePictureDir + ppUriSuffix + "/avatar.png", new BitmapFactory.Options());
				}
				if (bitmap != null)
					bmp = FileUtils.createCircleBitmap(bitmap, 0);
				if (bmp == null)
					bmp = createInitialsAvatar(contact.getFirstName(), contact.getLastName(), contact.getExtId());
				return bmp;
			} else {

				// Only a String key can reach the profile fallback; a Long id with no stored
				// contact ends with null.
				if (data instanceof String) {
					profile = WispEngine.getInstance().getProfileManager().getProfile((String) data);
				}

				if (profile != null && profile.getImg() != null && !profile.getImg().isEmpty()) {
					Bitmap bmpFile = BitmapFactory.decodeFile(StorageFacade.profilePictureDir + profile.getNumber() + "/avatar.png", new BitmapFactory.Options());
					bmpFile = FileUtils.createCircleBitmap(bmpFile, 0);
					if (bmpFile != null)
						return bmpFile;

				}
			}

		} catch (Exception e) {
			// Any lookup or decode failure is logged and becomes a null result, which showBitmap
			// handles like a missing image.
			Logger.error(TAG, e.getMessage());

		}
		return null;
	}

	private Bitmap createInitialsAvatar(String firstName, String lastName, long extId) {
		LetterTileDrawer drawer = new LetterTileDrawer(context, false);
		return FileUtils.createCircleBitmap(drawer.createTile(firstName, lastName, extId), 0);
	}

	/**
	 * Reads the contact's own image URI through MediaStore first. Only if that yields nothing does
	 * it open the system contacts photo for the contact's external id, where false asks for the
	 * thumbnail rather than the high-resolution photo. The stream is closed after decoding, and
	 * any bitmap found is cropped to a circle.
	 */
	private Bitmap loadContactPhoto(ZangiContact contact) {
		Bitmap contactPhoto = null;
		Uri uri = contact.getImageUri();
		try {
			if (uri != null) {
				contactPhoto = MediaStore.Images.Media.getBitmap(ZangiApplication.getContext().getContentResolver(), uri);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		if (contactPhoto == null) {
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ZangiApplication.getContext().getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getExtId()), false);
			if (input != null) {
				contactPhoto = BitmapFactory.decodeStream(input);

				try {
					input.close();
				} catch (IOException e) {
					Logger.error(TAG, e.getMessage(), e);
				}
			}
		}
		if (contactPhoto != null) {
			contactPhoto = FileUtils.createCircleBitmap(contactPhoto, 0);
		}
		return contactPhoto;
	}
}
