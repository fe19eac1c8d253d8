/*
 * Base for Robolectric tests that run the app against a local HTTP server. Before each test it
 * starts StubServer on a free port, points GeneralHttpConnector at it, and resets static
 * singletons and Bluetooth flags, so one test's state cannot leak into the next. Its helpers log
 * in a seed user, pump the main looper until an asynchronous condition holds, and call the server
 * directly to check what it stored. answerAll replaces the server with one that returns a fixed
 * body.
 */
package com.dalvonor.healthy;

import android.os.Looper;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.blebluetooth.BluetoothUtils;
import com.dalvonor.healthy.db.SqliteDataHelper;
import com.dalvonor.healthy.https.GeneralHttpConnector;
import com.dalvonor.healthy.stub.server.StubServer;
import com.dalvonor.healthy.utils.MyDateUtils;
import com.dalvonor.healthy.utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test, points the app at it, and clears the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick any free port, so tests never collide on a fixed port.
        server = StubServer.start(0);
        GeneralHttpConnector.baseURL = server.baseUrl();
        GeneralHttpConnector.weatherURL = server.weatherUrl();
        // The private statics are cleared through reflection so the next access builds a new
        // database helper and BleManager for this test's application.
        setStatic(SqliteDataHelper.class, "instance", null);
        setStatic(SqliteDataHelper.class, "database", null);
        setStatic(SqliteDataHelper.class, "ifopen", false);
        setStatic(BleManager.class, "instance", null);
        // Tests change these shared flags, so each test starts from the same values.
        BluetoothUtils.isStartAutoConnecting = false;
        BluetoothUtils.isCanAutoReConnect = true;
        BluetoothUtils.isNeedShowShutdownDialog = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the seed account as a fresh login, as the login screen does. */
    protected static SharedPreferencesUtils loginSeedUser() {
        // The app's own preferences wrapper is used, so app code reading the preferences sees this
        // user as logged in.
        SharedPreferencesUtils prefs = new SharedPreferencesUtils(RuntimeEnvironment.getApplication());
        prefs.setUserId("1");
        prefs.setUserCode("13800138000");
        prefs.setUserPhone("13800138000");
        prefs.setPassword("123456");
        prefs.setUserName("张三");
        prefs.setLastLoginTime(MyDateUtils.getDateTimeNow(""));
        return prefs;
    }

    /** Runs the main looper until the condition holds; server answers arrive on OkHttp's threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Deadline of 10 seconds from now. fail throws an AssertionError, which is what ends the
        // loop on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the tasks that OkHttp callback threads posted to the main thread, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep gives the background threads time to finish their requests between
            // checks.
            Thread.sleep(20);
        }
    }

    /** A form POST to the stand-in server, which must answer it; returns the body. */
    protected static String post(String path, String... keyValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // keyValues alternates key and value, so post("p", "userId", "1") sends userId=1. An odd
        // count makes the last keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url(GeneralHttpConnector.baseURL + path).post(form.build()).build();
        // try-with-resources closes the response after the body has been read. The call is
        // synchronous, on the test thread.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A non-2xx answer fails the test, with the path as the message.
            assertTrue(path, response.isSuccessful());
            return response.body().string();
        }
    }

    /** The "result" field of a server answer. */
    protected static String result(String body) throws Exception {
        // Throws JSONException when the body is not a JSON object with a "result" key.
        return new JSONObject(body).getString("result");
    }

    /** Points the app at a local server that answers every request with the body; stop it for "no server". */
    protected static HttpServer answerAll(String body) throws Exception {
        // Bound to loopback on a system-chosen port. A backlog of 0 lets the system use its
        // default.
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any endpoint gets the same body.
        junk.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count, which differs from the string length for
            // Chinese text.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        junk.start();
        // Only baseURL is redirected; weatherURL still points at StubServer. After the returned
        // server is stopped, baseURL points at a closed port.
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + junk.getAddress().getPort() + "/";
        return junk;
    }

    /**
     * A null target works because the field is static. Boxed values such as false are unboxed by
     * Field.set for primitive fields.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
