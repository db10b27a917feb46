/*
 * Unit tests of RegisterAccountDataWrapper that check which inputs make it valid in each
 * validation mode and which fields survive a trip through a Parcel.
 */
package de.weltalor.umd.activity.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.weltalor.umd.activity.data.RegisterAccountDataWrapper.ValidationMode;

@RunWith(RobolectricTestRunner.class)
public class RegisterAccountDataWrapperTest {

    /**
     * Sets a padded lower-case hex code, a lower-case registration code and both terms, but no
     * mobile number, so the wrapper passes ONLY_USER_DATA but not ALL.
     */
    private static RegisterAccountDataWrapper valid() {
        RegisterAccountDataWrapper wrapper = new RegisterAccountDataWrapper();
        wrapper.setHexCode(" ab12f ");
        wrapper.setRegistrationCode("2a3b4c5d");
        wrapper.setUsageTermsAccepted(true);
        wrapper.setSecurityTermsAccepted(true);
        return wrapper;
    }

    @Test
    public void codesAndTermsDecideValidityAndOnlyModeAllNeedsTheNumber() {
        RegisterAccountDataWrapper wrapper = valid();
        // setHexCode trims the input and makes it upper case.
        assertEquals("AB12F", wrapper.getHexCode());
        assertTrue(wrapper.isValid(ValidationMode.ONLY_USER_DATA));
        assertFalse(wrapper.isValid(ValidationMode.ALL));
        wrapper.setMobileNumber("+491711234567");
        assertTrue(wrapper.isValid(ValidationMode.ALL));

        // "G" is not a hex digit, so the user data fails; the letter "O" at the end of "2A3B4C5O"
        // makes the registration code invalid.
        wrapper.setHexCode("ABCG1");
        assertFalse(wrapper.isValid(ValidationMode.ONLY_USER_DATA));
        wrapper.setHexCode("AB12F");
        wrapper.setRegistrationCode("2A3B4C5O");
        assertFalse(wrapper.isRegistrationCodeValid());
        wrapper.setRegistrationCode("2A3B4C5D");
        // Refusing either set of terms fails even ONLY_USER_DATA.
        wrapper.setSecurityTermsAccepted(false);
        assertFalse(wrapper.isValid(ValidationMode.ONLY_USER_DATA));
    }

    @Test
    public void theParcelKeepsTheDataButNotTheOriginalNumberNorTheNewFlag() {
        RegisterAccountDataWrapper wrapper = valid();
        wrapper.setMobileNumber("+491711234567");
        wrapper.setOriginalMobileNumber("+491700000000");
        wrapper.setRegistrationType(5);
        wrapper.setSendInProgress(true);
        assertTrue(wrapper.hasMobileNumberChanged());

        // The wrapper is written, the parcel is rewound to position 0 so the read starts at the
        // beginning, and it is read back through CREATOR.
        Parcel parcel = Parcel.obtain();
        wrapper.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RegisterAccountDataWrapper copy = RegisterAccountDataWrapper.CREATOR.createFromParcel(parcel);

        assertEquals("AB12F", copy.getHexCode());
        assertEquals("2A3B4C5D", copy.getRegistrationCode());
        assertEquals("+491711234567", copy.getMobileNumber());
        assertTrue(copy.isUsageTermsAccepted() && copy.isSecurityTermsAccepted() && copy.isSendInProgress());
        assertEquals(5, copy.getRegistrationType());
        assertNull(copy.getSensorData());
        // The copy is not flagged as newly created. The original number is not carried over, so
        // the copy reports the number as unchanged.
        assertFalse(copy.isNewlyCreated());
        assertFalse(copy.hasMobileNumberChanged());
    }
}
