package com.taltanix.daijia.consumer.client365;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.taltanix.daijia.consumer.client365.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Base of the app's tests: a fresh stub server on a free port for each test, the app pointed at it,
 * and the phone's last known position in Hangzhou, as its GPS would give it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String PHONE = "13800000000";
    public static final double LAT = 30.2741, LNG = 120.1551;

    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty("server.url", server.baseUrl());
        setLocation(LAT, LNG);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setLocation(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("slw", Context.MODE_PRIVATE);
    }

    /** Idles the main looper until the condition holds, as the app's callbacks arrive on it. */
    protected static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets pending requests answer: idles the main looper for a while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as a user would: asks for a code, types the one the server made, taps login. */
    protected void login(final String phone) {
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        login.findViewById(R.id.login_code_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.lastCode(phone) != null;
            }
        });
        ((EditText) login.findViewById(R.id.login_code)).setText(server.lastCode(phone));
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("login", false);
            }
        });
    }

    /** Logs in, opens MainActivity's personal-centre tab and taps an item there: the intent it starts. */
    protected Intent openFromPersonalCentre(int itemId) {
        login(PHONE);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_personal_center).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(itemId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts MainActivity on the nearby tab and waits until its first driver query has answered. */
    protected static MainActivity startNearby() {
        MainActivity main = start(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return main;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }
}
