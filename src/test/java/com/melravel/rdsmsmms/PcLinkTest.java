/*
 * Drives BTAndroidPcService end to end, with TestPc playing the PC on the other side of the
 * Bluetooth socket. Some tests send transactions made of a type, an id, an address, a body and an
 * optional attachment, then check their effects on telephony, audio, tones and the UI status
 * lines. Others fire the system broadcasts for SMS and phone state and check the frames the PC
 * receives, including frames stored while no PC was connected. Because the service works
 * asynchronously, waiting for a status line serves as the point after which earlier effects are
 * asserted. Two shadows record telecom and volume calls that Robolectric would otherwise lose.
 */
package com.melravel.rdsmsmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.melravel.rdsmsmms.log.LogWriter;
import com.melravel.rdsmsmms.log.Logg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Every transaction the service takes from the PC and every event it sends to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLinkTest.RecordingTelecomManager.class, PcLinkTest.RecordingAudioManager.class})
public class PcLinkTest {
    // Prefix that turns a message body into a command for the service itself (LOG, PLAY, DEBUG)
    // instead of text to send.
    private static final String SYSTEM = "\u00A4_SYSTEM_:";
    private final Application mApp = RuntimeEnvironment.getApplication();
    // JUnit makes a new instance for each test, so each test gets its own TestPc; connecting is
    // left to the test, and one test never connects.
    private final TestPc mPc = new TestPc();

    @After
    public void stop() {
        mPc.stop();
    }

    @Test
    public void callTransactionsReachTelephonyAndAudio() throws Exception {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        mPc.connect();
        // A number with the "call" body must start an ACTION_CALL activity for "tel:" plus that
        // number, which is checked below.
        mPc.sendTransaction("call", "1", "+46701234567", "call", null);
        // Without ANSWER_PHONE_CALLS this answer must not reach the telecom manager, which the
        // count of 0 below checks.
        mPc.sendTransaction("call", "2", "", "answer", null);
        mPc.sendTransaction("call", "3", "", "mute", null);
        // Only the status of the last of the three transactions is awaited; the checks after it
        // assume the call and answer sent before it have been handled by then.
        assertTrue(TestPc.waitForStatus(R.string.mute_in_call));
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+46701234567"), call.getData());
        assertEquals("no answer without the permission", 0, RecordingTelecomManager.sAnswered);
        assertTrue(audio.isMicrophoneMute());

        // With the permission granted, the same answer transaction now counts once, giving
        // sAnswered 1.
        shadowOf(mApp).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        mPc.sendTransaction("call", "4", "", "answer", null);
        mPc.sendTransaction("call", "5", "", "speaker on", null);
        assertTrue(TestPc.waitForStatus(R.string.set_speaker_on_in_call));
        assertEquals(1, RecordingTelecomManager.sAnswered);
        assertTrue(audio.isSpeakerphoneOn());

        // Cancel must end the call once, and the unmute and speaker-off transactions must undo the
        // earlier mute and speaker-on.
        mPc.sendTransaction("call", "6", "", "cancel", null);
        mPc.sendTransaction("call", "7", "", "unmute", null);
        mPc.sendTransaction("call", "8", "", "speaker off", null);
        assertTrue(TestPc.waitForStatus(R.string.set_speaker_off_in_call));
        // Only the final status is awaited, so the unmute status is looked for anywhere in the
        // status history.
        assertTrue(TestPc.statusLines().contains(mApp.getString(R.string.unmute_in_call)));
        assertEquals(1, RecordingTelecomManager.sEnded);
        assertFalse(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void settingsChangeTheRingerAndTheVolume() throws Exception {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        mPc.connect();
        // Each ringer change is awaited before its mode is read, because the next transaction
        // would overwrite it.
        mPc.sendTransaction("settings", "1", "", "sound vibrate", null);
        assertTrue(TestPc.waitForStatus(R.string.set_sound_vibrate));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        mPc.sendTransaction("settings", "2", "", "sound off", null);
        assertTrue(TestPc.waitForStatus(R.string.set_sound_silent));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        mPc.sendTransaction("settings", "3", "", "sound normal", null);
        assertTrue(TestPc.waitForStatus(R.string.set_sound_normal));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        mPc.sendTransaction("settings", "4", "", "raise volume", null);
        mPc.sendTransaction("settings", "5", "", "lower volume", null);
        assertTrue(TestPc.waitForStatus(R.string.sound_lower_volume));
        assertTrue(TestPc.statusLines().contains(mApp.getString(R.string.sound_raise_volume)));
        // The recorded list keeps call order, so raise followed by lower must come back in exactly
        // that order.
        assertEquals(List.of(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER), RecordingAudioManager.sAdjustments);
    }

    @Test
    public void systemMessagesSendTheLogPlayTonesAndReachTheUi() throws Exception {
        // the log writer is opened once per process; give this test's app a fresh one
        ReflectionHelpers.setStaticField(Logg.class, "mLogWriter", new LogWriter());
        // A LOG request is answered with a transaction whose field 5 is "SYSTEM", field 7 echoes
        // the request body, field 8 is "bitmap", and field 9 holds a zip of the process log named
        // after the process.
        mPc.connect();
        mPc.sendTransaction("message", "1", "", SYSTEM + "LOG", null);
        List<byte[]> reply = mPc.receiveTransaction();
        assertEquals("SYSTEM", new String(reply.get(5), StandardCharsets.UTF_8));
        assertEquals(SYSTEM + "LOG", new String(reply.get(7), StandardCharsets.UTF_8));
        assertEquals("bitmap", new String(reply.get(8), StandardCharsets.UTF_8));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(reply.get(9)));
        ZipEntry entry = zip.getNextEntry();
        assertEquals(BTAndroidPcService.getProcessName() + ".txt", entry.getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Message is a log request action"));

        mPc.sendTransaction("message", "2", "", SYSTEM + "PLAY 5", null);
        // A PLAY argument that is not a number must play no tone, so only the tone from "PLAY 5"
        // is recorded.
        mPc.sendTransaction("message", "3", "", SYSTEM + "PLAY x", null);
        mPc.sendTransaction("message", "4", "", SYSTEM + "DEBUG reset", null);
        // The DEBUG text reaching the UI is the point after which both PLAY requests are taken as
        // handled.
        assertTrue(TestPc.waitFor(() -> TestPc.uiMessages(BTAndroidPcService.MSG_DEBUG).contains("reset")));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(5, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    public void badFramesAreRejectedAndTheServiceWaitsForThePcAgain() throws Exception {
        mPc.connect();
        // A frame that is not a valid transaction must not break the link: the valid settings
        // transaction after it must still take effect.
        mPc.send("<transaction>", "bogus");
        mPc.sendTransaction("settings", "1", "", "sound vibrate", null);
        assertTrue(TestPc.waitForStatus(R.string.set_sound_vibrate));

        // Sending -1 where the service reads a number makes it report a socket problem, close the
        // socket and wait for the PC again.
        mPc.sendInt(-1);
        assertTrue(TestPc.waitForStatus(R.string.problems_with_socket_connection));
        String waiting = mApp.getString(R.string.wait_for_socket_accept);
        // Passes only once the waiting status appears twice; for example, with lines [waiting,
        // vibrate, problems, waiting], indexOf gives 0 and lastIndexOf gives 3.
        assertTrue(TestPc.waitFor(() -> TestPc.statusLines().lastIndexOf(waiting) > TestPc.statusLines().indexOf(waiting)));
        // The dropped socket is read by reflection from the service and must be closed, not just
        // abandoned.
        BluetoothSocket dropped = ReflectionHelpers.getField(mPc.service, "mSocket");
        assertEquals("CLOSED", ReflectionHelpers.getField(shadowOf(dropped), "state").toString());
    }

    @Test
    public void incomingSmsReachesThePcOnceAndWaitsForIt() throws Exception {
        // No PC is connected yet, so the SMS, sent in two parts, must be stored as a single
        // pending transaction and a failure status shown.
        receiveSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+46701112233", 1, "Hel", "lo");
        assertTrue(TestPc.waitForStatus(R.string.failed_sending_message_to_pc));
        assertEquals(1, storedTransactions().size());
        mPc.connect();
        String first = mPc.receive();
        // The two PDUs "Hel" and "lo" must arrive joined as one body, and with a numeric id.
        assertTrue(first, first.matches("type=message id=\\d+ address=\\+46701112233 body=Hello"));
        // Once the stored transaction has been delivered, its directory must be removed.
        assertTrue(TestPc.waitFor(() -> storedTransactions().isEmpty()));

        // The same SMS again, with the same sender, text and timestamp, must not be forwarded a
        // second time, so the next frame the PC receives is the different SMS that follows it.
        receiveSms(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "+46701112233", 1, "Hel", "lo");
        receiveSms(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+46704445566", 2, "Second");
        assertTrue(mPc.receive().endsWith("address=+46704445566 body=Second"));
    }

    @Test
    public void callEventsReachThePcAndMissedCallsFollowOnConnection() throws Exception {
        // Ringing then idle with no PC connected counts as a missed call. It must fail to reach
        // the PC at first, then be sent as call_missed once the PC connects.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+46709998877");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(TestPc.waitForStatus(R.string.failed_notifying_about_cancelled_call));
        mPc.connect();
        assertEquals("type=call id=0_PC address=+46709998877 body=call_missed", mPc.receive());

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+46701231234");
        // Each call event carries the id 0_PC and the caller's number from the latest ringing
        // state.
        assertEquals("type=call id=0_PC address=+46701231234 body=call", mPc.receive());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("type=call id=0_PC address=+46701231234 body=offhook", mPc.receive());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("type=call id=0_PC address=+46701231234 body=cancel", mPc.receive());

        // a later outgoing call reports no earlier caller
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("type=call id=0_PC address=0 body=cancel", mPc.receive());
    }

    @Test
    public void destroyedServiceReportsItAndIsStartedAgain() {
        // The service started by the application is running and waiting; stopping it must produce
        // the socket-closed status and a new start request for the same service.
        assertTrue(TestPc.waitForStatus(R.string.wait_for_socket_accept));
        mPc.stop();
        assertTrue(TestPc.waitForStatus(R.string.server_socket_closed));
        Intent restarted = shadowOf(mApp).getNextStartedService();
        assertEquals(BTAndroidPcService.class.getName(), restarted.getComponent().getClassName());
    }

    private List<String> storedTransactions() {
        List<String> names = new ArrayList<>();
        // Pending transactions are directories under rd-service whose names end in _PC; other
        // entries are ignored.
        for (File dir : new File(mApp.getExternalFilesDir(null), "rd-service").listFiles()) {
            if (dir.getName().endsWith("_PC")) {
                names.add(dir.getName());
            }
        }
        return names;
    }

    private void phoneState(String state, String number) {
        // The number extra is put even when null, as it is for the states that carry no caller.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** Broadcasts an SMS as the radio does, one PDU per part, and runs the service it starts. */
    private void receiveSms(String action, String from, int second, String... parts) throws Exception {
        // One PDU per text part, all with the same sender and timestamp, so the service sees one
        // multipart message.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = smsDeliverPdu(from, parts[i], second);
        }
        mApp.sendBroadcast(new Intent(action).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // The receiver only asks for a service to start, which Robolectric records; TestPc then
        // runs that service so the SMS gets handled.
        assertTrue(TestPc.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null));
        TestPc.runStartedService();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with a GSM 7-bit text, sent on 2026-12-17 10:20:<second>. */
    static byte[] smsDeliverPdu(String from, String text, int second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading "+", so from must be "+" followed by digits only.
        String digits = from.substring(1);
        // A zero-length SMSC address, then the first octet with the message-type bits set to
        // SMS-DELIVER.
        out.write(0x00);
        out.write(0x04);
        // The sender length counts digits, not octets; 0x91 marks an international number.
        out.write(digits.length());
        out.write(0x91);
        // Digits go in swapped pairs with 0xF filling an odd last digit; for example,
        // "46701112233" starts with 0x64 and ends with 0xF3.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write(high << 4 | digits.charAt(i) - '0');
        }
        // Protocol identifier 0 and data coding scheme 0, the GSM 7-bit default alphabet.
        out.write(0x00);
        out.write(0x00);
        // Each timestamp field is written with its digits swapped, so 26 becomes 6 << 4 | 2, which
        // is 0x62; the last value is a zero time zone.
        for (int value : new int[] {26, 12, 17, 10, 20, second, 0}) {
            out.write(value % 10 << 4 | value / 10);
        }
        // The user data length counts characters, that is septets, not the octets written after
        // it.
        out.write(text.length());
        // Packs each character into 7 bits, low bits first. These plain letters have the same
        // codes in the GSM default alphabet as in ASCII. For example, "Hel" gives 0xC8, 0x32 and,
        // from the leftover 5 bits, 0x1B.
        int bits = 0;
        int buffer = 0;
        for (char c : text.toCharArray()) {
            buffer |= c << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, buffer >>>= 8) {
                out.write(buffer & 0xFF);
            }
        }
        // Flushes the bits still waiting after the last character; write keeps only the low 8
        // bits.
        if (bits > 0) {
            out.write(buffer);
        }
        return out.toByteArray();
    }

    /** Records what the service asks of the telecom system. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecomManager extends ShadowTelecomManager {
        /**
         * Static so that the shadow instances Robolectric creates and the test's assertions read
         * the same counts.
         */
        static int sAnswered;
        static int sEnded;

        @Implementation
        @Override
        protected void acceptRingingCall() {
            sAnswered++;
        }

        @Implementation
        @Override
        public boolean endCall() {
            sEnded++;
            return true;
        }
    }

    /** Records the volume adjustments, which Robolectric's AudioManager ignores. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        /**
         * Static for the same reason as the telecom counters, and kept in call order so that the
         * order of adjustments can be asserted.
         */
        static final List<Integer> sAdjustments = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            sAdjustments.add(direction);
        }
    }
}
