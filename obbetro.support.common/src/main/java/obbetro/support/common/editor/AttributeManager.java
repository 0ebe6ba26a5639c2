/*
 * Builds JFace TextAttributes for syntax coloring from preference keys: colors come from the
 * ColorManager, and style bits are read as ints from that manager's preference store.
 */
package obbetro.support.common.editor;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.graphics.Color;

/**
 * 属性を管理します。
 */
public class AttributeManager
{
    /** カラーマネージャ */
    private ColorManager colorManager;
    
    /**
     * コンストラクタ。
     * 
     * @param colorManager カラーマネージャ
     */
    public AttributeManager(ColorManager colorManager)
    {
        this.colorManager = colorManager;
    }
    
    /**
     * 属性を返します。
     * 
     * @param colorKey 色のキー値
     * 
     * @return 属性
     */
    public TextAttribute getAttribute(String colorKey)
    {
        return new TextAttribute(colorManager.getColor(colorKey));
    }
    
    /**
     * 属性を返します。
     * 
     * @param colorKey 色のキー値
     * @param styleKey スタイルのキー値
     * @return　属性
     */
    public TextAttribute getAttribute(String colorKey, String styleKey)
    {
        // Background stays null so the editor's own background shows; the style is the int stored
        // under styleKey, such as SWT.BOLD | SWT.ITALIC, and a key with no value or default yields
        // 0, plain text.
        Color color = colorManager.getColor(colorKey);
        int style = getStyle(styleKey);
        
        return new TextAttribute(color, null, style);
    }
    
    /**
     * スタイルを返します。
     * 
     * @param key キー値
     * 
     * @return スタイル情報を返します。
     */
    private int getStyle(String key)
    {
        return colorManager.getStore().getInt(key);
    }
}
