/*
 * Part of the robot controller stand-in: a KAREL program loaded from the .pc that the translator
 * stand-in writes (tab-separated PROGRAM, FIELD, VAR, ROUTINE, EXTERN and STEP records), with its
 * variables, its routines and their local variables, and the statement lines that run.
 */
package controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Program {
	/** One statement line: the routine it calls (or null) and its text. */
	static class Step {
		final int line;
		final String call;
		final String text;

		Step(int line, String call, String text) {
			this.line = line;
			this.call = call;
			this.text = text;
		}
	}

	/** A routine of the program, or the program's own body when name is the program name. */
	static class Routine {
		final String name;
		final Program program;
		final Map<String, Value> locals = new LinkedHashMap<>();
		final List<Step> steps = new ArrayList<>();

		Routine(String name, Program program) {
			this.name = name;
			this.program = program;
		}
	}

	final String name;
	final String fileName;
	final byte[] bytes;
	final Map<String, Value> globals = new LinkedHashMap<>();
	final Map<String, Routine> routines = new LinkedHashMap<>();
	final Map<String, String> externs = new LinkedHashMap<>();
	final Routine main;

	Program(String fileName, byte[] bytes) {
		this.fileName = fileName;
		this.bytes = bytes;
		List<String[]> records = new ArrayList<>();
		for (String line : new String(bytes, java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
			records.add(line.split("\t"));
		}
		if (!records.get(0)[0].equals("PROGRAM")) {
			throw new IllegalArgumentException(fileName + " is not a translated KAREL program");
		}
		name = records.get(0)[1];
		main = new Routine(name, this);
		Map<String, Map<String, String>> structs = new LinkedHashMap<>();
		for (String[] r : records) {
			if (r[0].equals("FIELD")) {
				structs.computeIfAbsent(r[1], k -> new LinkedHashMap<>()).put(r[2], r[3]);
			} else if (r[0].equals("ROUTINE")) {
				routines.put(r[1], new Routine(r[1], this));
			} else if (r[0].equals("EXTERN")) {
				externs.put(r[1], r[2]);
			}
		}
		for (String[] r : records) {
			if (r[0].equals("VAR")) {
				(r[1].equals("MAIN") ? globals : routines.get(r[1]).locals).put(r[2], new Value(r[3], structs));
			} else if (r[0].equals("STEP")) {
				(r[1].equals("MAIN") ? main : routines.get(r[1])).steps
						.add(new Step(Integer.parseInt(r[2]), r[3].equals("-") ? null : r[3], r.length > 4 ? r[4] : ""));
			}
		}
	}
}
