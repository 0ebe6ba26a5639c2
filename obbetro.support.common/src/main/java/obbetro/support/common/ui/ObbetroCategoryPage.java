/*
 * Base preference page for color and style settings laid out as a four-column table: item name,
 * color, bold and italic. A subclass builds it by calling createContentsIndex, which reads the
 * preference store and creates the grid and header row, then addItem for each entry;
 * createContents only returns the grid made that way. Each row is a SetItem that writes every
 * color or check box change to the store at once and keeps backup values for its performDefault,
 * performApply and performCancel methods.
 */
package obbetro.support.common.ui;

import obbetro.support.common.CommonMessage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** 
 * 色付け設定ページの親カテゴリーページのクラスです。
 */
public class ObbetroCategoryPage extends PreferencePage implements IWorkbenchPreferencePage 
{
    ///////////////////////////////////////////////////////////////////////////
    // Memebers
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // Protcected
    ///////////////////////////////////////////////////////////////////////////
    /** 項目群 */
    protected List<SetItem> items = new ArrayList<SetItem>();
    /** 設定値 */
    protected IPreferenceStore store;

    /**
     * Built by createContentsIndex and filled by addItem; it stays null until createContentsIndex
     * runs, and createContents hands back whatever it holds at that moment.
     */
    private Composite composite;
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    /** 
     * コンストラクター
     */
    public ObbetroCategoryPage() {}

    ///////////////////////////////////////////////////////////////////////////
    /**
     * コンストラクター
     *
     * @param title タイトル文字列
     */
    public ObbetroCategoryPage(String title)
    {
        super(title);
    }
    ///////////////////////////////////////////////////////////////////////////
    /**
     * コンストラクター
     *
     * @param title タイトル文字列
     * @param image イメージ記述子
     */
    public ObbetroCategoryPage(String title, ImageDescriptor image)
    {
        super(title, image);
    }
    
    /**
     * Sets the store directly, so getPreferenceStore in createContentsIndex returns this store.
     */
    public ObbetroCategoryPage(IPreferenceStore store, String pageName) {
        super(pageName);
        setPreferenceStore(store);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // PreferencePage Override
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 初期化のイベント実行
     * 
     * @param workbench ワークベンチの記述子
     */
    public void init(IWorkbench workbench) {}

    /**
     * Builds nothing itself: createContentsIndex must have run before this, or the page gets a
     * null control.
     */
    @Override
    protected Control createContents(Composite parent) {
        return composite;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * スーパークラスのcreateContentsの代替
     * 
     * @param parent 親コンポジット
     */
    protected void createContentsIndex(Composite parent)
    {
        // The store is read once here and passed to every SetItem, so addItem must come after this
        // method.
        store = getPreferenceStore();
        
        composite = new Composite(parent, SWT.NONE);
        // Four columns match the four widgets each SetItem adds, label, color button, bold check
        // and italic check, so every item fills exactly one row; any other widget added to this
        // composite would shift all later rows.
        GridLayout layout = new GridLayout(4, false);
        composite.setLayout(layout);
        
        new Label(composite, SWT.CENTER).setText(CommonMessage.OBBETROEditorColorPreferencePageIndex_0);
        new Label(composite, SWT.CENTER).setText(CommonMessage.OBBETROEditorColorPreferencePageIndex_1);
        new Label(composite, SWT.LEFT).setText(CommonMessage.OBBETROEditorColorPreferencePageIndex_2);
        new Label(composite, SWT.LEFT).setText(CommonMessage.OBBETROEditorColorPreferencePageIndex_3);

        // Drops SetItems from an earlier call, so only the rows of the current grid are kept.
        items.clear();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 項目設定
     * 
     * @param text 表示文字列
     * @param colorKey 色の設定名
     * @param styleKey スタイルの設定名
     */
    protected void addItem(String text, String colorKey, String styleKey)
    {
        // An empty styleKey adds a row with the stored color and two disabled check boxes, since
        // the item then has no style.
        items.add(new SetItem(composite, text, store, colorKey, styleKey));
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Inner Utility Classes
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    /**
     * 表示される項目に対応する設置機能のクラスです。<br>
     * 表示項目のラベル、色、スタイルの３つに対応します。<br>
     */
    protected static class SetItem
    {
        ///////////////////////////////////////////////////////////////////////////
        // Memebers
        ///////////////////////////////////////////////////////////////////////////
        
        ///////////////////////////////////////////////////////////////////////////
        // Protected 
        ///////////////////////////////////////////////////////////////////////////
        /** 設定値 */
        protected IPreferenceStore store;

        /** 色設定利用のキー */
        protected String colorKey;
        /** 旧色設定 */
        protected RGB backupColor;
        /** 色設定GUI */
        protected ColorSelector setColor;

        /** スタイル利用のキー */
        protected String styleKey;
        /** 旧スタイル設定 */
        protected Integer backupStyle;
        /** 太字GUI */
        protected Button checkBold;
        /** 斜体GUI */
        protected Button checkItalic;

        /** 現在のスタイル設定 */
        protected Integer currentStyle;

        ///////////////////////////////////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////
        /**
         * コンストラクター<br>
         *
         * @param composite 当アイテムを利用する親コンポジット
         * @param text アイテムのラベル表示する文字列
         * @param store 設定を格納する場所
         * @param colorKey 色設定格納の場所
         * @param styleKey スタイル設定格納の場所
         */
        public SetItem(Composite composite, String text, IPreferenceStore store, String colorKey, String styleKey)
        {
            this.store = store;
            this.colorKey = colorKey;
            new Label(composite, SWT.NONE).setText(text);

            // The color read now is the backup that performCancel restores; the selector starts on
            // the same value.
            this.backupColor = PreferenceConverter.getColor(store, colorKey);
            this.setColor = new ColorSelector(composite);
            this.setColor.addListener(new ColorListener());
            this.setColor.setColorValue(backupColor);
            
            // styleKey must not be null: the empty string marks an item without style, and then
            // the check box fields and backupStyle stay null, so getInputStyle and the style
            // branches elsewhere are only reached when styleKey is not empty.
            if (!styleKey.equals(""))
            {
                // スタイルの設定が存在する。
                this.styleKey = styleKey;
                this.backupStyle = store.getInt(styleKey);

                this.checkBold = new Button(composite, SWT.CHECK | SWT.CENTER);
                // The stored int is read as SWT font style bits: SWT.BOLD | SWT.ITALIC checks both
                // boxes, 0 checks neither.
                this.checkBold.setSelection((this.backupStyle & SWT.BOLD) != 0);
                this.checkItalic = new Button(composite, SWT.CHECK | SWT.CENTER);
                this.checkItalic.setSelection((this.backupStyle & SWT.ITALIC) != 0);
                // currentStyle tracks the check boxes between events and is what CheckListener
                // writes to the store.
                this.currentStyle = this.backupStyle;

                this.checkBold.addSelectionListener(new CheckListener(SWT.BOLD));
                this.checkItalic.addSelectionListener(new CheckListener(SWT.ITALIC));
            }
            else
            {
                // スタイルの設定が存在しない。
                this.styleKey = "";
                // Two disabled check boxes still fill the bold and italic columns so the grid
                // keeps four widgets per row.
                Button cb = new Button(composite, SWT.CHECK | SWT.CENTER);
                cb.setEnabled(false);
                Button ci = new Button(composite, SWT.CHECK | SWT.CENTER);
                ci.setEnabled(false);
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////
        /**
         * 入力されたスタイル設定を返します。戻り値の型はフォントスタイルを同様。
         * 
         * @return 入力されたスタイル設定を返します。
         */
        protected int getInputStyle()
        {
            // Rebuilds the style from the check boxes alone; for example bold checked and italic
            // unchecked gives SWT.BOLD.
            int style = 0;

            if (this.checkBold.getSelection())
            {
                style |= SWT.BOLD;
            }

            if (this.checkItalic.getSelection())
            {
                style |= SWT.ITALIC;
            }
            
            return style;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Inner Utility Classes
        ///////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////
        /**
         * 色情報が変更されたときに発生するリスナ
         *
         */
        protected class ColorListener implements IPropertyChangeListener
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                // Every color pick goes into the store at once, before any apply; performCancel is
                // what puts the backup back.
                PreferenceConverter.setValue(store, colorKey, (RGB)event.getNewValue());
            }
        } 

        ///////////////////////////////////////////////////////////////////////////
        /**
         * スタイル設定のチェックが選択されたときに発生するリスナ。<br>
         * 対象がボタンである前提でイベントが作成されます。
         *
         */
        protected class CheckListener implements SelectionListener
        {
            /** スタイル情報(Bold or Italic) */
            protected int styleType;

            //////////////////////////////////////////////////////////////////
            /** コンストラクター
             * 
             * @param type スタイル情報(Bold or Italic)
             */
            public CheckListener(int type)
            {
                this.styleType = type;
            }

            /** 
             * ボタン選択時の動作
             * 
             * @param e イベント情報
             */
            public void widgetSelected(SelectionEvent e)
            {
                // The event source is cast to Button, so this listener must only be attached to
                // the check boxes.
                Button check = (Button) e.widget;

                if (check.getSelection())
                {
                    currentStyle |= this.styleType;
                }
                else
                {
                    // Example: with currentStyle BOLD | ITALIC, unchecking italic XORs the ITALIC
                    // bit away and leaves BOLD, which is then stored.
                    currentStyle ^= this.styleType;
                }
                
                store.setValue(styleKey, currentStyle);
            }

            /** 
             * ボタン選択時（初期状態時）の動作
             * 
             * @param e イベント情報
             */
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // A default selection stores 0, plain style, without touching the check boxes or
                // currentStyle.
                store.setValue(styleKey, 0);
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////
        /**
         * デフォルトボタンの動作。<br>
         * 　色及びスタイル設定をデフォルト値に設定を行います。
         */
        public void performDefault()
        {
            // Both the store and the widgets are set to the store's defaults, but only where they
            // differ from what is shown now.
            RGB defColor = PreferenceConverter.getDefaultColor(this.store, this.colorKey);

            if (!defColor.equals(this.setColor.getColorValue()))
            {
                PreferenceConverter.setValue(this.store, this.colorKey, defColor);
                this.setColor.setColorValue(defColor);
            }
            
            if (!this.styleKey.equals(""))
            {
                int defStyle = this.store.getDefaultInt(this.styleKey);
                
                if (defStyle != getInputStyle())
                {
                    this.store.setValue(this.styleKey, defStyle);
                    this.checkBold.setSelection((defStyle & SWT.BOLD) != 0);
                    this.checkItalic.setSelection((defStyle & SWT.ITALIC) != 0);
                    // Resynced so later check box clicks start from the default bits.
                    this.currentStyle = defStyle;
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        /**
         * 適用ボタンの動作。<br>
         * 　色及びスタイル設定を現在の設定値にさせます。
         */
        public void performApply()
        {
            // The store already holds every change, so apply only moves the backups to the shown
            // values, and a later cancel returns to them.
            this.backupColor = this.setColor.getColorValue();
            
            if (!this.styleKey.equals(""))
            {
                this.backupStyle = getInputStyle();
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        /**
         * 取消ボタンの動作。<br>
         * 　設定を破棄し、初期化状態への戻す。
         */
        public void performCancel()
        {
            /* 色設定 */
            if (!this.backupColor.equals(this.setColor.getColorValue()))
            {
                // Every change was already stored, so writing the backup back where the shown
                // value differs is what undoes it.
                PreferenceConverter.setValue(this.store, this.colorKey, this.backupColor);
            }
            
            if (!this.styleKey.equals(""))
            {
                // Compared with the check boxes, not currentStyle: a backup of BOLD against shown
                // BOLD | ITALIC differs, so BOLD is stored again.
                if (this.backupStyle.intValue() != getInputStyle())
                {
                    this.store.setValue(this.styleKey, this.backupStyle);
                }
            }
        }
    }
}
