/*
 * Sets up syntax coloring for Karel source, with two content types. The default type is colored by
 * a rule-based keyword scanner, and the comment type by one fixed attribute. The scanner is
 * created lazily and kept, and the comment repairer is stored when the reconciler is built. This
 * lets updatePreferences later re-read colors into the same objects the reconciler is already
 * using.
 */
package obbetro.support.karel.editor;

import obbetro.support.common.editor.AttributeManager;
import obbetro.support.common.editor.ColorManager;
import obbetro.support.common.editor.NonRuleBasedDamagerRepairer;
import obbetro.support.karel.editor.scanner.KarelDefaultScanner;
import obbetro.support.karel.editor.scanner.KarelPartitionScanner;
import obbetro.support.karel.preferences.PreferenceConst;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class KarelConfiguration extends SourceViewerConfiguration implements PreferenceConst{

	private KarelDefaultScanner defaultScanner;
	private NonRuleBasedDamagerRepairer commentDamageRepairer;
	private PresentationReconciler reconciler;
	private AttributeManager attrManager;

	public KarelConfiguration(ColorManager colorManager) {
		this.attrManager = new AttributeManager(colorManager);
	}


	/**
	 * Only these two partition types get a damager and repairer in the reconciler, so text of any
	 * other type is left uncolored.
	 */
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[]{
				IDocument.DEFAULT_CONTENT_TYPE,
				KarelPartitionScanner.KAREL_COMMENT
		};
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer){
		// A new reconciler is built on every call, and the stored comment repairer is replaced
		// with it.
		this.reconciler = new PresentationReconciler();
		KarelDefaultScanner scanner = this.getDefaultScanner();
		DefaultDamagerRepairer defaultRepairer = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(defaultRepairer, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(defaultRepairer, IDocument.DEFAULT_CONTENT_TYPE);

		// Comment partitions are painted with one attribute from the comment color and style
		// preferences, with no per-word scanning.
		NonRuleBasedDamagerRepairer commentRepairer = new NonRuleBasedDamagerRepairer(
			attrManager.getAttribute(
			KAREL_COMMENT_COLOR, KAREL_COMMENT_STYLE)
			);
		this.commentDamageRepairer = commentRepairer;
		reconciler.setDamager(commentRepairer,KarelPartitionScanner.KAREL_COMMENT);
		reconciler.setRepairer(commentRepairer,KarelPartitionScanner.KAREL_COMMENT);

		return reconciler;
	}

	/**
	 * Re-reads the colors and styles from the preferences.
	 */
	public void updatePreferences(){
		// This must run only after getPresentationReconciler, since commentDamageRepairer stays
		// null until then. Re-initializing the shared scanner in place lets the existing
		// DefaultDamagerRepairer pick up new colors.
		this.getDefaultScanner().initialize();
		this.commentDamageRepairer.setDefaultTextAttribute(
			attrManager.getAttribute(KAREL_COMMENT_COLOR,
				KAREL_COMMENT_STYLE)
			);
	}

	protected KarelDefaultScanner getDefaultScanner(){
		if(this.defaultScanner == null){
			this.defaultScanner = new KarelDefaultScanner(this.attrManager);
			// Text that no scanner rule matches falls back to the default color.
			this.defaultScanner.setDefaultReturnToken(
				new Token(attrManager.getAttribute(KAREL_DEFAULT_COLOR))
			);
		}
		return this.defaultScanner;
	}

}
