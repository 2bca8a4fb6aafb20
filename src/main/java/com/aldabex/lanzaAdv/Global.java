/*
 * Holds the shared Stage and the current save Slot. The Stage replaces normal drawing with a text
 * loading screen while any DataManager loader exists, and otherwise draws the stage and then the
 * on-screen buttons. Slot groups the Game state objects that are serialized together, writes a
 * save time after its fields and, after loading, re-links battlers on the map to the battler
 * array.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public final class Global {
	
	//***************************** variables
	
	public static final float scale = 10.0F;
	public static final int gravity = 2;
	
	public static Stage stage = null;
	public static Slot slot = null;
	
	static class Stage extends com.badlogic.gdx.scenes.scene2d.Stage {

		private BitmapFont font = null;

		public Stage(int width, int height) {
			super(width, height);
			font = Cache.get_font("font_001");
		}
		
		@Override
		public void draw(){
			// A frame is drawn when the delta time is at most 1000f/60 or after more than 40
			// skipped frames; otherwise the skip count grows and nothing is drawn.
			if(Game_Main.frame_skip>40 || Gdx.graphics.getDeltaTime()<=1000f/60){
				Game_Main.frame_skip = 0;
			}else{
				++Game_Main.frame_skip;
				return;
			}
			if(!DataManager.dataloaders.isEmpty()){
				Gdx.gl.glClearColor(0,0,0,1);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				getCamera().update();
				getSpriteBatch().setProjectionMatrix(getCamera().combined);
				getSpriteBatch().begin();
				int counter = 0; String str = "";
				for(DataManager.Dataloader loader : DataManager.dataloaders){
					if(loader.title.equals("")) continue;
					// Loaders with an empty title are left out; a negative pro prints the title
					// alone, while pro 0.375 adds "37.50 PER CENT"; each ends with a line break.
					str += loader.title+(loader.pro<0 ? "" : String.format("%.2f",loader.pro*100)+" PER CENT")+"\n";
					++counter;
				}
				if(str.equals("")){
					counter = 1; String points = "";
					for(int i=0;i<7;++i){
						// The number of dots is frame_count/16%7, so at frame 50 three dots show,
						// and the count wraps to zero every 112 frames.
						if(i < Game_Main.frame_count/16%7) {points += ". ";}
						else{points += "  ";}
					}
					str += "LOADING" + points;
				}
				// The block starts counter line heights above the middle, measured with font_001
				// while drawn with font_000, so more loader lines push it higher.
				Cache.get_font("font_000").drawMultiLine(getSpriteBatch(), str, 0, Graphics.height()/2+counter*font.getLineHeight(), Graphics.width(), BitmapFont.HAlignment.CENTER);
				getSpriteBatch().end();
				// while loading, neither the stage nor the buttons are drawn
				return;
			}
			super.draw();
			getSpriteBatch().begin();
			if(Input.buttons_enabled)
				for(Input.Button button : Input.buttons)
					button.draw(getSpriteBatch());
			getSpriteBatch().end();
		}
	}
	
	static class Slot implements Serializable {
		
		private static final long serialVersionUID = 1L;
				
		Game.Temp temp = new Game.Temp();
		Game.Message message = new Game.Message();
		Game.Switches switches = new Game.Switches();
		Game.Variables variables = new Game.Variables();
		Game.Battler_Array battler_array = new Game.Battler_Array();
		Game.Map map = new Game.Map();
		
		transient Date save_time = null;
		
		/**
		 * The current time is written after the default fields, so readObject must read it in the
		 * same place.
		 */
		private void writeObject(ObjectOutputStream opt) throws IOException{
			opt.defaultWriteObject();
			opt.writeObject(new Date());
		}
		
		private void readObject(ObjectInputStream ipt) throws IOException, ClassNotFoundException{
			ipt.defaultReadObject();
			save_time = (Date) ipt.readObject();

			ArrayList<Game.Object> objects = map.objects();
			for(int i=0;i<objects.size();++i){
				Game.Object object = objects.get(i);
				// Only objects whose class is exactly Game.Battler are swapped for the entry in
				// battler_array with the same battler_id, so the map and the array share one
				// battler object.
				if(object.getClass()==Game.Battler.class){
					Game.Battler battler = (Game.Battler)object;
					objects.set(i, battler_array.get((battler.battler_id())));
				}
			}
 		}
		
	}
}
