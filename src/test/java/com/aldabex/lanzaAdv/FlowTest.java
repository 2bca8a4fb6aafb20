/*
 * Plays stages end to end through GameHarness, killing battlers on the render thread and polling
 * SceneManager.scene for the next scene. card() swaps a Recorder into the stage card's board so
 * the texts it draws can be checked; it must be called while the card is still on, since the card
 * leaves for the map after 121 frames.
 */
package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From stage to stage, to the staff roll, and back after a defeat. */
public class FlowTest extends GameHarness {

	/** Waits for the stage card and keeps what it shows. */
	static Recorder card() throws Exception {
		until(() -> in(SceneManager.Scene_SubTitle.class) && DataManager.dataloaders.isEmpty(), 30);
		// The Recorder loads a font texture, so it is made on the render thread through call.
		Recorder font = call(Recorder::new);
		run(() -> ((SceneManager.Scene_SubTitle) SceneManager.scene).spriteset.board.font = font);
		// Two frames let the card draw with the new font.
		frames(2);
		return font;
	}

	@Test
	public void clearing_stage_one_leads_to_stage_two() throws Exception {
		start_stage(1);
		run(() -> battler(2).kill());
		assertTrue(card().texts.contains("STAGE 2\nOld Market"));
		until(() -> in(SceneManager.Scene_Map.class) && Global.slot.map.player() != null, 30);
		assertEquals("Old Market", call(Global.slot.map::map_name));
		assertEquals(1, (int) call(() -> Global.slot.map.get_enemies().size()));
	}

	@Test
	public void clearing_the_final_stage_rolls_the_staff_and_goes_back_to_the_title() throws Exception {
		start_stage(10);
		run(() -> battler(3).kill());
		until(() -> in(SceneManager.Scene_Staff.class), 30);
		Recorder font = call(Recorder::new);
		run(() -> ((SceneManager.Scene_Staff) SceneManager.scene).spriteset.board.font = font);
		// 1300 is the count before which Scene_Staff ignores START.
		until(() -> ((SceneManager.Scene_Staff) SceneManager.scene).count >= 1300, 60);
		assertTrue(font.texts.get(font.texts.size() - 1).endsWith("By Example Studio 2016."));
		press(START);
		until(() -> in(SceneManager.Scene_Title.class), 5);
	}

	@Test
	public void the_final_stage_card_reads_final_stage() throws Exception {
		// Clearing stage 9 shows the card of stage 10, the last one.
		start_stage(9);
		run(() -> Global.slot.map.get_enemies().forEach(Game.Battler::kill));
		assertTrue(card().texts.contains("FINAL STAGE\nTower Gate"));
	}

	@Test
	public void a_lost_fight_shows_the_message_and_the_stage_plays_again() throws Exception {
		start_stage(1);
		run(() -> {
			battler(2).x = battler(1).x + 150;
			battler(1).hp = 1;
		});
		until(() -> battler(1).dead(), 60);
		assertEquals("ALEX is Down............", call(Global.slot.message::get_text));
		assertNull(call(Cache::get_playing_music));
		assertTrue(card().texts.contains("STAGE 1\nHarbor Road"));
		until(() -> in(SceneManager.Scene_Map.class) && Global.slot.map.player() != null, 30);
		assertFalse(call(battler(1)::dead));
		// 64 is ALEX's hp in DataManager's table, so the replayed stage starts at full health.
		assertEquals(64, (int) call(battler(1)::get_health));
		assertEquals(1, (int) call(() -> Global.slot.map.get_enemies().size()));
	}
}
