/*
 * Home screen with three swipeable tabs (outgoing, incoming and groups lists) plus a menu to other
 * screens. Each onResume starts XMPPService if it is not running and binds to it, listens for
 * "unique_name" broadcasts, and forces every tab to rebuild. onPause reverses the receiver
 * registration and the binding. The static mBound and TAB_NUMBER fields are public, and tests read
 * mBound to know when a binding is live.
 */
package com.renrenex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only by the mConnection callbacks and cleared on pause, so it is true only between
     * onServiceConnected and the next unbind or disconnect.
     */
    public static boolean mBound = false;
    /**
     * Tracks the visible tab index: 0 is Outgoing, 1 Incoming, 2 Groups, matching getItem and
     * getPageTitle.
     */
    public static int TAB_NUMBER = 0;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView, so any emoji views the layout inflates already find a
        // provider.
        EmojiManager.install(new IosEmojiProvider());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                TAB_NUMBER = position;
            }
        });
        // The page listener fires only on later changes, so the starting page is recorded here
        // once.
        TAB_NUMBER = mViewPager.getCurrentItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExtraClass.APP_STATE = "home";
        // Starting the service as well as binding keeps it running after onPause unbinds; a
        // service that is only bound is destroyed when its last client leaves.
        if (!ExtraClass.isMyServiceRunning(XMPPService.class)) {
            startService(new Intent(this, XMPPService.class));
        }
        bindService(new Intent(this, XMPPService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Registered on the application context, so the unregister in onPause must use the same
        // context. The onResume/onPause pairing keeps exactly one registration at a time.
        getApplicationContext().registerReceiver(listReceiver, new IntentFilter("unique_name"));
        // Because getItemPosition returns POSITION_NONE, this recreates all three fragments, so
        // each list reloads after returning from another screen.
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(listReceiver);
        ExtraClass.APP_STATE = "paused";
        // Unbinds only once onServiceConnected has set mBound, then clears the flag so a later
        // pause does not unbind twice.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_contacts) {
            startActivity(new Intent(this, ContactsActivity.class));
        } else if (id == R.id.action_profile) {
            Intent profileIntent = new Intent(this, AboutActivity.class);
            // The signed-in user's own id with an empty chat key opens AboutActivity in
            // own-profile mode; AboutActivityTest relies on this path.
            profileIntent.putExtra("id", ExtraClass.getMyId(getApplicationContext()));
            profileIntent.putExtra("chatkey", "");
            startActivity(profileIntent);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_help) {
            Intent helpIntent = new Intent(this, ViewPagerActivity.class);
            helpIntent.putExtra("notificationtype", "helpintro");
            startActivity(helpIntent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // the Groups tab's creategroup_header row
    public void createGroup(View view) {
        Intent groupIntent = new Intent(this, SearchActivity.class);
        groupIntent.putExtra("type", "creategroup");
        startActivity(groupIntent);
    }

    // a new message or group: rebuild the lists from the database
    private BroadcastReceiver listReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Supplies a fresh fragment per position and reports every existing one as changed, so
     * notifyDataSetChanged always rebuilds rather than reusing a stale list.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is Outgoing and 1 is Incoming; any other index, including 2, yields the
            // Groups fragment.
            if (position == 0) return new OutgoingFragment();
            if (position == 1) return new IncommingFragment();
            return new GroupFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Must stay in step with getItem and getPageTitle, which both treat every index past 1
            // as Groups.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) return "Outgoing";
            if (position == 1) return "Incoming";
            return "Groups";
        }
    }
}
