package fr.nortefen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Keyboard {
	public static String readLine() {
		InputStreamReader strReader = new InputStreamReader(System.in);
		BufferedReader reader = new BufferedReader(strReader);
		try {
			return reader.readLine();
		} catch (IOException e) {
			return "";
		}
	}
	public static String readLine(String prompt) {
		System.out.println(prompt);
		InputStreamReader strReader = new InputStreamReader(System.in);
		BufferedReader reader = new BufferedReader(strReader);
		try {
			return reader.readLine();
		} catch (IOException e) {
			return "";
		}
	}
}
