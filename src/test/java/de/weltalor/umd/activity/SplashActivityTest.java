/*
 * Checks that a start without an account goes from the splash screen to the start screen, which
 * shows its registration button.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutAccountTheStartScreenOpensAndOffersRegistration() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartScreenActivity.class.getName(), next.getComponent().getClassName());
        // The splash screen has started the next screen and is finishing itself.
        assertTrue(splash.isFinishing());

        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class, next).setup().get();
        assertTrue(start.findViewById(R.id.startRegistration).isShown());
    }
}
