/*
 * Splits Karel text into partitions: everything from "--" to the end of the line becomes a
 * KAREL_COMMENT partition, and the rest stays in the default content type.
 */
package obbetro.support.karel.editor.scanner;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

public class KarelPartitionScanner extends RuleBasedPartitionScanner {

	public final static String KAREL_COMMENT = "__karel_comment";

	public KarelPartitionScanner() {
		IToken karelComment = new Token(KAREL_COMMENT);

		IPredicateRule[] rules = new IPredicateRule[]{
			new EndOfLineRule("--",karelComment)
		};
		this.setPredicateRules(rules);
	}

}
