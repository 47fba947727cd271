/*
 * Keeps an AppRefs instance across activity recreation. After onActivityCreated calls
 * setRetainInstance(true), the fragment and its field survive configuration changes.
 */
package org.dallevo.instrumentx;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dallevo.instrumentx.persistence.AppRefs;

public class RetainFragment extends Fragment {

    private AppRefs appRefs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retain, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance is what lets the AppRefs set via setAppRefs outlive a rotation.
        setRetainInstance(true);
    }

    public AppRefs getAppRefs() {
        return appRefs;
    }

    public void setAppRefs(AppRefs appRefs) {
        this.appRefs = appRefs;
    }
}
