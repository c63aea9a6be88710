package com.melravel.rdsmsmms;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, its host here, and prints what the screen shows once the
 * service has reported its first status. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPc service = new TestPc(shadowOf(activity.getApplication()).getNextStartedService());
        TextView status = activity.findViewById(R.id.txtSocketStatus);
        TestPc.waitFor(() -> status.getText().length() > 0);
        System.out.println("MainActivity shows: " + status.getText());
        service.stop();
    }
}
