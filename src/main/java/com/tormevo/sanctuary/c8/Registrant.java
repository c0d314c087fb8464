package com.tormevo.sanctuary.c8;

import java.util.Properties;

/**
 * The user data given at registration, kept as properties so it can be stored as it is.
 */
public class Registrant extends Properties {

    /**
     * These strings are the stored property keys. Renaming one leaves values saved under the old
     * key out of reach of get.
     */
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String COMPANY = "company";
    public static final String PHONE = "phone";
    public static final String ADDRESS = "address";
    public static final String ADDRESS2 = "address2";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIPCODE = "zipcode";
    public static final String EMAIL = "email";

    /**
     * The fields in the order the info editor shows them.
     */
    public static final String[] FIELDS = { FIRST_NAME, LAST_NAME, COMPANY, PHONE, ADDRESS, ADDRESS2, CITY, STATE, ZIPCODE, EMAIL };

    public Registrant() {
    }

    public Registrant(String firstName, String lastName, String company, String phone, String address, String address2,
                      String city, String state, String zipcode, String email) {
        // values is matched to FIELDS by index, so both must keep the same order and length.
        final String[] values = { firstName, lastName, company, phone, address, address2, city, state, zipcode, email };
        for (int i = 0; i < FIELDS.length; i++) {
            set(FIELDS[i], values[i]);
        }
    }

    /**
     * A null or empty value removes the field.
     */
    public void set(String field, String value) {
        // Properties rejects null values, so null becomes a removal, and an empty string is
        // handled the same way.
        if (value == null || value.length() == 0) remove(field);
        else setProperty(field, value);
    }

    public String get(String field) {
        // Null for any field never set or last set to null or empty.
        return getProperty(field);
    }
}
