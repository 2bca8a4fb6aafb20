/*
 * Checks the game from launch: window size and title, the loading list while a map loads, the path
 * from title to stage card to map, the sound cache after preloading, and a texture placeholder
 * surviving a clear. All tests share one launched game, which is why several of them first return
 * to the title or wait for the loaders to finish.
 */
package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

public class StartTest extends GameHarness {

	@BeforeClass
	public static void start() throws Exception {
		// Launches once for the whole class, so each test starts from whatever scene and caches
		// the previous test left.
		launch();
	}

	@Test
	public void the_window_is_360_by_240_and_titled() throws Exception {
		assertEquals(360, (int) call(Gdx.graphics::getWidth));
		assertEquals(240, (int) call(Gdx.graphics::getHeight));
		assertEquals("LanzaAdv", call(Display::getTitle));
	}

	@Test
	public void the_loading_screen_lists_the_map_loader_with_its_progress() throws Exception {
		go(new SceneManager.Scene_Title());
		run(() -> Global.slot.map.setup(1));
		// A loader titled LOADING MAP with a progress of 0 or more shows the map load on screen;
		// the next wait requires the list to empty once loading ends.
		until(() -> DataManager.dataloaders.stream().anyMatch(loader -> loader.title.startsWith("LOADING MAP") && loader.pro >= 0), 10);
		until(() -> DataManager.dataloaders.isEmpty(), 30);
		assertEquals("Harbor Road", call(Global.slot.map::map_name));
	}

	@Test
	public void a_key_on_the_title_starts_stage_one_after_its_card() throws Exception {
		go(new SceneManager.Scene_Title());
		frames(10);
		press(START);
		until(() -> in(SceneManager.Scene_SubTitle.class), 10);
		assertEquals(1L, (long) call(() -> Global.slot.variables.getValue(Game.Variables.Stage)));
		until(() -> DataManager.dataloaders.isEmpty(), 30);
		Recorder font = call(Recorder::new);
		run(() -> ((SceneManager.Scene_SubTitle) SceneManager.scene).spriteset.board.font = font);
		// After 60 frames the card's text must have been drawn and the card must still be showing.
		frames(60);
		assertTrue(font.texts.contains("STAGE 1\nHarbor Road"));
		assertTrue(call(() -> in(SceneManager.Scene_SubTitle.class)));
		until(() -> in(SceneManager.Scene_Map.class), 10);
	}

	@Test
	public void the_preloaded_sounds_play_without_being_loaded_again() throws Exception {
		until(() -> DataManager.dataloaders.isEmpty(), 30);
		// `sound_cache` is private, so reflection reads it.
		Field field = Cache.class.getDeclaredField("sound_cache");
		field.setAccessible(true);
		run(() -> Cache.play_sound("stimme/Dash"));
		// The cache holds exactly one entry per file in `stimme/`, so playing Dash adds no entry
		// beyond the preloaded ones.
		assertEquals(Gdx.files.internal(Utils.getInternals() + "stimme/").list().length, ((Map<?, ?>) field.get(null)).size());
	}

	@Test
	public void clearing_the_textures_keeps_the_placeholder_that_a_failed_download_left() throws Exception {
		go(new SceneManager.Scene_Title());
		// Port 1 on localhost refuses the connection, so the download fails and the placeholder
		// texture is returned.
		Texture placeholder = call(() -> Cache.get_texture_from_url("http://127.0.0.1:1/none.png"));
		until(() -> DataManager.dataloaders.isEmpty(), 30);
		run(Cache::clear_texture);
		// In libGDX a disposed texture's handle is 0, so a non-zero handle shows the placeholder
		// survived the clear.
		assertNotEquals(0, (int) call(placeholder::getTextureObjectHandle));
	}
}
