/*
 * Sends one SMS using the phone number and text passed as intent extras, then finishes at once, so
 * this activity never shows a screen of its own.
 */
package de.weltalor.umd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;

import de.weltalor.umd.common.Logger;

public class SmsManagerSendActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendSms();
		finish();
	}

	/**
	 * Sends an SMS to given number with given text.
	 */
	private final void sendSms() {
		// Any failure, including an intent that carries no extras, is logged and swallowed, so
		// onCreate still reaches finish().
		try {
			String phoneNumber = getIntent().getExtras().getString(
					"PHONE_NUMBER");
			String smsText = getIntent().getExtras().getString(
					"SMS_TEXT");

			// Nothing is sent unless both extras are present; no sent or delivery intents are
			// passed, so the result is not reported back.
			if (phoneNumber != null && smsText != null) {
				SmsManager.getDefault().sendTextMessage(
						phoneNumber, null, smsText, null, null);
			}

		} catch (Exception e) {
			Logger.error("SmsManagerSendActivity", e.getMessage(), e);

		}
	}

}
