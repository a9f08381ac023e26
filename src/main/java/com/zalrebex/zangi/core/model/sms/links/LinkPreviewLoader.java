/*
 * Fetches a web page preview for a link on a background thread and hands the result back on the
 * main thread. When online, fetchPreview downloads the page with Jsoup and takes its title, meta
 * description and first og:image URL. It then downloads that image and saves it as a JPEG in the
 * link thumbnail directory. The LinkInfo is updated in place, written to storage if a preview is
 * already stored for its URI, and passed with the bitmap to the listener.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.AppServices;
import com.zalrebex.zangi.core.audio.StorageFacade;
import com.zalrebex.zangi.core.model.sms.links.callback.LinkInfoListener;
import com.zalrebex.zangi.core.model.sms.links.callback.LogTags;
import com.zalrebex.zangi.core.model.sms.links.state.LinkState;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LinkPreviewLoader implements LogTags {

    /**
     * Sent as the User-Agent header of every page request.
     */
    private String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";
    /**
     * Created when the class loads; getInstance always returns this one loader.
     */
    private static LinkPreviewLoader instance = new LinkPreviewLoader();

    private LinkPreviewLoader() {
    }

    public static LinkPreviewLoader getInstance() {
        return instance;
    }

    /**
     * Returns at once because each call starts its own thread. The listener is called afterwards
     * in every state, even when nothing was fetched.
     */
    public void fetchPreview(final LinkInfo info, final LinkInfoListener listener) {
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                String title = null;
                String description = null;
                Bitmap bitmap = null;
                // Links in BAD_URI or WEB_INFO_IS_READY are not fetched again; they go straight to
                // the storage check and then to the callback with a null bitmap.
                switch (info.getState()) {
                    case BAD_URI:
                        break;
                    case WEB_INFO_IS_READY:
                        break;
                    case NEED_TO_GET_INFO:
                        if (!AppServices.getInstance().getNetworkService().isOnline()) {
                            // keep the link pending so it can be fetched later
                            info.setState(LinkState.NEED_TO_GET_INFO);
                        } else {
                            try {
                                // A connection error or an HTTP error status throws an
                                // IOException, caught below, which leaves title and description
                                // null and the state pending.
                                final Document document = Jsoup.connect(info.getUri()).userAgent(userAgent).get();
                                title = document.title();
                                // Takes the content of the first description meta tag, or an empty
                                // string when the page has none.
                                description = document.select("meta[name=description]").attr("content");
                                String url = null;
                                Elements urls = document.select("meta[property=og:image]");
                                if (urls != null && urls.size() > 0) {
                                    url = urls.first().attr("content");
                                }
                                if (null != url) {
                                    // use the smaller thumbnail variant
                                    url = url.replace("maxresdefault.jpg",
                                            "default.jpg");
                                    // If the image download, decode or save fails, the page title
                                    // and description are still kept. The state stays
                                    // NEED_TO_GET_INFO, so a later call fetches the whole page
                                    // again.
                                    try {
                                        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                                                .openConnection();
                                        connection.setDoInput(true);
                                        connection.connect();
                                        BitmapFactory.Options o = new BitmapFactory.Options();
                                        InputStream in = connection.getInputStream();
                                        bitmap = BitmapFactory.decodeStream(in, null, o);
                                        in.close();
                                        connection.disconnect();
                                        // A null result means the stream could not be decoded as
                                        // an image; throwing sends it to the same handler as a
                                        // network failure, so no file is written.
                                        if (bitmap == null) {
                                            throw new IOException("image could not be decoded");
                                        }
                                        File f = new File(StorageFacade.linkThumbDir);
                                        if (!f.exists()) {
                                            f.mkdirs();
                                        }
                                        // The file is named from the link's image name plus .jpg,
                                        // and an existing file of that name is overwritten.
                                        File file = new File(f, info.getImageName() + ".jpg");
                                        FileOutputStream outStream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                                                outStream);
                                        outStream.flush();
                                        outStream.close();
                                        info.setState(LinkState.WEB_INFO_IS_READY);
                                    } catch (IOException ioe) {
                                        Logger.debug(TAG, "image IOException  = " + ioe.toString());
                                    }
                                } else {
                                    // A page without an og:image tag counts as ready with text
                                    // only.
                                    info.setState(LinkState.WEB_INFO_IS_READY);
                                }
                            } catch (IOException ioe) {
                                Logger.debug(TAG, "IOException  = " + ioe.toString());
                            }
                        }

                        // These run whatever the fetch outcome, so any earlier values are
                        // replaced, with null when offline or when the page fetch failed.
                        info.setTitle(title);
                        info.setDescription(description);
                        break;
                    default:
                        break;
                }
                // Only a link that already has a stored preview for its URI is written back;
                // otherwise the result reaches only the listener.
                if (AppServices.getInstance().getStorageService().getLinkPreview(info.getUri()) != null) {
                    AppServices.getInstance().getStorageService().updateLink(info);
                }
                final Bitmap previewImage = bitmap;
                // The listener runs on the main thread; previewImage is null unless an image was
                // decoded during this call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreviewLoaded(info, previewImage);
                    }
                });
            }
        });
        loader.start();
    }
}
