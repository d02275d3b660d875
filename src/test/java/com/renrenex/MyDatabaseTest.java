/*
 * Checks that a freshly created database stores one inserted contact: the insert returns a
 * positive result and getAllContacts then counts exactly one row.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

    @Test
    public void aFreshInstallKeepsContacts() {
        MyDatabase db = new MyDatabase(TestSupport.app()).open();
        assertTrue(db.insertContact("9111", "Amy", "", "", "", "1", "8") > 0);
        assertEquals(1, db.getAllContacts().getCount());
    }
}
