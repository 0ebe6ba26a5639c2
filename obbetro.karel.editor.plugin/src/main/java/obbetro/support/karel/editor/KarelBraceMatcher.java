/*
 * Finds the parenthesis paired with the one at the caret so the editor can highlight it. It
 * searches the document text in the matching direction, counting nested pairs on the way.
 */
package obbetro.support.karel.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ICharacterPairMatcher;

public class KarelBraceMatcher implements ICharacterPairMatcher{
	public void dispose(){
	}
	public void clear(){
	}
	public IRegion match(IDocument document, int offset){
		int len = document.getLength();
		// A caret at or past the end never matches, even when it sits right after a final '('.
		if(offset >= len) return null;
		try{
			// The character before the caret is tested first, so a '(' there wins over a ')' at
			// the caret.
			if(offset > 0 && document.getChar(offset-1) == '('){
				// Takes the ')' that closes it: in "a(b(c))" with the caret at 2, this returns the
				// region at 6.
				int end = partner(document.get(), offset, 1, '(', ')');
				if(end >= 0){
					return new Region(end,1);
				}else{
					return null;
				}
			}else if(document.getChar(offset) == ')'){
				// Searches backward from the caret for the '(' that opens it.
				int start = partner(document.get(), offset-1, -1, ')', '(');
				if(start < 0) return null;
				return new Region(start,1);
			}else{
				return null;
			}
		}catch(BadLocationException ble){
			// Position errors are rethrown unchecked because the interface method declares no
			// checked exceptions.
			throw new RuntimeException(ble);
		}
	}
	/**
	 * Walks from pos in the direction step and returns the index of the partner that closes the
	 * nesting level it starts on, or -1 when the text ends first.
	 */
	private int partner(String text, int pos, int step, char same, char partner){
		int depth = 0;
		for(int i = pos; i >= 0 && i < text.length(); i += step){
			if(text.charAt(i) == same){
				depth++;
			}else if(text.charAt(i) == partner && depth-- == 0){
				return i;
			}
		}
		return -1;
	}
	public int getAnchor(){
		return ICharacterPairMatcher.LEFT;
	}
}
