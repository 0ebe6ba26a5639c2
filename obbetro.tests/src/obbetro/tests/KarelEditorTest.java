/*
 * Tests KAREL syntax coloring: an opened editor colored from KarelUI's preference store, and the
 * color page changing that store and recoloring the editor. The default scanner, the comment
 * partitioner and the parenthesis matcher are also tested on their own. The store is shared by the
 * editor, the page and scan, so tearDown resets the reserved-word color and style, the keys the
 * page tests change, and closes editors. Editor checks poll the widget's style ranges for up to 5
 * s; the page tests reach the color selectors through reflection and send the events a closing
 * color dialog would.
 */
package obbetro.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import obbetro.support.common.editor.AttributeManager;
import obbetro.support.common.editor.ColorManager;
import obbetro.support.common.ui.ObbetroCategoryPage;
import obbetro.support.karel.editor.KarelBraceMatcher;
import obbetro.support.karel.editor.KarelTextEditor;
import obbetro.support.karel.editor.scanner.KarelDefaultScanner;
import obbetro.support.karel.editor.scanner.KarelPartitionScanner;
import obbetro.support.karel.preferences.KarelEditorColorPreferencePage;
import obbetro.support.karel.preferences.PreferenceConst;
import obbetro.support.karel.ui.KarelUI;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** K5 and K6: the KAREL editor's coloring from preferences, and the color page. */
public class KarelEditorTest implements PreferenceConst {
	/**
	 * Holds one sample of each token kind the editor colors; assertColored looks at a word's first
	 * occurrence, so "speed :" is the declaration.
	 */
	static final String SOURCE = "PROGRAM colors\nVAR\n  speed : INTEGER -- the speed\nBEGIN\n"
			+ "  $MCR.$GENOVERRIDE = 'fast'\n  speed = ABS(speed)\nEND colors\n";

	/**
	 * The store the editor reads from, so values set here or by the page show up in the editor.
	 */
	final IPreferenceStore store = KarelUI.getDefault().getPreferenceStore();

	@AfterEach
	public void tearDown() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// Only the reserved-word keys are reset, since only they are changed by the tests.
		for (String key : new String[] { KAREL_RESERVED_COLOR, KAREL_RESERVED_STYLE }) {
			store.setToDefault(key);
		}
	}

	private StyledText open() throws Exception {
		IFile file = Workbench.project("editor", new String[0], "src/colors.kl", SOURCE).getFile("src/colors.kl");
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		assertTrue(editor instanceof KarelTextEditor);
		// The operation-target adapter is the editor's text viewer, whose widget carries the style
		// ranges.
		return ((ITextViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget();
	}

	private void assertColored(StyledText text, String word, String colorKey, int style) {
		Workbench.waitUntil(word + " colored", 5000, () -> {
			// The range at the word's first offset must have the store's current color and exactly
			// the given font style.
			StyleRange range = text.getStyleRangeAtOffset(SOURCE.indexOf(word));
			return range != null && range.foreground != null
					&& range.foreground.getRGB().equals(PreferenceConverter.getColor(store, colorKey))
					&& range.fontStyle == style;
		});
	}

	@Test
	public void karelFilesOpenColoredFromThePreferences() throws Exception {
		StyledText text = open();
		assertColored(text, "PROGRAM", KAREL_RESERVED_COLOR, SWT.BOLD);
		assertColored(text, "INTEGER", KAREL_RESERVED_COLOR, SWT.BOLD);
		assertColored(text, "'fast'", KAREL_STRING_COLOR, SWT.NORMAL);
		assertColored(text, "$MCR.$GENOVERRIDE", KAREL_ENV_COLOR, SWT.NORMAL);
		assertColored(text, "-- the speed", KAREL_COMMENT_COLOR, SWT.ITALIC);
		assertColored(text, "ABS", KAREL_BUILT_IN_COLOR, SWT.NORMAL);
		assertColored(text, "speed :", KAREL_DEFAULT_COLOR, SWT.NORMAL);

		// a closed editor no longer listens to the preference store
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		// The store keeps its listeners in EventManager, whose getListeners is protected, hence
		// the reflection; the closed editor must not be among them.
		Method listeners = EventManager.class.getDeclaredMethod("getListeners");
		listeners.setAccessible(true);
		assertFalse(Arrays.asList((Object[]) listeners.invoke(store)).contains(editor));
	}

	private PreferenceDialog colorPage() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(Display.getCurrent().getActiveShell(),
				"obbetro.support.karel.preferences.KarelEditorColorPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Picks a color for the row as the color selector does when its dialog closes. */
	private void pick(PreferenceDialog dialog, int row, RGB rgb) throws Exception {
		// row indexes the page's private items list, and each item keeps its ColorSelector in its
		// setColor field.
		Field itemsField = ObbetroCategoryPage.class.getDeclaredField("items");
		itemsField.setAccessible(true);
		Object item = ((List<?>) itemsField.get(dialog.getSelectedPage())).get(row);
		Field selectorField = item.getClass().getDeclaredField("setColor");
		selectorField.setAccessible(true);
		ColorSelector selector = (ColorSelector) selectorField.get(item);
		Method listeners = EventManager.class.getDeclaredMethod("getListeners");
		listeners.setAccessible(true);
		// The event carries the old value, read before setColorValue, and the new one, and it is
		// sent to each listener of the selector.
		PropertyChangeEvent event = new PropertyChangeEvent(selector, ColorSelector.PROP_COLORCHANGE,
				selector.getColorValue(), rgb);
		selector.setColorValue(rgb);
		for (Object listener : (Object[]) listeners.invoke(selector)) {
			((IPropertyChangeListener) listener).propertyChange(event);
		}
	}

	private void press(PreferenceDialog dialog, String label) {
		Workbench.find(dialog.getShell(), label).notifyListeners(SWT.Selection, null);
	}

	@Test
	public void colorsChangedOnThePageRecolorTheOpenEditorUntilCancelOrDefaults() throws Exception {
		StyledText text = open();
		RGB red = new RGB(255, 0, 0);

		PreferenceDialog dialog = colorPage();
		assertTrue(dialog.getSelectedPage() instanceof KarelEditorColorPreferencePage);
		// Row 1 is the reserved-word row, and the store changes at once, before Apply.
		pick(dialog, 1, red);
		assertEquals(red, PreferenceConverter.getColor(store, KAREL_RESERVED_COLOR));
		assertColored(text, "PROGRAM", KAREL_RESERVED_COLOR, SWT.BOLD);
		// Cancel puts the default color back in the store, and the editor follows.
		press(dialog, "Cancel");
		assertEquals(PreferenceConverter.getDefaultColor(store, KAREL_RESERVED_COLOR),
				PreferenceConverter.getColor(store, KAREL_RESERVED_COLOR));
		assertColored(text, "PROGRAM", KAREL_RESERVED_COLOR, SWT.BOLD);

		dialog = colorPage();
		pick(dialog, 1, red);
		// Takes the first enabled, unselected check box; reserved words are already bold, and the
		// style checked below shows this box is italic.
		Button italic = Workbench.find(dialog.getShell(), Button.class,
				b -> (b.getStyle() & SWT.CHECK) != 0 && b.isEnabled() && !b.getSelection());
		italic.setSelection(true);
		// setSelection fires no event, so the page learns of the change only through this notify.
		italic.notifyListeners(SWT.Selection, null);
		press(dialog, "Apply and Close");
		assertEquals(red, PreferenceConverter.getColor(store, KAREL_RESERVED_COLOR));
		// The stored style is the bit union SWT.BOLD | SWT.ITALIC, which is 1 | 2 = 3.
		assertEquals(SWT.BOLD | SWT.ITALIC, store.getInt(KAREL_RESERVED_STYLE));
		assertColored(text, "PROGRAM", KAREL_RESERVED_COLOR, SWT.BOLD | SWT.ITALIC);

		dialog = colorPage();
		// Restore Defaults followed by Apply and Close leaves the default color and bold alone.
		press(dialog, "Restore Defaults");
		press(dialog, "Apply and Close");
		assertEquals(PreferenceConverter.getDefaultColor(store, KAREL_RESERVED_COLOR),
				PreferenceConverter.getColor(store, KAREL_RESERVED_COLOR));
		assertEquals(SWT.BOLD, store.getInt(KAREL_RESERVED_STYLE));
		assertColored(text, "PROGRAM", KAREL_RESERVED_COLOR, SWT.BOLD);
	}

	/** The tokens of the default partition: text, then color key, for each colored run. */
	private String scan(String source) {
		ColorManager colors = new ColorManager();
		colors.setStore(store);
		AttributeManager attributes = new AttributeManager(colors);
		KarelDefaultScanner scanner = new KarelDefaultScanner(attributes);
		scanner.setRange(new Document(source), 0, source.length());
		// Each foreground is mapped back to the first key in this order with an equal color, so
		// two keys sharing a color read as the earlier one. The key is shortened by stripping
		// __karel_ and _color, giving names such as reserved.
		String[] keys = { KAREL_RESERVED_COLOR, KAREL_STRING_COLOR, KAREL_ENV_COLOR, KAREL_BUILT_IN_COLOR,
				KAREL_CONST_ID_COLOR, KAREL_CONST_IOFILE_COLOR, KAREL_DEFAULT_COLOR };
		StringBuilder runs = new StringBuilder();
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken()) {
			String run = source.substring(scanner.getTokenOffset(), scanner.getTokenOffset() + scanner.getTokenLength());
			if (token.getData() instanceof TextAttribute) {
				RGB rgb = ((TextAttribute) token.getData()).getForeground().getRGB();
				for (String key : keys) {
					if (PreferenceConverter.getColor(store, key).equals(rgb)) {
						runs.append(run).append('=').append(key.replace("__karel_", "").replace("_color", "")).append(' ');
						break;
					}
				}
			} else if (!run.isBlank()) {
				// Uncolored runs keep only their text, and whitespace runs are dropped.
				runs.append(run).append(' ');
			}
		}
		return runs.toString().trim();
	}

	@Test
	public void wordsStringsAndVariablesAreTold() {
		// Uncolored punctuation appears without =key in the expected strings.
		assertEquals("R=default [ 1]=default = 5=default", scan("R[1]=5"));
		// ENDIF is reserved but MYEND, which ends in END, is not, so words match whole; DIN is an
		// I/O constant and TRUE a constant id.
		assertEquals("ENDIF=reserved MYEND=default DIN=const_iofile TRUE=const_id", scan("ENDIF MYEND DIN TRUE"));
		// The backslash-escaped quote stays inside the one string run.
		assertEquals("'it\\'s'=string ,", scan("'it\\'s' ,"));
		// $A.$B is a single system-variable run; after $C, the .x field is a default word.
		assertEquals("$A.$B=env ( $C=env .x=default )", scan("$A.$B($C.x)"));
	}

	@Test
	public void commentsRunToTheEndOfTheLine() throws Exception {
		Document document = new Document("x = 1 -- set x\ny = 'a--b'\n");
		FastPartitioner partitioner = new FastPartitioner(new KarelPartitionScanner(),
				new String[] { KarelPartitionScanner.KAREL_COMMENT });
		partitioner.connect(document);
		assertEquals(KarelPartitionScanner.KAREL_COMMENT, partitioner.getContentType(6));
		assertEquals(KarelPartitionScanner.KAREL_COMMENT, partitioner.getContentType(13));
		assertEquals(Document.DEFAULT_CONTENT_TYPE, partitioner.getContentType(15));
	}

	@Test
	public void parenthesesAreMatched() {
		KarelBraceMatcher matcher = new KarelBraceMatcher();
		Document document = new Document("ROUND(speed / (count + 1)) x");
		// Offsets 6 and 15 lie just after the opening parentheses at 5 and 14, and they find the
		// closing ones at 25 and 24 as one-character regions.
		IRegion afterOpen = matcher.match(document, 6);
		assertEquals(25, afterOpen.getOffset());
		assertEquals(1, afterOpen.getLength());
		assertEquals(24, matcher.match(document, 15).getOffset());
		// Offset 25 and, in the second document, offset 30 sit on a closing parenthesis and find
		// the opening one at 5 and 7.
		assertEquals(5, matcher.match(document, 25).getOffset());
		assertEquals(7, matcher.match(new Document("RETURN (hold AND (force > 0.5))"), 30).getOffset());
		// Offsets 27 and 28 have no parenthesis next to them, and unbalanced text also gives null.
		assertNull(matcher.match(document, 27));
		assertNull(matcher.match(document, 28));
		assertNull(matcher.match(new Document("a(b"), 2));
		assertNull(matcher.match(new Document("x)"), 1));
	}
}
