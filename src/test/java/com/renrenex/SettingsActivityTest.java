package com.renrenex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void nameChecksEachShowTheirError() throws Exception {
        TestSupport.signedInApp(TestSupport.newNumber(), "", "verified");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.fullname);
        View save = activity.findViewById(R.id.saveSettings);
        String[] cases = {"", "Enter full name", new String(new char[61]).replace('\0', 'a'), "Character limit 60",
                "Asha_Rao", "Enter alphabets only", "Asha 2", "Enter alphabets only"};
        for (int i = 0; i < cases.length; i += 2) {
            name.setText(cases[i]);
            name.setError(null);
            save.performClick();
            assertEquals(cases[i], cases[i + 1], String.valueOf(name.getError()));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.uploadProgress).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void pickedPhotoIsCroppedAndUploaded() throws Exception {
        String id = TestSupport.newNumber();
        TestSupport.signedInApp(id, "", "verified");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.profilePhoto).performClick();

        Intent crop = shadowOf(activity).getNextStartedActivity();
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        cropper.receiveResult(cropper.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(activity).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        ((EditText) activity.findViewById(R.id.fullname)).setText("Asha Rao");
        activity.findViewById(R.id.saveSettings).performClick();

        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 15000);
        assertNotEquals("", ExtraClass.getStringPref("dp", TestSupport.app(), 0));
        HttpURLConnection served = (HttpURLConnection) new URL("http://server.example/app/ftp/bigpic.php?id=" + id).openConnection();
        assertEquals(200, served.getResponseCode());
        served.disconnect();
    }
}
