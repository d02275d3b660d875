package com.renrenex;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.accountkit.ui.AccountKitActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void typedNumberSignsInAndOpensSettings() throws Exception {
        String number = TestSupport.newNumber();
        List<URI> requests = TestSupport.requests();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, READ_CONTACTS, READ_SMS, WRITE_EXTERNAL_STORAGE);
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        activity.findViewById(R.id.signupButton).performClick();

        Intent login = shadowOf(activity).getNextStartedActivity();
        AccountKitActivity kit = Robolectric.buildActivity(AccountKitActivity.class, login).setup().get();
        kit.countryCodeView.setText("91");
        kit.phoneNumberView.setText(number);
        kit.submitButton.performClick();
        ShadowActivity kitShadow = shadowOf(kit);
        shadowOf(activity).receiveResult(login, kitShadow.getResultCode(), kitShadow.getResultIntent());

        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[https://messenger-backend.example/chat/login.php]", requests.toString());
        String id = "91" + number;
        JSONObject again = new JSONObject(TestSupport.post("http://messenger-backend.example/chat/login.php", "id", id, "countrycode", "91"));
        String[] expected = {"id", id, "stat", "verified", "countrycode", "91", "jid", id, "jpass", again.getString("jpass"), "name", "", "status", ""};
        for (int i = 0; i < expected.length; i += 2)
            assertEquals(expected[i], expected[i + 1], ExtraClass.getStringPref(expected[i], TestSupport.app(), 0));
    }
}
