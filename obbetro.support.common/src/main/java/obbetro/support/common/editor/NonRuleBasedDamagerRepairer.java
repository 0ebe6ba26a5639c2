/*
 * Damages and repairs a whole partition at once with one TextAttribute, for partitions such as
 * comments that need no scanning.
 */
package obbetro.support.common.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;

/**
 * パーティション全体を一つの属性で色付けします。
 */
public class NonRuleBasedDamagerRepairer implements IPresentationDamager, IPresentationRepairer
{
    /** 属性 */
    private TextAttribute defaultTextAttribute;

    /**
     * The attribute's foreground, background and style color every partition this repairs;
     * setDefaultTextAttribute replaces it for later repairs.
     */
    public NonRuleBasedDamagerRepairer(TextAttribute defaultTextAttribute)
    {
        this.defaultTextAttribute = defaultTextAttribute;
    }

    public void setDefaultTextAttribute(TextAttribute defaultTextAttribute)
    {
        this.defaultTextAttribute = defaultTextAttribute;
    }

    /**
     * No document is kept, because the damage and the presentation come from the partition alone.
     */
    public void setDocument(IDocument document)
    {
    }

    /**
     * Any edit inside a partition damages all of it, so changing one character of a comment
     * recolors the whole comment region.
     */
    public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged)
    {
        return partition;
    }

    public void createPresentation(TextPresentation presentation, ITypedRegion region)
    {
        // One style range spans the whole region; a null foreground or background in the attribute
        // leaves the widget's own color.
        presentation.addStyleRange(new StyleRange(region.getOffset(), region.getLength(),
            defaultTextAttribute.getForeground(), defaultTextAttribute.getBackground(),
            defaultTextAttribute.getStyle()));
    }
}
