/*
 * Holds the plug-in identifier constant for the Karel editor plug-in.
 */
package obbetro.support.karel.editor;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class KarelEditor extends AbstractUIPlugin{
	public static final String PLUGIN_ID = "obbetro.karel.editor.plugin";

}
