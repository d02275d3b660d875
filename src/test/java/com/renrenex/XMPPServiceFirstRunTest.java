package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPPServiceFirstRunTest {

    @Test
    public void firstRunRegistersTheAccountAndLogsIn() throws Exception {
        String id = TestSupport.newNumber();
        TestSupport.signedInApp(id, "First", "verified");
        TestSupport.startService();
        TestSupport.waitFor(() -> ExtraClass.getStringPref("stat", TestSupport.app(), 0).equals("login"), 40000);
        assertEquals("done", ExtraClass.getStringPref("auth", TestSupport.app(), 0));
        TestSupport.waitForLogin();
        assertTrue(XMPPService.connection.getUser().toString().startsWith(id + "@im.example"));
    }
}
