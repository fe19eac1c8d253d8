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

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test, points the app at it, and clears the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        GeneralHttpConnector.baseURL = server.baseUrl();
        GeneralHttpConnector.weatherURL = server.weatherUrl();
        setStatic(SqliteDataHelper.class, "instance", null);
        setStatic(SqliteDataHelper.class, "database", null);
        setStatic(SqliteDataHelper.class, "ifopen", false);
        setStatic(BleManager.class, "instance", null);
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
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Points the app at a local server that answers every request with the body; stop it for "no server". */
    protected static HttpServer answerAll(String body) throws Exception {
        HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        junk.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        junk.start();
        GeneralHttpConnector.baseURL = "http://127.0.0.1:" + junk.getAddress().getPort() + "/";
        return junk;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
