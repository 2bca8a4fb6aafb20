/*
 * Drives the pause menu, status and file scenes by key presses through GameHarness, reading game
 * state on the render thread. Each test begins at stage 1 with the save folder deleted, so all
 * four files start empty. open_file reaches the file scene by menu entry 1, steps file_index with
 * SELECT and flips save_index with LEFT; PUNCH is pressed where the scenes wait for A, KICK where
 * they wait for B.
 */
package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The pause menu, the status screen and the save files (kept in target/save by the tests). */
public class MenuTest extends GameHarness {

	@Before
	public void stage_one() throws Exception {
		start_stage(1);
		// Deleted on the render thread after start_stage, so no file left by an earlier test shows
		// up.
		run(() -> Gdx.files.local("save").deleteDirectory());
	}

	static void open_menu() throws Exception {
		press(START);
		until(() -> in(SceneManager.Scene_Menu.class), 5);
	}

	/** From the stage: the menu, then SAVE, then file (1 to 4) with Save (or Load). */
	static void open_file(int file, boolean save) throws Exception {
		open_menu();
		// Index 0 plus one RIGHT lands on entry 1, which opens the files.
		run(() -> Global.slot.temp.menu_index = 0);
		press(RIGHT);
		press(PUNCH);
		until(() -> in(SceneManager.Scene_File.class), 10);
		run(() -> Global.slot.temp.file_index = 0);
		for (int i = 1; i < file; i++)
			press(SELECT);
		// LEFT flips save_index, so it is pressed only when the mode differs.
		if (call(() -> Global.slot.temp.save_index) != save)
			press(LEFT);
	}

	@Test
	public void the_menu_holds_the_stage_and_leaves_by_update_and_by_b() throws Exception {
		open_menu();
		long x = call(() -> battler(2).x);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, (int) call(() -> Global.slot.temp.menu_index));
		press(LEFT);
		assertEquals(1, (int) call(() -> Global.slot.temp.menu_index));
		// Battler 2 has not moved, because Scene_Menu never updates the map.
		assertEquals(x, (long) call(() -> battler(2).x));
		press(RIGHT);
		press(PUNCH);
		until(() -> in(SceneManager.Scene_Map.class), 5);
		open_menu();
		press(KICK);
		until(() -> in(SceneManager.Scene_Map.class), 5);
	}

	@Test
	public void the_status_screen_shows_the_player_and_goes_back_to_the_menu() throws Exception {
		// 50 rather than the full 64, so the status text shows the changed value.
		run(() -> battler(1).hp = 50);
		open_menu();
		run(() -> Global.slot.temp.menu_index = 0);
		press(PUNCH);
		until(() -> in(SceneManager.Scene_Status.class), 5);
		Recorder font = call(Recorder::new);
		run(() -> ((SceneManager.Scene_Status) SceneManager.scene).spriteset.board.font = font);
		frames(2);
		assertTrue(font.texts.contains("ALEX"));
		assertTrue(font.texts.contains("50"));
		press(KICK);
		until(() -> in(SceneManager.Scene_Menu.class), 5);
	}

	@Test
	public void saves_go_into_files_two_and_three_with_their_date_and_stage() throws Exception {
		open_file(2, true);
		// Saves to file 2, SELECT moves to file 3, and saves again.
		press(PUNCH);
		press(SELECT);
		press(PUNCH);
		Recorder font = call(Recorder::new);
		run(() -> ((SceneManager.Scene_File) SceneManager.scene).spriteset.board.font = font);
		frames(2);
		// each frame draws the two saves and the two empty files
		List<String> texts = call(() -> new ArrayList<String>(font.texts));
		long dates = texts.stream().filter(text -> text.startsWith("DATE ")).count();
		assertTrue(dates > 0);
		// Two of each are drawn per frame, so the counts match whatever frames were recorded.
		assertEquals(dates, texts.stream().filter(text -> text.equals("STAGE 1")).count());
		assertEquals(dates, texts.stream().filter(text -> text.equals("No Data")).count());
		Global.Slot[] slots = call(() -> ((SceneManager.Scene_File) SceneManager.scene).slots);
		assertEquals(null, slots[0]);
		assertEquals(null, slots[3]);
		for (int i = 1; i <= 2; i++) {
			assertNotNull(slots[i].save_time);
			assertEquals(1L, slots[i].variables.getValue(Game.Variables.Stage));
		}
	}

	@Test
	public void loading_file_two_brings_back_the_saved_game_with_its_map_and_music() throws Exception {
		run(() -> {
			battler(1).x = 1000;
			Global.slot.variables.setValue(7, 42);
		});
		// The values are read after five frames; the menu that follows never updates the map, so
		// they are what the save holds.
		frames(5);
		long x = call(() -> battler(1).x);
		int hp = call(battler(1)::get_health);
		open_file(2, true);
		press(PUNCH);
		press(KICK);
		until(() -> in(SceneManager.Scene_Menu.class), 5);
		press(KICK);
		until(() -> in(SceneManager.Scene_Map.class), 5);
		run(() -> {
			// Everything saved is changed and the music stopped, so each check below can pass only
			// from the file.
			battler(1).x = 3000;
			battler(1).hp = 1;
			Global.slot.variables.setValue(7, 0);
			Cache.play_music(null);
		});
		open_file(2, false);
		press(PUNCH);
		until(() -> in(SceneManager.Scene_Map.class), 10);
		assertEquals(x, (long) call(() -> battler(1).x));
		assertEquals(hp, (int) call(battler(1)::get_health));
		assertEquals(42L, (long) call(() -> Global.slot.variables.getValue(7)));
		// Java serialization keeps shared references within one stream, so the loaded map's player
		// is the loaded battler 1.
		assertSame(call(() -> battler(1)), call(Global.slot.map::player));
		assertEquals("Harbor Road", call(Global.slot.map::map_name));
		assertEquals("bgm/Stage.wav", call(Cache::get_playing_music));
	}

	@Test
	public void load_on_an_empty_file_does_nothing() throws Exception {
		// Kept to check that Global.slot is still the same object after the load is refused.
		Global.Slot slot = call(() -> Global.slot);
		open_file(4, false);
		press(PUNCH);
		frames(5);
		assertTrue(call(() -> in(SceneManager.Scene_File.class)));
		assertSame(slot, call(() -> Global.slot));
	}
}
