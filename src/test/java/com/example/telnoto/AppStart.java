package com.example.telnoto;

import static com.example.telnoto.TestSupport.idleUntil;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): the stubs/ web API stand-in, then MainActivity in Robolectric,
 * its Android host; prints what the main screen shows. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.startStub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerMusiques);
        View errorLayout = activity.findViewById(R.id.errorLayout);
        idleUntil(() -> list.getChildCount() > 0 || errorLayout.getVisibility() == View.VISIBLE);
        System.out.println("== TelnoTo, main screen (API: " + System.getProperty("telnoto.api.url") + ")");
        if (errorLayout.getVisibility() == View.VISIBLE) {
            System.out.println("Error layout shown: the track list could not be loaded.");
        }
        for (String row : TestSupport.rows(list)) {
            System.out.println("  " + row);
        }
    }
}
