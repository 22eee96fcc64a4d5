package com.bratetra.app

import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this host (not part of the test run): `mvn -q test -Dtest=Start` launches
 * MainActivity in Robolectric, as Android does from the manifest, and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Same setup as the tests, but it prints instead of asserting.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        for (id in listOf(R.id.btnHomeLayout, R.id.btnZhibinLayout, R.id.btnYiboLayout, R.id.btnExitLayout)) {
            // Each bottom-bar item's first child is taken as its label; the cast fails if it is
            // not a TextView.
            println("Bottom bar: " + (activity.findViewById<LinearLayout>(id).getChildAt(0) as TextView).text)
        }
    }
}
