package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.analytics.Analytics;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceFotaBlock;
import com.velnenor.smartconnect.hostapp.protocol.ResourceFotaFirmwareInfo;
import com.velnenor.smartconnect.hostapp.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends firmware files to the accessory as blocks of at most 65536 bytes. Each block is recorded
 * in the FotaBlock table by fileId and blockNbr, so a block that is already recorded or pending is
 * not sent again. The row with fileId -1 holds the cid of the firmware info message.
 */
public class FotaSyncManager extends SyncManager {

    /**
     * Marks the single firmware info row. Its blockNbr is a placeholder, so lookups use fileId
     * alone.
     */
    private static final int FOTA_REQUEST_MAGIC_FILE_ID = -1;
    private static final int FOTA_BOOTLOADER_FILE_ID = 0;
    private static final int FOTA_ASW_FILE_ID = 1;
    private static final int FOTA_FS_FILE_ID = 2;

    private final Handler mHandler;

    public FotaSyncManager(Context ctx, CommunicationManager communicationManager, CidProvider cidProvider,
            MessageIdProvider msgIdProvider) {
        super (ctx, communicationManager, cidProvider, msgIdProvider);
        // One looper thread runs, in posting order, every file sync, every resetFota and every
        // runnable from postRunnable.
        HandlerThread handlerThread = new HandlerThread("FotaSyncHandlerThread");
        handlerThread.setPriority(Thread.NORM_PRIORITY);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Runs on the caller's thread, unlike resetFota. Tasks that are queued but not started are
     * dropped; a task already running on the handler thread is not stopped.
     */
    @Override
    public void reset() {
        // Clear all fota related data, both in db
        mContentResolver.delete(SyncData.FotaBlock.URI, null, null);
        // and pending operations.
        mPendingOperations.clear();
        // Remove pending runnable tasks if any
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads firmware files on the handler thread and sends them in blocks to the accessory.
     *
     * @param listener - {@link SyncListener} will be notified once when all fota files have been
     *            successfully transferred to the accessory.
     */
    public void syncFotaFiles(final int bootloader, final int asw, final int fileSystem,
            final SyncListener listener) {
        // Files are read and queued off the caller's thread, in the order bootloader, asw, file
        // system.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                SyncListenerInfo syncListenerInfo = new SyncListenerInfo(listener);
                addSyncListenerInfo(syncListenerInfo);
                byte[] fwData = readRawResource(mContext, bootloader);
                syncFotaFile(fwData, FOTA_BOOTLOADER_FILE_ID, syncListenerInfo);
                fwData = readRawResource(mContext, asw);
                syncFotaFile(fwData, FOTA_ASW_FILE_ID, syncListenerInfo);
                fwData = readRawResource(mContext, fileSystem);
                syncFotaFile(fwData, FOTA_FS_FILE_ID, syncListenerInfo);
                // Called only after all three files have added their block counts, so the listener
                // cannot complete after just the first file.
                syncListenerInfo.setAllMessagesAdded();
            }
        });
    }

    private void syncFotaFile(byte[] data, int fileId, SyncListenerInfo syncListenerInfo) {
        if (data == null || data.length == 0) {
            // Nothing to sync.
            return;
        }

        // Ceiling division. For example, 150000 bytes gives 2 full blocks plus one block of 18928
        // bytes, so 3 blocks.
        int numOfBlocks = data.length / ResourceFotaBlock.MAX_DATA_SIZE;
        if (data.length % ResourceFotaBlock.MAX_DATA_SIZE != 0) {
            numOfBlocks++;
        }

        if (syncListenerInfo != null) {
            // The required count grows by every block. insertFotaBlock adds an id only for blocks
            // that still have a message id; blocks found in the database with no pending operation
            // have none.
            syncListenerInfo.setRequiredMessagesCount(syncListenerInfo.getRequiredMessagesCount()
                    + numOfBlocks);
        }
        for (int i = 0; i < numOfBlocks; i++) {
            int offset = i * ResourceFotaBlock.MAX_DATA_SIZE;
            int length = ResourceFotaBlock.MAX_DATA_SIZE;
            if (i == numOfBlocks - 1) {
                // The last block takes the remainder. For 131072 bytes this is a full 65536, not
                // 0.
                length = data.length - offset;
            }
            // The block number is its index within the file. A later run with the same file and
            // index reuses the recorded block instead of sending it again.
            insertFotaBlock(Arrays.copyOfRange(data, offset, offset + length),
                    fileId, i, syncListenerInfo);
        }
    }

    /**
     * Get the cid of the {@link ResourceFotaFirmwareInfo} from the datatabase.
     *
     * @return fota firmware info id. Or -1 if not found.
     */
    public int getFotaFirmwareInfoCid() {
        // Looks only in the database, not in pending operations.
        return getFotaFirmwareInfoCid(false);
    }

    /**
     * Get the cid of the {@link ResourceFotaFirmwareInfo} from the datatabase.
     *
     * @param checkPendingOperations
     *            whether to also look in the pending operations when it can not be found
     *            in the database.
     * @return fota firmware info id. Or -1 if not found.
     */
    private int getFotaFirmwareInfoCid(boolean checkPendingOperations) {
        int id = -1;

        final String selection = "fileId=?";
        final String[] selectionArgs = new String[] {
                Integer.toString(FOTA_REQUEST_MAGIC_FILE_ID)
        };

        Cursor cursor = mContentResolver
                .query(SyncData.FotaBlock.URI, null, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // With more than one matching row, only the first is used.
                id = cursor.getInt(cursor.getColumnIndexOrThrow("cid"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (-1 == id && checkPendingOperations) {
            // FotaBlock has not yet been inserted into database, check pending operations.
            for (Map.Entry<Integer, ArrayList<ContentProviderOperation>> operationSet : mPendingOperations
                    .entrySet()) {
                List<ContentProviderOperation> operations = operationSet.getValue();
                for (ContentProviderOperation operation : operations) {
                    if (operation.getUri().equals(SyncData.FotaBlock.URI)) {
                        // The operations built in this class hold plain values with no
                        // back-references, so no earlier results are supplied. Operations without
                        // values are skipped.
                        ContentValues values = operation.resolveValueBackReferences(null, 0);
                        if (values == null) {
                            continue;
                        }

                        Integer fileId = values.getAsInteger("fileId");
                        if (fileId == null || fileId != FOTA_REQUEST_MAGIC_FILE_ID) {
                            continue;
                        }

                        // The first pending firmware info insert found wins.
                        id = values.getAsInteger("cid");
                        return id;
                    }
                }
            }
        }

        return id;
    }

    /**
     * Send {@link ResourceFotaFirmwareInfo}. If a message has already been sent
     * to the accessory, the listener is notified directly and a new message will
     * not be sent. Otherwise a new message will be sent.
     *
     * @param listener - {@link SyncListener} that will be called when the message has been
     *            synced.
     * @return a cid for FotaFirmwareInfo
     */
    public int sendFotaFirmwareInfo(SyncListener listener) {
        if (Dbg.v()) {
            Dbg.v("sendFotaFirmwareInfo()");
        }

        // Pending operations are checked as well, so a second call made before the insert is
        // applied does not create a second firmware info record.
        int fotaFirmwareInfoId = getFotaFirmwareInfoCid(true);
        if (-1 != fotaFirmwareInfoId) {
            if (Dbg.v()) {
                Dbg.v("Fota firmware info already sent as CID "
                        + fotaFirmwareInfoId + "! Not resending!");
            }
            if (listener != null) {
                // Also reached when the cid exists only in a pending operation.
                listener.onSynced();
            }
        } else {
            fotaFirmwareInfoId = getNewCid();
            // No available firmwareInfo is available, create and save one
            int[] bootloaderBlocksIds = getFotaFileBlockCids(FOTA_BOOTLOADER_FILE_ID);
            int[] aswBlocksIds = getFotaFileBlockCids(FOTA_ASW_FILE_ID);
            int[] fsBlocksIds = getFotaFileBlockCids(FOTA_FS_FILE_ID);

            int fotaFirmwareInfoMessageId = getNewMessageId();
            ResourceFotaFirmwareInfo fwInfo = new ResourceFotaFirmwareInfo(fotaFirmwareInfoId,
                    fotaFirmwareInfoMessageId);
            fwInfo.setBlockCids(bootloaderBlocksIds, aswBlocksIds, fsBlocksIds);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation.Builder operation = ContentProviderOperation
                    .newInsert(SyncData.FotaBlock.URI);

            ContentValues values = new ContentValues();
            values.put("cid", fotaFirmwareInfoId);
            values.put("fileId", FOTA_REQUEST_MAGIC_FILE_ID);
            values.put("blockNbr", 0); // dummy number.

            operations.add(operation.withValues(values).build());

            // Pending operations are stored under the message id. Cid lookups scan these lists
            // until the insert reaches the database.
            addOperations(fotaFirmwareInfoMessageId, operations);
            if (listener != null) {
                SyncListenerInfo listenerInfo = new SyncManager.SyncListenerInfo(listener);
                listenerInfo.addId(fotaFirmwareInfoMessageId);
                listenerInfo.setAllMessagesAdded();
                addSyncListenerInfo(listenerInfo);
            }
            sendFotaMessages(fwInfo);
            if (Dbg.v()) {
                Dbg.v("sendFotaFirmwareInfo returning with cid: " + fotaFirmwareInfoId);
            }
        }
        return fotaFirmwareInfoId;
    }

    private int[] getFotaFileBlockCids(int fileId) {
        ArrayList<Integer> blockIds = new ArrayList<Integer>();

        final String selection = "fileId=?";
        final String[] selectionArgs = new String[] {
                Integer.toString(fileId)
        };

        // Ascending block number, so each array position follows the block order within the file.
        final String sortOrder = "blockNbr ASC";

        Cursor cursor = mContentResolver.query(SyncData.FotaBlock.URI, null, selection,
                selectionArgs, sortOrder);

        try {
            while (cursor != null && cursor.moveToNext()) {
                int id;
                int columnIndex = cursor.getColumnIndexOrThrow("cid");
                id = cursor.getInt(columnIndex);

                blockIds.add(id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Construct array to return.
        int[] fotaFileBlocks = new int[blockIds.size()];
        int index = 0;
        for (int blockId : blockIds) {
            fotaFileBlocks[index] = blockId;
            index++;
        }
        return fotaFileBlocks;
    }

    /**
     * Insert data into a {@link ResourceFotaBlock}.
     *
     * @param block
     *            Block of data in a fota file. Note: minimum data length is 1
     *            byte; max data length is 65536 bytes.
     * @param fileIndex
     *            Fota file index.
     * @param blockNumber
     *            Index of block within current fota file.
     * @param syncListenerInfo
     *            Listens to the block's message id, if it has one. May be null.
     * @return messageId of the inserted message. If the block was already sent, the message id
     *         of its pending operation, or -1 if it has been acked. -1 for invalid data.
     */
    private int insertFotaBlock(byte[] block, int fileIndex, int blockNumber,
            SyncListenerInfo syncListenerInfo) {
        // -1 is also returned for an empty block, a null block or a block over 65536 bytes, and in
        // that case nothing is sent.
        int messageId = -1;
        if (block == null || block.length == 0 ||
                block.length > ResourceFotaBlock.MAX_DATA_SIZE) {
            return messageId;
        }

        int cid = getFotaBlockCid(fileIndex, blockNumber);
        if (-1 != cid) {
            // -1 here means no pending operation holds this cid, so the block exists only in the
            // database.
            messageId = getFotaBlockMessageId(cid);
            if (Dbg.v()) {
                Dbg.v("Fota block already sent as CID "
                        + cid + (-1 == messageId
                        ? " (acked)" : " (not acked)") + "! Not resending!");
            }
            if (-1 != messageId && syncListenerInfo != null) {
                syncListenerInfo.addId(messageId);
            }
        } else {
            messageId = getNewMessageId();
            ArrayList<ContentProviderOperation> operations
                    = new ArrayList<ContentProviderOperation>();

            cid = getNewCid();
            ResourceFotaBlock fotaBlockMessage = new ResourceFotaBlock(cid, messageId);
            fotaBlockMessage.setData(block);

            ContentProviderOperation.Builder operation
                    = ContentProviderOperation.newInsert(SyncData.FotaBlock.URI);
            ContentValues values = new ContentValues();

            values.put("cid", cid);
            values.put("fileId", fileIndex);
            values.put("blockNbr", blockNumber);

            operations.add(operation.withValues(values).build());

            // The insert is stored before sending, so later duplicate checks already see this
            // block.
            addOperations(messageId, operations);

            if (Dbg.d()) {
                Dbg.d(StringUtil.format("Sending fota block message. id: %d, cid: %d, file: %d, number: %d",
                        messageId, cid, fileIndex, blockNumber));
                Dbg.d("URI: " + SyncData.FotaBlock.URI);
            }
            // Listened to before it is sent, so an ACK that comes at once finds it.
            if (syncListenerInfo != null) {
                syncListenerInfo.addId(messageId);
            }
            sendFotaMessages(fotaBlockMessage);
        }
        return messageId;
    }

    private int getFotaBlockCid(int fileIndex, int blockNumber) {
        int cid = -1;
        final String selection = "fileId=? AND blockNbr=?";
        final String[] selectionArgs = new String[] {
                Integer.toString(fileIndex), Integer.toString(blockNumber)
        };

        Cursor cursor = mContentResolver.query(SyncData.FotaBlock.URI, null, selection,
                selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // FotaBlock has been inserted into database, return the result.
                int columnIndex = cursor.getColumnIndexOrThrow("cid");
                // Only the first matching row is used.
                cid = cursor.getInt(columnIndex);
            } else {
                // FotaBlock has not yet been inserted into database, check pending operations.
                for (Map.Entry<Integer, ArrayList<ContentProviderOperation>> operationSet : mPendingOperations
                        .entrySet()) {
                    List<ContentProviderOperation> operations = operationSet.getValue();
                    for (ContentProviderOperation operation : operations) {
                        if (operation.getUri().equals(SyncData.FotaBlock.URI)) {
                            ContentValues values = operation.resolveValueBackReferences(null, 0);
                            if (values == null) {
                                continue;
                            }

                            Integer fileId = values.getAsInteger("fileId");
                            Integer blockNbr = values.getAsInteger("blockNbr");
                            if (fileId == null || fileId != fileIndex
                                    || blockNbr == null || blockNbr != blockNumber) {
                                continue;
                            }

                            cid = values.getAsInteger("cid");
                            // Returning here still closes the cursor in the finally block.
                            return cid;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cid;
    }

    private int getFotaBlockMessageId(int cid) {
        int messageId = -1;

        for (Map.Entry<Integer, ArrayList<ContentProviderOperation>> operationSet : mPendingOperations
                .entrySet()) {
            List<ContentProviderOperation> operations = operationSet.getValue();
            for (ContentProviderOperation operation : operations) {
                if (operation.getUri().equals(SyncData.FotaBlock.URI)) {
                    ContentValues values = operation.resolveValueBackReferences(null, 0);
                    if (values == null) {
                        continue;
                    }

                    Integer fotaBlockCid = values.getAsInteger("cid");
                    if (fotaBlockCid == null || fotaBlockCid != cid) {
                        continue;
                    }

                    // The map key is the message id that owns the operation.
                    messageId = operationSet.getKey();
                    return messageId;
                }
            }
        }

        return messageId;
    }

    /**
     * Returns null if reading fails, and syncFotaFile then skips the file. An unknown resource id
     * throws from openRawResource, outside the try.
     */
    private byte[] readRawResource(Context context, int rawresourceId) {

        InputStream inputStream = context.getResources().openRawResource(rawresourceId);

        byte[] fwData = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        byte[] buffer = new byte[4096];

        try {

            int numberBytesRead = inputStream.read(buffer);
            while (numberBytesRead != -1) {
                dos.write(buffer, 0, numberBytesRead);
                numberBytesRead = inputStream.read(buffer);
            }

            // Assigned only after the stream reaches end of stream, so a read that fails partway
            // returns null, not partial data.
            fwData = baos.toByteArray();

        } catch (IOException e) {
            Analytics.getInstance().sendCaughtException(e);
            if (Dbg.e()) {
                Dbg.e("Failed to read firmware! " + e);
            }
        } finally {
            // Cleaning up all streams
            try {
                if (dos != null)
                {
                    dos.close();
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Failed to close output stream! " + e);
                }
            }

            try {
                if (baos != null)
                {
                    baos.close();
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Failed to close output stream! " + e);
                }
            }

            try {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            } catch (IOException e) {
                Analytics.getInstance().sendCaughtException(e);
                if (Dbg.e()) {
                    Dbg.e("Failed to close input stream! " + e);
                }
            }
        }

        return fwData;
    }

    public void sendFotaMessages(CostanzaMessage... messages) {
        mCostanzaMessageSender.sendFotaMessages(messages);
    }

    public void sendFotaProgressMessage(CostanzaMessage message) {
        mCostanzaMessageSender.sendFotaProgress(message);
    }

    /**
     * Delete all data attributed to current fota agent.
     *
     * @param listener The listener to notify on completion, or null if no callback is desired
     */
    public void resetFota(final ResetListener listener) {

        // Queued behind any sync already posted. Pending fota operations are dropped before the
        // table is cleared.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clear all fota operations in pending operations queue.
                clearFotaFromPendingOperations();

                // Clear all fota related data.
                mContentResolver.delete(SyncData.FotaBlock.URI, null, null);
                if (listener != null) {
                    // Called on the fota handler thread.
                    listener.onReset();
                }
            }
        });
    }

    /**
     * Message ids are collected first and removed afterwards, so the map is not changed while its
     * entry set is being iterated. The whole entry is removed, along with any other operations it
     * holds. An id listed twice is harmless.
     */
    public void clearFotaFromPendingOperations() {
        ArrayList<Integer> messageIdsToClear = new ArrayList<Integer>();
        for (Map.Entry<Integer, ArrayList<ContentProviderOperation>> operationSet
                : mPendingOperations.entrySet()) {
            ArrayList<ContentProviderOperation> operations = operationSet.getValue();
            for (ContentProviderOperation operation : operations) {
                if (operation.getUri().equals(SyncData.FotaBlock.URI)) {
                    messageIdsToClear.add(operationSet.getKey());
                }
            }
        }

        for (Integer messageId : messageIdsToClear) {
            mPendingOperations.remove(messageId);
        }
    }

    @Override
    protected void postRunnable(Runnable runnable) {
        // Work that SyncManager hands to postRunnable runs on the same fota thread.
        mHandler.post(runnable);
    }
}
