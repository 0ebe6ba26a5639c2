/*
 * Turns the text lines of a KCL variable listing into a tree of KclVariable nodes kept in varlist.
 * convertVarsResponseData is the entry point: it rejects short or error responses, then for each
 * bracketed header line peels off the name, storage, access and type fields in that order and
 * passes the rest to convertVariableValue. That method uses type flags to choose array, position,
 * joint-position, structure or scalar parsing. Every converter takes and returns a line index, so
 * nested values can consume the lines that follow; each stops one line early, so the caller's loop
 * increment lands on the next unread line. Array parsing writes trimmed text back into respData,
 * which changes the caller's list.
 */
package obbetro.support.karel.debug.kcl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class KclVariableResp extends KclResponse {
	/**
	 * Matches lines that open a structure field with either prefix in the pattern; used to detect
	 * user-defined array elements and to collect structure members.
	 */
	private static final String MATCH_USER_DEF = "^Field:.*|^\u5b57\u6bb5:.*";

	/**
	 * One node of the parsed tree: a leaf carries value, while an aggregate carries child nodes
	 * named by field name or by an index such as "[2]".
	 */
	public class KclVariable {
		/**
		 * name has no default and stays null until set; the other text fields start empty.
		 */
		private String name;
		private String value = "";
		private String type = "";
		private String storage = "";
		private String access = "";

		/**
		 * child stays null until addChild; hasChild may be true with no list yet, and the position
		 * converters reset it to false when the value was inline.
		 */
		private List<KclVariable> child = null;
		public boolean hasChild = false;

		public KclVariable() {
		}

		public void setName(String value) {
			this.name = value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public void setType(String value) {
			this.type = value;
		}

		public void setAccess(String value) {
			this.access = value;
		}

		public void setStorage(String value) {
			this.storage = value;
		}

		public String getName() {
			return this.name;
		}

		public String getValue() {
			return this.value;
		}

		public String getAccess() {
			return this.access;
		}

		public String getType() {
			return this.type;
		}

		public String getStorage() {
			return this.storage;
		}

		/**
		 * Always replaces any existing list with a new empty one, so callers check getChild() for
		 * null first to keep earlier children.
		 */
		public List<KclVariable> addChild() {
			this.hasChild = true;
			this.child = new ArrayList<KclVariable>();
			return this.child;
		}

		public List<KclVariable> getChild() {
			return this.child;
		}

		public void setChild(List<KclVariable> value) {
			this.child = value;
		}

		public KclVariable getParent() {
			return this;
		}

	}

	public KclVariableResp() {
		super();
	}

	/**
	 * Top-level variables in response order; the single-variable accessors below read element 0
	 * and throw IndexOutOfBoundsException when nothing was parsed.
	 */
	private List<KclVariable> varlist = new ArrayList<KclVariable>();

	/**
	 * 变量数量
	 * 
	 * @return 数量
	 */
	public int length() {
		return varlist.size();
	}

	/**
	 * 变量名
	 */
	public String getName() {
		return varlist.get(0).getName();
	}

	/**
	 * 类型
	 */
	public String getType() {
		return varlist.get(0).getType();
	}

	/**
	 * 值
	 */
	public String getValue() {
		return varlist.get(0).getValue();
	}

	public List<KclVariable> getValues() {
		return varlist;
	}

	/**
	 * 子项
	 */
	public List<KclVariable> getChild() {
		return varlist.get(0).getChild();
	}

	/**
	 * 添加子项
	 */
	public List<KclVariable> addChild() {
		return varlist.get(0).addChild();
	}

	/**
	 * 子项存在时の類型区分
	 */
	private interface ChildHasType {
		/**
		 * Bit flags combined with |, so ARRAY can be joined with POS or JPOS and with HAS_CHILD;
		 * for example ARRAY[3] OF POSITION with no "=" gives 0x8|0x2|0x1 = 0xB.
		 */
		int NO_CHILD = 0x0;
		int HAS_CHILD = 0x1;
		int POS = 0x2;
		int JPOS = 0x4;
		int ARRAY = 0x8;
	}

	public void convertVarsResponseData(List<String> respData) {
		// check data
		if (respData.size() < 2) {
			this.setStatus(false);
			return;
		}
		if (respData.get(1).trim().matches("^\\^ ERROR.*")) {
			this.setStatus(false);
			this.setErrorMessage(this.convertErrorMessage(respData));
			return;
		}
		// save data
		for (int i = 1; i < respData.size(); i++) {
			String line = respData.get(i);
			// if not variable data
			if (line.indexOf("[") == -1 || line.indexOf("]") == -1)
				continue;
			KclVariable vardata = new KclVariable();
			line = line.substring(line.indexOf("]") + 1).trim();
			// For a line such as "COUNT Storage: CMOS Access: RW Type: INTEGER = 5", the steps
			// give name COUNT, storage CMOS, access RW, type INTEGER, and leave "= 5" for the
			// value.
			line = this.setVariableName(vardata, line);
			line = this.setVariableStorage(vardata, line);
			line = this.setVariableAccess(vardata, line);
			line = this.setVariableType(vardata, line);
			i = this.convertVariableValue(vardata, line, respData, i);
			this.varlist.add(vardata);
		}
		if (this.varlist.size() == 0) {
			this.setStatus(false);
			if (respData.size() >= 2) {
				this.setErrorMessage(respData.get(1));
			}
		} else {
			this.setStatus(true);
		}
	}

	/**
	 * Line i is the header, so child parsers start at i + 1. POS and JPOS are tested by equality,
	 * so they are chosen only when the value contains "=" and HAS_CHILD is clear; any other
	 * non-array flag value goes to structure parsing.
	 */
	private int convertVariableValue(KclVariable vardata, String line, List<String> respData, int i) {
		String vartype = vardata.getType();
		int chkType = this.checkHasChildVarType(vartype, line);
		if (chkType != ChildHasType.NO_CHILD) {
			vardata.hasChild = true;
			if ((chkType & ChildHasType.ARRAY) == ChildHasType.ARRAY) {
				i = this.convertArrayList(vardata, respData, i + 1, chkType);
			} else if (chkType == ChildHasType.POS) {
				i = this.convertPositionData(vardata, respData, line, i + 1);
			} else if (chkType == ChildHasType.JPOS) {
				i = this.convertJposData(vardata, respData, line, i + 1);
			} else {
				i = this.convertStructureData(vardata, respData, i + 1);
			}
		} else {
			i = this.setVariableValue(vardata, line, respData, i);
		}
		return i;
	}

	/**
	 * For an array, the element type decides POS or JPOS. HAS_CHILD is added whenever the value
	 * text has no "=".
	 */
	private int checkHasChildVarType(String vartype, String varvalue) {
		int ret = ChildHasType.NO_CHILD;
		if (vartype.matches("ARRAY.*|\u9635\u5217.*")) {
			ret = ChildHasType.ARRAY;
			vartype = this.splitArrayType(vartype);
		}

		if (vartype.matches(
				"POSITION|XYZWPR|XYZWPREXT|VECTOR|(POSITION|XYZWPR|XYZWPREXT) IN GROUP\\[[0-9]\\]")) {
			ret |= ChildHasType.POS;
		}
		if (vartype.matches("JOINTPOS|JOINTPOS[1-9]|JOINTPOS[1-9] IN GROUP\\[[0-9]\\]")) {
			ret |= ChildHasType.JPOS;
		}

		if (varvalue.indexOf("=") == -1) {
			ret |= ChildHasType.HAS_CHILD;
		}
		return ret;

	}

	/**
	 * "ARRAY[3] OF INTEGER" gives "INTEGER"; any other form gives the text after the first "]".
	 */
	private String splitArrayType(String vartype) {
		if (vartype.matches("ARRAY.*")) {
			return vartype.substring(vartype.indexOf("OF") + 2).trim();
		} else {
			return vartype.substring(vartype.indexOf("]") + 1).trim();
		}
	}

	/**
	 * Checks the line after the header. A line not starting with "[" may be a user-defined
	 * element. A line whose first character after "[" is a digit, comma or bar starts a run of
	 * indexed element lines.
	 */
	private int convertArrayList(KclVariable vardata, List<String> respData, int i, int chkType) {
		String arrayType = this.splitArrayType(vardata.getType());
		// capture each line
		if (respData.get(i).trim().indexOf("[") != 0) {
			if (this.chkArrayUserDefinedType(respData.get(i).trim(), vardata.getType())) {
				return this.convertArrayUserDefinedType(respData, i, vardata, arrayType);
			}
		} else if (respData.get(i).substring(respData.get(i).indexOf("[") + 1).matches("^[0-9|,].*")) {
			for (; i < respData.size(); i++) {
				String line = respData.get(i).trim();
				if (!line.matches("^\\[.*")) {
					break;
				}
				// "[2,3] = 5" gives {2,3}; a non-numeric index gives null and ends the run.
				int[] arrayIdx = this.parseArrayIndex(line);
				line = line.substring(line.indexOf("]") + 1).trim();
				// The text after the index is written back so the element parser reads its value
				// from this same line.
				respData.set(i, line);
				if (arrayIdx == null) {
					break;
				}

				i = this.getSimpleArrayData(arrayIdx, 0, vardata, respData, i, arrayType, chkType);
			}
		}
		// Steps back onto the last consumed line; when nothing matched this returns the header
		// index itself.
		i--;
		return i;
	}

	/**
	 * Goes down one level per index, reusing or creating "[n]" nodes, so {2,3} reaches child "[3]"
	 * of child "[2]"; only the deepest node gets the element type and a value.
	 */
	private int getSimpleArrayData(int[] arrayIdx, int nest, KclVariable vardata, List<String> respData, int i,
			String arrayType, int chkType) {
		List<KclVariable> childlist = null;
		KclVariable childVar = null;
		if (vardata.getChild() == null) {
			childlist = vardata.addChild();
		} else {
			childlist = vardata.getChild();
		}
		childVar = this.getSameNameVarData(childlist, "[" + arrayIdx[nest] + "]");
		if (nest < arrayIdx.length - 1) {
			i = getSimpleArrayData(arrayIdx, nest + 1, childVar, respData, i, arrayType, chkType);
		} else {
			childVar.setType(arrayType);
			if ((chkType & ChildHasType.POS) == ChildHasType.POS) {
				i = convertPositionData(childVar, respData, "", i);
			} else if ((chkType & ChildHasType.JPOS) == ChildHasType.JPOS) {
				i = convertJposData(childVar, respData, "", i);
			} else {
				RtnStringData rtn = this.trimStringQuot(respData, i, arrayType);
				childVar.setValue(rtn.data);
				i = rtn.index;
			}
		}
		return i;
	}

	/**
	 * True for a field line, or when the text before the first ":" equals the array's element
	 * type.
	 */
	private boolean chkArrayUserDefinedType(String line, String vartype) {
		if (line.matches(MATCH_USER_DEF)) {
			return true;
		} else if ((line.indexOf(":") != -1)) {
			vartype = this.splitArrayType(vartype);
			line = line.substring(0, line.indexOf(":")).trim();
			if (Objects.equals(line, vartype)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the text between the first "[" and the first "]" and splits it on commas, so "[1,2]"
	 * gives {1,2}.
	 */
	private int[] parseArrayIndex(String str) {
		String[] si = str.substring(str.indexOf("[") + 1)
				.substring(0, str.indexOf("]") - (str.indexOf("[") + 1)).split(",");
		try {
			int[] ret = new int[si.length];
			for (int sidx = 0; sidx < si.length; sidx++) {
				ret[sidx] = Integer.parseInt(si[sidx]);
			}
			return ret;
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/**
	 * Handles two layouts: field lines that carry their own index, or, when none do, dimensions
	 * read from the declared type and walked in order.
	 */
	private int convertArrayUserDefinedType(List<String> respData, int i, KclVariable vardata,
			String arrayType) {
		String line = respData.get(i).trim();
		if (line.matches(MATCH_USER_DEF)) {
			for (; i < respData.size(); i++) {
				line = respData.get(i).trim();
				if (!line.matches(MATCH_USER_DEF)) {
					i--;
					return i;
				}
				int[] arrayIdx = this.parseArrayIndex(line);
				if (arrayIdx == null) {
					i--;
					return i;
				}
				i = this.getUserDefinedStructure(arrayIdx, 0, vardata, respData, i, arrayType);
			}
		} else {
			int[] arrayIdx = this.parseArrayIndex(vardata.getType());
			if (arrayIdx == null) {
				i--;
				return i;
			}
			i = this.getUserDefinedType(arrayIdx, 0, vardata, respData, i);
		}
		i--;
		return i;
	}

	/**
	 * Like getSimpleArrayData, but the deepest node is filled from one structure field line.
	 */
	private int getUserDefinedStructure(int[] arrayIdx, int nest, KclVariable vardata,
			List<String> respData, int i, String arrayType) {
		List<KclVariable> childlist = null;
		KclVariable childVar = null;

		if (vardata.getChild() == null) {
			childlist = vardata.addChild();
		} else {
			childlist = vardata.getChild();
		}
		childVar = this.getSameNameVarData(childlist, "[" + arrayIdx[nest] + "]");
		if (nest < arrayIdx.length - 1) {
			i = getUserDefinedStructure(arrayIdx, nest + 1, childVar, respData, i, arrayType);
		} else {
			childVar.setType(arrayType);
			i = this.addStructureData(childVar, respData, i);
		}
		return i;
	}

	/**
	 * Creates 1-based children "[1]" to "[n]" for each dimension size. Dimensions {2,3} visit
	 * [1][1], [1][2], [1][3], [2][1] and so on, and each leaf reads the type after ":" on its own
	 * line.
	 */
	private int getUserDefinedType(int[] arrayIdx, int idx, KclVariable vardata,
			List<String> respData, int i) {
		List<KclVariable> childlist = null;
		KclVariable childVar = null;
		for (int inum = 0; inum < arrayIdx[idx]; inum++) {
			if (vardata.getChild() == null) {
				childlist = vardata.addChild();
			} else {
				childlist = vardata.getChild();
			}
			childVar = this.getSameNameVarData(childlist, "[" + (inum + 1) + "]");
			if (idx < arrayIdx.length - 1) {
				i = getUserDefinedType(arrayIdx, idx + 1, childVar, respData, i);
			} else {
				String vartype = respData.get(i);
				vartype = vartype.substring(vartype.indexOf(":") + 1).trim();
				vartype = this.setVariableType(childVar, vartype);
				i = this.convertVariableValue(childVar, vartype, respData, i);
				// Moves on to the line for the next element.
				i++;
			}
		}
		return i;
	}

	/**
	 * Looks up by name so repeated index lines for one element merge into a single node; a missing
	 * node is added with type "Array".
	 */
	private KclVariable getSameNameVarData(List<KclVariable> list, String varname) {
		KclVariable rtn = null;
		for (KclVariable data : list) {
			if (Objects.equals(data.getName(), varname)) {
				rtn = data;
				break;
			}
		}
		if (rtn == null) {
			rtn = new KclVariable();
			rtn.setName(varname);
			rtn.setType("Array");
			list.add(rtn);
		}
		return rtn;

	}

	/**
	 * A value after "=", or a next line with no ":", makes a leaf. Otherwise "name: value" pairs
	 * are read from each line until a blank line or a line with "[".
	 */
	private int convertPositionData(KclVariable vardata, List<String> respData, String datatop,
			int i) {
		List<KclVariable> childlist = null;

		if (datatop.indexOf("=") != -1) {
			datatop = datatop.substring(datatop.indexOf("=") + 1).trim();
			if (datatop.length() != 0) {
				vardata.hasChild = false;
				return this.setVariableValue(vardata, datatop, respData, i);
			}
		}
		String line = respData.get(i).trim();
		if (line.indexOf(":") == -1) {
			vardata.hasChild = false;
			return this.setVariableValue(vardata, line, respData, i);
		} else if (line.length() == 0) {
			i--;
			return i;
		}

		for (; i < respData.size(); i++) {
			if (respData.get(i).trim().length() == 0) {
				i--;
				break;
			} else if (respData.get(i).trim().indexOf("[") != -1) {
				i--;
				break;
			}
			line = respData.get(i).trim();
			// "X: 1.0 Y: 2.0": the name is X and the rest is "1.0 Y: 2.0"; the value is cut at the
			// next ":" and then at its last space, giving "1.0"; the line then moves past it to
			// "Y: 2.0".
			while (line.indexOf(":") != -1) {
				KclVariable childVar = new KclVariable();
				childVar.setName(line.substring(0, line.indexOf(":")));
				line = line.substring(line.indexOf(":") + 1).trim();
				String value = line;
				if (value.indexOf(":") != -1) {
					value = line.substring(0, line.indexOf(":"));
					value = value.substring(0, value.lastIndexOf(" ")).trim();
				}

				childVar.setValue(value);
				if (childlist == null) {
					childlist = vardata.addChild();
				}
				childlist.add(childVar);
				line = line.substring(line.indexOf(value) + value.length()).trim();
			}
		}
		return i;
	}

	/**
	 * Reads joint values like convertPositionData, but a first line containing "[" ends at once
	 * with no children.
	 */
	private int convertJposData(KclVariable vardata, List<String> respData, String datatop, int i) {
		List<KclVariable> childlist = null;
		String trigger = "";

		if (datatop.indexOf("=") != -1) {
			datatop = datatop.substring(datatop.indexOf("=") + 1).trim();
			if (datatop.length() != 0) {
				vardata.hasChild = false;
				return this.setVariableValue(vardata, datatop, respData, i);
			}
		}
		String line = respData.get(i).trim();
		if (line.indexOf(":") == -1) {
			vardata.hasChild = false;
			return this.setVariableValue(vardata, line, respData, i);
		} else if (line.length() == 0) {
			i--;
			return i;
		} else if (line.indexOf("[") != -1) {
			i--;
			return i;
		}

		for (; i < respData.size(); i++) {
			if (respData.get(i).trim().length() == 0) {
				i--;
				break;
			} else if (respData.get(i).trim().indexOf("[") != -1) {
				i--;
				break;
			}
			// The first data line is split on ":" and every later line on "=".
			if (trigger == "") {
				trigger = ":";
			} else {
				trigger = "=";
			}
			line = respData.get(i).trim();

			while (line.indexOf(trigger) != -1) {
				KclVariable childVar = new KclVariable();
				childVar.setName(line.substring(0, line.indexOf(trigger)));
				line = line.substring(line.indexOf(trigger) + 1).trim();
				String value = line;
				// "J1= 10.000 deg J2= 20.000 deg" gives child "J1(deg)" with value "10.000", and
				// the line continues at "J2= 20.000 deg".
				if (value.indexOf("deg") != -1) {
					childVar.setName(childVar.getName() + "(deg)");
					value = value.substring(0, value.indexOf("deg")).trim();
					line = line.substring(line.indexOf("deg") + 3).trim();
				} else if (value.indexOf(trigger) != -1) {
					value = value.substring(0, value.indexOf(trigger));
					value = value.substring(0, value.lastIndexOf(" ")).trim();
					line = line.substring(line.indexOf(value) + value.length()).trim();
				}

				childVar.setValue(value);
				if (childlist == null) {
					childlist = vardata.addChild();
				}
				childlist.add(childVar);
			}

		}
		return i;
	}

	/**
	 * Takes field lines in a row, each of which may consume more lines for a nested value, and
	 * stops before the first line that is not a field.
	 */
	private int convertStructureData(KclVariable vardata, List<String> respData, int i) {
		for (; i < respData.size(); i++) {
			if (!respData.get(i).trim().matches(MATCH_USER_DEF)) {
				i--;
				break;
			}
			i = this.addStructureData(vardata, respData, i);
		}
		return i;
	}

	/**
	 * The member text starts after the first "."; it has no storage field, so only name, access
	 * and type are read. Lines that do not match are skipped without adding a child.
	 */
	private int addStructureData(KclVariable parent, List<String> respData, int i) {
		String line = respData.get(i).trim();
		if (line.matches(MATCH_USER_DEF)) {
			if (line.indexOf('.') != -1) {
				KclVariable structVar = new KclVariable();
				line = line.substring(line.indexOf('.') + 1);
				line = this.setVariableName(structVar, line);
				line = this.setVariableAccess(structVar, line);
				line = this.setVariableType(structVar, line);
				i = this.convertVariableValue(structVar, line, respData, i);
				if (parent.getChild() == null) {
					parent.addChild();
				}
				parent.getChild().add(structVar);
			}
		}
		return i;
	}

	/**
	 * The line must contain a space, or substring throws. The name is the text before the first
	 * space, and the returned text is what follows the first ":".
	 */
	private String setVariableName(KclVariable vardata, String line) {
		vardata.setName(line.substring(0, line.indexOf(" ")));
		return line.substring(line.indexOf(":") + 1).trim();
	}

	private String setVariableStorage(KclVariable vardata, String line) {
		vardata.setStorage(line.substring(0, line.indexOf(" ")));
		return line.substring(line.indexOf(":") + 1).trim();
	}

	private String setVariableAccess(KclVariable vardata, String line) {
		vardata.setAccess(line.substring(0, line.indexOf(" ")));
		return line.substring(line.indexOf(":") + 1).trim();
	}
	/**
	 * Without "=" the whole text is the type and an empty rest means no inline value. With "=" the
	 * rest keeps its "=" so setVariableValue can strip it.
	 */
	private String setVariableType(KclVariable vardata, String line) {
		if(line.indexOf("=") == -1) {
			vardata.setType(line);
			line = "";
		}else {
			vardata.setType(line.substring(0, line.indexOf("=")).trim());
			line = line.substring(line.indexOf("=")).trim();
		}	
		return line;
	}

	/**
	 * An inline value is parsed as a one-line list at index -1, and its index is reset to i. With
	 * no inline value, a next line not starting with "[" holds the value, so i + 1 or later is
	 * returned. Otherwise value stays empty and i is returned.
	 */
	private int setVariableValue(KclVariable vardata, String line, List<String> respData, int i) {
		line = line.substring(line.indexOf("=") + 1).trim();
		RtnStringData rtn = null;
		if (line.length() != 0) {
			rtn = this.trimStringQuot(new ArrayList<String>(Arrays.asList(line)), -1,
					vardata.getType());
			rtn.index = i;
		} else if (respData.get(i + 1).trim().indexOf("[") != 0) {
			rtn = this.trimStringQuot(respData, i + 1, vardata.getType());
		}
		if (rtn != null) {
			vardata.setValue(rtn.data);
			return rtn.index;
		}
		return i;
	}

	/**
	 * Pairs parsed text with the index of the last line it used; setReturn builds a new instance
	 * and leaves the receiver unchanged.
	 */
	class RtnStringData {
		int index;
		String data;

		public RtnStringData() {

		}

		public RtnStringData setReturn(int index, String data) {
			RtnStringData rtn = new RtnStringData();
			rtn.index = index;
			rtn.data = data;
			return rtn;
		}
	}

	/**
	 * i == -1 reads element 0 untrimmed. For a type matching STRING[n] or one of the other
	 * prefixes in the pattern, a value that opens with a quote is collected up to the closing
	 * quote across lines joined by "\n"; "'AB" then "C'" gives "AB\nC" with the second line's
	 * index. Other values are returned unchanged.
	 */
	private RtnStringData trimStringQuot(List<String> respData, int i, String type) {
		String strdata = "";
		if (i == -1) {
			strdata = respData.get(0);
		} else {
			strdata = respData.get(i).trim();
		}

		if (type.matches("STRING\\[[0-9]{1,}\\]|\uff93\uff7c\uff9e\uff9a\uff82\\[[0-9]{1,}\\]|\u6587\u5b57\u5217\\[[0-9]{1,}\\]|\u5b57\u7b26\u4e32\\[[0-9]{1,}\\]")) {
			String trimdata = "";
			if (strdata.charAt(0) == '\'') {

				strdata = strdata.substring(1);
				while (i < respData.size()) {

					for (int len = 0; len < strdata.length(); len++) {
						if (strdata.charAt(len) == '\'') {
							return new RtnStringData().setReturn(i, trimdata);
						} else {
							trimdata += strdata.charAt(len);
						}
					}
					i++;
					// Without a closing quote the text runs to the last line, whose index is returned.
					if (i == respData.size()) {
						return new RtnStringData().setReturn(i - 1, trimdata);
					}
					trimdata += "\n";
					strdata = respData.get(i);
				}
				return new RtnStringData().setReturn(i, trimdata);
			}
		}
		return new RtnStringData().setReturn(i, strdata);
	}
}
