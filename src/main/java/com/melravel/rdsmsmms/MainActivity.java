/*
 * Sets up the screen, registers a receiver for the broadcasts of BTAndroidPcService, asks for
 * phone and messaging permissions, and starts the service. Static fields give other code the
 * application context and the current activity. The activity reference is set in onCreate and
 * cleared in onDestroy, so getMainActivity returns null once the activity is destroyed. Status
 * broadcasts replace the text of one view, while debug and update messages are each appended as a
 * new view.
 */
package com.melravel.rdsmsmms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melravel.rdsmsmms.databinding.ActivityMainBinding;
import com.melravel.rdsmsmms.sms.util.SmsUtil;
import com.melravel.rdsmsmms.updatechecker.UpdateInformation;

/**
 * Shows the status lines that BTAndroidPcService broadcasts, and starts the service.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Requested together in onCreate with request code 0.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH};

    private static Context mContext;
    private static MainActivity mMainActivity;

    private ActivityMainBinding mBinding;

    /**
     * Uses the key to pick the target: a status value replaces the socket status text, debug text
     * is appended as a new line, and any other key is ignored.
     */
    private final BroadcastReceiver mReceiverFromService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra(BTAndroidPcService.ACTION_GENERAL_KEY);
            String val = intent.getStringExtra(BTAndroidPcService.ACTION_GENERAL_VAL);
            if (BTAndroidPcService.MSG_BT_STATUS.equals(key)) {
                mBinding.txtSocketStatus.setText(val);
            } else if (BTAndroidPcService.MSG_DEBUG.equals(key)) {
                showMessage(val);
            }
        }
    };

    public static Context getContext() {
        return mContext;
    }

    public static MainActivity getMainActivity() {
        return mMainActivity;
    }

    /**
     * Lets other code replace the shared context; onCreate sets it to the application context
     * again.
     */
    public static void updateContext(Context context) {
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before the receiver is registered, because incoming broadcasts
        // write into it.
        mBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        mContext = getApplicationContext();
        mMainActivity = this;

        registerReceiver(mReceiverFromService, new IntentFilter(BTAndroidPcService.ACTION_GENERAL_FROM_BT_SERVICE));
        ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        SmsUtil.openChangeDefaultSmsSetting(this);
        new BTProcessMainClass().launchService(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiverFromService);
        // Cleared so that callers of getMainActivity do not reach a destroyed activity; mContext
        // keeps the application context.
        mMainActivity = null;
        super.onDestroy();
    }

    public void notifyUpdateReady(UpdateInformation updateInformation) {
        showMessage(getString(R.string.update_ready, updateInformation.getLatestVersion(), updateInformation.getReleaseNotes()));
    }

    public void notifyUpdateDownloaded(UpdateInformation updateInformation) {
        showMessage(getString(R.string.update_downloaded, updateInformation.getLatestVersion()));
    }

    /**
     * Each call adds a new TextView, so messages accumulate in mainLayout.
     */
    private void showMessage(String message) {
        TextView textView = new TextView(this);
        textView.setText(message);
        mBinding.mainLayout.addView(textView);
    }
}
