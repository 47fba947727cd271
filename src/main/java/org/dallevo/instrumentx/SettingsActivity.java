/*
 * Keeps one stored integer in step with a three-button radio group. onCreate checks the button
 * that matches the stored value and only then starts listening. Every later change of button
 * writes the new code back at once.
 */
package org.dallevo.instrumentx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.RadioGroup;

import org.dallevo.instrumentx.persistence.TypeSystem;

/**
 * Lets the user choose the unit system that MainActivity shows. The choice is stored as
 * "typeSystem" with TypeSystem's codes, and MainActivity reads it on resume.
 */
public class SettingsActivity extends ActionBarActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup rgTypeSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        rgTypeSystem = (RadioGroup) findViewById(R.id.rgTypeSystem);
        // With nothing stored, the default TWICE checks rbTwice; a stored code that matches no
        // case leaves all three buttons unchecked.
        switch (getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).getInt("typeSystem", TypeSystem.TWICE)) {
            case TypeSystem.METRIC:
                rgTypeSystem.check(R.id.rbMetric);
                break;
            case TypeSystem.IMPERIAL:
                rgTypeSystem.check(R.id.rbImperial);
                break;
            case TypeSystem.TWICE:
                rgTypeSystem.check(R.id.rbTwice);
                break;
        }
        // The listener is attached only after the first check, because RadioGroup.check notifies a
        // registered listener and would rewrite the value just read.
        rgTypeSystem.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, rbTwice or -1 after a cleared check, falls through to TWICE.
        int typeSystem = TypeSystem.TWICE;
        switch (checkedId) {
            case R.id.rbMetric:
                typeSystem = TypeSystem.METRIC;
                break;
            case R.id.rbImperial:
                typeSystem = TypeSystem.IMPERIAL;
                break;
        }
        SharedPreferences.Editor editor = getSharedPreferences("instrumentXSettings", Context.MODE_PRIVATE).edit();
        editor.putInt("typeSystem", typeSystem);
        // commit writes synchronously, so the value is stored before the user can get back to
        // MainActivity.
        editor.commit();
    }
}
