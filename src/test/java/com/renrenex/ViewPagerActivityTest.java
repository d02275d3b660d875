package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void launchShowsSixSlidesAndIndicatorFollowsPage() throws Exception {
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.renrenex");
        ViewPagerActivity activity = (ViewPagerActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        RadioGroup indicator = activity.findViewById(R.id.slide_radio_group);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(R.id.radio1, indicator.getCheckedRadioButtonId());
        TextView helpLine = pager.getChildAt(0).findViewById(R.id.helpline);
        assertEquals("Send message anonymously to any phone number", helpLine.getText().toString());
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.help_image)).getDrawable());

        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.radio4, indicator.getCheckedRadioButtonId());

        activity.findViewById(R.id.radio6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, pager.getCurrentItem());
    }

    @Test
    public void aDeniedPermissionIsAskedAgainOnlyThroughTheDialog() {
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        activity.findViewById(R.id.signupButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void signedInUserIsRoutedBackToTheSlidesHomeOrToAGroup() {
        ExtraClass.storeStringPref("stat", "login", TestSupport.app(), 0);
        Intent help = new Intent().putExtra("notificationtype", "helpintro");
        ViewPagerActivity slides = Robolectric.buildActivity(ViewPagerActivity.class, help).setup().get();
        assertNull(shadowOf(slides).getNextStartedActivity());
        assertEquals(6, ((ViewPager) slides.findViewById(R.id.container)).getAdapter().getCount());

        ViewPagerActivity home = Robolectric.buildActivity(ViewPagerActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());

        Intent group = new Intent().putExtra("notificationtype", "group").putExtra("chatkey", "91_1");
        Intent chat = shadowOf(Robolectric.buildActivity(ViewPagerActivity.class, group).create().get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("91_1", chat.getStringExtra("groupid"));
    }
}
