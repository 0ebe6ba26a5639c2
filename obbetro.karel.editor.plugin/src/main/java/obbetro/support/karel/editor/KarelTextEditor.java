/*
 * A text editor for Karel files that wires a document provider, the coloring configuration, and a
 * color manager bound to the plug-in preference store. It also highlights matching parentheses in
 * gray. It listens to that store and, on any property change, re-reads colors through the
 * configuration, then asks the viewer to redraw.
 */
package obbetro.support.karel.editor;

import obbetro.support.common.editor.ColorManager;
import obbetro.support.karel.ui.KarelUI;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.MatchingCharacterPainter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.editors.text.TextEditor;

public class KarelTextEditor extends TextEditor implements
	IPropertyChangeListener{

	private ColorManager colorManager;

	public KarelTextEditor() {
		super();
		this.colorManager = new ColorManager();
		this.setDocumentProvider(new KarelDocumentProvider());
		IPreferenceStore store = KarelUI.getDefault().getPreferenceStore();
		// Every change in this store triggers propertyChange, not only changes to color keys.
		store.addPropertyChangeListener(this);
		// The color manager and the configuration share this store, so both see the same
		// preference values.
		colorManager.setStore(store);
		this.setSourceViewerConfiguration(new KarelConfiguration(colorManager));
	}

	public void createPartControl(Composite parent){
		super.createPartControl(parent);
		// The painter needs the source viewer, which exists only after super.createPartControl has
		// run.
		MatchingCharacterPainter painter = new MatchingCharacterPainter(this.getSourceViewer(),
			new KarelBraceMatcher());
		painter.setColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
		ITextViewerExtension2 extension = (ITextViewerExtension2)this.getSourceViewer();
		if(extension != null){
			extension.addPainter(painter);
		}
	}

	public void dispose(){
		// The store outlives the editor, so the editor stops listening to it first.
		KarelUI.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		KarelConfiguration config = (KarelConfiguration)getSourceViewerConfiguration();
		if(config != null){
			config.updatePreferences();
		}
		// The colors are released before the superclass tears down the viewer.
		colorManager.dispose();
		super.dispose();
	}

	public void propertyChange(PropertyChangeEvent event){
		KarelConfiguration config = (KarelConfiguration)getSourceViewerConfiguration();

		if(config != null){
			// The configuration is refreshed first so that the redraw below uses the new
			// attributes.
			config.updatePreferences();
		}
		ISourceViewer sourceViewer = this.getSourceViewer();
		if(sourceViewer != null){
			// Invalidating forces a full recoloring, because changed rules otherwise apply only to
			// later edits.
			sourceViewer.invalidateTextPresentation();
		}
	}

}
