/*
 * Records GPS fixes and turns them into two distances measured from a user-chosen start point: the
 * straight-line relocation and the summed path length. The listener callbacks store the newest fix
 * and flag it as changed. A MeasureTask loop on a single-thread executor checks that flag every
 * DELAY ms and updates the totals. Bound clients get the service through LSBinder, mark the start
 * and end points, and read the results. A foreground notification keeps the service running and
 * offers actions to open MainActivity or to start FinishService.
 */
package org.dallevo.instrumentx;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LocationService extends Service implements LocationListener {
    private LocationManager lManager;

    /**
     * The start point begins a measurement. The end point freezes the totals while the start point
     * stays set.
     */
    private boolean isStartPoint = false;
    private boolean isEndPoint = false;

    /**
     * Both are in metres, the unit Location.distanceTo returns. They are written only by
     * MeasureTask.
     */
    private double relocation = 0;
    private double pathLength = 0;

    /**
     * locationStart is the first fix after the start point. locationTemp is the last fix accepted
     * into the path.
     */
    private Location locationStart, locationNow, locationTemp;

    /**
     * Hops shorter than 1 m are ignored. The check compares against locationTemp, not the previous
     * fix, so slow drift adds up until it reaches 1 m.
     */
    private static final double MIN_RELOCATION_CONSIDER = 1;
    private static final int DELAY = 500;

    /**
     * Several fixes arriving within one DELAY period collapse into a single update that uses the
     * newest one.
     */
    private boolean isChanged = false;
    private boolean isCatchedSatelates = false;

    ExecutorService executorService = Executors.newSingleThreadExecutor();
    LSBinder binder = new LSBinder();

    /**
     * Written on the main thread and read by the executor thread, so the loop sees the change.
     */
    private volatile boolean isServiceMustDie = false;

    public LocationService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // minTime and minDistance of 0 deliver every fix. Filtering happens in MeasureTask instead.
        lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        // The different request codes, 0 and 1, keep the two PendingIntents distinct.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        PendingIntent pendingIntentExit = PendingIntent.getService(this, 1, new Intent(this, FinishService.class), 0);
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.bar_per_noti))
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntentMain)
                .addAction(R.drawable.ic_beaker_empty_outline, getString(R.string.noti_jump_to_measure), pendingIntentMain)
                .addAction(R.drawable.ic_close_circle_outline, getString(R.string.noti_exit), pendingIntentExit)
                .build();
        // Running in the foreground keeps the service, and with it the GPS listener, alive while
        // the notification is shown.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The executor has one thread, so a later MeasureTask only starts after the previous loop
        // has exited.
        executorService.execute(new MeasureTask(DELAY, startId));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Turns GPS off and ends MeasureTask's loop, so neither outlives the service.
        lManager.removeUpdates(this);
        setServiceMustDie(true);
        executorService.shutdown();
        super.onDestroy();
    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onLocationChanged(Location location) {
        locationNow = location;
        isCatchedSatelates = true;
        isChanged = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any delivered fix also sets this to true, so only a later status change can clear it.
        if (status == LocationProvider.AVAILABLE) {
            isCatchedSatelates = true;
        } else {
            isCatchedSatelates = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    class LSBinder extends Binder {
        /**
         * Clients call the setters and getters on this instance directly rather than through
         * messages.
         */
        LocationService getService() {
            return LocationService.this;
        }
    }

    private class MeasureTask implements Runnable {
        private int delay;
        private int startIdSrv;

        public MeasureTask(int delay, int startIdSrv) {
            this.delay = delay;
            this.startIdSrv = startIdSrv;
        }

        @Override
        public void run() {
            while (!isServiceMustDie) {
                try {
                    // Runs on every pass while no start point is set, so resetStartPoint clears
                    // the totals within one DELAY.
                    if (!isStartPoint) resetVar();
                    if (isChanged) {
                        isChanged = false;
                        // One read of locationNow, so a fix arriving meanwhile is not mixed in.
                        Location location = locationNow;
                        if (location != null && isStartPoint && !isEndPoint) {
                            // The first changed fix becomes the start. The next changed fix only
                            // seeds locationTemp with the start and is itself discarded.
                            if (locationStart == null) {
                                locationStart = location;
                                // The continue skips the sleep. On the next pass isChanged is
                                // false, so the loop goes straight to sleep.
                                continue;
                            }
                            if (locationTemp == null) {
                                locationTemp = locationStart;
                                continue;
                            }
                            // Example with fixes along a line: 0.6 m is skipped, 5 m gives
                            // pathLength 5 and relocation 5, and a return to 2 m adds 3 to give
                            // pathLength 8 and relocation 2.
                            if (locationTemp.distanceTo(location) < MIN_RELOCATION_CONSIDER) continue;
                            relocation = locationStart.distanceTo(location);
                            pathLength = pathLength + locationTemp.distanceTo(location);
                            locationTemp = location;
                        }
                    }
                    TimeUnit.MILLISECONDS.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // stopSelf(startId) stops the service only if no later start command has arrived since
            // this one.
            stopSelf(startIdSrv);
        }
    }

    public void setStartPoint() {
        isStartPoint = true;
    }

    public boolean isSetStartPoint() {
        return isStartPoint;
    }

    public void resetStartPoint() {
        isStartPoint = false;
    }

    public void setEndPoint() {
        isEndPoint = true;
    }

    public boolean isSetEndPoint() {
        return isEndPoint;
    }

    public void resetEndPoint() {
        isEndPoint = false;
    }

    public double getRelocation() {
        return relocation;
    }

    public double getPathLength() {
        return pathLength;
    }

    public Location getLocationNow() {
        return locationNow;
    }

    public boolean isCatchedSatelates() {
        return isCatchedSatelates;
    }

    public void setServiceMustDie(boolean isServiceMustDie) {
        this.isServiceMustDie = isServiceMustDie;
    }

    /**
     * Leaves isEndPoint and locationNow unchanged. Those are cleared only by resetEndPoint and by
     * new fixes.
     */
    private void resetVar() {
        relocation = 0;
        pathLength = 0;
        locationStart = null;
        locationTemp = null;
    }

}
