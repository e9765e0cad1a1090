/*
 * Collects option definitions in four parallel lists and parses a String array against them in one
 * left-to-right scan. Each argument is matched to a definition by the first word of its key. It
 * then consumes zero, one or several following arguments according to its type and count. A
 * mistake prints a message and the usage and stops the JVM, so getArgs returns only when every
 * argument fit.
 */
package xjava.utilities;

import java.util.ArrayList;

/**
 * Command-line options of a program: each put names one option, its type and its help text.
 * getArgs parses the arguments against them and returns one value per option, in put order.
 */
public class xArgs {

	/**
	 * The four lists share one index per option, and that index is also the option's slot in the
	 * array getArgs returns.
	 */
	private final ArrayList<String> keys = new ArrayList<String>();
	private final ArrayList<Character> types = new ArrayList<Character>();
	private final ArrayList<String> helps = new ArrayList<String>();
	private final ArrayList<Integer> counts = new ArrayList<Integer>();


	/**
	 * Adds an option. The first word of key is the option, the rest its parameter text. Type 's'
	 * gives a String, 'i' an Integer and 'b' a flag without value.
	 */
	public xArgs put(String key, char type, String help) {
		// -1 marks a single value rather than a list.
		return put(key, type, help, -1);
	}


	/**
	 * Adds an integer list option: count n takes exactly n values, count 0 takes one or more.
	 */
	public xArgs put(String key, char type, String help, int count) {
		keys.add(key);
		types.add(type);
		helps.add(help);
		counts.add(count);
		return this;
	}


	/**
	 * Returns one entry per option, in put order, null where the option was not given. -u prints
	 * the usage and ends the program; a mistake prints what is wrong and the usage, and ends it
	 * with status 1.
	 */
	public static Object[] getArgs(String[] argv, String className, String description, xArgs options) {
		Object[] values = new Object[options.keys.size()];
		for (int a=0; a<argv.length; a++) {
			// Checked at every position, so -u after other options still prints the usage and
			// exits with 0.
			if (argv[a].equals("-u")) {
				usage(className, description, options);
				System.exit(0);
			}
			int o = options.find(argv[a]);
			// error exits the JVM, so the lines below never see o = -1.
			if (o<0) error("unknown option '"+argv[a]+"'", className, description, options);
			char type = options.types.get(o);
			int count = options.counts.get(o);
			if (type=='b') {
				values[o] = Boolean.TRUE;
			} else if (type=='s') {
				if (a+1>=argv.length) error("option "+argv[a]+" needs a value", className, description, options);
				// The next argument is taken as the value even when it starts with '-'.
				values[o] = argv[++a];
			} else if (count<0) {
				if (a+1>=argv.length) error("option "+argv[a]+" needs an integer value", className, description, options);
				values[o] = integer(argv[a], argv[++a], className, description, options);
			} else {
				ArrayList<Integer> l = new ArrayList<Integer>();
				String option = argv[a];
				// Takes integers up to the first non-integer, so '-ia 1 1 1 3 -ie 5 1' gives -ia
				// the values {1, 1, 1, 3}; a value such as -3 parses as an integer and is read as
				// a value, not as an option.
				if (count==0) {
					while (a+1<argv.length&&isInteger(argv[a+1])) l.add(Integer.parseInt(argv[++a]));
					if (l.isEmpty()) error("option "+option+" needs one or more integer values", className, description, options);
				} else {
					for (int b=0; b<count; b++) {
						if (a+1>=argv.length) error("option "+option+" needs "+count+" integer values", className, description, options);
						l.add(integer(option, argv[++a], className, description, options));
					}
				}
				int[] na = new int[l.size()];
				for (int b=0; b<na.length; b++) na[b] = l.get(b);
				// A repeated option overwrites the value from its earlier occurrence.
				values[o] = na;
			}
		}
		return values;
	}


	private int find(String option) {
		// A key such as '-ia <x> <y>' is matched by its first word alone, here '-ia'.
		for (int a=0; a<keys.size(); a++)
			if (keys.get(a).trim().split("\\s+")[0].equals(option)) return a;
		return -1;
	}


	private static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}


	private static Integer integer(String option, String value, String className, String description, xArgs options) {
		if (!isInteger(value)) error("option "+option+" expects an integer, not '"+value+"'", className, description, options);
		return Integer.parseInt(value);
	}


	private static void error(String message, String className, String description, xArgs options) {
		System.err.println("Error: "+message);
		usage(className, description, options);
		System.exit(1);
	}


	private static void usage(String className, String description, xArgs options) {
		System.out.println("Usage: java "+className+" [options]");
		System.out.println();
		System.out.println(description);
		System.out.println();
		System.out.println("Options:");
		System.out.println("  -u");
		System.out.println("        Print this usage.");
		for (int a=0; a<options.keys.size(); a++) {
			System.out.println("  "+options.keys.get(a));
			for (String line : options.helps.get(a).split("\n"))
				System.out.println("        "+line);
		}
	}
}
