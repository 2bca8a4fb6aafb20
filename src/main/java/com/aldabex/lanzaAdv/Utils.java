/*
 * Small helpers shared by the game: random numbers, sleeping, error output, array look-ups,
 * touch points, message text and the CSV files that hold the event scripts.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public final class Utils {

	private static Random random = new Random();

	/**
	 * Internal files are read from the class path; this is the folder where it lies on disk, so
	 * that its folders can be listed.
	 */
	public static String getInternals() {
		URL url = Utils.class.getResource("/stimme");
		if (url == null)
			return "";
		try {
			return new File(url.toURI()).getParent() + "/";
		} catch (Exception e) {
			// in a jar, not a folder on disk
			return "";
		}
	}

	public static void error(String message) {
		System.err.println(message);
	}

	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** @return a number from 0 to n-1 */
	public static int rand(int n) {
		return random.nextInt(n);
	}

	/** Turns a touch point on the screen into a point on the stage. */
	public static void setPoint(Vector3 point) {
		Global.stage.getCamera().unproject(point);
	}

	public static boolean include(int[] array, int value) {
		for (int item : array)
			if (item == value)
				return true;
		return false;
	}

	public static boolean include(boolean[] array, boolean value) {
		for (boolean item : array)
			if (item == value)
				return true;
		return false;
	}

	/** Turns the \n written in a script into a line break. */
	public static String dealwithText(String str) {
		return str.replace("\\n", "\n");
	}

	/** A flag that one thread sets and another waits for. */
	static class ObjectedBoolean {
		public volatile boolean value = false;
	}

	/** The cells of a CSV file, one line a row. */
	static class Csvpak {
		private ArrayList<String[]> rows = new ArrayList<String[]>();
		private int width = 0;

		public static Csvpak load(String filename) {
			Csvpak pak = new Csvpak();
			for (String line : Gdx.files.internal(filename).readString().split("\r?\n")) {
				String[] cells = line.split(",", -1);
				pak.rows.add(cells);
				pak.width = Math.max(pak.width, cells.length);
			}
			return pak;
		}

		/** @return the cell, or "" outside the data */
		public String get(int column, int row) {
			if (row < 0 || row >= rows.size() || column < 0 || column >= rows.get(row).length)
				return "";
			return rows.get(row)[column];
		}

		public int width() {
			return width;
		}

		public int height() {
			return rows.size();
		}
	}
}
