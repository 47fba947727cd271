/*
 * Reacts to a start request by saving a finish flag to the app's private settings and then opening
 * MainActivity in a new task, so the activity can read the flag when it comes up.
 */
package org.dallevo.instrumentx;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class FinishService extends Service {

    public FinishService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences("instrumentXSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(MainActivity.PARAM_FINISH, true);
        // commit() writes synchronously, so the flag is stored before MainActivity is started on
        // the next line.
        editor.commit();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from a service
        // context, not from an activity.
        Intent intentAct = new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentAct);
        return super.onStartCommand(intent, flags, startId);
    }
}
