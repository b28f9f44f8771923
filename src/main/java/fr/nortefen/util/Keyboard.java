/*
 * Reads lines from standard input through one shared buffered reader, so input read ahead isn't
 * lost between calls; an IOException yields an empty string, and end of input yields null.
 */
package fr.nortefen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Keyboard {
	private static final BufferedReader _reader = new BufferedReader(new InputStreamReader(System.in));

	public static String readLine() {
		try {
			return _reader.readLine();
		} catch (IOException e) {
			return "";
		}
	}
	public static String readLine(String prompt) {
		System.out.println(prompt);
		try {
			return _reader.readLine();
		} catch (IOException e) {
			return "";
		}
	}
}
