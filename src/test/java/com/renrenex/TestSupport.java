package com.renrenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONObject;
import org.jxmpp.jid.parts.Localpart;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the host and the other side do in the tests: users, the service's start, a peer client. */
class TestSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A number no earlier run has used. */
    static String newNumber() {
        return "9" + (100000000L + new Random().nextInt(899999999));
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(100);
        }
    }

    /** The addresses that the app's HTTP connections (Volley's) ask from now on, seen as the JDK hands them to the cookie handler. */
    static List<URI> requests() {
        List<URI> seen = new CopyOnWriteArrayList<>();
        CookieHandler.setDefault(new CookieHandler() {
            @Override public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                seen.add(uri);
                return Collections.emptyMap();
            }
            @Override public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        return seen;
    }

    static String post(String url, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
        }
        return answer.toString("UTF-8");
    }

    /** A user signed in on the backend (login.php, then the name through finalsignup.php). */
    static JSONObject backendUser(String id, String name) throws Exception {
        JSONObject user = new JSONObject(post("http://messenger-backend.example/chat/login.php", "id", id, "countrycode", "91"));
        if (!name.isEmpty())
            post("http://server.example/app/finalsignup.php", "id", id, "dp", "", "name", name);
        return user;
    }

    /** The app's stored state after sign-in and profile setup, as ViewPagerActivity and SettingsActivity leave it. */
    static void signedInApp(String id, String name, String stat) throws Exception {
        JSONObject user = backendUser(id, name);
        String[] prefs = {"id", id, "countrycode", "91", "stat", stat, "name", name, "dp", "", "jid", id,
                "jpass", user.getString("jpass"), "status", ""};
        for (int i = 0; i < prefs.length; i += 2)
            ExtraClass.storeStringPref(prefs[i], prefs[i + 1], app(), 0);
    }

    /** The host's part of startService: create and start XMPPService, and let bindService reach it. */
    static ServiceController<XMPPService> startService() {
        ServiceController<XMPPService> controller = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), XMPPService.class), controller.get().onBind(null));
        return controller;
    }

    static void waitForLogin() throws Exception {
        waitFor(() -> XMPPService.connection.isAuthenticated() && XMPPService.connection.isSmEnabled(), 40000);
    }

    /** The other side of a chat: a plain XMPP client with its own account. */
    static XMPPTCPConnection peer(String id) throws Exception {
        String jpass = backendUser(id, "Peer").getString("jpass");
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(id, jpass)
                .setXmppDomain("im.example")
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setResource("peer")
                .build());
        peer.connect();
        AccountManager.getInstance(peer).createAccount(Localpart.from(id), jpass);
        peer.login();
        return peer;
    }
}
