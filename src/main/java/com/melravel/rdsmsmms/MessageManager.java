package com.melravel.rdsmsmms;

import android.content.Context;

import com.melravel.rdsmsmms.log.Logg;
import com.melravel.rdsmsmms.sms.data.Message;
import com.melravel.rdsmsmms.util.FileUtil;
import com.melravel.rdsmsmms.util.StringsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Remembers which messages were forwarded to the PC, one empty file per message in a folder of
 * the storage directory, so the record outlives a restart of the service.
 */
public class MessageManager {
    private static final String STORAGE_DIRECTORY_NAME = "sent-messages";

    private Context mContext;

    public MessageManager(Context context) {
        mContext = context;
    }

    public String getStorageDirectoryName() {
        return STORAGE_DIRECTORY_NAME;
    }

    /**
     * The message's own id, or its provider row id when it has none.
     */
    public String getMessageId(Message message) {
        if (!StringsUtil.isNullOrEmpty(message.getMessageId())) {
            return message.getMessageId();
        }
        return Long.toString(message.getId());
    }

    public boolean isMessageSent(String id, String address, String body) {
        return getRecordFile(id, address, body).exists();
    }

    public void markMessageAsSent(String id, String address, String body) {
        try {
            getRecordFile(id, address, body).createNewFile();
        } catch (IOException e) {
            Logg.exception(e, "Not able to mark message as sent: " + id);
        }
    }

    private File getRecordFile(String id, String address, String body) {
        String key = id + "\n" + address + "\n" + body;
        File directory = FileUtil.getOrCreateStorageDirectory(mContext, STORAGE_DIRECTORY_NAME);
        return new File(directory, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
