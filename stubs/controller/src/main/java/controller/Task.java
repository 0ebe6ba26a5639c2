/*
 * Part of the robot controller stand-in: the task that runs one loaded program. It walks the
 * statement lines of the .pc, entering called routines, pauses at enabled breakpoints, after each
 * statement in step mode and on a pause command, and ends after the program's last line. Among
 * the statements it understands DELAY n (waits n ms), simple assignments and POST_ERR, which posts
 * an active alarm and, with severity 2, pauses the task.
 */
package controller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Task {
	static final Pattern DELAY = Pattern.compile("(?i)DELAY\\s+(\\d+)");
	static final Pattern POST_ERR = Pattern.compile("(?i)POST_ERR\\s*\\(\\s*(\\d+)\\s*,\\s*'([^']*)'\\s*,\\s*\\d+\\s*,\\s*(\\d+)\\s*\\)");
	static final Pattern ASSIGN = Pattern.compile("([\\w$]+(?:\\[[\\d,]+\\]|\\.\\w+)*)\\s*=\\s*(.+)");
	static final Pattern OPERATION = Pattern.compile("(.+?)\\s*([-+*])\\s*(.+)");

	/** A routine being run and the index of its next statement. */
	static class Frame {
		final Program.Routine routine;
		int index;

		Frame(Program.Routine routine) {
			this.routine = routine;
		}

		int line(boolean top) {
			return routine.steps.get(top ? index : index - 1).line;
		}
	}

	final Kcl kcl;
	final Program program;
	volatile String status = "ABORTED";
	volatile boolean stepMode;
	final Deque<Frame> stack = new ArrayDeque<>();
	private Thread runner;
	private volatile boolean stop;

	Task(Kcl kcl, Program program) {
		this.kcl = kcl;
		this.program = program;
	}

	/** Starts the task, or resumes it where it paused; returns an error text or null. */
	synchronized String run() {
		if (status.equals("RUNNING")) {
			return "The task is already running";
		}
		boolean resume = !stack.isEmpty();
		if (!resume) {
			stack.push(new Frame(program.main));
		}
		status = "RUNNING";
		stop = false;
		runner = new Thread(() -> loop(resume), "task " + program.name);
		runner.start();
		return null;
	}

	/** Pauses a running task before its next statement and waits until it has. */
	String pause() {
		Thread thread;
		synchronized (this) {
			if (!status.equals("RUNNING")) {
				return "The task is not running";
			}
			stop = true;
			thread = runner;
		}
		finish(thread);
		return null;
	}

	void abort() {
		Thread thread;
		synchronized (this) {
			stop = true;
			thread = runner;
		}
		finish(thread);
		synchronized (this) {
			stack.clear();
			status = "ABORTED";
		}
	}

	private void finish(Thread thread) {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Drops the routines that have run to their end; false when the program has ended. */
	private boolean unwind() {
		while (!stack.isEmpty() && stack.peek().index >= stack.peek().routine.steps.size()) {
			stack.pop();
		}
		return !stack.isEmpty();
	}

	private void loop(boolean resumed) {
		boolean first = resumed;
		while (true) {
			Frame frame;
			Program.Step step;
			synchronized (this) {
				if (!unwind()) {
					status = "ABORTED";
					return;
				}
				frame = stack.peek();
				step = frame.routine.steps.get(frame.index);
				if (stop || !first && kcl.breakpointAt(frame.routine.program.name, step.line)) {
					status = "PAUSED";
					return;
				}
			}
			first = false;
			boolean pauses = execute(frame, step);
			synchronized (this) {
				if (stepMode || stop || pauses) {
					status = unwind() ? "PAUSED" : "ABORTED";
					return;
				}
			}
		}
	}

	/** Runs one statement; true when it pauses the task. */
	private boolean execute(Frame frame, Program.Step step) {
		synchronized (this) {
			frame.index++;
		}
		String text = step.text.trim();
		if (step.call != null) {
			Program.Routine routine = kcl.routine(frame.routine.program, step.call);
			if (routine != null) {
				Matcher args = Pattern.compile("\\((.*)\\)").matcher(text);
				if (args.find()) {
					List<Value> params = new ArrayList<>(routine.locals.values());
					String[] values = args.group(1).split(",");
					for (int i = 0; i < values.length && i < params.size(); i++) {
						synchronized (kcl.values) {
							params.get(i).set(evaluate(frame, values[i].trim()));
						}
					}
				}
				synchronized (this) {
					stack.push(new Frame(routine));
				}
			}
			return false;
		}
		Matcher delay = DELAY.matcher(text);
		if (delay.matches()) {
			sleep(Long.parseLong(delay.group(1)));
			return false;
		}
		Matcher post = POST_ERR.matcher(text);
		if (post.find()) {
			kcl.alarm("USER-" + post.group(1), post.group(2));
			return post.group(3).equals("2");
		}
		Matcher assign = ASSIGN.matcher(text);
		if (assign.matches()) {
			synchronized (kcl.values) {
				Value target = variable(frame, assign.group(1));
				if (target != null) {
					target.set(evaluate(frame, assign.group(2).trim()));
				}
			}
		}
		sleep(20);
		return false;
	}

	private Value variable(Frame frame, String path) {
		Value local = Kcl.resolve(frame.routine.locals, path);
		return local != null ? local : Kcl.resolve(frame.routine.program.globals, path);
	}

	/** A literal, a variable, or two of them joined by + - or *, as KAREL text. */
	private String evaluate(Frame frame, String expression) {
		Matcher operation = OPERATION.matcher(expression);
		if (!expression.startsWith("'") && operation.matches()) {
			String left = evaluate(frame, operation.group(1));
			String right = evaluate(frame, operation.group(3));
			try {
				if (left.matches("-?\\d+") && right.matches("-?\\d+")) {
					long a = Long.parseLong(left), b = Long.parseLong(right);
					return String.valueOf(operation.group(2).equals("+") ? a + b : operation.group(2).equals("-") ? a - b : a * b);
				}
				double a = Double.parseDouble(left), b = Double.parseDouble(right);
				return String.valueOf(operation.group(2).equals("+") ? a + b : operation.group(2).equals("-") ? a - b : a * b);
			} catch (NumberFormatException e) {
				return expression;
			}
		}
		Value value = variable(frame, expression);
		if (value != null && value.scalar != null) {
			return value.isString() ? "'" + value.scalar + "'" : value.scalar;
		}
		return expression;
	}

	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// a pause or abort: the task stops after this statement
		}
	}

	/** The routine and the line of the statement to run next; null when the task is not started. */
	synchronized String[] next() {
		for (Frame frame : stack) {
			if (frame.index < frame.routine.steps.size()) {
				return new String[] { frame.routine.name, String.valueOf(frame.line(true)) };
			}
		}
		return null;
	}

	/** The stack from the running routine down to the program, as routine, line, program. */
	synchronized List<String[]> history() {
		List<String[]> entries = new ArrayList<>();
		boolean top = true;
		for (Frame frame : stack) {
			entries.add(new String[] { frame.routine.name, String.valueOf(frame.line(top)), frame.routine.program.name });
			top = false;
		}
		return entries;
	}
}
