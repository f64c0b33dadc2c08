package com.velnenor.smartconnect.hostapp.protocol;

import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.Locale;

/**
 * Set locale request message.
 *
 * @see CostanzaMessage
 */
public class ControlMessageSetLocaleReq extends CostanzaMessage {

    /**
     * Two spaces, so an empty language or country still gives localeToInt the two characters it
     * reads.
     */
    private static final String DEFAULT_LANGUAGE_CODE = "  ";
    private static final String DEFAULT_COUNTRY_CODE = DEFAULT_LANGUAGE_CODE;

    /**
     * Convert a locale to a 32 bit value.
     *
     * @param locale The locale to convert.
     * @return The 32 bit representation of the locale.
     */
    public static int localeToInt(Locale locale) {
        // Only the first two characters of each code are used. Each code must have at least two,
        // or charAt throws.
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (TextUtils.isEmpty(language)) {
            language = DEFAULT_LANGUAGE_CODE;
        }
        if (TextUtils.isEmpty(country)) {
            country = DEFAULT_COUNTRY_CODE;
        }
        // Language fills the top 16 bits and country the low 16, one char per byte. For example,
        // en_US gives 0x656E5553, and an empty country gives 0x656E2020.
        int result = language.charAt(0) << 24;
        result += language.charAt(1) << 16;
        result += country.charAt(0) << 8;
        result += country.charAt(1);
        return result;
    }

    private int mLocale;

    /**
     * Creates a new ControlMessageSetLocaleReq object.
     *
     * @param newMessageId
     *            Used to identify the message.
     */
    public ControlMessageSetLocaleReq(int newMessageId) {
        super(newMessageId);
        // Type code 16.
        type = Types.TYPE_SET_LANGUAGE_REQ;
    }

    /**
     * Get the locale part as a 32 bit value.
     *
     * @return The locale part of the ControlMessageSetLocaleReq message.
     */
    public int getLocale() {
        return mLocale;
    }

    /**
     * Set the locale in the request.
     *
     * @param locale
     *            The locale code.
     */
    public void setLocale(int locale) {
        mLocale = locale;
    }

    /**
     * Set the locale in the request.
     *
     * @param locale
     *            The locale to send.
     */
    public void setLocale(Locale locale) {
        mLocale = localeToInt(locale);
    }
}
