/*
 * Base scanner for syntax highlighting: a RuleBasedScanner holding the AttributeManager from which
 * subclasses make their tokens, plus a word rule and word detector they can reuse. Subclasses
 * override initialize to build tokens and rules; here it does nothing. ObbetroWordRule splits text
 * with ObbetroWordDetector unless given another detector and maps registered words to tokens.
 */
package obbetro.support.common.editor;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.WordRule;

/** 
 * 色付けをするトークンを設定するうえでの基底クラスです。
 * 
 * シンタックスハイライトでの色付けはToken(文字列、コメント、キーワードなど)を作成して
 * ルール(文字列なのかコメントなのかをひも付けするルールクラス)に対応するエディターに
 * 渡すことで行います。このフレームワークを作成するにあたり共通となる部分はこのクラスに
 * 集約させます。
 * 
 */
public class ObbetroDefaultScanner extends RuleBasedScanner
{
    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////
    /** 色付け属性 */
    protected AttributeManager attrManager;
    
    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * コンストラクタ。
     * 
     * @param attrManager 属性マネージャ。
     */
    public ObbetroDefaultScanner(AttributeManager attrManager)
    {
        super();
        // Kept protected so subclasses can build TextAttribute-backed tokens from it in
        // initialize.
        this.attrManager = attrManager;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Override Methods
    ///////////////////////////////////////////////////////////////////////////    
    
     ///////////////////////////////////////////////////////////////////////////
     /**
     * 派生クラスで独自情報を設定する。<br>
     */
    public void initialize()
    {
        // Empty hook: on this class no rules are set.
        return;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Utility Classes
    ///////////////////////////////////////////////////////////////////////////

     ///////////////////////////////////////////////////////////////////////////
     /**
     * 単語の検出ルールのクラス。<br>
     */
    protected static class ObbetroWordRule extends WordRule
    {
        ///////////////////////////////////////////////////////////////////////////
        // Constructors
        ///////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////
        /**
         * コンストラクタ。
         *
         * @param defaultToken 該当語句が一致しなかった場合のトークン
         */
        public ObbetroWordRule(IToken defaultToken)
        {
            // Words are matched case-sensitively; a word that was not added gets defaultToken, and
            // if that is Token.UNDEFINED the rule gives the characters back so other rules can try
            // them.
            super(new ObbetroWordDetector(), defaultToken);
        }

        ///////////////////////////////////////////////////////////////////////////
        /**
         * コンストラクタ。
         *
         * @param defaultToken 該当語句が一致しなかった場合のトークン
         * @param wordDetector 単語検出
         */
        public ObbetroWordRule(IToken defaultToken, IWordDetector wordDetector)
        {
            // Lets a subclass supply a detector with other separators while keeping addWords.
            super(wordDetector, defaultToken);
        } 

        ///////////////////////////////////////////////////////////////////////////
        /**
         * 検出語句を定義する。
         *
         * @param words 検出語句群
         * @param token トークン
         */
        public void addWords(String[] words, IToken token)
        {
            // Every word in the array gets the same token; adding a word twice keeps the last
            // token given for it.
            for (String word : words)
            {
                addWord(word, token);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * 単語検出クラス。
     * <strong>注意) 修正する場合は ObbetroWordRuleの実装も行うこと</strong><br>
     */
    protected static class ObbetroWordDetector implements IWordDetector
    {
        ///////////////////////////////////////////////////////////////////////////
        /**
         * 該当文字が区切り文字(単語が引き離される文字)ではないか
         *
         * @param c 該当文字
         *
         */
        protected boolean accept(char c)
        {
            // A word is a maximal run of characters not listed below, and the same test serves for
            // its first and later characters, so digits, dots and ']' can all start or continue a
            // word. Example: R[1]=5 reads as R, then 1], then 5, with '[' and '=' as separators.
            // '$' starts a system variable, which another rule reads.
            switch (c)
            {
            case '$':
            case '(':
            case ')':
            case ',':
            case '=':
            case '+':
            case '-':
            case '%':
            case '[':
            case ':':
            case ';':
            case '\'':
            case '\r':
            case '\n':
            case '\t':
            case ' ':
                return false;
            
            default:
                return true;
            }
        }
        
        ///////////////////////////////////////////////////////////////////////////
        /**
         * 該当文字が定義語句の最初の文字か
         *
         * @param c 該当文字
         *
         */
        public boolean isWordStart(char c)
        {
            return accept(c);
        }

        ///////////////////////////////////////////////////////////////////////////
        /**
         * 該当文字定義語句の最初以外の文字か。
         *
         * @param c 該当文字
         * 
         */
        public boolean isWordPart(char c)
        {
            return accept(c);
        }
    }
}
