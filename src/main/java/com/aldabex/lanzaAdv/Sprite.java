/*
 * A picture on Global.stage: it joins the stage when it is made, so sprites made later are drawn
 * on top, and leaves it on dispose. It draws src_rect of its texture with its bottom-left corner at
 * x, y, scaled by zoom_x and zoom_y and turned by angle degrees around angle_x, angle_y.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class Sprite extends Actor {

	public int x = 0;
	public int y = 0;
	public float zoom_x = 1;
	public float zoom_y = 1;
	public float opacity = 1;
	public int angle_x = 0;
	public int angle_y = 0;
	public float angle = 0;
	public boolean mirror = false;
	/** Cleared by the sprites of the map's objects. */
	public boolean decare = true;

	private Texture texture = null;
	private Rect src_rect = new Rect();

	public Sprite() {
		Global.stage.addActor(this);
	}

	public void dispose() {
		remove();
	}

	public void set_texture(Texture ptexture) {
		texture = ptexture;
		src_rect.set(0, 0, texture.getWidth(), texture.getHeight());
	}

	public Rect src_rect() {
		return src_rect;
	}

	/** Puts the sprite in the middle of the screen. */
	public void center() {
		x = (Graphics.width() - src_rect.width) / 2;
		y = (Graphics.height() - src_rect.height) / 2;
	}

	@Override
	public void draw(SpriteBatch batch, float parentAlpha) {
		if (texture == null)
			return;
		Color color = new Color(batch.getColor());
		batch.setColor(color.r, color.g, color.b, opacity * parentAlpha);
		batch.draw(texture, x, y, angle_x, angle_y, src_rect.width, src_rect.height, zoom_x, zoom_y, angle,
				src_rect.x, src_rect.y, src_rect.width, src_rect.height, mirror, false);
		batch.setColor(color);
	}
}
