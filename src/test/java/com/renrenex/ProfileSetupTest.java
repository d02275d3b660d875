/*
 * Completes profile setup for a verified user with no name and follows it to the home screen.
 * Saving the name starts XMPPService and stores the name both in preferences and in the backend
 * profile. Once the service runs and logs in, SettingsActivity opens MainActivity. The app then
 * counts as logged in, and the connection's user is the id's XMPP address.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {

    @Test
    public void savedNameRegistersTheServiceAndOpensHome() throws Exception {
        String id = TestSupport.newNumber();
        TestSupport.signedInApp(id, "", "verified");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fullname)).setText("Asha Rao");
        activity.findViewById(R.id.saveSettings).performClick();

        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> host.peekNextStartedService() != null, 15000);
        assertEquals(XMPPService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        assertEquals("Asha Rao", ExtraClass.getStringPref("name", TestSupport.app(), 0));
        assertEquals("Asha Rao", new JSONObject(TestSupport.post("http://server.example/app/getprofile.php", "id", id)).getString("name"));
        // Robolectric only records a started service, so it is built and started here for the
        // login to happen.
        TestSupport.startService();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 40000);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(ExtraClass.isLoggedIn(TestSupport.app()));
        TestSupport.waitForLogin();
        assertTrue(XMPPService.connection.getUser().toString().startsWith(id + "@im.example"));
    }
}
