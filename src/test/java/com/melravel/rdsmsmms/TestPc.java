package com.melravel.rdsmsmms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the PC at the other end of the Bluetooth link: starts BTAndroidPcService, connects to
 * its server socket, frames what the PC sends (4-byte big-endian length, then the chunk) and
 * collects the chunks the service sends.
 */
public class TestPc {
    public final ServiceController<BTAndroidPcService> controller;
    public final BTAndroidPcService service;
    private final BlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<>();
    private DataOutputStream mToPhone;
    private boolean mStopped;

    public TestPc(Intent startIntent) {
        controller = Robolectric.buildService(BTAndroidPcService.class, startIntent).create().startCommand(0, 1);
        service = controller.get();
    }

    public TestPc() {
        this(new Intent(RuntimeEnvironment.getApplication(), BTAndroidPcService.class));
    }

    /** Connects as the PC once the service waits in accept. */
    public TestPc connect() throws IOException {
        waitFor(() -> ReflectionHelpers.getField(service, "mServerSocket") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(service, "mServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        mToPhone = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    byte[] chunk = new byte[fromPhone.readInt()];
                    fromPhone.readFully(chunk);
                    mReceived.add(chunk);
                }
            } catch (IOException e) {
                // the link is closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    public void send(byte[] chunk) throws IOException {
        mToPhone.writeInt(chunk.length);
        mToPhone.write(chunk);
        mToPhone.flush();
    }

    /** Sends a bare length prefix, as a PC out of step would. */
    public void sendInt(int value) throws IOException {
        mToPhone.writeInt(value);
        mToPhone.flush();
    }

    public void send(String... chunks) throws IOException {
        for (String chunk : chunks) {
            send(chunk.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends one transaction in the order BTTransactionReceiveRecord expects. */
    public void sendTransaction(String type, String id, String address, String body, byte[] bitmap) throws IOException {
        send("<transaction>", "type", type, "id", id, "address", address, "body", body);
        if (bitmap != null) {
            send("bitmap");
            send(bitmap);
        }
        send("</transaction>");
    }

    /**
     * The chunks of the next transaction the service sends, without the start and end tags.
     * Null when none arrives within ten seconds.
     */
    public List<byte[]> receiveTransaction() throws InterruptedException {
        List<byte[]> chunks = new ArrayList<>();
        byte[] chunk;
        while ((chunk = nextChunk()) != null) {
            String text = new String(chunk, StandardCharsets.UTF_8);
            if (text.equals("</transaction>")) {
                return chunks;
            }
            if (!text.equals("<transaction>")) {
                chunks.add(chunk);
            }
        }
        return null;
    }

    /** The next transaction as text, e.g. "type=call id=0 address=123 body=call". */
    public String receive() throws InterruptedException {
        List<byte[]> chunks = receiveTransaction();
        if (chunks == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < chunks.size(); i += 2) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(new String(chunks.get(i), StandardCharsets.UTF_8)).append('=')
                    .append(new String(chunks.get(i + 1), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private byte[] nextChunk() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] chunk = mReceived.poll(100, TimeUnit.MILLISECONDS);
            if (chunk != null) {
                return chunk;
            }
        }
        return null;
    }

    /** The status lines the service has shown the UI so far, oldest first. */
    public static List<String> statusLines() {
        return uiMessages(BTAndroidPcService.MSG_BT_STATUS);
    }

    /** The values the service has sent the UI under the given key, oldest first. */
    public static List<String> uiMessages(String key) {
        List<String> lines = new ArrayList<>();
        // a copy, since the service's threads add to the list meanwhile
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (key.equals(intent.getStringExtra(BTAndroidPcService.ACTION_GENERAL_KEY))) {
                lines.add(intent.getStringExtra(BTAndroidPcService.ACTION_GENERAL_VAL));
            }
        }
        return lines;
    }

    /** Waits until the service shows a status line that starts with the given string resource. */
    public static boolean waitForStatus(int resId) {
        String line = RuntimeEnvironment.getApplication().getString(resId);
        return waitFor(() -> statusLines().stream().anyMatch(status -> status.startsWith(line)));
    }

    /** Runs the service the app asked the system to start last, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                .create().startCommand(0, 1);
    }

    /** Destroys the service and removes its process-ending exception handler. */
    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        controller.destroy();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
