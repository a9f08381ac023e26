/*
 * Keeps the blocked-number list in step with the server. Adding or removing numbers first sends a
 * request to the server in the background. Only when the server reply is OK is the local
 * BlockedNumberStore changed, on the main thread. In every case a block broadcast is sent
 * afterwards, so listeners refresh even when the request fails. The other methods read or write
 * the local store directly, without contacting the server.
 */
package com.zalrebex.zangi.core.audio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database2.BlockedNumberStore;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.List;

/**
 * Service that provides the functionality to add contacts to and remove them from the blocked list.
 */
public class BlockNumberService extends BaseService implements com.zalrebex.zangi.core.service.BlockNumberService {
    /**
     * Application context, used both for the store and for sending broadcasts.
     */
    Context appContext = ZangiApplication.getContext();
    BlockedNumberStore blockDao = null;

    /**
     * The constructor is public, so getInstance gives the shared instance, but other instances
     * with their own store can still be built.
     */
    public BlockNumberService() {
        blockDao = new BlockedNumberStore(appContext);
    }

    private static class SingletonHolder {
        private static final BlockNumberService INSTANCE = new BlockNumberService();
    }

    public static BlockNumberService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Remove contact by list of their numbers.
     * @param numbers list of contact's numbers to remove.
     * @param zipCode code used to convert the numbers to ids.
     */
    @Override
    public void removeBlockedNumbers(final List<String> numbers, final String zipCode) {
        // Runs on ZangiApplication's executor instead of AsyncTask's default serial one.
        // doInBackground does the network call; onPostExecute then runs on the main thread. The
        // numbers list is read in both steps, so it must not be changed in between.
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> serviceResult = null;
                try {
                    serviceResult = HttpServiceClient.getInstance().blockContacts(numbers, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if ((result != null) && (result.isOk())) {
                    for (int i = 0, n = numbers.size(); i < n; i++) {
                        ZangiBlockNumber blockedNumber = new ZangiBlockNumber();
                        blockedNumber.setBlockedNumber(numbers.get(i));
                        blockedNumber.setBlockedExField("");
                        // The local key is the number parsed to a long with the zip code, and
                        // deletion uses that same long as a string, so it must match the id used
                        // by addBlockedNumbers.
                        blockedNumber.setId(PhoneUtils.parseDigitsToLong(numbers.get(i), zipCode));
                        removeBlockedNumber(String.valueOf(PhoneUtils.parseDigitsToLong(numbers.get(i), zipCode)));
                        getBlockedNumbers();
                    }
                }
                // Sent whether or not the server call succeeded.
                sendBlockBroadcast();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Add contact by list of their numbers to blocked list.
     * @param numbers list of contact's numbers to add.
     * @param zipCode code used to convert the numbers to ids.
     */
    @Override
    public void addBlockedNumbers(final List<String> numbers, final String zipCode) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> serviceResult = null;
                try {
                    // Same flow as removal, but with the "add" action.
                    serviceResult = HttpServiceClient.getInstance().blockContacts(numbers, "add", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if ((result != null) && (result.isOk())) {
                    for (int i = 0, n = numbers.size(); i < n; i++) {
                        ZangiBlockNumber blockedNumber = new ZangiBlockNumber();
                        blockedNumber.setBlockedNumber(numbers.get(i));
                        blockedNumber.setBlockedExField("");
                        // The id comes from the same parseDigitsToLong conversion used for
                        // removal, so removing a number later finds this row.
                        blockedNumber.setId(PhoneUtils.parseDigitsToLong(numbers.get(i), zipCode));
                        addBlockNumber(blockedNumber);
                    }
                }
                sendBlockBroadcast();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    private void sendBlockBroadcast() {
        // The number extra is always an empty string; receivers only learn that the list changed.
        Intent blockIntent = new Intent("com.zalrebex.wispapp.BLOCK_CONTACT");
        blockIntent.putExtra("com.zalrebex.wispapp.BLOCK_CONTACT_NUMBER", "");
        appContext.sendBroadcast(blockIntent);
    }

    @Override
    public void clearBlockNumbers() {
        blockDao.deleteAll();
    }

    @Override
    public ZangiBlockNumber getBlockNumber(String number) {
        // Looks up a row by id, so the caller must pass the parsed numeric id as a string, not the
        // raw number.
        return blockDao.getById(number);
    }

    public void removeBlockedNumber(String blockedNumber) {
        blockDao.deleteByNumber(blockedNumber);
    }

    @Override
    public void addBlockNumber(ZangiBlockNumber blockedNumber) {
        blockDao.insert(blockedNumber);
    }

    public List<ZangiBlockNumber> getBlockedNumbers() {
        return blockDao.getAll();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
