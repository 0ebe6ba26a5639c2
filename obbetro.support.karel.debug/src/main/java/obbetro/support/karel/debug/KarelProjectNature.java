/*
 * The KAREL nature (obbetro.support.karel.ProjectConventionNature): it brings the KAREL builder
 * with it.
 */
package obbetro.support.karel.debug;

import obbetro.support.common.core.BuilderNature;
import obbetro.support.karel.core.KarelPlugin;

public class KarelProjectNature extends BuilderNature {

	public KarelProjectNature() {
		super(KarelPlugin.BUILDER_ID);
	}
}
