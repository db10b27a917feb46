/*
 * Opens the open-source licence screen from settings item 4, waits for its licence text to be
 * filled in the background, and then checks that text, the unwrapLines rules and the up item.
 * unwrapLines is called on the activity directly, with examples whose results show the rules.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;
import de.weltalor.umd.navigation.target.ActivityTarget;

@RunWith(RobolectricTestRunner.class)
public class UsedOpenSourceTest {

    @Test
    public void theSettingsOpenTheLicenceTextUnwrappedInTheBackground() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(ActivityTarget.SETTINGS.getPosition());
        ShadowLooper.idleMainLooper();
        ListView settings = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        settings.performItemClick(null, 4, 4);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UsedOpenSourceActivity.class.getName(), next.getComponent().getClassName());
        UsedOpenSourceActivity screen = Robolectric.buildActivity(UsedOpenSourceActivity.class, next).setup().get();
        TextView licences = (TextView) screen.findViewById(R.id.google_maps_legal);
        // The text is filled off the main thread, so this polls up to 250 times with the looper
        // run and a 20 ms sleep, for about 5 s in all, until the view is not empty.
        for (int i = 0; i < 250 && licences.length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertTrue(licences.getText().toString().startsWith("Placeholder licence text. It stands in for the open-source"
                + " licence notices that Google Play services gives its apps, which can't be had here.\n\nExample library 1.0\n\n"));
        // A single newline is removed and joins "a" and "b", while runs of two or three newlines
        // stay. Each pair of spaces becomes one, so two spaces become one and four become two.
        // Null returns null.
        assertEquals("ab\n\nc\n\n\nd", screen.unwrapLines("a\nb\n\nc\n\n\nd"));
        assertEquals("a b  c", screen.unwrapLines("a  b    c"));
        assertNull(screen.unwrapLines(null));

        // Robolectric has no task stack for Activity.navigateUpTo: the up item is consumed
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
