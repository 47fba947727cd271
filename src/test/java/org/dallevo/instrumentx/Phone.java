/*
 * Every test goes through these static helpers. startService comes before launch so bindService
 * finds the binder, fix or walkTo supply positions, and waitLoops or idle let work finish. screens
 * is the one shared state: it collects each controller passed through keep until closeScreens
 * empties it.
 */
package org.dallevo.instrumentx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a phone under Robolectric, which creates no service itself: it builds and
 * starts the real LocationService, registers its binder for MainActivity's bindService, starts
 * the launcher activity, makes its window visible and feeds GPS fixes.
 */
final class Phone {

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setGps(boolean on) {
        LocationManager lManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Switches the shadow's GPS provider on or off; MainActivity's turn-on dialog follows this
        // flag.
        shadowOf(lManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    static LocationService startService() {
        // create runs onCreate, and startCommand runs onStartCommand with flags 0 and start id 1,
        // as for a started service.
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        // Robolectric binds nothing itself; this makes any bindService for LocationService's
        // component connect with the real service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), LocationService.class), service.onBind(null));
        return service;
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = keep(Robolectric.buildActivity(MainActivity.class)).setup();
        // Dispatching window visibility lets views that update only while visible, such as
        // Chronometer, start ticking.
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        idle();
        return controller;
    }

    static <T extends Activity> ActivityController<T> keep(ActivityController<T> controller) {
        screens.add(controller);
        return controller;
    }

    /** Stops and destroys the kept screens, so that no poller of theirs posts into the next test. */
    static void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.close();
        }
        screens.clear();
        waitLoops(100);
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(1);
        location.setTime(System.currentTimeMillis());
        LocationManager lManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered listeners; idle then runs what they posted to
        // the main thread.
        shadowOf(lManager).simulateLocation(location);
        idle();
    }

    /**
     * A fix on the equator, the given metres east and north of 0, 0, with time for one turn of
     * LocationService's loop.
     */
    static void walkTo(double metresEast, double metresNorth) {
        // Metres become degrees by dividing by the metres in one degree of latitude and of
        // longitude at the equator: 3 m east gives about 2.69e-5° of longitude.
        fix(metresNorth / 110574.0, metresEast / 111319.49);
        waitLoops(600);
    }

    /** Lets the app's 500 ms loops take a turn, then runs what they posted to the main thread. */
    static void waitLoops(long millis) {
        try {
            // This is a real sleep, because the loops run on their own threads and do not follow
            // the main looper's clock.
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
