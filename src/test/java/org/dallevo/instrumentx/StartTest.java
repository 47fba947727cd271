/*
 * Runs the whole stack once as a phone would: a real LocationService, MainActivity launched
 * through Phone, one fix, then a drawing of the window. NATIVE graphics mode makes Canvas draw
 * real pixels, so the saved PNG shows the actual layout.
 */
package org.dallevo.instrumentx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone would, with GPS on and one fix, and saves the main screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        // Skips the first-start training, so the saved screen shows the normal layout.
        Phone.app().getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit().putBoolean("preFirstStart", false).commit();
        Phone.setGps(true);
        LocationService service = Phone.startService();
        MainActivity activity = Phone.launch().get();
        Phone.fix(55.7558, 37.6173);
        // Two loop turns, so the fix reaches the service and the screen shows it.
        Phone.waitLoops(1200);

        assertEquals("55.7558", ((TextView) activity.findViewById(R.id.tvLatitude)).getText().toString());
        assertTrue(activity.getSupportActionBar() != null);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so 100 only fills the
        // quality argument.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + screen.getAbsolutePath());
        // Ends as the other tests' tearDown does.
        Phone.closeScreens();
        service.setServiceMustDie(true);
    }
}
