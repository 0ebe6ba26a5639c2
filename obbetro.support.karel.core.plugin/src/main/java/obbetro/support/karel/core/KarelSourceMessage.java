/*
 * Holds localized UI text for the KAREL views, preference pages, launch tabs, debug target and
 * error messages as static String fields. NLS.initializeMessages, run once from the static
 * initializer when the class loads, fills each field from the matching key in the resource bundle,
 * so callers just read the fields directly.
 */
package obbetro.support.karel.core;

import org.eclipse.osgi.util.NLS;

public class KarelSourceMessage extends NLS {
    /**
     * NLS resolves this base name to srcmsg properties files in this package, choosing a
     * locale-specific variant when one is present.
     */
    private static final String BUNDLE_NAME = "obbetro.support.karel.core.srcmsg";

    /**
     * Each field name must equal a key in the bundle; renaming a field without its key leaves the
     * field holding NLS's missing-message text.
     */
    public static String KARELActiveErrorView_1;
    public static String KARELActiveErrorView_2;
    public static String KARELActiveErrorView_3;
    public static String KARELActiveErrorView_4;

    public static String KARELEditorColorPreferencePage_0;
    public static String KARELEditorColorPreferencePage_1;
    public static String KARELEditorColorPreferencePage_2;
    public static String KARELEditorColorPreferencePage_3;
    public static String KARELEditorColorPreferencePage_4;
    public static String KARELEditorColorPreferencePage_5;
    public static String KARELEditorColorPreferencePage_6;
    public static String KARELEditorColorPreferencePage_7;

    public static String LaunchKARELMainTab_0;
    public static String LaunchKARELMainTab_1;
    public static String LaunchKARELMainTab_2;
    public static String LaunchKARELMainTab_3;
    public static String LaunchKARELMainTab_4;
    public static String LaunchKARELMainTab_5;
    public static String LaunchKARELMainTab_6;
    public static String LaunchKARELMainTab_7;
    public static String LaunchKARELMainTab_8;
    public static String LaunchKARELMainTab_9;
    public static String LaunchKARELMainTab_10;
    public static String LaunchKARELMainTab_11;
    public static String LaunchKARELMainTab_12;
    public static String LaunchKARELMainTab_13;
    public static String LaunchKARELMainTab_14;
    public static String LaunchKARELMainTab_15;
    public static String LaunchKARELMainTab_16;
    public static String LaunchKARELMainTab_17;

    public static String LaunchTPMainTab_0;

    public static String HTTPConnection_0;

    public static String KARELDebugTarget_0;
    public static String KARELDebugTarget_1;
    public static String KARELDebugTarget_2;

    public static String ErrorMessage_0;
    public static String ErrorMessage_1;
    public static String ErrorMessage_2;
    public static String ErrorMessage_3;

   // Karel
    public static String KARELBuildPropertyPage_0;

    static {
	// initialize resource bundle
	NLS.initializeMessages(BUNDLE_NAME, KarelSourceMessage.class);
    }

    /**
     * Private so the class is never instantiated and serves only as a holder of static fields.
     */
    private KarelSourceMessage() {}

}
