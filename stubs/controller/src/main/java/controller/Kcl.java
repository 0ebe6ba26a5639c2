/*
 * Part of the robot controller stand-in: the controller's state and its KCL commands. Programs are
 * loaded from the .pc files put on td: (and kept on md:), their variables come from the .pc, and
 * tasks, breakpoints, system variables and active alarms change as commands arrive. Each reply is
 * a list of lines: the command first, then the answer; a failed command answers "^ ERROR" and the
 * reason. The commands named in the array [HTTPKCL]CMDS are refused over HTTP.
 */
package controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

class Kcl {
	static final Pattern PREFIXED = Pattern.compile("\\[([^\\]]+)\\](.+)");
	static final Pattern SELECTOR = Pattern.compile("\\[([\\d,]+)\\]|\\.(\\$?\\w+)");

	final Path root;
	/** Guards every variable value, for KCL commands and running tasks alike. */
	final Object values = new Object();
	final Map<String, Program> programs = new LinkedHashMap<>();
	final Map<String, Task> tasks = new LinkedHashMap<>();
	final Map<String, Value> system = new LinkedHashMap<>();
	/** Program name to breakpoint id to {line, 1 when enabled}. */
	final Map<String, Map<String, int[]>> breakpoints = new ConcurrentHashMap<>();
	final List<String[]> alarms = new ArrayList<>();
	String directory = "md:";

	Kcl(Path root, String language, int remoteMaster) throws IOException {
		this.root = root;
		for (String drive : new String[] { "md:", "td:", "rd:" }) {
			Files.createDirectories(root.resolve(drive));
		}
		system.put("$DICT_CONFIG.$LANG_SUFFIX", new Value("STRING[4]", Map.of()));
		system.get("$DICT_CONFIG.$LANG_SUFFIX").set("'" + language + "'");
		system.put("$RMT_MASTER", new Value("INTEGER", Map.of()));
		system.get("$RMT_MASTER").set(String.valueOf(remoteMaster));
		// the resident program behind KCL over HTTP, guarding these commands
		Program httpKcl = new Program("HTTPKCL.pc", "PROGRAM\tHTTPKCL\nVAR\tMAIN\tCMDS\tARRAY[5] OF STRING[8]\n".getBytes());
		String[] guarded = { "RUN", "CLEAR", "ABORT", "STEP", "PAUSE" };
		for (int i = 0; i < guarded.length; i++) {
			httpKcl.globals.get("CMDS").child("[" + (i + 1) + "]").set("'" + guarded[i] + "'");
		}
		programs.put(httpKcl.name, httpKcl);
		try (Stream<Path> files = Files.list(root.resolve("md:"))) {
			for (Path file : files.filter(f -> f.toString().toLowerCase().endsWith(".pc")).toList()) {
				load(file);
			}
		}
	}

	private Program load(Path file) throws IOException {
		Program program = new Program(file.getFileName().toString(), Files.readAllBytes(file));
		Task old = tasks.remove(program.name);
		if (old != null) {
			old.abort();
		}
		programs.put(program.name, program);
		return program;
	}

	static List<String> error(String command, String message) {
		return new ArrayList<>(List.of(command, "^ ERROR", message, " "));
	}

	boolean breakpointAt(String program, int line) {
		return breakpoints.getOrDefault(program, Map.of()).values().stream().anyMatch(b -> b[0] == line && b[1] == 1);
	}

	void alarm(String code, String message) {
		synchronized (alarms) {
			alarms.add(new String[] { code, message, new SimpleDateFormat("dd-MMM-yy HH:mm:ss", Locale.ROOT).format(new Date()) });
		}
	}

	/** The routine called by a statement of the program: its own, or another loaded program's. */
	Program.Routine routine(Program program, String name) {
		if (program.routines.containsKey(name)) {
			return program.routines.get(name);
		}
		Program other = programs.get(program.externs.get(name));
		return other == null ? null : other.routines.get(name);
	}

	/** The value that a path such as NAME, NAME[1,2], NAME.FIELD or $SYS.$FIELD names, or null. */
	static Value resolve(Map<String, Value> variables, String path) {
		if (variables.containsKey(path.toUpperCase(Locale.ROOT))) {
			return variables.get(path.toUpperCase(Locale.ROOT));
		}
		Matcher base = Pattern.compile("(\\$?\\w+)(.*)").matcher(path);
		if (!base.matches()) {
			return null;
		}
		Value value = variables.get(base.group(1).toUpperCase(Locale.ROOT));
		Matcher selector = SELECTOR.matcher(base.group(2));
		int at = 0;
		while (value != null && selector.find() && selector.start() == at) {
			at = selector.end();
			if (selector.group(1) != null) {
				for (String index : selector.group(1).split(",")) {
					value = value == null ? null : value.child("[" + index + "]");
				}
			} else {
				value = value.child(selector.group(2));
			}
		}
		return at == base.group(2).length() ? value : null;
	}

	/** The variables that a [PROGRAM]NAME or $NAME path refers to, and the rest of the path. */
	private Object[] scope(String path) {
		if (path.startsWith("$")) {
			return new Object[] { system, path, "*SYSTEM*" };
		}
		Matcher prefixed = PREFIXED.matcher(path);
		if (prefixed.matches() && programs.containsKey(prefixed.group(1).toUpperCase(Locale.ROOT))) {
			Program program = programs.get(prefixed.group(1).toUpperCase(Locale.ROOT));
			return new Object[] { program.globals, prefixed.group(2), program.name };
		}
		return null;
	}

	/** Lists a variable; a joint axis such as JP.J1 lists the whole joint position. */
	private List<String> show(String command, Map<String, Value> variables, String path, String owner) {
		Value value = resolve(variables, path);
		if (value == null) {
			return error(command, "Unknown variable " + path);
		}
		if (path.contains(".")) {
			Value parent = resolve(variables, path.substring(0, path.lastIndexOf('.')));
			if (parent != null && parent.isJointPos()) {
				value = parent;
				path = path.substring(0, path.lastIndexOf('.'));
			}
		}
		List<String> lines = new ArrayList<>(List.of(command));
		// This stub lists every variable, system variables included, as held in DRAM with
		// read-write access, while a real controller also reports other storage and read-only
		// access.
		value.list(lines, "[" + owner + "]" + path + " Storage: DRAM Access: RW", path);
		lines.add(" ");
		return lines;
	}

	private List<String> showAll(String command, Map<String, Value> variables, String owner) {
		List<String> lines = new ArrayList<>(List.of(command));
		variables.forEach((name, value) -> {
			value.list(lines, "[" + owner + "]" + name + " Storage: DRAM Access: RW", name);
			lines.add(" ");
		});
		return lines;
	}

	private List<String> set(String command, Map<String, Value> variables, String path, String text) {
		Value value = resolve(variables, path);
		if (value == null) {
			return error(command, "Unknown variable " + path);
		}
		String problem = value.set(text);
		return problem == null ? new ArrayList<>(List.of(command)) : error(command, problem);
	}

	/** The routine named after IN in "NAME IN ROUTINE FROM PROGRAM PROGRAM", searched everywhere. */
	private Program.Routine localScope(String[] words, int in) {
		if (words.length <= in + 3 || !words[in].equalsIgnoreCase("IN")) {
			return null;
		}
		String name = words[in + 1].toUpperCase(Locale.ROOT);
		Program from = programs.get(words[in + 3].toUpperCase(Locale.ROOT));
		if (from != null && routine(from, name) != null) {
			return routine(from, name);
		}
		return programs.values().stream().filter(p -> p.routines.containsKey(name)).map(p -> p.routines.get(name))
				.findFirst().orElse(null);
	}

	private Task task(String name) {
		Program program = programs.get(name.toUpperCase(Locale.ROOT));
		return program == null ? null : tasks.computeIfAbsent(program.name, n -> new Task(this, program));
	}

	/** Runs one KCL command and returns its reply lines. */
	synchronized List<String> execute(String command) {
		String[] words = command.trim().split("\\s+");
		String verb = words[0].toUpperCase(Locale.ROOT);
		Value guard = programs.get("HTTPKCL").globals.get("CMDS");
		synchronized (values) {
			if (guard.children.values().stream().anyMatch(v -> v.scalar.equals(verb))) {
				return error(command, verb + " is not allowed over HTTP ([HTTPKCL]CMDS)");
			}
		}
		String lower = command.toLowerCase(Locale.ROOT);
		try {
			synchronized (values) {
				if (lower.startsWith("show var ") || lower.startsWith("set var ")) {
					String argument = command.substring(command.indexOf(" var ") + 5).trim();
					boolean set = lower.startsWith("set");
					String path = set ? argument.substring(0, argument.indexOf('=')).trim() : argument;
					Object[] scope = scope(path);
					if (scope == null) {
						return error(command, "Unknown variable " + path);
					}
					@SuppressWarnings("unchecked")
					Map<String, Value> variables = (Map<String, Value>) scope[0];
					return set ? set(command, variables, (String) scope[1], argument.substring(argument.indexOf('=') + 1))
							: show(command, variables, (String) scope[1], (String) scope[2]);
				}
				if (lower.startsWith("show vars ")) {
					Program program = programs.get(words[2].toUpperCase(Locale.ROOT));
					return program == null ? error(command, "Program not loaded: " + words[2])
							: showAll(command, program.globals, program.name);
				}
				if (lower.startsWith("show local vars ") || lower.startsWith("show local var ")
						|| lower.startsWith("set local var ")) {
					boolean all = lower.startsWith("show local vars ");
					String body = lower.startsWith("set") && command.contains(" =") ? command.substring(0, command.indexOf(" =")) : command;
					String[] parts = body.trim().split("\\s+");
					Program.Routine routine = localScope(parts, all ? 3 : 4);
					if (routine == null) {
						return error(command, "Unknown routine in " + command);
					}
					if (all) {
						return showAll(command, routine.locals, routine.program.name);
					}
					return lower.startsWith("set") ? set(command, routine.locals, parts[3], command.substring(command.indexOf(" =") + 2))
							: show(command, routine.locals, parts[3], routine.program.name);
				}
			}
			if (lower.equals("show programs")) {
				List<String> lines = new ArrayList<>(List.of(command));
				// In this stub the only programs are the .pc ones, so each line names type PC and
				// gives the size of the loaded bytes; a real controller also lists its teach
				// pendant and other program types.
				programs.values().forEach(p -> lines.add(p.name + "  PC  " + p.bytes.length + "  "));
				return lines;
			}
			if (lower.startsWith("show task ")) {
				return showTask(command, words[2]);
			}
			if (lower.startsWith("show history ")) {
				return showHistory(command, words[2]);
			}
			if (lower.startsWith("load program ")) {
				try (Stream<Path> files = Files.list(root.resolve(directory))) {
					Path file = files.filter(f -> f.getFileName().toString().equalsIgnoreCase(words[2] + ".pc")).findFirst().orElse(null);
					if (file == null) {
						return error(command, "File " + directory + words[2] + ".pc not found");
					}
					Program program = load(file);
					Files.write(root.resolve("md:").resolve(program.fileName), program.bytes);
					return new ArrayList<>(List.of(command));
				}
			}
			if (verb.equals("CHDIR")) {
				String drive = words[1].replace("\\", "").toLowerCase(Locale.ROOT);
				if (!Files.isDirectory(root.resolve(drive)) || !drive.endsWith(":")) {
					return error(command, "No device " + words[1]);
				}
				directory = drive;
				return new ArrayList<>(List.of(command, "Current directory is " + drive + "\\"));
			}
			if (lower.startsWith("delete file ")) {
				return delete(command, words[2]);
			}
			if (lower.startsWith("type md:erract.ls")) {
				List<String> lines = new ArrayList<>(List.of(command, "Active alarms"));
				synchronized (alarms) {
					for (int i = 0; i < alarms.size(); i++) {
						String[] alarm = alarms.get(i);
						lines.add((i + 1) + " \"" + alarm[2] + "\" " + alarm[0] + " " + alarm[1] + " \"ACTIVE\"");
					}
				}
				return lines;
			}
			return runControl(command, words);
		} catch (IOException | RuntimeException e) {
			return error(command, String.valueOf(e.getMessage()));
		}
	}

	private List<String> delete(String command, String name) throws IOException {
		Path file = null;
		int colon = name.indexOf(':');
		if (colon > 0) {
			try (Stream<Path> files = Files.list(root.resolve(name.substring(0, colon + 1).toLowerCase(Locale.ROOT)))) {
				file = files.filter(f -> f.getFileName().toString().equalsIgnoreCase(name.substring(colon + 1))).findFirst().orElse(null);
			}
		}
		if (file == null) {
			return error(command, "File " + name + " not found");
		}
		Files.delete(file);
		if (name.toLowerCase(Locale.ROOT).startsWith("md:") && name.toLowerCase(Locale.ROOT).endsWith(".pc")) {
			String program = file.getFileName().toString().replaceAll("(?i)\\.pc$", "").toUpperCase(Locale.ROOT);
			Task task = tasks.remove(program);
			if (task != null) {
				task.abort();
			}
			programs.remove(program);
		}
		return new ArrayList<>(List.of(command, "File " + name + " deleted"));
	}

	private List<String> showTask(String command, String name) {
		Task task = task(name);
		if (task == null) {
			return error(command, "Program not loaded: " + name);
		}
		String[] next = task.next();
		// Only the name, status, routine and line come from the task. For every task this stub
		// reports TaskNumber 1, priority 50, and no hold conditions, parent or child tasks, while
		// a real controller reports each task's own number and state.
		return new ArrayList<>(List.of(command, "TaskName: " + task.program.name, "TaskNumber: 1",
				"TaskStatus: " + task.status, "RoutineName: " + (next == null ? task.program.name : next[0]),
				"CurrentLine: " + (next == null ? 0 : next[1]), "ProgramType: PC", "HoldConditions: 0",
				"ParentTask: 0", "NumChildTasks: 0", "InvisibleTask: FALSE", "SystemTask: FALSE", "Priority: 50"));
	}

	private List<String> showHistory(String command, String name) {
		Task task = task(name);
		if (task == null || !task.status.equals("PAUSED")) {
			return error(command, "The task " + name + " is not paused");
		}
		List<String> lines = new ArrayList<>(List.of(command, "Task: " + task.program.name, "Status: PAUSED"));
		List<String[]> history = task.history();
		for (int i = 0; i < history.size(); i++) {
			String[] entry = history.get(i);
			lines.add("Depth: " + (history.size() - i) + " Routine: " + entry[0]);
			lines.add("Line: " + entry[1] + " Program: " + entry[2] + " Type: PC");
			lines.add(" ");
		}
		lines.add("End of history");
		return lines;
	}

	/** run, pause, abort, step, and the break program commands. */
	private List<String> runControl(String command, String[] words) {
		String lower = command.toLowerCase(Locale.ROOT);
		List<String> done = new ArrayList<>(List.of(command));
		if (lower.equals("step off")) {
			tasks.values().forEach(t -> t.stepMode = false);
			return done;
		}
		if (lower.contains(" break program ")) {
			if (words.length < 5 || !programs.containsKey(words[3].toUpperCase(Locale.ROOT))) {
				return error(command, "Program not loaded: " + (words.length > 3 ? words[3] : ""));
			}
			Map<String, int[]> program = breakpoints.computeIfAbsent(words[3].toUpperCase(Locale.ROOT), p -> new ConcurrentHashMap<>());
			switch (words[0].toLowerCase(Locale.ROOT)) {
			case "set":
				program.put(words[4], new int[] { Integer.parseInt(words[5]), 1 });
				return done;
			case "clear":
				if (words[4].equalsIgnoreCase("all")) {
					program.clear();
				} else if (program.remove(words[4]) == null) {
					return error(command, "No breakpoint " + words[4]);
				}
				return done;
			default:
				int[] breakpoint = program.get(words[4]);
				if (breakpoint == null) {
					return error(command, "No breakpoint " + words[4]);
				}
				breakpoint[1] = words[0].equalsIgnoreCase("enable") ? 1 : 0;
				return done;
			}
		}
		Task task = words.length > 1 ? task(words[words.length > 2 && words[0].equalsIgnoreCase("step") ? 2 : 1]) : null;
		if (task == null) {
			return error(command, "Unknown command or program: " + command);
		}
		String problem = null;
		switch (words[0].toLowerCase(Locale.ROOT)) {
		case "run":
			problem = task.run();
			break;
		case "pause":
			problem = task.pause();
			break;
		case "abort":
			task.abort();
			synchronized (alarms) {
				alarms.clear();
			}
			break;
		case "step":
			task.stepMode = words[1].equalsIgnoreCase("on");
			break;
		default:
			return error(command, "Unknown command: " + Arrays.toString(words));
		}
		return problem == null ? done : error(command, problem);
	}
}
