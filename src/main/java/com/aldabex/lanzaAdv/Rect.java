/*
 * An integer rectangle: x and y are its bottom-left corner. An empty rectangle (reset) meets
 * nothing.
 */
package com.aldabex.lanzaAdv;

import java.io.Serializable;

public class Rect implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;

	public Rect() {
	}

	public Rect(int px, int py, int pwidth, int pheight) {
		set(px, py, pwidth, pheight);
	}

	public Rect(Rect rect) {
		set(rect);
	}

	public void set(int px, int py, int pwidth, int pheight) {
		x = px;
		y = py;
		width = pwidth;
		height = pheight;
	}

	public void set(Rect rect) {
		set(rect.x, rect.y, rect.width, rect.height);
	}

	public void reset() {
		set(0, 0, 0, 0);
	}

	/**
	 * The test is half-open: a point on x or y is inside, one on x + width or y + height is not,
	 * so Rect(-80, 0, 160, 260) holds x = -80 but not x = 80.
	 */
	public boolean intersect(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public boolean intersect(Rect rect) {
		// Checked first, so a zero-size rect such as the new Rect() damage boxes in DataManager
		// never hits, even where it lies inside the other.
		if (width <= 0 || height <= 0 || rect.width <= 0 || rect.height <= 0)
			return false;
		return x < rect.x + rect.width && rect.x < x + width && y < rect.y + rect.height && rect.y < y + height;
	}
}
