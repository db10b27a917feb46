package de.weltalor.umd.activity.data;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The three parts of a German vehicle registration mark and their validity: the distinction
 * indicator (1 to 3 letters), the identification letters (1 or 2) and the identification digits
 * (1 to 4). A trailing H marks a classic car, which this app does not take.
 */
public class VehicleMarkState {

    private static final Pattern DISTINCTION_INDICATOR = Pattern.compile("[A-ZÄÖÜ]{1,3}");

    private static final Pattern IDENTIFICATION_DIGIT_CHARACTERS = Pattern.compile("[A-Z]{1,2}");

    private static final Pattern IDENTIFICATION_DIGIT = Pattern.compile("[0-9]{1,4}");

    private String distinctionIndicator = "";

    private String identificationDigitCharacters = "";

    private String identificationDigit = "";

    private static String normalize(String part) {
        return part == null ? "" : part.trim().toUpperCase(Locale.GERMANY);
    }

    public void setDistinctionIndicator(String distinctionIndicator) {
        this.distinctionIndicator = normalize(distinctionIndicator);
    }

    public void setIdentificationDigitCharacters(String identificationDigitCharacters) {
        this.identificationDigitCharacters = normalize(identificationDigitCharacters);
    }

    public void setIdentificationDigit(String identificationDigit) {
        this.identificationDigit = normalize(identificationDigit);
    }

    public String getDistinctionIndicator() {
        return distinctionIndicator;
    }

    public String getIdentificationDigitCharacters() {
        return identificationDigitCharacters;
    }

    public String getIdentificationDigit() {
        return identificationDigit;
    }

    public boolean isDistinctionIndicatorValid() {
        return DISTINCTION_INDICATOR.matcher(distinctionIndicator).matches();
    }

    public boolean isIdentificationDigitCharactersValid() {
        return IDENTIFICATION_DIGIT_CHARACTERS.matcher(identificationDigitCharacters).matches();
    }

    public boolean isIdentificationDigitValid() {
        return IDENTIFICATION_DIGIT.matcher(identificationDigit).matches();
    }

    /**
     * @return true when the digits end with the H of a classic car.
     */
    public boolean isClassicCar() {
        return identificationDigit.endsWith("H");
    }

    public boolean isValid() {
        return isDistinctionIndicatorValid() && isIdentificationDigitCharactersValid() && isIdentificationDigitValid()
                && !isClassicCar();
    }
}
