/*
 * Loads localized message strings: the NLS static block binds each public static String field to
 * the entry of the same name in the srcmsg properties bundle when the class is first used, so
 * field names and bundle keys must keep matching.
 */
package obbetro.support.common;

import org.eclipse.osgi.util.NLS;

public class CommonMessage extends NLS
{
    private static final String BUNDLE_NAME = "obbetro.support.common.srcmsg"; //$NON-NLS-1$
    
    public static String OBBETROPlugin_0;
    public static String OBBETROPlugin_1;
    public static String OBBETROPlugin_2;
    public static String OBBETROPlugin_3;
    public static String OBBETROPlugin_4;
    public static String OBBETROPlugin_5;

    public static String OBBETROEditorColorPreferencePageIndex_0;
    public static String OBBETROEditorColorPreferencePageIndex_1;
    public static String OBBETROEditorColorPreferencePageIndex_2;
    public static String OBBETROEditorColorPreferencePageIndex_3;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, CommonMessage.class);
    }
    
    private CommonMessage() { }
}
