package com.torberel.portal.pcd.admintools.standalone.console;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a console line into a command and its parameters. Words are separated by blanks; a part
 * in double quotes is one parameter, without the quotes. A blank line gives the command "&lt;empty&gt;".
 */
public class InputParser {

	private static final InputParser INSTANCE = new InputParser();

	public static InputParser getInstance() {
		return INSTANCE;
	}

	private InputParser() {
	}

	/**
	 * line must not be null, because toCharArray is called on it.
	 */
	public Command parse(String line) {
		List<String> words = new ArrayList<String>();
		StringBuffer word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			// Quote characters are never copied into a word. An unclosed quote keeps the rest of
			// the line in one word, and an empty pair of quotes gives an empty parameter.
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuffer();
				}
			} else if (!quoted && Character.isWhitespace(c)) {
				// Blanks end a word only outside quotes; a run of blanks gives no empty words.
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuffer();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		if (words.isEmpty()) {
			return new Command("<empty>");
		}
		Command cmd = new Command(words.get(0));
		for (int i = 1; i < words.size(); i++) {
			cmd.addParameter(words.get(i));
		}
		return cmd;
	}
}
