/*
 * Gives each subclass an event bus subscription that lasts from onCreate to onDestroy. The
 * fragment registers itself after super.onCreate and unregisters after super.onDestroy.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;

public class BaseEventBusAwareFragment extends SherlockFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusService.register(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBusService.unregister(this);
    }
}
