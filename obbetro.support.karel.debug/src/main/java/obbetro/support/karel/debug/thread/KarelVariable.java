/*
 * Represents one variable shown in the debugger. It is either a leaf with a name, type and value
 * string, or a structure node whose children are other KarelVariable instances. A structure node
 * gets an empty display value linked back to itself, so expanding that value lists the children.
 * Edits from the UI are forwarded to the debug target together with the source name, and a CHANGE
 * event follows only when the target reports success.
 */
package obbetro.support.karel.debug.thread;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * 変数の情報を格納するクラス
 */
public class KarelVariable extends DebugElement implements IVariable {
	// 親のKarelDebugTargetのインスタンスを格納
	private KarelDebugTarget target;

	// 変数名
	private String name;
	// 変数の値
	private KarelValue value;
	// 変数の型
	private String type;

	// メモリ構造を表現する場合に使う親変数
	private KarelVariable parent;
	// 親変数の場合の子リスト
	private IVariable[] children;
	// ソース分類用
	private String sourceName;

	/**
	 * 変数情報の生成のみ(メモリ構造用の親変数を作る)
	 */
	public KarelVariable(final IDebugTarget target, final String name) {
		super(target);
		// 変数初期化
		sourceName = "";
		// The target must be a KarelDebugTarget; any other IDebugTarget makes this cast throw
		// ClassCastException.
		this.target = (KarelDebugTarget) target;
		this.name = name;
		// A node built by this constructor starts with an empty value, and its type stays null
		// until setType is called.
		value = new KarelValue(getDebugTarget(), "");
		parent = null;
		children = null;
	}

	/**
	 * 変数情報の生成
	 */
	public KarelVariable(final IDebugTarget target, final String name,
			final String type, final String pvalue) {
		super(target);
		// 変数初期化
		sourceName = "";
		this.target = (KarelDebugTarget) target;
		this.name = name;
		this.type = type;
		this.value = new KarelValue(getDebugTarget(), pvalue);
		parent = null;
		children = null;
	}

	/**
	 * ルーチン名をソース名としてセット
	 */
	public void setSourceName(final String name) {
		sourceName = name;
	}

	/**
	 * ソース名を取得
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * 変数の親(メモリ構造の)を設定する
	 *
	 * @param parent 親変数
	 */
	public void setParent(final KarelVariable parent) {
		this.parent = parent;
	}

	/**
	 * 親変数の存在確認
	 */
	public boolean hasParent() {
		return parent != null;
	}

	/**
	 * 親となる変数を返す
	 *
	 * @return 親変数
	 */
	public KarelVariable getParent() {
		return parent;
	}

	/**
	 * 親変数に持たせる子要素のセット
	 */
	public void setChildren(final IVariable[] children) {
		this.children = children;
		// Every child must be a KarelVariable, and each one gets this node as its parent. The
		// array must not be null because its length is read, but an empty array is accepted.
		for (int i = 0; i < this.children.length; i++) {
			((KarelVariable) this.children[i]).setParent(this);
		}

		/* ツリー表示時に表示されるValueの情報を空にする */
		value = new KarelValue(getDebugTarget(), "");
		value.setParentVariable(this);
	}

	/**
	 * 子要素を持っているかを返す
	 */
	public boolean hasChildren() {
		// An empty array counts as no children here, while supportsValueModification treats any
		// set array as a structure, so an empty one is both childless and read-only.
		return children == null ? false : children.length > 0;
	}

	/**
	 * 子要素を返す
	 */
	public IVariable[] getChildren() {
		// A copy of the array is returned, so callers cannot replace entries in the stored array;
		// with no children, an empty array is returned instead of null.
		return children == null ? new KarelVariable[0] : children.clone();
	}

	/**
	 * 変数の型をセット
	 */
	public void setType(final String type) {
		this.type = type;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
	 */
	@Override
	public String getModelIdentifier() {
		return null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#setValue(java.lang.String)
	 */
	@Override
	public void setValue(final String expression) throws DebugException {
		// The target receives the expression together with sourceName. A false result leaves the
		// variable unchanged and fires no event.
		if (target.updateVariableValue(this, expression, sourceName)) {
			fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#setValue(org.eclipse.debug.core.model.IValue)
	 */
	@Override
	public void setValue(final IValue pvalue) throws DebugException {
		// The cast requires a KarelValue, and no CHANGE event is fired on this path.
		value = (KarelValue) pvalue;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#supportsValueModification()
	 */
	@Override
	public boolean supportsValueModification() {
		/* 子を持っている場合は変更不可 */
		return children == null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#verifyValue(java.lang.String)
	 */
	@Override
	public boolean verifyValue(final String expression) throws DebugException {
		/* 入力値チェックは現状パス */
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#verifyValue(org.eclipse.debug.core.model.IValue)
	 */
	@Override
	public boolean verifyValue(final IValue v) throws DebugException {
		/* 入力値チェックは現状パス */
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#getValue()
	 */
	@Override
	public IValue getValue() throws DebugException {
		return value;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#getName()
	 */
	@Override
	public String getName() throws DebugException {
		return name;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#getReferenceTypeName()
	 */
	@Override
	public String getReferenceTypeName() throws DebugException {
		// Stays null for nodes built with the name-only constructor unless setType has been
		// called.
		return type;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IVariable#hasValueChanged()
	 */
	@Override
	public boolean hasValueChanged() throws DebugException {
		/* 常にtrue */
		return true;
	}
}
