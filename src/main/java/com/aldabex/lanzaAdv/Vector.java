/*
 * An integer two-dimensional vector, used for speeds in tenths of a pixel per frame.
 */
package com.aldabex.lanzaAdv;

import java.io.Serializable;

public class Vector implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x = 0;
	public int y = 0;

	public void set(int px, int py) {
		x = px;
		y = py;
	}

	public void add(int px, int py) {
		x += px;
		y += py;
	}
}
