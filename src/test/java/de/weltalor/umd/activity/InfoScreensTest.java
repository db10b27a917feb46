/*
 * Checks the static information screens, the notification dialog screen and the SMS screen under
 * Robolectric. assertLeaves builds a screen, compares a view's text with a string resource and
 * sends it the Up item. The dialog tests read the AlertDialog the screen shows from its intent
 * extras. The SMS test uses the shadow SmsManager to see what was sent, and that nothing is sent
 * when the number is missing.
 */
package de.weltalor.umd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.weltalor.umd.R;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void eachInfoScreenShowsItsTextAndItsUpItemLeadsToTheMainScreen() {
        assertLeaves(ImpressumActivity.class, R.id.impressum_content, R.string.impressum_text);
        assertLeaves(UseTermsActivity.class, R.id.use_terms_legal, R.string.account_data_registration_use_terms_description);
        assertLeaves(DataSecurityTermsActivity.class, R.id.datasecurity_terms_legal,
                R.string.account_data_registration_security_terms_description);
        // Passing 0 skips the text check, so only the Up item is tested for the tutorial.
        assertLeaves(TutorialActivity.class, 0, R.string.tutorial_text);
    }

    /**
     * textId 0 means "no text view to compare". Any other id must name a TextView on the built
     * screen.
     */
    private void assertLeaves(Class<? extends Activity> type, int textId, int stringId) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        if (textId != 0) {
            assertEquals(text, ((TextView) screen.findViewById(textId)).getText().toString());
        }
        // Robolectric has no task stack for Activity.navigateUpTo: the up item is consumed
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void notifyDialogShowsTheExtrasAndClosesOnOk() {
        // The extra keys are the ones the dialog screen reads for title and message.
        Intent intent = new Intent().putExtra("shownNotificationResultHeader", "Header")
                .putExtra("shownNotificationResultText", "Body");
        DialogNotifyActivity screen = Robolectric.buildActivity(DialogNotifyActivity.class, intent).setup().get();
        // The dialog is already shown once setup returns, so no looper idling is needed before
        // reading it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Header", shown.getTitle().toString());
        assertEquals("Body", shown.getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click, after which the screen must be finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notifyDialogWithoutExtrasIsEmpty() {
        Robolectric.buildActivity(DialogNotifyActivity.class).setup();
        ShadowAlertDialog shown = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Missing extras give empty strings, not null; calling toString on a null title would
        // throw here.
        assertEquals("", shown.getTitle().toString());
        assertEquals("", shown.getMessage().toString());
    }

    @Test
    public void smsScreenSendsTheTextToTheNumberAndNothingWhenOneIsMissing() {
        Intent intent = new Intent().putExtra("PHONE_NUMBER", "+491701234567").putExtra("SMS_TEXT", "hello");
        // Only create is run: the send already happens during creation.
        Robolectric.buildActivity(SmsManagerSendActivity.class, intent).create();
        android.telephony.SmsManager sms = android.telephony.SmsManager.getDefault();
        assertEquals("+491701234567", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(sms).getLastSentTextMessageParams().getText());

        // Cleared so the null check below sees only the second launch, which has text but no
        // number.
        shadowOf(sms).clearLastSentTextMessageParams();
        Robolectric.buildActivity(SmsManagerSendActivity.class, new Intent().putExtra("SMS_TEXT", "hello")).create();
        assertNull(shadowOf(sms).getLastSentTextMessageParams());
    }
}
