/*
 * Holds the display string of one debug variable. When linked to a parent KarelVariable, it
 * exposes that variable's children so a structured value can be expanded; the children themselves
 * are never stored here.
 */
package obbetro.support.karel.debug.thread;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * 変数を示すValueクラス
 */
public class KarelValue extends DebugElement implements IValue {
	/* 変数の値を格納 */
	private String value;
	/* 親の変数情報 */
	private KarelVariable parentVariable;

	/**
	 * 変数を生成
	 */
	public KarelValue(final IDebugTarget debugTarget, final String value) {
		super(debugTarget);
		parentVariable = null;
		this.value = value;
	}

	/**
	 * このフィールドの親変数となる変数を設定する
	 *
	 * @param variable 親変数
	 */
	public void setParentVariable(final KarelVariable variable) {
		// KarelVariable.setChildren sets this link on the empty value it creates for a structure
		// node.
		parentVariable = variable;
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
	 * @see org.eclipse.debug.core.model.IValue#getReferenceTypeName()
	 */
	@Override
	public String getReferenceTypeName() throws DebugException {
		/*
		 * not implement
		 */
		return null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IValue#getValueString()
	 */
	@Override
	public String getValueString() throws DebugException {
		return value;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IValue#isAllocated()
	 */
	@Override
	public boolean isAllocated() throws DebugException {
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IValue#getVariables()
	 */
	@Override
	public IVariable[] getVariables() throws DebugException {
		// Without a parent link the value is a leaf and returns an empty array rather than null.
		// With a link, the linked variable's current children are returned.
		if (parentVariable == null) {
			return new IVariable[0];
		}
		return parentVariable.getChildren();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	@Override
	public boolean hasVariables() throws DebugException {
		// The answer follows the parent's hasChildren, so a parent holding an empty child array
		// still reports no variables.
		if (parentVariable == null) {
			return false;
		}
		return parentVariable.hasChildren();
	}

	/**
	 * 変数の値を更新
	 */
	public void setValue(final String value) {
		this.value = value;
	}
}
