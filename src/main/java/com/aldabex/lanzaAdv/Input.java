/*
 * Turns keyboard keys and on-screen touch buttons into one per-frame state for each logical KEYS
 * value. update must run once per frame: it ages every held key and then, for each mapped key,
 * drops it if neither its keyboard key nor its button is held, or starts it at 0. press, trigger
 * and repeat read those counters, and Button draws and hit-tests the touch pads from the
 * "grafik/Sprites.png" sheet.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Input {
	
	//***************************** enums

	public enum KEYS{
		LEFT,RIGHT,A,B,X,Y,L,R,START,SELECT;
	}
	
	//***************************** variables

	public static boolean buttons_enabled = false;
	public static ArrayList<Button> buttons = new ArrayList<Button>();
	/**
	 * Maps each logical key to the libGDX keycode that drives it; filled in initialize.
	 */
	private static Hashtable<KEYS,Integer> keys = new Hashtable<KEYS,Integer>();
	/**
	 * Holds, for each held key, how many frames it has been held minus one; a key that is not held
	 * has no entry.
	 */
	private static Hashtable<KEYS,Integer> status = new Hashtable<KEYS,Integer>();
	private static final int max_point = 3;
	private static Vector3[] touchpoint = new Vector3[max_point];

    //***************************** methods
	
	public static void initialize(){
		Gdx.input.setInputProcessor(new InputCore());
		
		keys.put(KEYS.LEFT, Keys.DPAD_LEFT);
		keys.put(KEYS.RIGHT, Keys.DPAD_RIGHT);
		keys.put(KEYS.A, Keys.Z);
		keys.put(KEYS.B, Keys.X);
		keys.put(KEYS.X, Keys.A);
		keys.put(KEYS.Y, Keys.S);
		keys.put(KEYS.L, Keys.Q);
		keys.put(KEYS.R, Keys.W);
		keys.put(KEYS.START, Keys.ENTER);
		keys.put(KEYS.SELECT, Keys.BACKSPACE);
		
		// Each button takes its source rectangle in the sprite sheet and a screen position; with
		// the default width 360, X sits at x 312, A at 264, B above X at y 80, START at 132 and
		// SELECT at 180.
		buttons.add(new Button(KEYS.LEFT, new Rect(0,464,48,48), 1.0f, 0, 32));
		buttons.add(new Button(KEYS.RIGHT, new Rect(96,464,48,48), 1.0f, 48, 32));
		buttons.add(new Button(KEYS.X, new Rect(192,464,48,48), 1.0f, Graphics.width()-48, 32));
		buttons.add(new Button(KEYS.B, new Rect(288,464,48,48), 1.0f, Graphics.width()-48, 80));
		buttons.add(new Button(KEYS.A, new Rect(384,464,48,48), 1.0f, Graphics.width()-96, 32));
		buttons.add(new Button(KEYS.START, new Rect(96,432,48,32), 1.0f, Graphics.width()/2-48, 32));
		buttons.add(new Button(KEYS.SELECT, new Rect(192,432,55,32), 1.0f, Graphics.width()/2, 32));

        for(int i=0;i<touchpoint.length;++i){
        	touchpoint[i] = new Vector3();
        }
	}
	
	//--------------------------------------------------------------------------------
	
	public static boolean touching(){
        return Gdx.input.isTouched();
	}
	public static boolean justTouched(){
        return Gdx.input.justTouched();
	}
	
	public static boolean press(KEYS key){
        return status.get(key) != null;
	}
	public static boolean trigger(KEYS key){
        // A counter of 0 means the first frame the key is held.
        return status.get(key) != null && status.get(key) == 0;
	}
	public static boolean repeat(KEYS key){
        // Fires on the first frame and then, after more than 10 frames, every 4th frame: counters
        // 0, 12, 16, 20 and so on.
        return status.get(key) != null && (status.get(key) == 0 || (status.get(key) > 10 && status.get(key)%4 == 0));
	}
	
	//--------------------------------------------------------------------------------
	
	/**
	 * Input.touch_point(0).x, Input.touch_point(0).y
	 */
	public static Vector3 touch_point(int id){
	    return touchpoint[id];
	}
	public static Vector3[] touch_points(){
	    return touchpoint;
	}
	public static Vector3 first_touch_point(){
	    return touch_point(0);
	}
	public static boolean has_touched(KEYS pk){
		if(!buttons_enabled) return false;
	    for(Button button : buttons){
	    	if(button.key != pk) continue;
			for(int i=0;i<touch_points().length;++i){
				Vector3 point = touch_points()[i];
				// The first pressed touch point inside the button's screen rectangle is
				// remembered in pointer; a point lying inside but no longer pressed is passed over.
				if(button.get_fixed_rect().intersect((int)point.x, (int)point.y) && Gdx.input.isTouched(i)){
					button.pointer = i;
					return Gdx.input.isTouched(button.pointer);
				}
			}
	    }
	    return false;
	}
	
	//--------------------------------------------------------------------------------

	public static void update(){
		
		// update button status
        Enumeration<KEYS> e;
        KEYS key;
        e = status.keys();
        while(e.hasMoreElements()){
        	key = e.nextElement();
        	// Aging comes before the re-check below, so a key first seen this frame stays at 0 and
        	// counts as a trigger.
        	status.put(key, status.get(key)+1);
        }
		e = keys.keys();
		while(e.hasMoreElements()){
			key = e.nextElement();
			if(keys.get(key) == null) continue;
			if(!Gdx.input.isKeyPressed(keys.get(key)) && !has_touched(key)){
			status.remove(key);
			}else{
			if(status.get(key) == null) status.put(key, 0);
			}
		}

		// Touch points are read after the key checks, so has_touched uses the points from the
		// previous update; with no touch all three are reset to the origin.
		if(Gdx.input.isTouched()){
	        for(int i=0;i<touchpoint.length;++i){
	        	Utils.setPoint(touchpoint[i].set(Gdx.input.getX(i),Gdx.input.getY(i),0));
	        }
		}else{
	        for(int i=0;i<touchpoint.length;++i){
	        	Utils.setPoint(touchpoint[i].set(0,0,0));
	        }
		}
	}
	
	//***************************** subclasses
	
	static class InputCore implements InputProcessor{
		/**
		 * Every event is ignored and returns false; input is read by polling in update.
		 */
		@Override
		public boolean keyDown(int keycode) {
			return false;
		}
		@Override
		public boolean keyUp(int keycode) {
			return false;
		}
		@Override
		public boolean keyTyped(char character) {
			return false;
		}

		@Override
		public boolean touchDown(int x, int y, int pointer, int button) {
			return false;
		}

		@Override
		public boolean touchUp(int x, int y, int pointer, int button) {
			return false;
		}

		@Override
		public boolean touchDragged(int x, int y, int pointer) {
			return false;
		}

		@Override
		public boolean scrolled(int amount) {
			return false;
		}

		@Override
		public boolean mouseMoved(int screenX, int screenY) {
			return false;
		}

	}
	
	static class Button {
		
		private KEYS key;
		private Rect src_rect = new Rect();
		private float zoom = 1;
		private int x = 0; private int y = 0;
		public int pointer = 0;
		
		public Button(KEYS pk, Rect psrc_rect, float pzoom, int px, int py){
			key = pk;
			src_rect.set(psrc_rect);
			zoom = pzoom;
			x = px; y = py;
		}
		
		public Rect src_rect(){
			return src_rect;
		}
		
		public Rect get_fixed_rect(){
			Rect result = new Rect(src_rect);
			result.x = x;
			result.y = y;
			// The compound assignment truncates back to int, so a 48-pixel side at zoom 1.5
			// becomes 72, and at 1.1 becomes 52.
			result.width *= zoom;
			result.height *= zoom;
			return result;
		}
		
		public void draw(SpriteBatch batch){
			Color tmp = new Color(batch.getColor());
			batch.setColor(batch.getColor().r, batch.getColor().g, batch.getColor().b, 0.6f);
			int width = src_rect.width;
			int height = src_rect.height;
			// The pressed image is the sprite-sheet cell just right of the released one, offset by
			// one source width; both are drawn at alpha 0.6 and the batch color is restored
			// afterwards.
			if(!Input.press(key)){
				batch.draw(Cache.get_texture("grafik/Sprites.png"), x, y, width*zoom, height*zoom, src_rect.x, src_rect.y, src_rect.width, src_rect.height, false, false);
			}else{
				batch.draw(Cache.get_texture("grafik/Sprites.png"), x, y, width*zoom, height*zoom, src_rect.x + src_rect.width, src_rect.y, src_rect.width, src_rect.height, false, false);
			}
			batch.setColor(tmp);
		}
		
	}
	
}
