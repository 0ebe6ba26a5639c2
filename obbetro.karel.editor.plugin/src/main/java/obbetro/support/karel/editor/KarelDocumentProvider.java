/*
 * Provides KAREL files as documents split by KarelPartitionScanner into comments and the rest.
 */
package obbetro.support.karel.editor;

import obbetro.support.karel.editor.scanner.KarelPartitionScanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * The partitioner built here reports each region as either the default content type or a KAREL
 * comment, so the editor's configuration can pick a damager and repairer per region.
 */
public class KarelDocumentProvider extends FileDocumentProvider {

	@Override
	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		// A null document is returned as it is, with no partitioner attached.
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(new KarelPartitionScanner(),
					new String[] { IDocument.DEFAULT_CONTENT_TYPE, KarelPartitionScanner.KAREL_COMMENT });
			// connect makes the partitioner scan the loaded text, so the document is partitioned
			// before it is handed out.
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		return document;
	}
}
