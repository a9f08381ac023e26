/*
 * Keeps contact and own-user profiles in step across an in-memory map, the storage service, the
 * HTTP profile service and AWS image transfers, and announces each change by broadcast. Each
 * Profile carries an integer state that records pending work. start() replays that work once per
 * stored profile after a five-second delay on a low-priority thread: 0 fetches from the server, 1
 * downloads the avatar, 3 uploads the full image, and 4 or 6 resubmit the edit. Local images sit
 * under profilePictureDir as <number>/avatar.png and <number>/image.png, and the own user's
 * pictures are staged in a temp folder before upload. An upload of "image" finishes by uploading
 * the avatar, and an avatar upload finishes by resubmitting the profile fields.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.service.ProfileManager;
import com.zalrebex.zangi.core.filetransfer.AwsFileTransferAdapter;
import com.zalrebex.zangi.core.filetransfer.ProfileTransferInfoProvider;
import com.zalrebex.zangi.core.transfer.api.TransferListener2;
import com.zalrebex.zangi.core.util.FileUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Instances can be built directly or taken from getInstance(). Each instance has its own map, id
 * lists, started flag and transfer adapter.
 */
public class ProfileService extends BaseService implements ProfileManager {
    
    private final String logTag = ProfileService.class.getCanonicalName();
    /**
     * Edge length in pixels of the square avatar made by processProfileImage and
     * setProfileFromFacebook.
     */
    private final int maxImageSize = 250;
    /**
     * The recovery thread made by start(). It is replaced only when it is null or has finished.
     */
    private Thread serviceThread;
    /**
     * Volatile because the recovery thread reads it. stop() clears it, and the loop then exits
     * before the next profile.
     */
    private volatile boolean started = false;
    /**
     * Holds transfer ids from download callbacks: onCancelled adds an id and onComplete removes
     * it. An avatar download only broadcasts its update while at most one id is listed.
     */
    private CopyOnWriteArrayList<Integer> uploadIds = new CopyOnWriteArrayList<Integer>();
    /**
     * Maps a number to the transfer id that the upload's onCancelled callback reported. stopUpload
     * cancels by this id, and onComplete of the upload removes the entry.
     */
    private Map<String, Integer> uploadIdsByNumber = new ConcurrentHashMap<String, Integer>();
    /**
     * Numbers with a server profile request in flight. Both fetch methods use it to skip a number
     * that is already listed.
     */
    private CopyOnWriteArrayList<String> pendingServerRequests = new CopyOnWriteArrayList<String>();
    
    /**
     * In-memory cache kept apart from the storage service. Every access synchronizes on the map
     * itself, because a plain HashMap is not thread-safe.
     */
    private final Map<String, Profile> contactProfileMap = new HashMap<String, Profile>();
    
    /**
     * Sent as the PROFILE_PICTURE_TYPE extra by sendProfilePictureBroadcast. editOrAddProfile
     * picks offline when there is no result or body, result_ok when the body reads "true", and
     * result_nok otherwise.
     */
    public enum ProfileStatus {
        offline,
        result_nok,
        result_ok,
        upload_ok,
        upload_nok
    }
    
    /**
     * The JVM initializes the holder class on the first getInstance() call, so the shared instance
     * is built lazily and exactly once.
     */
    private static class InstanceHolder {
        private static final ProfileService INSTANCE = new ProfileService();
    }

    public static ProfileService getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    private AwsFileTransferAdapter<Profile, String> transferManager;
    
    /**
     * Profile images travel through ProfileTransferInfoProvider, which builds transfers from the
     * remote paths set on the Profile.
     */
    public ProfileService() {
        super();
        transferManager = new ProfileTransferInfoProvider();
    }
    
    @Override
    public void putProfile(String number, Profile profile) {
        synchronized (contactProfileMap) {
            contactProfileMap.put(number, profile);
        }
    }

    @Override
    public Profile getProfile(String number) {
        synchronized (contactProfileMap) {
            // Returns null both for an unknown number and for a number mapped to null. The check
            // and the read happen under one lock, so a concurrent clear cannot come between them.
            return contactProfileMap.containsKey(number) ? contactProfileMap.get(number) : null;
        }
    }

    @Override
    public void clearProfiles() {
        synchronized (contactProfileMap) {
            if (contactProfileMap.size() > 0) {
                Logger.debug(logTag, "PROF_ILE clearContactMap");
                contactProfileMap.clear();
            }
        }
    }
    
    /**
     * Writes the bitmap as a full-quality PNG to profilePictureDir/temp/<imageName> and returns
     * String.valueOf(bitmap.hashCode()) as a hash. The bitmap is recycled afterwards, so callers
     * must not use it again. A null bitmap or an IOException gives null. setProfileFromFacebook
     * stores the returned hash as the profile's img.
     */
    public String saveBitmapToTemp(Bitmap bitmap, String imageName) {
        String hash = null;
        if (bitmap != null) {
            try {

                File dir = new File(StorageFacade.profilePictureDir + "/temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, imageName);
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }

                // The finally block closes the stream even when compression or flush fails, and
                // the IOException then reaches the outer catch.
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // The hash is read before the bitmap is recycled on the next line.
                hash = String.valueOf(bitmap.hashCode());
                recycleBitmap(bitmap);
                // Only the own avatar triggers the URI broadcast. It is keyed by the own display
                // number and carries the new hash, so listeners can tell a changed picture from
                // the old one.
                if (imageName.equals("avatar.png")) {
                    sendProfilePictureUriBroadcast(PhoneUtils.getDisplayName(), file.getAbsolutePath(), hash);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hash;
    }
    
    /**
     * Writes the bitmap to the temp folder like saveBitmapToTemp, but it neither recycles the
     * bitmap nor returns a hash. setProfileFromFacebook can therefore still crop the same bitmap
     * afterwards. It logs how long the write took.
     */
    private void saveLargeImage(Bitmap bitmap, String imageName) {
        Logger.debug(logTag, "saveLargeImageToStorage");
        long startTime = System.currentTimeMillis();
        if (bitmap != null) {
            try {

                File dir = new File(StorageFacade.profilePictureDir + "/temp");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, imageName);
                if (file.exists()) {
                    file.delete();
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.debug(logTag, "saveLargeImageToStorage DURATION = " + (System.currentTimeMillis() - startTime));
           
        }

    }

    /**
     * Sends the own name and image to the server on the app executor. On the main thread it then
     * builds the own Profile with a state and saves it. The states are 4 or 6 on failure and 5 or
     * 7 on success, for adding and editing respectively. start() retries states 4 and 6, so a
     * failed submission is resent at the next start.
     */
    @Override
    public void editOrAddProfile(final String fName, final String lName, final String img, final boolean  isEditing) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> serviceResult;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return editProfileOnServer(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                handleResult(result);
            }
          

            // Runs on the executor thread through doInBackground and keeps the result in
            // serviceResult as well as returning it.
            protected ServiceResult<Boolean> editProfileOnServer(Void... params) {
                Logger.debug(logTag, "PROF_ILE editOrAddProfile fName = " + fName + " lName = " + lName + " img = " + img);
                serviceResult = HttpServiceClient.getInstance().editProfile(fName, lName, img, false);
                return serviceResult;
            }

            // Called from onPostExecute, so it runs on the main thread. Calling AsyncTask's own
            // onPostExecute here adds no behavior of its own.
            protected void handleResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                Profile profile = new Profile(PhoneUtils.getDisplayName());
                profile.setFirstName(fName);
                profile.setLastName(lName);
                profile.setImg(img);
                // A missing result counts as offline. For example, a body of Boolean.TRUE prints
                // "true", which matches the second branch and gives state 5, or 7 when editing.
                if ((result == null) || (result.getBody() == null)) {
                    if (!isEditing) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                    sendProfilePictureBroadcast(PhoneUtils.getDisplayName(), ProfileService.ProfileStatus.offline, isEditing);
                } else if (result.getBody().toString().equalsIgnoreCase("true")) {
                    if (!isEditing) {
                        profile.setState(5);
                    } else {
                        profile.setState(7);
                    }
                    sendProfilePictureBroadcast(PhoneUtils.getDisplayName(), ProfileService.ProfileStatus.result_ok, isEditing);
                } else {
                    if (!isEditing) {
                        profile.setState(4);
                    } else {
                        profile.setState(6);
                    }
                    sendProfilePictureBroadcast(PhoneUtils.getDisplayName(), ProfileService.ProfileStatus.result_nok, isEditing);
                }
                // The profile is saved for every outcome, so a failure leaves state 4 or 6 in
                // storage for start() to retry.
                saveMyProfile(profile);
            }
        };
        // Runs on the app's shared executor instead of AsyncTask's default serial executor.
        task.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * The isDelete extra takes whatever flag the caller passes, and editOrAddProfile passes
     * isEditing. The enum goes into the intent as a Serializable extra.
     */
    private void sendProfilePictureBroadcast(String number, ProfileStatus status, boolean isDelete) {
        Logger.debug(logTag, "PROF_ILE  sendBroadcast " + status);
        Intent intent = new Intent("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_TYPE", status);
        intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_IS_DELETEED", isDelete);
        context.sendBroadcast(intent);
    }

    @Override
    public void fetchUserProfileFromServer(final String number) {
        // Requests already in progress for a number are dropped rather than queued. The number is
        // listed from submission until its runnable finishes on the executor.
        if (!pendingServerRequests.addIfAbsent(number)) {
            Logger.debug(logTag, "PROF_ILE servergetlist.contains" + number);
        } else {
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // The number was listed by the check above, so calls made before this
                    // runnable starts are dropped.
                    try {
                    Logger.debug(logTag, "PROF_ILE getUserProfile from Server" + number);
                    // The later branches only touch storage when the result and its body are both
                    // present. Otherwise the result is just logged.
                    ServiceResult<UserProfileObject> serverresult = HttpServiceClient.getInstance().getProfile(number,false);
                    if ((serverresult != null) && (serverresult.getBody() != null)) {
                        UserProfileObject serverObject = serverresult.getBody();
                        // A number with no stored profile is inserted with state 1, so its avatar
                        // is always downloaded. A stored profile gets state 2, which means no
                        // download, when its local img is empty, or when the img matches the
                        // server's and avatar.png exists. Any other stored profile gets state 1.
                        // For example, local "a" with server "a" and the file present gives 2,
                        // while local "a" with server "b" gives 1.
                        Profile profile = getStoredProfile(number);
                        if (profile == null) {
                            profile = new Profile(number);
                            profile.setImg(serverObject.getImg());
                            profile.setFirstName(serverObject.getFirstName());
                            profile.setLastName(serverObject.getLastName());
                            profile.setState(1);
                            saveProfileValues(profile, number);
                        } else {
                            String localImg = profile.getImg();
                            if ((localImg == null) || localImg.isEmpty()) {
                                profile.setState(2);
                            } else {
                                if (localImg.equals(serverObject.getImg()) && hasProfileImage(number, true)) {
                                    profile.setState(2);
                                } else {
                                    profile.setState(1);
                                }
                            }
                            profile.setFirstName(serverObject.getFirstName());
                            profile.setLastName(serverObject.getLastName());
                            profile.setImg(serverObject.getImg());
                            updateProfile(profile, number);
                        }
                        Logger.debug(logTag, "PROF_ILE  profile.getState() = " + profile.getState());
                        // Any state other than 1 keeps the local avatar. Its expected path is
                        // broadcast without a hash so listeners reload it.
                        if (profile.getState() == 1) {
                            downloadProfileImage(profile, number, "avatar");
                        } else {
                            String fileLocalPath = StorageFacade.profilePictureDir + number + "/avatar.png";
                            sendProfilePictureUriBroadcast(number, fileLocalPath, null);
                        }
                    } else {
                        Logger.debug(logTag, "PROF_ILE serverresult = " + serverresult);
                    }
                    } finally {
                    // The number is cleared in finally, so an exception from the server call or
                    // from storage does not block later fetches for it.
                    pendingServerRequests.remove(number);
                    }
                }
            });
        }
    }
    
    /**
     * Refreshes only numbers that already have a stored profile, and downloads the full "image"
     * instead of the avatar. The number is listed only when the runnable starts, so a second call
     * made before then passes the contains check as well.
     */
    @Override
    public void fetchUserImageFromServer(final String number) {
        if (pendingServerRequests.contains(number)) {
            Logger.debug(logTag, "PROF_ILE servergetlist.contains" + number);
        } else {
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    pendingServerRequests.add(number);
                    Logger.debug(logTag, "PROF_ILE getUserProfile from Server" + number);
                    ServiceResult<UserProfileObject> serverresult = HttpServiceClient.getInstance().getProfile(number,false);
                    if ((serverresult != null) && (serverresult.getBody() != null)) {
                        UserProfileObject serverObject = serverresult.getBody();
                        Profile profile = getStoredProfile(number);
                        if (profile != null) {
                            String localImg = profile.getImg();
                            if ((localImg == null) || localImg.isEmpty()) {
                                profile.setState(2);
                            } else {
                                // Matches the profile-fetch rule, but checks image.png on disk
                                // instead of avatar.png.
                                if (localImg.equals(serverObject.getImg()) && hasProfileImage(number, false)) {
                                    profile.setState(2);
                                } else {
                                    profile.setState(1);
                                }
                            }
                            profile.setFirstName(serverObject.getFirstName());
                            profile.setLastName(serverObject.getLastName());
                            profile.setImg(serverObject.getImg());
                            updateProfile(profile, number);
                            Logger.debug(logTag, "PROF_ILE  profile.getState() = " + profile.getState());
                            if (profile.getState() == 1) {
                                downloadProfileImage(profile, number, "image");
                            }
                        }
                    } else {
                        Logger.debug(logTag, "PROF_ILE serverresult = " + serverresult);
                    }
                    pendingServerRequests.remove(number);
                }
            });
        }
    }

    /**
     * Asks the Graph API for the large picture of the given id. The width of 9999 asks for the
     * biggest size on offer. Connection errors propagate as IOException, and the result is null
     * when the stream cannot be decoded. The stream is closed in every case.
     */
    public Bitmap downloadFacebookPicture(String id) throws IOException {
        URL imageURL = new URL("https://graph.facebook.com/"
                + id + "/picture?type=large&width=9999");
        InputStream in = imageURL.openConnection().getInputStream();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        return bitmap;
    }

    @Override
    public void processProfileImage(final String filePath) {
        // The copy, decode and write run on the app executor so the caller's thread does not block
        // on file I/O.
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // The untouched original is kept as temp/image, and an avatar upload can later
                // copy it from there.
                FileUtils.copyFile(filePath, StorageFacade.profilePictureDir + "temp", "image");
                // Decodes at about 250x250, applies the EXIF rotation, then center-crops to
                // exactly 250x250. A missing orientation tag is treated as normal.
                String orientation = ProfileService.readExifOrientation(filePath);
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(rotateBitmap(FileUtils.decodeScaledBitmap(filePath, maxImageSize, maxImageSize),
                        orientation != null ? Integer.parseInt(orientation) : ExifInterface.ORIENTATION_NORMAL), maxImageSize, maxImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                // Saving as avatar.png also broadcasts the new file path and hash for the own
                // number.
                saveBitmapToTemp(bitmap, "avatar.png");
            }
        });
    }
    
    /**
     * Returns the raw orientation tag string. It returns null when the tag is absent, or when the
     * file cannot be read, in which case the IOException is printed.
     */
    public static String readExifOrientation(String filePath) {
        String exifOrientation = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return exifOrientation;
    }

    /**
     * Turns an EXIF orientation into a Matrix and returns a transformed copy. The original is
     * recycled, so the caller must treat orgBitmap as gone unless the same object comes back.
     * ORIENTATION_NORMAL and unknown values return the input unchanged, as does an
     * OutOfMemoryError during the copy. For example, ORIENTATION_ROTATE_90 turns a 100x200 bitmap
     * into a 200x100 one.
     */
    public static Bitmap rotateBitmap(Bitmap orgBitmap, int orientation) {
        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL: {
                rotatedBitmap = orgBitmap;
                return rotatedBitmap;
            }
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                // A rotation of -90 degrees is the same as 270 degrees clockwise.
                matrix.setRotate(-90);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal mirror gives a vertical mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                // A 90-degree turn followed by a horizontal mirror maps (x, y) to (y, x), which is
                // a flip across the main diagonal.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                // A -90-degree turn followed by a horizontal mirror maps (x, y) to (-y, -x), which
                // is a flip across the anti-diagonal.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;

            default:
                rotatedBitmap = orgBitmap;
                return rotatedBitmap;
        }

        try {
            // createBitmap sizes the output to the transformed bounds, and filter=true smooths
            // rotated pixels. The original is recycled only after the copy succeeds.
            rotatedBitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(),
                    orgBitmap.getHeight(), matrix, true);
            orgBitmap.recycle();
            orgBitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // When memory runs out, the unrotated original is returned and not recycled, so the
            // caller still gets a usable bitmap.
            rotatedBitmap = orgBitmap;
        }

        return rotatedBitmap;
    }
    
    /**
     * Returns the shorter side, so 640x480 gives 480. The bitmap must not be null.
     */
    public int getMinDimension(Bitmap bitmap) {
        int minDm = bitmap.getWidth();
        minDm = minDm < bitmap.getHeight() ? minDm : bitmap.getHeight();
        return minDm;
    }
    
    /**
     * Safe to call on null or on an already recycled bitmap, which makes it usable after
     * ThumbnailUtils has recycled its input.
     */
    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * The synchronized keyword covers only the scheduling, and the work runs later on the
     * executor. The steps are: download the picture, keep the full image as temp/image.png,
     * center-crop it to a square, scale it to 250, save it as avatar.png, save the own profile
     * with state 3, and upload the full image. That upload then uploads the avatar. A 960x720
     * picture becomes 720x720 and then 250x250.
     */
    @Override
    public synchronized void setProfileFromFacebook(final String id, final String firstName, final String lastName) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String imagePath = null;
                    Bitmap bitmap = downloadFacebookPicture(id);
                    int minDimension = getMinDimension(bitmap);
                    // Must run before the crop, because OPTIONS_RECYCLE_INPUT recycles the source
                    // bitmap.
                    saveLargeImage(bitmap, "image.png");
                    Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(bitmap, minDimension, minDimension, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    Bitmap resizedBitmap = ThumbnailUtils.extractThumbnail(croppedBitmap, maxImageSize, maxImageSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    // saveBitmapToTemp recycles resizedBitmap. What it returns is the bitmap hash
                    // string, not a file path, and that string becomes the profile's img.
                    imagePath = saveBitmapToTemp(resizedBitmap, "avatar.png");
                    Profile profile = new Profile(PhoneUtils.getDisplayName());
                    profile.setFirstName(firstName);
                    profile.setLastName(lastName);
                    profile.setImg(imagePath);
                    // State 3 marks a pending upload. If the process stops before the upload
                    // completes, start() uploads temp/image.png again.
                    profile.setState(3);
                    saveMyProfile(profile);
                    uploadProfileImage(profile, StorageFacade.profilePictureDir + "temp/image.png", PhoneUtils.getDisplayName(), "image");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Shares its action with sendProfilePictureBroadcast, so receivers tell the two apart by their
     * extras. The third argument goes in as the hash extra and is only added when it is not null.
     */
    private void sendProfilePictureUriBroadcast(String number, String filePath, String imagePath) {
        Logger.debug(logTag, "PROF_ILE  sendBroadcast " + imagePath);
        Intent intent = new Intent("com.zalrebex.wispapp.PROFILE_PICTURE_INTENT");
        intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_USER_NUMBER", number);
        intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_URI", filePath);
        if (imagePath != null) {
                intent.putExtra("com.zalrebex.wispapp.PROFILE_PICTURE_HASH", imagePath);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void downloadProfileImage(final Profile profile, final String number, final String fileName) {
        // A null profile is ignored without logging.
        if (profile != null) {
            downloadProfileImageFromAmazon(profile, number, fileName);
        }
    }

    /**
     * Sets exactly one remote path, <number>/avatar or <number>/image, and clears the other, so
     * the adapter fetches one object. Any other file name leaves both paths as they were. The
     * synchronized keyword covers only the setup and the start of the transfer, because the
     * callbacks run later.
     */
    private synchronized void downloadProfileImageFromAmazon(final Profile profile, final String number, final String fileName_) {
        profile.setNumber(number);
        if ("avatar".equalsIgnoreCase(fileName_)) {
            profile.setSmallImageAwsRemotePath(number + "/" + fileName_);
            profile.setOriginalImageAwsRemotePath(null);
        } else if ("image".equalsIgnoreCase(fileName_)) {
            profile.setOriginalImageAwsRemotePath(number + "/" + fileName_);
            profile.setSmallImageAwsRemotePath(null);
        }
        Logger.debug(logTag, "PROF_ILE downloadProfileImageFromAmazon " + number);
        final String fileLocalPath = StorageFacade.profilePictureDir + number + "/" + fileName_ + ".png";

        transferManager.download(profile, new TransferListener2() {
            @Override
            public void onCancelled(int id) {
                uploadIds.add(id);
            }

            @Override
            public void onProgress(int id, long value) {
                Logger.info(logTag, "PROF_ILE onProgressChanged ========== " + value + " and  id  =========  " + id);
                Logger.info(logTag, "PROF_ILE onProgressChanged   =========  " + value);
            }

            @Override
            public void onError(int id) {
            }

            @Override
            public void onResult(int id, Object response) {
                // Removes any existing local copy at the target path when a result arrives.
                File file  = new File(fileLocalPath);
                if (file.exists()) {
                   file.delete();
                }
               
            }

            @Override
            public void onStart() {
                
            }

            @Override
            public void onDone(int id) {
                
            }

            // Completion marks the profile as state 2 (image present) and persists it. A full
            // image only sends the full-image broadcast. An avatar may refresh the UI and then
            // deletes that number's image.png.
            @Override
            public void onComplete(int id, String arg) {
                Logger.debug(logTag, "PROF_ILE onStateChanged COMPLETED " + number + " id = " + id);
                profile.setState(2);
                updateProfile(profile, number);
                boolean isAvatar = "avatar".equalsIgnoreCase(fileName_);
                if ("image".equalsIgnoreCase(fileName_)) {
                    sendFullImageUpdate(number);
                }
                if (isAvatar) {
                    // The UI refresh is skipped once two or more cancelled transfer ids are
                    // listed. With none listed, size 0 lets it through.
                    if (uploadIds.size() <= 1) {
                        notifyProfileUpdated(number, fileLocalPath);
                    }
                }
                if (isAvatar) {
                    deleteProfileImageFile(number, false);
                }

                // Integer.valueOf picks remove(Object). Passing the int directly would remove by
                // index instead.
                uploadIds.remove(Integer.valueOf(id));
               
            }
        });
    }

    /**
     * Does nothing unless the upload's onCancelled callback has already stored an id for this
     * number.
     */
    @Override
    public void stopUpload(String number) {
        Logger.debug(logTag, "PROF_ILE stopupload num = " + number);
        Integer iD = uploadIdsByNumber.get(number);
        if (iD != null) {
            transferManager.cancel(iD);
        }
    }

    /**
     * Sends three broadcasts in order: a request to refresh the image cache, the picture path for
     * the number with no hash, and a request to refresh the contact list.
     */
    private void notifyProfileUpdated(String number, String path) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.updateImageCache"));
        sendProfilePictureUriBroadcast(number, path, null);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.wispapp.updateContactListUI"));
    }
    
    private void sendFullImageUpdate(String number) {
        Intent intent = new Intent("com.zalrebex.wispapp.UPDATE_PROFILE_FULL_IMAGE");
        intent.putExtra("com.zalrebex.wispapp.PROFILE_FULL_IMAGE_KEY", number);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Runs only when FileUtils reports storage available. It copies temp/avatar.png and the source
     * file into the user's folder, records local and remote paths for the chosen kind, and
     * uploads. A finished "image" upload sets state 3 and starts the avatar upload. A finished
     * avatar upload sets state 4, broadcasts, and resubmits the profile fields to the server.
     */
    @Override
    public void uploadProfileImage(final Profile _profile, final String _filePath, final String userNumber, final String _fileName) {
        if (FileUtils.isStorageAvailable()) {
            File file = new File(_filePath);
             if (!file.exists()) {
                 Logger.error(logTag, "file in  _filePath is not exist");
                 // A missing source file marks the profile with state 5 and saves it. The copies
                 // and the upload below still run.
                 _profile.setState(5);
                 saveMyProfile(_profile);
             }
             
            FileUtils.copyFile(StorageFacade.profilePictureDir + "temp/avatar.png", StorageFacade.profilePictureDir + userNumber,
                    "avatar");
            
            FileUtils.copyFile(_filePath, StorageFacade.profilePictureDir + userNumber, _fileName);
            Logger.debug(logTag, "PROF_ILE uploadProfileImage filePath = " + _filePath + " userNumber = " + userNumber + " fileName = " + _fileName);
            final Profile profile = _profile;
           
            final String filePath = _filePath;
            profile.setNumber(userNumber);
             final String fileName = _fileName;
            if ("avatar".equalsIgnoreCase(fileName)) {
                profile.setSmallFilePathInStorage(filePath);
                profile.setOriginalFilePathInStorage(null);
                profile.setSmallImageAwsRemotePath(profile.getNumber() + "/" + fileName);
                profile.setOriginalImageAwsRemotePath(null);
            } else if ("image".equalsIgnoreCase(fileName)) {
                profile.setOriginalFilePathInStorage(filePath);
                profile.setSmallFilePathInStorage(null);
                profile.setOriginalImageAwsRemotePath(profile.getNumber() + "/" + fileName);
                profile.setSmallImageAwsRemotePath(null);
            }
            transferManager.upload(profile, new TransferListener2() {
                @Override
                public void onProgress(int id, long value) {
                }

                @Override
                public void onComplete(int id, String arg) {
                    // The finished upload no longer needs a cancel id.
                    uploadIdsByNumber.remove(profile.getNumber());
                    if ("avatar".equalsIgnoreCase(fileName)) {
                        if (profile != null) {
                            profile.setState(4);
                            updateProfile(profile, profile.getNumber());
                            if ((fileName + ".png").equalsIgnoreCase("avatar.png")) {
                                // The callback's arg is broadcast as the picture path.
                                notifyProfileUpdated(profile.getNumber(), arg);
                                // Submitted as a new profile, so the saved state becomes 5 on
                                // success and stays 4 on failure for start() to retry.
                                editOrAddProfile(profile.getFirstName(), profile.getLastName(), profile.getImg(), false);
                            }
                        }
                    } else if ("image".equalsIgnoreCase(_fileName)) {
                        profile.setState(3);
                        updateProfile(profile, profile.getNumber());
                        // Chains the avatar upload after the full image, so the server receives
                        // image first and avatar second.
                        uploadProfileImage(profile, StorageFacade.profilePictureDir + "temp/avatar.png", profile.getNumber(), "avatar");
                    }
                }

                @Override
                public void onError(int id) {
                }

                @Override
                public void onStart() {
                    
                }

                @Override
                public void onResult(int id, Object response) {
                    // onResult saves state 3. It inserts when no own profile exists yet and
                    // updates otherwise, whichever kind of file is being uploaded.
                    if ("avatar".equalsIgnoreCase(fileName)) {
                        profile.setState(3);
                        if (getMyProfile() == null) {
                            saveProfileValues(profile, profile.getNumber());
                        } else {
                            updateProfile(profile, profile.getNumber());
                        }
                        Logger.error(logTag, "PROF_ILE error id === " + id);
                        Logger.error(logTag, "PROF_ILE onError");
                    } else if ("image".equalsIgnoreCase(_fileName)) {
                        profile.setState(3);
                        if (getMyProfile() == null) {
                            saveProfileValues(profile, profile.getNumber());
                        } else {
                            updateProfile(profile, profile.getNumber());
                        }
                    }
                }

                @Override
                public void onCancelled(int id) {
                    // The id reported on cancel is the one stopUpload later uses.
                    uploadIdsByNumber.put(profile.getNumber(), id);

                }

                @Override
                public void onDone(int id) {
                    
                }
            });
        }
       
    }

    /**
     * Deletes the user's local image folder and resubmits the profile as an edit with a null
     * image, which gives state 6 or 7. It then asks the adapter to delete <number>/<fileName>
     * under a fixed bucket path.
     */
    @Override
    public void deleteProfileImage(Profile _profile, final String userNumber, final String fileName) {
        FileUtils.deleteDirectory(new File(StorageFacade.profilePictureDir + userNumber));
        Logger.debug(logTag, "PROF_ILE deleteProfileImage userNumber = " + userNumber
                + " fileName = " + fileName);
        editOrAddProfile(_profile.getFirstName(), _profile.getLastName(), null,  true);
        transferManager.deleteS3Object("whitel/wispapp/wispappprofile", userNumber + "/" + fileName);
    }

    /**
     * Reads from the storage service, not from the in-memory map behind getProfile.
     */
    @Override
    public Profile getStoredProfile(String number) {
        return getStorageService().getProfile(number);
    }

    /**
     * This class calls this when a stored profile already exists.
     */
    public void updateProfile(Profile profile, String number) {
        Logger.info(logTag, "PROF_ILE updateProfile " + number);
        getStorageService().saveProfile(profile, number);
    }

    /**
     * This class calls this when no stored profile exists yet for the number.
     */
    public void saveProfileValues(Profile profile, String number) {
        Logger.info(logTag, "PROF_ILE saveUserProfileValues " + number);
        getStorageService().saveProfileValues(profile, number);
    }

    public List<Profile> getAllProfiles() {
        return getStorageService().getAllProfiles();
    }

    @Override
    public Profile getMyProfile() {
        return getStorageService().getProfile(PhoneUtils.getDisplayName());
    }

    /**
     * Always returns true. It inserts or updates depending on whether a profile is already stored
     * under the own display number.
     */
    @Override
    public boolean saveMyProfile(Profile profile) {
        if (getMyProfile() == null) {
            getStorageService().saveProfileValues(profile, PhoneUtils.getDisplayName());
        } else {
            getStorageService().saveProfile(profile, PhoneUtils.getDisplayName());
        }
        return true;
    }
    
    @Override
    public boolean hasProfileImage(String number, boolean isAvatar) {
        // For example, number "123" with isAvatar true gives profilePictureDir + "123/avatar.png".
        String path = StorageFacade.profilePictureDir + number + "/" + (isAvatar ? "avatar" : "image") + ".png";
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns whether the file existed before, not whether the delete succeeded.
     */
    @Override
    public boolean deleteProfileImageFile(String number, boolean isAvatar) {
        String path = StorageFacade.profilePictureDir + number + "/" + (isAvatar ? "avatar" : "image") + ".png";
        File file = new File(path);
        boolean exists = file.exists();
        if (exists) {
            file.delete();
        }
        return exists;
    }

    /**
     * Skips null contacts, hands every number of each contact to syncNumberProfile together with
     * the contact's ext id, and logs the total time. Each contact's list of numbers must not be
     * null.
     */
    @Override
    public void syncProfilesFromServer(List<ZangiContact> contacts) {
        Logger.debug(logTag, "PROF_ILE profileFromServer ");
        long startTime = System.currentTimeMillis();
        List<String> synchedProfileNumbers = new ArrayList<String>();
        for (ZangiContact mContact : contacts) {
            if (mContact != null) {
                Long contactExtId = mContact.getExtId();
                List<? extends ZangiNumber> contactNumbers = mContact.getNumbers();
                for (ZangiNumber number : contactNumbers) {
                    syncNumberProfile(number, contactExtId);
                }
            }
        }
        Logger.debug(logTag, "PROF_ILE  TIME = " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Numbers that start with "87" are skipped entirely. A number without a server profile has its
     * image folder deleted. For a new profile, the avatar is downloaded unless its img is empty.
     * For a stored profile, the stored state is kept, and the outcome depends on the server img:
     * null deletes the folder if a stored img exists, non-empty downloads unless it equals the
     * stored img, and empty deletes the folder if the stored img is non-empty. For example, stored
     * "a" with server "b" downloads, and stored "a" with server null deletes.
     */
    @Override
    public synchronized void syncNumberProfile(ZangiNumber number, Long contactExtId) {
        String fullNumber = number.getFullNumber();
        if ((fullNumber != null) && (!fullNumber.startsWith("87"))) {
            Logger.debug(logTag, "PROF_ILE  ok = " + fullNumber);
            boolean delete = false;
            boolean download = true;
            Profile profile = number.getProfile();
            if (profile != null) {
                profile.setContExtId(contactExtId);
                Profile storedProfile = getStorageService().getProfile(fullNumber);
                // State 1 (download pending) is kept only for new profiles. A stored profile takes
                // its stored state on the next branch.
                profile.setState(1);
                if (storedProfile == null) {
                    if ((profile.getImg() == null) || (profile.getImg().isEmpty())) {
                        download = false;
                    }
                    getStorageService().saveProfileValues(profile, fullNumber);
                } else {
                    profile.setState(storedProfile.getState());
                    String storedImg = storedProfile.getImg();
                    String imgFromServer = profile.getImg();
                    if (imgFromServer == null) {
                        if (storedImg == null) {
                            download = false;
                        } else {
                            delete = true;
                            download = false;
                        }
                    } else if ((storedImg != null) || imgFromServer.isEmpty()) {
                        if (!imgFromServer.isEmpty()) {
                            if (imgFromServer.equals(storedImg)) {
                                download = false;
                            }
                        } else {
                            if ((storedImg != null) && (!storedImg.isEmpty())) {
                                download = false;
                                delete = true;
                            } else {
                                download = false;
                                delete = false;
                            }
                        }
                    }
                    if (delete) {
                        Logger.debug(logTag, "PROF_ILE  delete =  " + delete);
                    }
                    getStorageService().saveProfile(profile, fullNumber);
                }
                if (download) {
                    Logger.debug(logTag, "PROF_ILE  downloading  number = " + fullNumber);
                    downloadProfileImage(profile, fullNumber, "avatar");
                } else if (delete) {
                    Logger.debug(logTag, "PROF_ILE  delete  =  number = " + fullNumber);
                    FileUtils.deleteDirectory(new File(StorageFacade.profilePictureDir + fullNumber));

                    // After the folder is deleted, listeners get the now-missing avatar path so
                    // they drop the old picture.
                    notifyProfileUpdated(fullNumber, StorageFacade.profilePictureDir + fullNumber + "/avatar.png");
                }

            } else {
                try {
                    // The count is only logged. The folder is deleted whatever the count is, and
                    // any exception is caught and logged with the contact ext id.
                    int result = getStorageService().getProfileCount(fullNumber);
                    FileUtils.deleteDirectory(new File(StorageFacade.profilePictureDir + fullNumber));
                    Logger.debug(logTag, "PROF_ILE  deleteProfileById IF_EXIST = " + fullNumber + " result = " + result);
                } catch (Exception ex) {
                    Logger.debug(logTag, "PROF_ILE  profileFromServer ex = " + contactExtId.toString());
                }
            }
        }

    }

    /**
     * A null profile falls back to the bare number.
     */
    public static String getDisplayName(Profile profile, String number) {
        return (profile != null) ? buildDisplayName(profile, number) : number;
    }

    /**
     * Joins first and last name with a space, falls back to whichever one is set, and returns the
     * number when the result contains only spaces. Spaces are stripped only for that test, and the
     * returned string keeps them. For example, "Ann" and "Lee" give "Ann Lee", "" and "Lee" give
     * "Lee", and null and null give the number.
     */
    public static String buildDisplayName(Profile profile, String number) {
        String firstName = profile.getFirstName();
        String lastName = profile.getLastName();
        if ((firstName == null) || firstName.isEmpty()) {
            firstName = "";
        }
        if ((lastName == null) || lastName.isEmpty()) {
            lastName = firstName;
        } else if (!firstName.isEmpty()) {
            lastName = firstName + " " + lastName;
        }
        String result = lastName.replaceAll(" ", "");
        return result.isEmpty() ? number : lastName;
    }

    @Override
    public boolean start() {
        // Repeat calls while started do nothing. Calling stop() and then start() while the old
        // thread is still sleeping sets the flag again but makes no new thread, and the sleeping
        // thread then does the pass.
        if (!started) {
            Logger.info(logTag, "PROF_ILE  !!!!!Start");
            started = true;
            if (serviceThread == null || !serviceThread.isAlive()) {
                serviceThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt only cuts the delay short. The pass still runs if
                            // started is set.
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!started) {
                            Logger.debug(logTag, "PROF_ILE profile service is not started");
                        } else {
                            // Resume the pending work of every stored profile by its saved state
                            List<Profile> profiles = getAllProfiles();
                            if (profiles != null) {
                                for (Profile mProfile : profiles) {
                                    // started is checked before each profile, so stop() ends the
                                    // pass at the next profile.
                                    if (started) {
                                        int state = mProfile.getState();
                                        // States 2, 5, 7 and any others need no work here. State 1
                                        // is downloaded only when the profile has an img. State 3
                                        // uploads the staged temp/image.png again. State 6
                                        // resubmits with a null image as an edit.
                                        switch (state) {
                                            case 0:
                                                fetchUserProfileFromServer(mProfile.getNumber());
                                                break;
                                            case 1:
                                                String img = mProfile.getImg();
                                                if (img != null && !img.isEmpty()) {
                                                    downloadProfileImage(mProfile, mProfile.getNumber(), "avatar");
                                                }
                                                break;
                                            case 3:
                                                uploadProfileImage(mProfile, StorageFacade.profilePictureDir + "temp/image.png", mProfile.getNumber(), "image");
                                                break;
                                            case 4:
                                                editOrAddProfile(mProfile.getFirstName(), mProfile.getLastName(), mProfile.getImg(), false);
                                                break;
                                            case 6:
                                                editOrAddProfile(mProfile.getFirstName(), mProfile.getLastName(), null, true);
                                                break;

                                            default:
                                                break;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
                // Minimum priority keeps this catch-up pass from competing with foreground work.
                serviceThread.setPriority(Thread.MIN_PRIORITY);
                serviceThread.start();
            }
        }
        return true;
    }
    

    /**
     * Only clears the flag. It does not interrupt the thread and does not cancel queued executor
     * tasks or running transfers.
     */
    @Override
    public boolean stop() {
        Logger.info(logTag, "PROF_ILE  Stop");
        started = false;
        return true;
    }
}
