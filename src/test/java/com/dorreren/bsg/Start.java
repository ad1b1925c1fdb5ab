package com.dorreren.bsg;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app as a person would, with Robolectric as the Android host (the README's start command):
// launches MainActivity, lets the portal's URL load and prints it with the views that show.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Portal portal = Portal.launch();
        System.out.println("WebView loaded: " + shadowOf(portal.webView).getLastLoadedUrl());
        System.out.println("pnlLoader shows: " + (portal.activity.findViewById(R.id.pnlLoader).getVisibility() == View.VISIBLE));
        System.out.println("t4 shows: " + (portal.view.getVisibility() == View.VISIBLE));
    }
}
