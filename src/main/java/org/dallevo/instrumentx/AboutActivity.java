/*
 * Shows the about screen: onCreate only inflates activity_about, and that layout holds everything
 * the screen displays.
 */
package org.dallevo.instrumentx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Says what the app is.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
