/*
 * Holds the fixed logical screen size (360x240 by default) and renders a frame when asked. resize
 * disposes the old Global.stage and builds a new one at the new size; update clears the screen to
 * a blue tone, then acts and draws the stage unless freeze was called and transition has not yet
 * been called.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

public final class Graphics {

    //***************************** variables
    
    private static int width = 360;
    private static int height = 240;
    private static long frame_count = 0;
    private static boolean frozen = false;
    public static int zoom = 1;
    
    //***************************** methods
    
	public static void initialize(){
    	resize(width, height);
    }
    public static void resize(int w, int h) {
		width = w;
		height = h;
		if(Global.stage != null) Global.stage.dispose();
        Global.stage = new Global.Stage(width, height);
    }
    
    public static int width(){
    	return width;
    }
    public static int height(){
    	return height;
    }
    
    public static void freeze(){
    	frozen = true;
    }
    public static void transition(int duration){
    	frozen = false;
    }
    
    public static void update(){
    	// The frame counter advances even while frozen, and resetting frame_skip to 0 lets the
    	// stage skip check start fresh each frame.
    	++frame_count;
    	if(frozen) return;
		Game_Main.frame_skip = 0;
        Gdx.gl.glClearColor(0.1f, 0.3f, 0.5f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Global.stage.act();
        Global.stage.draw();
    }
    
    public static long frame_count(){
    	return frame_count;
    }
}
