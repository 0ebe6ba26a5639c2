/*
 * Part of the robot controller stand-in: the value of one variable of a declared KAREL type, a
 * scalar or a tree (array elements "[1]", structure fields, position components X Y Z W P R
 * Config, joint axes J1..J6), and its KCL listing.
 */
package controller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Value {
	static final Pattern ARRAY = Pattern.compile("ARRAY\\[([\\d,]+)\\] OF (.+)");
	static final Pattern STRING = Pattern.compile("STRING\\[(\\d+)\\]");

	final String type;
	String scalar;
	final Map<String, Value> children = new LinkedHashMap<>();

	/** A value of the type with its initial contents; structs maps a type name to its fields. */
	Value(String type, Map<String, Map<String, String>> structs) {
		this.type = type;
		Matcher array = ARRAY.matcher(type);
		if (array.matches()) {
			String[] dims = array.group(1).split(",");
			String rest = dims.length == 1 ? array.group(2)
					: "ARRAY[" + array.group(1).substring(dims[0].length() + 1) + "] OF " + array.group(2);
			for (int i = 1; i <= Integer.parseInt(dims[0]); i++) {
				children.put("[" + i + "]", new Value(rest, structs));
			}
		} else if (isPosition()) {
			for (String axis : type.equals("VECTOR") ? new String[] { "X", "Y", "Z" }
					: new String[] { "X", "Y", "Z", "W", "P", "R" }) {
				children.put(axis, new Value("REAL", structs));
			}
			if (!type.equals("VECTOR")) {
				children.put("Config", new Value("CONFIG", structs));
			}
		} else if (isJointPos()) {
			for (int j = 1; j <= 6; j++) {
				children.put("J" + j, new Value("REAL", structs));
			}
		} else if (structs.containsKey(type)) {
			structs.get(type).forEach((field, fieldType) -> children.put(field, new Value(fieldType, structs)));
		} else {
			scalar = type.equals("INTEGER") || type.equals("SHORT") || type.equals("BYTE") ? "0"
					: type.equals("REAL") ? "0.000" : type.equals("BOOLEAN") ? "FALSE"
							: type.equals("CONFIG") ? "N U T, 0, 0, 0" : "";
		}
	}

	boolean isArray() {
		return ARRAY.matcher(type).matches();
	}

	boolean isPosition() {
		return type.matches("POSITION|XYZWPR|XYZWPREXT|VECTOR");
	}

	boolean isJointPos() {
		return type.matches("JOINTPOS[1-9]?");
	}

	boolean isString() {
		return STRING.matcher(type).matches();
	}

	/** The child named by a field or an index, ignoring case; position field C is its Config. */
	Value child(String name) {
		if (isPosition() && name.equalsIgnoreCase("C")) {
			name = "Config";
		}
		for (Map.Entry<String, Value> child : children.entrySet()) {
			if (child.getKey().equalsIgnoreCase(name)) {
				return child.getValue();
			}
		}
		return null;
	}

	/** Stores a value written in KAREL; returns an error text when it does not fit the type. */
	String set(String text) {
		text = text.trim();
		if (!children.isEmpty()) {
			return "A value of type " + type + " cannot be set at once";
		}
		if (isString() || type.equals("CONFIG")) {
			if (text.length() < 2 || !text.startsWith("'") || !text.endsWith("'")) {
				return "A string value needs quotes";
			}
			text = text.substring(1, text.length() - 1);
			if (isString() && text.length() > Integer.parseInt(type.replaceAll("\\D", ""))) {
				return "The string is longer than " + type;
			}
		} else if (type.equals("BOOLEAN")) {
			if (!text.equalsIgnoreCase("TRUE") && !text.equalsIgnoreCase("FALSE")) {
				return "BOOLEAN takes TRUE or FALSE";
			}
			text = text.toUpperCase(Locale.ROOT);
		} else {
			try {
				text = type.equals("REAL") ? String.format(Locale.ROOT, "%.3f", Double.parseDouble(text))
						: String.valueOf(Integer.parseInt(text));
			} catch (NumberFormatException e) {
				return "'" + text + "' is not a value of type " + type;
			}
		}
		scalar = text;
		return null;
	}

	/** Adds the KCL listing of the value: head is the text before its type. */
	void list(List<String> out, String head, String name) {
		if (children.isEmpty()) {
			out.add(head + " Type: " + type + " = " + (isString() ? "'" + scalar + "'" : scalar));
		} else if (isPosition() || isJointPos()) {
			out.add(head + " Type: " + type + " =");
			listAxes(out, "  ");
		} else {
			out.add(head + " Type: " + type);
			if (isArray()) {
				listElements(out, name, "");
			} else {
				children.forEach((field, value) -> value.list(out, "  Field: " + name + "." + field + " Access: RW", field));
			}
		}
	}

	private void listAxes(List<String> out, String lead) {
		if (isJointPos()) {
			out.add(lead + "Group: 1");
			out.add("  J1= " + child("J1").scalar + " deg  J2= " + child("J2").scalar + " deg  J3= " + child("J3").scalar + " deg");
			out.add("  J4= " + child("J4").scalar + " deg  J5= " + child("J5").scalar + " deg  J6= " + child("J6").scalar + " deg");
			return;
		}
		out.add(lead + "X: " + child("X").scalar + "  Y: " + child("Y").scalar + "  Z: " + child("Z").scalar);
		if (!type.equals("VECTOR")) {
			out.add("  W: " + child("W").scalar + "  P: " + child("P").scalar + "  R: " + child("R").scalar);
			out.add("  Config: " + child("Config").scalar);
		}
	}

	private void listElements(List<String> out, String name, String index) {
		children.forEach((key, element) -> {
			String at = index.isEmpty() ? key : index.substring(0, index.length() - 1) + "," + key.substring(1);
			if (element.isArray()) {
				element.listElements(out, name, at);
			} else if (element.isPosition() || element.isJointPos()) {
				element.listAxes(out, "  " + at + " ");
			} else if (!element.children.isEmpty()) {
				element.children.forEach((field, value) -> value.list(out, "  Field: " + name + at + "." + field + " Access: RW", field));
			} else {
				out.add("  " + at + " " + (element.isString() ? "'" + element.scalar + "'" : element.scalar));
			}
		});
	}
}
