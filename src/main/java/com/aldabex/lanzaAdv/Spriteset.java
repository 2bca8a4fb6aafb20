/*
 * Builds the on-screen layers for each game screen: the credits roll, the stage caption, the title
 * screen, the in-game map with its object views and HUD, the pause menu, the status sheet and the
 * save-file list. Each holder class creates its Board or Mask sprites when constructed and
 * releases them in dispose. Classes with update are stepped once per frame by their caller, which
 * copies game state from Global.slot into sprite texture, source rect and position. The overridden
 * draw methods read the same global state again at render time. Several boards clear the whole
 * colour buffer inside draw, so they must act as the screen's background.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.HAlignment;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Matrix4;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Spriteset {
	/**
	 * When set, the Weapon, Bullet and Battler views also paint their collision rectangles under
	 * the sprite, using texel column 1 of Gfx.png for body areas and column 2 for damage areas.
	 */
	static boolean debug_draw = false;
	
	static class Staff {
		Board board = null;
		
		public Staff() {
			board = new Board();
		}

		/**
		 * The caller's tick is passed straight through; the credits position comes entirely from
		 * this value.
		 */
		public void update(int ct) {
			board.update(ct);
		}

		public void dispose() {
			board.dispose();
		}
		
		static class Board extends Sprite {
			BitmapFont font = Cache.get_font("font_000");
			private int count = 0;
			
			/**
			 * The runs of blank lines space the sections apart vertically as the block scrolls.
			 */
			private static String staffs = 
					"\nSTAFF\n" +
					"\n\n\n\n\n-PROGRAM-\n" +
					"Mr.Doe(Alex Sample)\n" +
					"\n\n\n\n\n-GRAPHICS-\n" +
					"Mr.Doe(Alex Sample)\n" +
					"(Some from the Internet)\n" +
					"\n\n\n\n\n-MUSIC-\n" +
					"All from the Internet\n" +
					"\n\n\n\n\n-LEVEL DESIGN-\n" +
					"Mr.Doe(Alex Sample)\n" +
					"\n\n\n\n\n-SPECIAL THANKS-\n" +
					"Helper One\n" +
					"Helper Two\n" +
					"Helper Three\n" +
					"Helper Four\n" +
					"\n\n\n\n\n\n\n\n\n\n\n\n" +
					"By Example Studio 2016.";
								
			public Board() {
			}
			
			public void update(int ct) {
				// The tick is stored as given and never reset here, so the caller owns the
				// timeline.
				count = ct;
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				// Clearing to opaque black makes this board the full-screen background.
				Gdx.gl.glClearColor(0, 0, 0, 1); 
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				
				// scroll the credits upward, then hold them in place
				float cts = count / 2;
				// count / 2 is integer division, so the text rises one pixel every two ticks;
				// count 501 gives y 250. From count 1300 on, y is pinned at 650, which matches the
				// 1299 / 2 = 649 step just before it, so the stop is seamless.
				if (count >= 650 * 2)
					cts = 650;
				
				// In libGDX the y passed is the top of the text block, so a larger cts lifts the
				// whole block; each line is centred across the full screen width.
				font.drawMultiLine(batch, staffs, 0, cts, Graphics.width(), HAlignment.CENTER);
			}
		}
	}
	
	static class SubTitle {
		Board board = null;
		
		public SubTitle() {
			board = new Board();
		}
		
		public void dispose() {
			board.dispose();
		}
		
		static class Board extends Sprite {
			BitmapFont font = Cache.get_font("font_000");
			
			public Board() {
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				Gdx.gl.glClearColor(0, 0, 0, 1); 
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				
				// The stage number is read from the game variables; the value 10 replaces the
				// label with "FINAL STAGE". The map name follows on the next line, with the
				// block's top at mid-screen.
				String stage = "STAGE " + Global.slot.variables.getValue(Game.Variables.Stage) + "\n";
				if (Global.slot.variables.getValue(Game.Variables.Stage) == 10)
					stage = "FINAL STAGE\n";
				
				font.drawMultiLine(batch, stage + Global.slot.map.map_name(), 0, Graphics.height() / 2, Graphics.width(), HAlignment.CENTER);
			}
		}
	}
	
	static class Title {
		Sprite back = new Sprite();
		public Mask mask = new Mask();
		Sprite title = new Sprite();
		
		/**
		 * The first argument picks a 32-pixel row of Sprites.png, and the second is the speed in
		 * scaled units per update.
		 */
		Runner[] runners = {new Runner(0, 10), new Runner(1, 37), new Runner(2, 26), new Runner(3, 18)};
		
		/**
		 * Chosen once per title instance; it picks a 240x160 cell of Back.png laid out two cells
		 * per row, so backid 3 maps to source (240, 160).
		 */
		private int backid = Utils.rand(4);
		
		public Title() {
			// The zoom stretches one 240x160 background cell to fill the screen.
			back.zoom_x = Graphics.width() / 240.0f;
			back.zoom_y = Graphics.height() / 160.0f;
		}
		
		public void update() {
			// Textures and source rects are fetched from Cache again on every update rather than
			// only once in the constructor.
			back.set_texture(Cache.get_texture("grafik/Back.png"));
			back.src_rect().set((backid % 2) * 240, (backid / 2) * 160, 240, 160);
			
			title.set_texture(Cache.get_texture("grafik/0000.png"));
			title.center();
			title.y += 24;
			
			mask.update();
			for (Runner runner : runners) {
				runner.update();
			}
		}
		
		public void dispose() {
			back.dispose();
			title.dispose();
			mask.dispose();
			
			for (Runner runner : runners) {
				runner.dispose();
			}
		}
		
		static class Runner extends Sprite {
			int id;
			int count = 0;
			int pattern = 0;
			int speed;
			/**
			 * The position in scaled units (x multiplied by Global.scale), which lets small
			 * integer speeds give fine on-screen steps.
			 */
			int v;
			
			public Runner(int pid, int pspeed) {
				id = pid;
				speed = pspeed;
				// Each runner starts four screen widths to the right, so it enters only after a
				// delay that depends on its speed.
				v = (int) (Graphics.width() * Global.scale) * 4;
				y = 128;
			}
			
			public void update() {
				set_texture(Cache.get_texture("grafik/Sprites.png"));
				// The source rect is set before pattern advances, so each frame shows the pattern
				// computed on the previous update.
				src_rect().set(pattern * 32, id * 32, 32, 32);
				
				// While x is past the right edge the runner moves four times faster, so it reaches
				// the screen sooner. x is v converted back to pixels. Once x passes minus one
				// screen width, v is reset to one screen width and the runner re-enters from the
				// right edge.
				v -= x > Graphics.width() ? speed * 4 : speed;
				x = (int) (v / Global.scale);
				if (x < -Graphics.width())
					v = (int) (Graphics.width() * Global.scale);
				
				// Walk cycle 0,1,0,2 over counts 1..32: pattern 0 for 1–7, 1 for 8–15, 0 for 16–23
				// and 2 for 24–31. At 32 the count resets to 0 while pattern keeps 2, so the cycle
				// takes 32 updates.
				count++;
				if (count < 8)
					pattern = 0;
				else if (count < 16)
					pattern = 1;
				else if (count < 24)
					pattern = 0;
				else if (count < 32)
					pattern = 2;
				else if (count >= 32)
					count = 0;
			}
		}
		
		static class Mask extends Sprite {
			BitmapFont font = Cache.get_font("font_000");
			private int frame_speed = 60;
			/**
			 * -1 means idle. Any value of 0 or more switches the prompt to a fast blink and then
			 * counts draw calls; it is set from outside.
			 */
			public int enterframe = -1;
			
			public Mask() {
				// A single Gfx.png texel, stretched by the zoom to full width and to the height
				// less 48, at y 24 and half transparent. It starts one screen width off the left
				// edge.
				opacity = 0.5f;
				zoom_x = Graphics.width();
				zoom_y = Graphics.height() - 48;
				y = 24;
				x = -Graphics.width();
			}
			
			public void update() {
				set_texture(Cache.get_texture("grafik/Gfx.png"));
				src_rect().set(0, 0, 1, 1);
				// Slides in 4 pixels per update until x is no longer negative. If the screen width
				// is not a multiple of 4, x stops between 1 and 3.
				if (x < 0)
					x += 4;
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				super.draw(batch, parentAlpha);
				// The prompt and notice are drawn only once the mask has fully arrived.
				if (x >= 0) {
					frame_speed = enterframe < 0 ? 60 : 10;
					if (enterframe >= 0)
						enterframe++;
					
					// The prompt shows during the second half of each period: frames 30–59 of
					// every 60 when idle, and 5–9 of every 10 after entering.
					if ((Graphics.frame_count() % frame_speed) >= frame_speed / 2)
						font.drawMultiLine(batch, "Touch Anywhere", 0, 64, Graphics.width(), HAlignment.CENTER);
					font.drawMultiLine(batch, "Copyright 2016 Example Studio. All rights reserved.", 0, 40, Graphics.width(), HAlignment.CENTER);
				}
			}
		}
	}
	
	static class Map {
		Tilemap tilemap = null;
		ArrayList<Object> objects = null;
		Mask mask = null;
		
		/**
		 * The constructor runs update right after create, so object positions and offsets are set
		 * before the first draw.
		 */
		public Map() {
			create();
			update();
		}
		
		public void create() {
			create_tilemap();
			create_objects();
			create_mask();
		}

		public void update() {
			// When the game flags a refresh, every view is disposed and rebuilt from the map's
			// current object list before this frame's update, and then the flag is cleared. The
			// object list is captured only in create, so objects that appear later get views only
			// through a refresh.
			if (Global.slot.map.need_refresh)
				refresh();
			update_tilemap();
			update_objects();
			update_mask();
		}
		
		public void refresh() {
			dispose();
			create();
			Global.slot.map.need_refresh = false;
		}
		
		public void dispose() {
			dispose_tilemap();
			dispose_objects();
			dispose_mask();
		}
		
		private void create_tilemap() {
			tilemap = new Tilemap();
		}
		
		private void update_tilemap() {
			// set_data does nothing until the renderer exists, and the renderer is created only on
			// the first Tilemap.draw.
			tilemap.set_data(Global.slot.map.map());
			// These display offsets become the camera origin for tile rendering and the parallax
			// input for the background.
			tilemap.ox = Global.slot.map.display_x();
			tilemap.oy = Global.slot.map.display_y();
		}
		
		private void dispose_tilemap() {
			tilemap.dispose();
		}
		
		private void create_objects() {
			objects = new ArrayList<Object>();
			for (Game.Object object : Global.slot.map.objects()) {
				// The exact class is compared, so subclasses of these game types get no view. The
				// views keep the order of the map's object list, which sets their draw order.
				if (object.getClass() == Game.Battler.class)
					objects.add(new Battler((Game.Battler) object));
				else if (object.getClass() == Game.Weapon.class)
					objects.add(new Weapon((Game.Weapon) object));
				else if (object.getClass() == Game.Bullet.class)
					objects.add(new Bullet((Game.Bullet) object));
			}
		}
		
		private void update_objects() {
			for (Object object : objects) {
				object.update();
			}
		}
		
		private void dispose_objects() {
			for (Object object : objects) {
				object.dispose();
			}
		}
		
		private void create_mask() {
			mask = new Mask();
		}
		
		private void update_mask() {
			mask.update();
		}
		
		private void dispose_mask() {
			mask.dispose();
		}
		
		/**
		 * Base view whose update calls the overridable update_src_rect hook. Subclasses assign
		 * their model field before calling update, because their hooks read it.
		 */
		static class Object extends Sprite {
			public Object() {
			}
			
			public void update() {
				update_src_rect();
			}
			
			public void update_src_rect() {
			}
		}
		
		static class Weapon extends Object {
			public Game.Weapon weapon = null;
			
			public Weapon(Game.Weapon pweapon) {
				weapon = pweapon;
				decare = false;
				set_texture(Cache.get_texture("grafik/Sprites.png"));
				update();
			}
			
			public void update() {
				super.update();
				
				this.x = weapon.screen_x();
				this.y = weapon.screen_y();
				
				Rect rect = weapon.body_rect();
				// Half the body rectangle, converted to pixels by dividing by Global.scale and
				// truncating; a width of 24 at scale 2 gives 12 and then 6.
				this.angle_x = rect.width / 2;
				this.angle_x = (int) (angle_x / Global.scale);
				this.angle_y = rect.height / 2;
				this.angle_y = (int) (angle_y / Global.scale);
				
				this.angle = weapon.angle;
			}
			
			public void update_src_rect() {
				Rect rect = weapon.body_rect;
				// sprite_index selects a cell in a 16-column grid of 32-pixel cells, offset 16
				// pixels into the cell. The body rect, scaled down, offsets and sizes the region,
				// and y is pushed by 32 minus the height so the region sits at the bottom of the
				// cell. For index 18 with rect (0,0,16,8) at scale 1, the region is (80, 56, 16,
				// 8).
				int base_x = (weapon.sprite_index % 16) * 32 + 16;
				int base_y = (weapon.sprite_index / 16) * 32;
				int base_width = rect.width;
				int base_height = rect.height;
				
				base_x += rect.x / Global.scale;
				base_y += rect.y / Global.scale;
				base_width /= Global.scale;
				base_height /= Global.scale;
				
				src_rect().set(base_x, base_y + (32 - base_height), base_width, base_height);
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				// Used only for the debug outline. The body rect is converted to screen pixels by
				// scaling and then subtracting the map's display offset.
				Rect rect = weapon.body_rect();
				float base_width = rect.width / Global.scale;
				float base_height = rect.height / Global.scale;
				float base_x = rect.x / Global.scale;
				float base_y = rect.y / Global.scale;
				base_x += -Global.slot.map.display_x();
				base_y += -Global.slot.map.display_y();
				if (debug_draw)
					batch.draw(Cache.get_texture("grafik/Gfx.png"), base_x, base_y, base_width, base_height, 1, 0, 1, 1, false, false);
				super.draw(batch, parentAlpha);
			}
		}
		
		static class Bullet extends Object {
			public Game.Bullet bullet = null;
			
			public Bullet(Game.Bullet pbullet) {
				bullet = pbullet;
				decare = false;
				set_texture(Cache.get_texture("grafik/Sprites.png"));
				update();
			}
			
			public void update() {
				super.update();
				this.x = bullet.screen_x();
				this.y = bullet.screen_y();
				// Mirrored when the bullet is not facing right, which is the opposite sense to the
				// Battler view.
				this.mirror = !bullet.right;
			}
			
			public void update_src_rect() {
				Rect rect = bullet.body_rect;
				int base_x = (bullet.sprite_index % 16) * 32 + 16;
				int base_y = (bullet.sprite_index / 16) * 32;
				int base_width = rect.width;
				int base_height = rect.height;
				
				base_x += rect.x / Global.scale;
				base_y += rect.y / Global.scale;
				base_width /= Global.scale;
				base_height /= Global.scale;
				
				src_rect().set(base_x, base_y + (32 - base_height), base_width, base_height);
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				Rect rect = bullet.body_rect();
				
				float base_width = rect.width / Global.scale;
				float base_height = rect.height / Global.scale;
				float base_x = rect.x / Global.scale;
				float base_y = rect.y / Global.scale;
				base_x += -Global.slot.map.display_x();
				base_y += -Global.slot.map.display_y();
				if (debug_draw)
					batch.draw(Cache.get_texture("grafik/Gfx.png"), base_x, base_y, base_width, base_height, 1, 0, 1, 1, false, false);
				super.draw(batch, parentAlpha);
			}
		}

		static class Battler extends Object {
			BitmapFont font = Cache.get_font("font_003");
			
			public Game.Battler battler = null;
			
			public Battler(Game.Battler pbattler) {
				battler = pbattler;
				decare = false;
				update();
			}
			
			public void update() {
				super.update();
				this.x = battler.screen_x();
				this.y = battler.screen_y();
				this.mirror = battler.right;
			}
			
			public void update_src_rect() {
				// The texture is chosen per frame from the battler's own sprite file: the row
				// comes from sprite_index and the column from pattern.
				set_texture(Cache.get_texture(battler.sprite_filename()));
				src_rect().set(battler.pattern * 32, battler.sprite_index * 32, 32, 32);
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				// Dead battlers draw nothing, damage numbers included.
				if (battler.dead())
					return;
				
				Rect rect = battler.body_rect();
				float base_width = rect.width / Global.scale;
				float base_height = rect.height / Global.scale;
				float base_x = rect.x / Global.scale;
				float base_y = rect.y / Global.scale;
				base_x += -Global.slot.map.display_x();
				base_y += -Global.slot.map.display_y();
				if (debug_draw)
					batch.draw(Cache.get_texture("grafik/Gfx.png"), base_x, base_y, base_width, base_height, 1, 0, 1, 1, false, false);
				
				// Second debug rectangle, showing the battler's damage area in a different texel.
				rect = battler.damage_rect();
				base_width = rect.width / Global.scale;
				base_height = rect.height / Global.scale;
				base_x = rect.x / Global.scale;
				base_y = rect.y / Global.scale;
				base_x += -Global.slot.map.display_x();
				base_y += -Global.slot.map.display_y();
				if (debug_draw)
					batch.draw(Cache.get_texture("grafik/Gfx.png"), base_x, base_y, base_width, base_height, 2, 0, 1, 1, false, false);
				
				super.draw(batch, parentAlpha);
				
				if (battler.weapon() != null && battler.weapon().y != -16) {
					Game.Weapon weapon = battler.weapon();
					
					Rect rects = weapon.body_rect;
					// The region is computed the same way as in Weapon.update_src_rect, and the
					// anchor is the battler's position converted to screen pixels.
					base_x = (weapon.sprite_index % 16) * 32 + 16;
					base_y = (weapon.sprite_index / 16) * 32;
					base_width = rects.width;
					base_height = rects.height;
					
					base_x += rects.x / Global.scale;
					base_y += rects.y / Global.scale;
					base_width /= Global.scale;
					base_height /= Global.scale;
					
					float bx = battler.x;
					float by = battler.y; 
					bx /= Global.scale;
					by /= Global.scale;
					bx += -Global.slot.map.display_x();
					by += -Global.slot.map.display_y();
					
					// When mirrored, the anchor moves by the weapon width projected on its angle:
					// x goes back by cos·width and y gains sin·width. At 0° with width 16 the
					// anchor shifts 16 left; at 90° only y changes, by 16. The weapon's x offset
					// is also negated.
					if (this.mirror)
						bx -= Math.cos(weapon.angle * Math.PI / 180.0) * base_width;
					if (this.mirror)
						by += Math.sin(weapon.angle * Math.PI / 180.0) * base_width;
						
					bx += this.mirror ? -weapon.x : weapon.x;
					by += weapon.y;
					
					// This is the libGDX region draw with origin (0,0), so rotation pivots on the
					// anchor corner. The rotation and horizontal flip follow mirror.
					batch.draw(Cache.get_texture("grafik/Sprites.png"), 
							bx, by, 0, 0, base_width, base_height, 1, 1, weapon.angle * (this.mirror ? -1 : 1), (int) base_x, (int) (base_y + (32 - base_height)), (int) base_width, (int) base_height, this.mirror, false);
				}
				
				// Damage numbers are centred in a 64-pixel box around the battler, 32 pixels up,
				// and rise half a pixel per frame of the pop's age; frame 20 adds 10.
				base_x = battler.x / Global.scale;
				base_y = battler.y / Global.scale;
				base_x += -Global.slot.map.display_x();
				base_y += -Global.slot.map.display_y();
				for (Game.Battler.DamagePop damagepop : battler.damage_pop()) {
					font.drawMultiLine(batch, damagepop.value() + "", base_x - 32, base_y + 32 + damagepop.frame() / 2, 64, HAlignment.CENTER);
				}
			}
		}
		
		static class Tilemap extends Sprite {
			public int ox = 0;
			public int oy = 0;
			
			/**
			 * Created lazily in draw, because it is bound to the SpriteBatch that only draw
			 * receives.
			 */
			private OrthogonalTiledMapRenderer renderer = null;
			
			public Tilemap() {
			}
			
			@Override
			public void dispose() {
				super.dispose();
				if (renderer != null)
					renderer.dispose();
			}
			
			public void set_data(TiledMap map) {
				if (renderer != null)
					renderer.setMap(map);
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				// An optional "back" map property holds a Back.png cell id as a string;
				// Integer.parseInt throws on a non-numeric value. The 720x480 image scrolls by the
				// fraction ox / (map width × 8) of its overhang. With a 240-pixel screen, a
				// 60-tile map and ox 240, x is -(240/480)×480 = -240. Without the property, one
				// Gfx.png texel fills the screen.
				java.lang.Object backid = Global.slot.map.map().getProperties().get("back");
				if (backid != null) {
					int id = Integer.parseInt((String) backid);
					int w = 720;
					int h = 480;
					batch.draw(Cache.get_texture("grafik/Back.png"), 
							-(this.ox / (Global.slot.map.width() * 8.0f)) * (w - Graphics.width()), 
							-(this.oy / (Global.slot.map.height() * 8.0f)) * (h - Graphics.height()), 
							w, h, 
							(id % 2) * 240, (id / 2) * 160, 240, 160, false, false);
				} else
					batch.draw(Cache.get_texture("grafik/Gfx.png"), 0, 0, Graphics.width(), Graphics.height(), 0, 0, 1, 1, false, false);
				
				if (renderer == null)
					renderer = new OrthogonalTiledMapRenderer(null, 1.0f, batch);
				
				// setView changes the batch's projection matrix, so the original is saved and
				// restored afterwards. Without the restore, later sprites would be drawn in
				// scrolled map coordinates.
				Matrix4 origin = new Matrix4(batch.getProjectionMatrix());
				Matrix4 mat = new Matrix4(Global.stage.getCamera().combined);
				
				int base_x = ox;
				int base_y = oy;
				int w = Graphics.width();
				int h = Graphics.height();
				
				// The orthographic view starts at (ox, oy) and is one screen in size, so the tile
				// layers scroll with the map's display offset.
				mat.setToOrtho2D(base_x, base_y, w, h);
				renderer.setView(mat, 0, 0, w + base_x, h + base_y);
				// Every layer is cast to TiledMapTileLayer, so a layer of any other type throws
				// ClassCastException.
				for (MapLayer l : Global.slot.map.getLayers()) 
					renderer.renderTileLayer((TiledMapTileLayer) l);
				batch.setProjectionMatrix(origin);
			}
		}
		
		static class Mask extends Sprite {
			BitmapFont font = Cache.get_font("font_002");
			
			public void update() {
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				// The top and bottom 32-pixel HUD bars are stretched from one Gfx.png texel.
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 0, 0, Graphics.width(), 32, 0, 0, 1, 1, false, false);
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 0, Graphics.height() - 32, Graphics.width(), 32, 0, 0, 1, 1, false, false);
				
				Game.Battler player = Global.slot.battler_array.get(Global.slot.map.get_player_id());
				// With no player, the method returns early, so the message text is skipped as
				// well.
				if (player == null) 
					return;
				font.draw(batch, player.name, 16f, Graphics.height());
				font.draw(batch, "WEAPON", 128, Graphics.height());
				if (player.weapon() != null)
					font.draw(batch, player.weapon().name + (player.weapon().type == 2 ? " - " + player.weapon().ammo : ""), 128, Graphics.height() - font.getLineHeight() - 3);
				else
					font.draw(batch, "Bare Hands", 128, Graphics.height() - font.getLineHeight() - 3);
				// One 3x8 tick per 8 hp, rounded up, with ticks 4 pixels apart; hp 17 draws 3
				// ticks and hp 0 draws none.
				for (int i = 0; i < Math.ceil(player.hp / 8.0f); i++) {
					batch.draw(Cache.get_texture("grafik/Sprites.png"), 16 + i * 4, Graphics.height() - font.getLineHeight() * 3.2f - 1, 3, 8, 509, 504, 3, 8, false, false);
				}
				
				/*** Message **********************************************************************/
				String text = Global.slot.message.get_text();
				// Only the first get_text_index characters are shown, which reveals the message
				// progressively. That index must not exceed the text length. align 1 centres the
				// text; any other value left-aligns it.
				if (text != null)
					Game.Message.get_font().drawMultiLine(batch, 
							text.substring(0, Global.slot.message.get_text_index()), 
							16, Game.Message.get_font().getLineHeight() * 4.50f, 
							Graphics.width() - 32, 
							Global.slot.message.align() == 1 ? HAlignment.CENTER : HAlignment.LEFT);
			}
		}
	}
	
	static class Menu {
		Mask mask = null;
		
		public Menu() {
			mask = new Mask();
		}
		
		public void dispose() {
			mask.dispose();
		}
		
		static class Mask extends Sprite {
			BitmapFont font = Cache.get_font("font_002");
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 0, 0, Graphics.width(), 32, 0, 0, 1, 1, false, false);
				
				font.drawMultiLine(batch, "***** GAME PAUSED *****", 16f, font.getLineHeight() * 4.50f, Graphics.width() - 32, HAlignment.CENTER);
				
				int w = Graphics.width() - 32;
				// Entries sit in equal columns of (width − 32) / count pixels, using integer
				// division, starting at x 24; menu_list must be non-empty because its length is a
				// divisor. With width 240 and 3 entries, each column is 69 pixels, entry 1 sits at
				// x 93, and its cursor at x 85.
				for (int i = 0; i < Global.slot.temp.menu_list.length; i++) {
					String str = Global.slot.temp.menu_list[i];
					font.draw(batch, str, 24 + (w / Global.slot.temp.menu_list.length) * i, font.getLineHeight() * 3.2f);
				}
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 
						16 + (w / Global.slot.temp.menu_list.length) * Global.slot.temp.menu_index, 10, 8, 8, 0, 16, 8, 8, false, false);
			}
		}
	}
	
	static class Status {
		Board board = null;
		Runner runner = null;
		
		public Status() {
			// The player must exist when the screen is built. The runner is moved 16 pixels right
			// and raised by its 32-pixel source height.
			Game.Battler player = Global.slot.battler_array.get(Global.slot.map.get_player_id());
			board = new Board();
			runner = new Runner(player.sprite_index);
			runner.x += 16;
			runner.y += runner.src_rect().height;
		}

		public void update() {
			runner.update();
		}
		
		public void dispose() {
			board.dispose();
			runner.dispose();
		}
		
		static class Runner extends Sprite {
			int id;
			int count = 0;
			int pattern = 0;
			
			public Runner(int pid) {
				id = pid;
				set_texture(Cache.get_texture("grafik/Sprites.png"));
				update();
			}
			
			public void update() {
				// Same 32-update walk cycle as the title runners, but with no movement; the
				// texture is set once in the constructor.
				src_rect().set(pattern * 32, id * 32, 32, 32);
				
				count++;
				if (count < 8)
					pattern = 0;
				else if (count < 16)
					pattern = 1;
				else if (count < 24)
					pattern = 0;
				else if (count < 32)
					pattern = 2;
				else if (count >= 32)
					count = 0;
			}
		}
		
		static class Board extends Sprite {
			BitmapFont font = Cache.get_font("font_002");
			
			public Board() {
				
			}

			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				Gdx.gl.glClearColor(0.1f, 0.3f, 0.5f, 1); 
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				
				Game.Battler player = Global.slot.battler_array.get(Global.slot.map.get_player_id());
				
				// A frame of four 2-pixel lines, 8 pixels inside each screen edge, drawn from the
				// Gfx.png texel at (0, 18).
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 9, Graphics.height() - 2 - 8, Graphics.width() - 18, 2, 0, 18, 1, 1, false, false);
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 9, 8, Graphics.width() - 18, 2, 0, 18, 1, 1, false, false);
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 8, 9, 2, Graphics.height() - 18, 0, 18, 1, 1, false, false);
				batch.draw(Cache.get_texture("grafik/Gfx.png"), Graphics.width() - 2 - 8, 9, 2, Graphics.height() - 18, 0, 18, 1, 1, false, false);
				
				font.draw(batch, player.name, 16f, Graphics.height() - font.getLineHeight());
				
				String[] names = {"Health", "Stamina", "Speed", "Aim", "Punch", "Kick", "Defense"};
				int[] values = {
						player.get_health(), player.get_stamina(), player.get_speed(), player.get_aim(), 
						player.get_punch(), player.get_kick(), player.get_defense()};
				for (int i = 0; i < values.length; i++) {
					// Rows are 12 pixels apart starting six rows down, so Health is at height − 72
					// and Defense at height − 144.
					font.draw(batch, names[i], 16f, Graphics.height() - 12 * (6 + i));
					int large = 0;
					int small = 0;
					// A value at or above large turns orange and one at or below small turns grey.
					// The thresholds are 110/24 for Health, 64/16 for Stamina and 17/13 for the
					// rest, so an Aim of 18 is orange and 13 is grey.
					switch (i) {
						case 0:
							large = 110;
							small = 24;
							break;
						case 1:
							large = 64;
							small = 16;
							break;
						default:
							large = 17;
							small = 13;
							break;
					}
					if (values[i] >= large)
						font.setColor(new Color(0.9f, 0.5f, 0.2f, 1));
					if (values[i] <= small)
						font.setColor(Color.GRAY);
					// The value is right-aligned inside x 0–128. The colour is then reset to white
					// so the next label is not tinted.
					font.drawMultiLine(batch, values[i] + "", 0, Graphics.height() - 12 * (6 + i), 128, HAlignment.RIGHT);
					font.setColor(Color.WHITE);
				}
				
				if (player.weapon() != null)
					font.draw(batch, player.weapon().name + (player.weapon().type == 2 ? " - " + player.weapon().ammo : ""),
							16f, Graphics.height() - 156);
			}
		}
	}
	
	static class File {
		Board board = null;
		
		public File(Global.Slot[] slots) {
			refresh(slots);
		}

		/**
		 * The old board is disposed before a new one is made; board is null only on the first
		 * call, which the null check in dispose skips.
		 */
		public void refresh(Global.Slot[] slots) {
			dispose();
			board = new Board();
			board.slots = slots;
		}
		
		public void dispose() {
			if (board != null)
				board.dispose();
		}
		
		static class Board extends Sprite {
			Global.Slot[] slots = null;
			BitmapFont font = Cache.get_font("font_002");
			
			public Board() {
				
			}
			
			@Override
			public void draw(SpriteBatch batch, float parentAlpha) {
				Gdx.gl.glClearColor(0.1f, 0.3f, 0.5f, 1); 
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				
				int h = 52;
				// Slots are drawn bottom-up in 52-pixel rows with 50-pixel boxes: the last slot is
				// at y 0 and slot 0 is at the top. With 3 slots, slot 0 sits at y 104.
				for (int i = 0; i < slots.length; i++) {
					int index = slots.length - 1 - i;
					draw_slot(index, slots[index], batch, 0, h * i, Graphics.width(), h - 2);
				}
				
				// The cursor row reverses file_index in the same way. x moves 48 pixels right when
				// save_index is set, so the cursor points 8 pixels left of "Save" (x 72) instead
				// of "Load" (x 24).
				int index = slots.length - 1 - Global.slot.temp.file_index;
				batch.draw(Cache.get_texture("grafik/Gfx.png"), 16 + (Global.slot.temp.save_index ? 48 : 0), 
						index * h + 16, 8, 8, 0, 16, 8, 8, false, false);
				
				draw_block(batch, 0, Graphics.height() - 32, Graphics.width(), 32);
				font.draw(batch, "PRESS SELECT TO CHOOSE A FILE.", 16f, Graphics.height());
			}
			
			public void draw_slot(int index, Global.Slot slot, SpriteBatch batch, int x, int y, int width, int height) {
				draw_block(batch, x, y, width, height);
				font.draw(batch, "File " + (index + 1), x + 16, y + font.getLineHeight() * 6.40f);
				
				if (slot != null) {
					// A filled slot shows the player's name, stage number and formatted save time;
					// an empty slot shows "No Data".
					String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(slot.save_time);
					font.draw(batch, "PLAYER " + slot.battler_array.get(slot.map.get_player_id()).name, x + 128, y + font.getLineHeight() * 6.40f);
					font.draw(batch, "STAGE " + slot.variables.getValue(Game.Variables.Stage), x + width - 68, y + font.getLineHeight() * 6.40f);
					font.draw(batch, "DATE " + date, x + 128, y + font.getLineHeight() * 4.00f);
				} else {
					font.draw(batch, "No Data", x + width - 68, y + font.getLineHeight() * 6.40f);
				}
				// "Load" is greyed for an empty slot; "Save" is always white.
				if (slot == null)
					font.setColor(Color.GRAY);
				font.draw(batch, "Load", x + 24, y + font.getLineHeight() * 4.00f);
				
				font.setColor(Color.WHITE);
				font.draw(batch, "Save", x + 72, y + font.getLineHeight() * 4.00f);
				
				font.setColor(Color.WHITE);
			}
			
			private void draw_block(SpriteBatch batch, int x, int y, int width, int height) {
				final int w = 2;
				final int off = 1;
				batch.draw(Cache.get_texture("grafik/Gfx.png"), x, y + off, w, height - (off * 2), 0, 18, 1, 1, false, false);
				// The right edge is placed at width − x − w, which is the block's right side
				// because every caller here passes x as 0.
				batch.draw(Cache.get_texture("grafik/Gfx.png"), width - x - w, y + off, w, height - (off * 2), 0, 18, 1, 1, false, false);
				
				batch.draw(Cache.get_texture("grafik/Gfx.png"), x + off, y, width - (off * 2), w, 0, 18, 1, 1, false, false);
				// The horizontal edges run at y and at y + height − 2, inset by off so they do not
				// overlap the vertical edges.
				batch.draw(Cache.get_texture("grafik/Gfx.png"), x + off, height + y - w, width - (off * 2), w, 0, 18, 1, 1, false, false);
			}
		}
	}
}
