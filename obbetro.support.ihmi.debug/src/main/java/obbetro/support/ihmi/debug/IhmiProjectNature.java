/*
 * The iHMI nature (ihmi.ProjectConventionNature): it brings the iHMI builder with it.
 */
package obbetro.support.ihmi.debug;

import obbetro.support.common.core.BuilderNature;
import obbetro.support.ihmi.core.IhmiPlugin;

public class IhmiProjectNature extends BuilderNature {

	public IhmiProjectNature() {
		super(IhmiPlugin.BUILDER_ID);
	}
}
