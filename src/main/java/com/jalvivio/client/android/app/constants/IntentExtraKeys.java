package com.jalvivio.client.android.app.constants;

/**
 * Keys of the extras and saved state that screens hand each other.
 */
public class IntentExtraKeys {

    // The JalvivioAPI object saved with a screen's state
    public static final String PXCONTEXT_EXTRA = "pxcontext";
}
