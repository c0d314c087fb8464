package com.tormevo.sanctuary.el.resources;

import java.util.ListResourceBundle;
import java.util.MissingResourceException;

/**
 * A bundle of error texts keyed by error code.
 */
public abstract class ErrorMessages extends ListResourceBundle
{
    /**
     * @return the text of the code, or null when the bundle has none
     */
    public String getMessage(int code)
    {
        try
        {
            // The code is looked up by its decimal text, so code 42 reads the key "42".
            return getString(Integer.toString(code));
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
