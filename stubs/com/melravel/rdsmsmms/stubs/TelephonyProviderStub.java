/*
 * Turns each uri into a table plus column conditions through Target, and applies them to in-memory
 * SQLite tables for query, insert, update and delete. mms-sms threadID queries find or create
 * canonical address rows and a thread row for the recipients.
 */
package com.melravel.rdsmsmms.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for Android's telephony provider (content://sms, content://mms, content://mms-sms),
 * which is part of a phone and not of Robolectric. It keeps sms, pdu (mms), part, addr, threads
 * and canonical_addresses in an in-memory SQLite database and serves the uris the app and
 * android-smsmms use. Tests register it for "sms;mms;mms-sms".
 */
public class TelephonyProviderStub extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("inbox", "sent", "draft", "outbox");
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " date INTEGER DEFAULT 0, date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " type INTEGER, status INTEGER, subject TEXT, body TEXT, protocol INTEGER, service_center TEXT,"
                + " sub_id INTEGER)");
        mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER DEFAULT 0,"
                + " date_sent INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " text_only INTEGER, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER,"
                + " m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER,"
                + " resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
                + " locked INTEGER, sub_id INTEGER, creator TEXT)");
        mDb.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, name TEXT,"
                + " chset INTEGER, fn TEXT, cd TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT,"
                + " text TEXT)");
        mDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, recipient_ids TEXT)");
        mDb.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        return true;
    }

    /** The table a uri names, with the conditions its path adds, e.g. mms/7/part is part where mid=7. */
    private static class Target {
        String mTable;
        final ContentValues mFixed = new ContentValues();
        String mWhere = "1";
        final List<String> mArgs = new ArrayList<>();

        Target(Uri uri) {
            List<String> segments = uri.getPathSegments();
            if (uri.getAuthority().equals("mms-sms")) {
                mTable = segments.get(0).equals("canonical-addresses") ? "canonical_addresses" : "threads";
                return;
            }
            mTable = uri.getAuthority().equals("sms") ? "sms" : "pdu";
            String id = null;
            for (String s : segments) {
                // content://mms/drafts is the mms drafts box, content://sms/draft the sms one
                String box = s.equals("drafts") ? "draft" : s;
                if (BOXES.contains(box)) {
                    add(mTable.equals("sms") ? "type" : "msg_box", String.valueOf(BOXES.indexOf(box) + 1));
                } else if (s.equals("part") || s.equals("addr")) {
                    mTable = s;
                    if (id != null) {
                        add(s.equals("part") ? "mid" : "msg_id", id);
                    }
                    id = null;
                } else {
                    id = s;
                }
            }
            if (id != null) {
                add("_id", id);
            }
        }

        private void add(String column, String value) {
            mWhere += " AND " + column + "=?";
            mArgs.add(value);
            mFixed.put(column, value);
        }

        String where(String selection) {
            return selection == null ? mWhere : mWhere + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<>(mArgs);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            return mDb.rawQuery("SELECT _id FROM threads WHERE _id=?",
                    new String[] {String.valueOf(getOrCreateThread(uri.getQueryParameters("recipient")))});
        }
        Target t = new Target(uri);
        return mDb.query(t.mTable, projection, t.where(selection), t.args(selectionArgs), null, null, sortOrder);
    }

    /** The thread of these recipients, made with their canonical addresses when there is none. */
    private long getOrCreateThread(List<String> recipients) {
        StringBuilder ids = new StringBuilder();
        for (String address : recipients) {
            ids.append(ids.length() > 0 ? " " : "")
                    .append(getOrInsert("canonical_addresses", "address", address));
        }
        return getOrInsert("threads", "recipient_ids", ids.toString());
    }

    private long getOrInsert(String table, String column, String value) {
        try (Cursor c = mDb.query(table, new String[] {"_id"}, column + "=?", new String[] {value}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        return mDb.insertOrThrow(table, null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = new Target(uri);
        ContentValues row = new ContentValues(t.mFixed);
        row.remove("_id");
        row.putAll(values);
        long id = mDb.insertOrThrow(t.mTable, null, row);
        boolean ofMms = t.mTable.equals("part") || t.mTable.equals("addr");
        return Uri.parse((ofMms ? "content://mms/" + t.mTable : "content://" + uri.getAuthority()) + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        return mDb.update(t.mTable, values, t.where(selection), t.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri);
        return mDb.delete(t.mTable, t.where(selection), t.args(selectionArgs));
    }

    /** The data of content://mms/part/<id>, kept in a file per part. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The part data lives in a cache file named part<id>, whereas Android's MMS provider opens
        // the file at the path stored in the part row's _data column.
        File file = new File(getContext().getCacheDir(), "part" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's SMS and MMS providers return MIME types for their
        // uris.
        return null;
    }
}
