/*
 * Finds the parenthesis paired with the one at the caret so the editor can highlight it. It
 * searches the whole document text for the nearest opposite parenthesis in the matching direction.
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
				// Takes the first ')' at or after the caret: in "a(b(c))" with the caret at 2,
				// this returns the region at 5.
				int end = document.get().indexOf(")",offset);
				if(end >= 0){
					return new Region(end,1);
				}else{
					return null;
				}
			}else if(document.getChar(offset) == ')'){
				// Searches backward from the caret for the closest '(' before or at it.
				int start = document.get().lastIndexOf("(", offset);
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
	public int getAnchor(){
		return ICharacterPairMatcher.LEFT;
	}
}
