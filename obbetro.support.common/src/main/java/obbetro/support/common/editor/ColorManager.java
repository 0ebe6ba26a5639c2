/*
 * Gives the colors stored in a preference store under color keys, one Color per RGB value, and
 * releases them on dispose.
 */
package obbetro.support.common.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * 色を管理します。
 */
public class ColorManager
{
    /** 設定値 */
    private IPreferenceStore store;

    /** 作成済みの色 */
    private Map<RGB, Color> colors = new HashMap<RGB, Color>();

    public void setStore(IPreferenceStore store)
    {
        this.store = store;
    }

    public IPreferenceStore getStore()
    {
        return store;
    }

    /**
     * Returns the color stored under the key, black when the key has no value or default.
     */
    public Color getColor(String colorKey)
    {
        RGB rgb = PreferenceConverter.getColor(store, colorKey);
        Color color = colors.get(rgb);

        if (color == null)
        {
            color = new Color(rgb);
            colors.put(rgb, color);
        }
        return color;
    }

    public void dispose()
    {
        for (Color color : colors.values())
        {
            color.dispose();
        }
        colors.clear();
    }
}
