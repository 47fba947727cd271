/*
 * Drives a real LocationService under Robolectric through Phone. Each test starts the service with
 * GPS on, feeds fixes or launches MainActivity, and reads the service's totals and shadows.
 * tearDown closes the screens before telling the service to die, so no activity polls a service
 * that is ending.
 */
package org.dallevo.instrumentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * LocationService as MainActivity starts it: the foreground notification, and the counting of
 * displacement and path in its loop.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private LocationService service;

    @Before
    public void setUp() {
        Phone.setGps(true);
        service = Phone.startService();
    }

    @After
    public void tearDown() {
        Phone.closeScreens();
        service.setServiceMustDie(true);
    }

    /**
     * Returns the class name of the component a PendingIntent was built for, taken from the intent
     * Robolectric saved when the PendingIntent was created.
     */
    private static String target(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void runsInTheForegroundWithAnOngoingNotification() {
        // Marks the first start as done, so the launch skips the training overlay.
        Phone.app().getSharedPreferences("instrumentXSettings", 0).edit().putBoolean("preFirstStart", false).commit();
        Phone.launch();
        // Launching MainActivity both starts and binds the service: one started-service record and
        // one live connection.
        assertEquals(LocationService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(Phone.app()).getBoundServiceConnections().size());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(service.getString(R.string.bar_per_noti), shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(), target(notification.contentIntent));
        assertEquals(MainActivity.class.getName(), target(notification.actions[0].actionIntent));
        assertEquals(FinishService.class.getName(), target(notification.actions[1].actionIntent));
        // The exit action must reach FinishService as a service, not as an activity.
        assertTrue(shadowOf(notification.actions[1].actionIntent).isServiceIntent());
    }

    @Test
    public void destroyRemovesTheGpsUpdatesAndEndsTheLoop() throws InterruptedException {
        service.onDestroy();
        LocationManager lManager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service));
        // onDestroy must shut the service's executor, so its loop thread ends within a second.
        assertTrue(service.executorService.awaitTermination(1, TimeUnit.SECONDS));
    }

    private void assertTotals(double relocation, double pathLength) {
        assertEquals(relocation, service.getRelocation(), 0.01);
        assertEquals(pathLength, service.getPathLength(), 0.01);
    }

    @Test
    public void countsOnlyBetweenTheStartAndTheEndPoint() {
        Phone.walkTo(0, 0);
        Phone.walkTo(5, 0);
        // Before setStartPoint no fix counts, not even a 5 m move.
        assertTotals(0, 0);

        service.setStartPoint();
        Phone.walkTo(1, 0);
        Phone.walkTo(1.6, 0);
        Phone.walkTo(2.3, 0);
        // the first fix is the origin, the second only seeds: 1.3 m from the origin
        assertTotals(1.3, 1.3);
        Phone.walkTo(2.8, 0);
        assertTotals(1.3, 1.3);
        Phone.walkTo(3.4, 0);
        // 0.5 m was dropped, but it adds up to 1.1 m from the last counted fix
        assertTotals(2.4, 2.4);
        Phone.walkTo(1.4, 0);
        // Walking back 2 m from 3.4 to 1.4: displacement becomes |1.4 − 1.0| = 0.4 m from the
        // origin, while the path grows 2.4 + 2.0 = 4.4 m.
        assertTotals(0.4, 4.4);

        service.setEndPoint();
        Phone.walkTo(9, 0);
        // After setEndPoint, a 6.6 m move changes neither total.
        assertTotals(0.4, 4.4);

        service.resetEndPoint();
        service.resetStartPoint();
        Phone.waitLoops(600);
        // Clearing both points and letting a loop turn pass brings both totals back to zero.
        assertTotals(0, 0);
    }
}
