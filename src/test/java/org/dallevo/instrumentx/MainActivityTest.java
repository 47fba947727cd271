/*
 * Each test starts the real LocationService through Phone with GPS on and the first-start flag
 * cleared, then launches MainActivity. It feeds fixes with walkTo or fix and reads the screen's
 * views, the service's state and the stored preferences. The app's loops run on their own threads,
 * so waitLoops sleeps in real time, while chronometer ticks and delayed posts need idleFor on the
 * main looper's clock. tearDown closes every kept screen before telling the service to die.
 */
package org.dallevo.instrumentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.dallevo.instrumentx.persistence.Dialoger;
import org.dallevo.instrumentx.persistence.TypeSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's jobs, driven as a user drives them: touches on ivSetPoint, menu items, back
 * presses, with the real LocationService bound and fixes from Robolectric's location shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences sp;
    private LocationService service;

    @Before
    public void setUp() {
        sp = Phone.app().getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE);
        // preFirstStart false skips the training overlay; only
        // firstLaunchTrainsOnceAndDelaysTheGpsCheck removes it.
        sp.edit().putBoolean("preFirstStart", false).commit();
        // GPS on keeps the turn-on dialog away, and the service must exist before any launch so
        // that bindService finds its binder.
        Phone.setGps(true);
        service = Phone.startService();
    }

    @After
    public void tearDown() {
        // Screens close first, so their pollers are gone before the service is told to die.
        Phone.closeScreens();
        service.setServiceMustDie(true);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snack(MainActivity activity) {
        // This is the design library's Snackbar text view, looked up inside the activity's views,
        // so it reads the latest snackbar shown there.
        return text(activity, android.support.design.R.id.snackbar_text);
    }

    private static void touchSetPoint(MainActivity activity) {
        View ivSetPoint = activity.findViewById(R.id.ivSetPoint);
        // Sends a full down-up pair as a finger would; idle then runs what the touch posted to the
        // main thread.
        ivSetPoint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ivSetPoint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Phone.idle();
    }

    private static int backgroundRes(MainActivity activity) {
        // Identifies ivSetPoint's state by the drawable resource its background came from: btn_0
        // with no point, btn_state1 with a start point, btn_state2_reset after a reset.
        return shadowOf(activity.findViewById(R.id.ivSetPoint).getBackground()).getCreatedFromResId();
    }

    /** A fix, then the start point, then the origin and the fix that only seeds. */
    private ActivityController<MainActivity> measuring() {
        ActivityController<MainActivity> controller = Phone.launch();
        Phone.walkTo(0, 0);
        touchSetPoint(controller.get());
        // Origin and seed both sit at 0, 0, so a later walkTo(3, 0) adds exactly 3 m to both
        // totals.
        Phone.walkTo(0, 0);
        Phone.walkTo(0, 0);
        return controller;
    }

    @Test
    public void firstLaunchTrainsOnceAndDelaysTheGpsCheck() {
        // No stored flag means a first start; with GPS off, the test can see the turn-on dialog
        // being held back.
        sp.edit().remove("preFirstStart").commit();
        Phone.setGps(false);
        MainActivity activity = Phone.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flTrain).getVisibility());
        // The flag is written false during the first launch itself, so the training shows only
        // once.
        assertFalse(sp.getBoolean("preFirstStart", true));
        // idleFor advances the main looper's clock: there is no dialog at 2 s, and there is one by
        // 17 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // These waits sleep in real time: about 2.3 s later the first hint is in the snackbar, and
        // about 15.5 s after that the overlay is gone.
        Phone.waitLoops(2300);
        assertEquals(activity.getString(R.string.train_first_point1), snack(activity));
        Phone.waitLoops(15500);
        assertEquals(View.GONE, activity.findViewById(R.id.flTrain).getVisibility());
    }

    @Test
    public void gpsOffAsksToTurnItOn() {
        Phone.setGps(false);
        MainActivity activity = Phone.launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.d_gps_on_title), shadowOf(dialog).getTitle().toString());
        // The negative button only closes the dialog and starts no activity.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // showDialog reuses the managed dialog instance, so the same button stays valid for the
        // positive click, which must open the location source settings.
        activity.showDialog(Dialoger.TypeDialog.GPS_ON);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void showsThePositionOnceAFixHasCome() {
        MainActivity activity = Phone.launch().get();
        // Before any fix, the latitude line says searching and the satellite icon is red.
        Phone.waitLoops(600);
        assertEquals(activity.getString(R.string.sputnik_founding), text(activity, R.id.tvLatitude));
        ImageView ivSatellite = (ImageView) activity.findViewById(R.id.ivSatellite);
        assertEquals(R.drawable.satilate_red, shadowOf(ivSatellite.getDrawable()).getCreatedFromResId());

        // 45.5 and 9.25 are exact binary doubles, so no rounding can change the digits the screen
        // shows.
        Phone.fix(45.5, 9.25);
        Phone.waitLoops(600);
        assertEquals("45.5", text(activity, R.id.tvLatitude));
        assertEquals("9.25", text(activity, R.id.tvLongitude));
        assertEquals(R.drawable.satilate_green, shadowOf(ivSatellite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void touchWithAFixSetsTheStartPointAndStartsTheChronometer() {
        MainActivity activity = Phone.launch().get();
        Phone.walkTo(0, 0);
        touchSetPoint(activity);
        assertTrue(service.isSetStartPoint());
        assertEquals(activity.getString(R.string.hint_start_point_set), snack(activity));
        assertEquals(R.drawable.btn_state1, backgroundRes(activity));
        // Chronometer counts from SystemClock, which idleFor moves, so 3 s of looper time reads
        // 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", text(activity, R.id.chronometer));
    }

    @Test
    public void touchWithoutAFixRevertsAndSaysSearching() {
        MainActivity activity = Phone.launch().get();
        touchSetPoint(activity);
        assertFalse(service.isSetStartPoint());
        assertEquals(R.drawable.btn_0, backgroundRes(activity));
        assertEquals(activity.getString(R.string.sputnik_founding), snack(activity));
    }

    @Test
    public void measuresDisplacementAndPathFromTheStartPoint() {
        MainActivity activity = measuring().get();
        // From 0, 0 the walk goes 3 m east and then 4 m north: displacement is √(3² + 4²) = 5 m,
        // while the path is 3 + 4 = 7 m.
        Phone.walkTo(3, 0);
        Phone.walkTo(3, 4);
        assertEquals(5, service.getRelocation(), 0.01);
        assertEquals(7, service.getPathLength(), 0.01);
        // With no stored unit system the lines start with metres; the rest of each line depends on
        // the units shown.
        assertTrue(text(activity, R.id.tvPeremeschenie).startsWith("5.0 m\n"));
        assertTrue(text(activity, R.id.tvPutS).startsWith("7.0 m\n"));
    }

    @Test
    public void theStoredUnitSystemChoosesTheLines() {
        ActivityController<MainActivity> controller = measuring();
        MainActivity activity = controller.get();
        Phone.walkTo(1609, 0);
        // 1609 m is 1.609 km, shown as 1.61, and just under a mile, shown as 1.0; moving straight
        // east makes displacement equal to path, so both lines expect the same text.
        String[] expected = {"1609.0 m\n1.61 km", "1.0 mi\n1759.62 yd\n5278.87 ft", "1609.0 m\n1.61 km\n1.0 mi\n1759.62 yd\n5278.87 ft"};
        // The loop index is the stored code: 0 expects metric lines, 1 imperial and 2 both; pause
        // and resume make the screen read the code again.
        for (int typeSystem = 0; typeSystem < 3; typeSystem++) {
            sp.edit().putInt("typeSystem", typeSystem).commit();
            controller.pause().resume();
            Phone.waitLoops(600);
            assertEquals(expected[typeSystem], text(activity, R.id.tvPeremeschenie));
            assertEquals(expected[typeSystem], text(activity, R.id.tvPutS));
        }
    }

    @Test
    public void secondTouchSetsTheEndPointAndFreezesTheTotals() {
        MainActivity activity = measuring().get();
        Phone.walkTo(3, 0);
        touchSetPoint(activity);
        assertTrue(service.isSetEndPoint());
        assertEquals(activity.getString(R.string.hint_end_point_set), snack(activity));
        String frozen = text(activity, R.id.tvPutS);
        // Neither 7 m more walking nor 3 s of looper time may move the frozen path, its text or
        // the chronometer.
        Phone.walkTo(10, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, service.getPathLength(), 0.01);
        assertEquals(frozen, text(activity, R.id.tvPutS));
        assertEquals("00:00", text(activity, R.id.chronometer));
    }

    @Test
    public void resetClearsBothPointsAndDoesNothingWithoutAStartPoint() {
        MainActivity activity = Phone.launch().get();
        // Reset with no start point changes nothing, so the background stays btn_0.
        shadowOf(activity).clickMenuItem(R.id.item_reset);
        assertEquals(R.drawable.btn_0, backgroundRes(activity));

        Phone.walkTo(0, 0);
        touchSetPoint(activity);
        // The two touches set a start point and then an end point, so the reset below has both
        // flags to clear.
        touchSetPoint(activity);
        Phone.waitLoops(600);
        shadowOf(activity).clickMenuItem(R.id.item_reset);
        assertFalse(service.isSetStartPoint());
        assertFalse(service.isSetEndPoint());
        assertEquals(R.drawable.btn_state2_reset, backgroundRes(activity));
        // After the reset, the two lines show their explanation strings instead of distances.
        assertEquals(activity.getString(R.string.what_is_peremeschenie), text(activity, R.id.tvPeremeschenie));
        assertEquals(activity.getString(R.string.what_is_put), text(activity, R.id.tvPutS));
        assertEquals("00:00", text(activity, R.id.chronometer));
    }

    @Test
    public void settingsStoreTheUnitSystemThatTheMainScreenShowsOnReturn() {
        ActivityController<MainActivity> main = measuring();
        shadowOf(main.get()).clickMenuItem(R.id.item_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Paused and stopped as when the settings screen covers the main one; the later restart
        // runs onResume, which reads the stored choice.
        main.pause().stop();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Nothing is stored yet, so the default TWICE checks rbTwice.
        assertTrue(((RadioButton) settings.get().findViewById(R.id.rbTwice)).isChecked());
        ((RadioButton) settings.get().findViewById(R.id.rbImperial)).performClick();
        // The click writes at once, before the settings screen is left.
        assertEquals(TypeSystem.IMPERIAL, sp.getInt("typeSystem", TypeSystem.TWICE));
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());

        main.restart().start().resume();
        Phone.waitLoops(600);
        // The path is still 0 after measuring and is now shown in the three imperial units only.
        assertEquals("0.0 mi\n0.0 yd\n0.0 ft", text(main.get(), R.id.tvPutS));
    }

    @Test
    public void aboutSaysWhatTheAppIs() {
        MainActivity activity = Phone.launch().get();
        shadowOf(activity).clickMenuItem(R.id.item_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        // The about text is the content view's first child.
        assertEquals(activity.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    /** The screen closes and stops the service; a told service also ends its loop. */
    private void assertExited(MainActivity activity, boolean serviceTold) {
        assertTrue(activity.isFinishing());
        assertEquals(LocationService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
        Phone.waitLoops(600);
        // isStoppedBySelf is true only when the service ended itself: the menu exit and the back
        // exit lead there, while the notification exit does not.
        assertEquals(serviceTold, shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void exitFromTheMenuOpensTheLocationSettingsAndStopsTheService() {
        MainActivity activity = Phone.launch().get();
        shadowOf(activity).clickMenuItem(R.id.item_exit);
        // Exit opens the location source settings and shows the stop-GPS toast.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(activity.getString(R.string.toast_stop_gps), ShadowToast.getTextOfLatestToast());
        assertExited(activity, true);
    }

    @Test
    public void backTwiceWithinHalfASecondExits() {
        MainActivity activity = Phone.launch().get();
        activity.onBackPressed();
        Phone.idle();
        assertEquals(activity.getString(R.string.hint_to_exit), snack(activity));
        // A real 700 ms passes, which is past the half-second window, so the next back only starts
        // a new window and the third press, right after it, exits.
        Phone.waitLoops(700);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertExited(activity, true);
    }

    @Test
    public void exitFromTheNotificationFinishesTheMainScreen() {
        // FinishService, started here as the notification's exit action starts it, stores
        // PARAM_FINISH and starts MainActivity; a service context needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        FinishService finishService = Robolectric.buildService(FinishService.class).create().startCommand(0, 1).get();
        assertTrue(sp.getBoolean(MainActivity.PARAM_FINISH, false));
        Intent intent = shadowOf(finishService).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The next launch reads and clears the flag, then leaves at once without telling the
        // service to stop itself.
        MainActivity activity = Phone.launch().get();
        assertFalse(sp.getBoolean(MainActivity.PARAM_FINISH, true));
        assertExited(activity, false);
    }

    @Test
    public void recreationKeepsTheChronometerAndTheService() throws Exception {
        // rotated before the service has connected: the new screen gets it, the old poller ends
        ActivityController<MainActivity> controller = Phone.keep(Robolectric.buildActivity(MainActivity.class)).create().start();
        // Reads the private executorService by reflection, to check that recreating the screen
        // shuts the old screen's poller.
        Field poller = MainActivity.class.getDeclaredField("executorService");
        poller.setAccessible(true);
        ExecutorService oldPoller = (ExecutorService) poller.get(controller.get());
        controller.recreate();
        assertTrue(oldPoller.awaitTermination(1, TimeUnit.SECONDS));
        // The new window is made visible so the chronometer ticks, as Phone.launch does.
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        Phone.idle();
        Phone.walkTo(0, 0);
        touchSetPoint(controller.get());
        assertTrue(service.isSetStartPoint());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The Chronometer base is an elapsedRealtime value; an unchanged base after recreate means
        // the elapsed time carried over.
        long base = ((Chronometer) controller.get().findViewById(R.id.chronometer)).getBase();
        controller.recreate();
        Chronometer chronometer = (Chronometer) controller.get().findViewById(R.id.chronometer);
        assertEquals(base, chronometer.getBase());
        // The RetainFragment survives recreation and still holds the same service object.
        assertSame(service, ((RetainFragment) controller.get().getFragmentManager().findFragmentById(R.id.retain_fragment)).getAppRefs().getLocationService());

        // The second touch sets the end point; the chronometer must then stay frozen through
        // another recreate and 2 s of looper time.
        touchSetPoint(controller.get());
        String frozen = text(controller.get(), R.id.chronometer);
        controller.recreate();
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(frozen, text(controller.get(), R.id.chronometer));
    }

    /** The info block is chosen at random: launches until it holds the view, at most 20 times. */
    private static MainActivity launchUntilInfoBlockHas(int id) {
        // Each try is a fresh launch kept for closeScreens; the never-shown assertions rely on the
        // null returned after 20 misses.
        for (int i = 0; i < 20; i++) {
            MainActivity activity = Phone.launch().get();
            if (activity.findViewById(id) != null) {
                return activity;
            }
        }
        return null;
    }

    @Test
    public void ratingOnceOpensTheStorePage() {
        MainActivity activity = launchUntilInfoBlockHas(R.id.ratingBar);
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(5);
        assertFalse(sp.getBoolean("preShowRate", true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(launchUntilInfoBlockHas(R.id.ratingBar));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void promoOpensItsStorePageAndCloses() {
        MainActivity activity = launchUntilInfoBlockHas(R.id.ivClosePromo);
        LinearLayout llInfoBlock = (LinearLayout) activity.findViewById(R.id.llInfoBlock);
        // A click on the block opens the store page; the close icon hides the block and stores
        // preShowPromo false.
        llInfoBlock.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.ivClosePromo).performClick();
        assertEquals(View.GONE, llInfoBlock.getVisibility());
        assertFalse(sp.getBoolean("preShowPromo", true));
    }

    @Test
    public void promoNeedsTheRuCountry() {
        // Under the default configuration, 20 launches never produce the promo's close icon.
        assertNull(launchUntilInfoBlockHas(R.id.ivClosePromo));
    }
}
