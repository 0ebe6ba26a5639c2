/*
 * Finds KAREL system and user variables: $NAME, and fields such as $NAME.$FIELD, as one token.
 */
package obbetro.support.karel.editor.scanner;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class KarelEnvironmentRule implements IRule {

	private IToken token;

	public KarelEnvironmentRule(IToken token) {
		this.token = token;
	}

	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		if (c != '$') {
			scanner.unread();
			return Token.UNDEFINED;
		}
		while (true) {
			do {
				c = scanner.read();
			} while (c != ICharacterScanner.EOF && (Character.isLetterOrDigit(c) || c == '_'));
			// a field of the variable continues it: $NAME.$FIELD
			if (c == '.') {
				if (scanner.read() == '$') {
					continue;
				}
				scanner.unread();
			}
			scanner.unread();
			return token;
		}
	}
}
