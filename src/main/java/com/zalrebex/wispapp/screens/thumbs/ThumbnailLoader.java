/*
 * Loads rounded message thumbnails keyed by a message id String. A JPEG in the temp directory
 * named after the id is used if it exists; otherwise the stored message's own thumbnail is
 * fetched. Both paths pass radius 15 to createRoundedBitmap.
 */
package com.zalrebex.wispapp.screens.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.FileUtils;

import java.io.File;

public class ThumbnailLoader extends ImageLoader {

	public ThumbnailLoader(Context context) {
		super(context, true, true);
	}

	@Override
	protected Bitmap decodeBitmap(Object data) {
		File tmpDir = new File(StorageFacade.tempDir + (String) data + ".jpg");
		Bitmap bmp = null;
		if (tmpDir.exists()) {
			bmp = BitmapFactory.decodeFile(tmpDir.getAbsolutePath());
			bmp = FileUtils.createRoundedBitmap(bmp, 15);
		} else {
			// An unknown message id leaves bmp null.
			ZangiMessage msg = WispEngine.getInstance().getStorageService().getMessage((String) data);
			if (msg != null) bmp = FileUtils.createRoundedBitmap(msg.getThumbnail(context), 15);
		}
		return bmp;
	}

}
