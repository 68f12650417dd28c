package no.fenlazo.tts.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensWithItsControls() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertNotNull(activity._homepageSpinner.getAdapter());
        assertEquals("Forsiden", activity._homepageSpinner.getSelectedItem());
        assertEquals("22:00", ((TextView) activity.findViewById(R.id.settings_quiet_hours_start_textview)).getText().toString());
        assertNotNull(activity._quietHoursEnabledCheckBox);
        assertNotNull(activity.findViewById(R.id.settings_sms_row));
    }
}
