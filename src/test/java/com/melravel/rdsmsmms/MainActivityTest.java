/*
 * Starts MainActivity under Robolectric and checks that it asks for BTAndroidPcService. Once
 * TestPc runs that service, the activity must show the waiting-for-PC status and the service must
 * post a foreground notification. Separately, it inflates the three generated view bindings to
 * check that each layout still contains a view the code looks up.
 */
package com.melravel.rdsmsmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.melravel.rdsmsmms.databinding.ActivityCallBinding;
import com.melravel.rdsmsmms.databinding.ActivityDialerBinding;
import com.melravel.rdsmsmms.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheServiceAndShowsItsStatus() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records the start request, so the recorded intent is handed to TestPc
        // to actually run the service.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BTAndroidPcService.class.getName(), started.getComponent().getClassName());

        TestPc pc = new TestPc(started);
        try {
            TextView status = activity.findViewById(R.id.txtSocketStatus);
            String waiting = activity.getString(R.string.wait_for_socket_accept);
            // The status text is set by the service on its own schedule, so it is polled for
            // instead of read once.
            assertTrue(TestPc.waitFor(() -> waiting.equals(status.getText().toString())));
            assertNotNull(shadowOf(pc.service).getLastForegroundNotification());
        } finally {
            // Stopping in finally keeps a running service from leaking into later tests when an
            // assertion fails.
            pc.stop();
        }
    }

    @Test
    public void bindingsInflateTheirLayouts() {
        // Gives the inflater the app theme, so that theme attributes used by the layouts can
        // resolve outside an activity.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        assertNotNull(ActivityMainBinding.inflate(inflater).txtSocketStatus);
        assertNotNull(ActivityCallBinding.inflate(inflater).hangup);
        assertNotNull(ActivityDialerBinding.inflate(inflater).phoneNumberInput);
    }
}
