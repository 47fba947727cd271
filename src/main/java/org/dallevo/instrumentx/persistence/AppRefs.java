/*
 * Holds the bound LocationService, the ServiceConnection that binds it, and the Intent used to
 * start it. A RetainFragment stores this holder so the three references outlive the activity.
 * Every field starts as null until its setter is called.
 */
package org.dallevo.instrumentx.persistence;

import android.content.Intent;
import android.content.ServiceConnection;

import org.dallevo.instrumentx.LocationService;

public class AppRefs {
    private LocationService locationService;
    private ServiceConnection serviceConnection;
    private Intent intentService;
    public LocationService getLocationService() {
        return locationService;
    }

    public void setLocationService(LocationService locationService) {
        this.locationService = locationService;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    public Intent getIntentService() {
        return intentService;
    }

    public void setIntentService(Intent intentService) {
        this.intentService = intentService;
    }
}
