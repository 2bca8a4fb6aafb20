package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The commands of the event scripts, run by data/ev_test.csv on the test map data/cr099.msx. Beside
 * it, data/ev_tail.csv runs all along as a parallel event that ends inside an if that fails.
 */
public class EventTest extends GameHarness {

	static long variable(int id) {
		return Global.slot.variables.getValue(id);
	}

	/** Waits until the script has set variable 50 to mark. */
	static void checkpoint(int mark) throws Exception {
		until(() -> variable(50) == mark, 20);
	}

	@Test
	public void every_command_does_what_its_interpreter_method_says() throws Exception {
		launch();
		go(new SceneManager.Scene_Title());
		run(() -> Global.slot.map.setup(99));
		until(() -> DataManager.dataloaders.isEmpty(), 30);
		go(new SceneManager.Scene_Map());

		checkpoint(1);
		assertEquals(500L, (long) call(() -> variable(10)));
		assertEquals(500L, (long) call(() -> variable(11)));
		assertEquals(300L, (long) call(() -> variable(12)));
		assertEquals(1, (int) call(Global.slot.map::get_player_id));
		assertEquals(500L, (long) call(() -> battler(1).x));
		assertEquals(900L, (long) call(() -> battler(3).x));
		assertTrue(call(() -> Global.slot.temp.game_paused));
		assertTrue(call(() -> battler(1).right && !battler(2).right));
		Field ai_type = Game.Battler.class.getDeclaredField("ai_type");
		ai_type.setAccessible(true);
		assertEquals(2, ai_type.getInt(call(() -> battler(2))));

		checkpoint(2);
		assertTrue(call(() -> battler(1).get_state() == 2 && battler(1).air()));
		checkpoint(3);
		assertTrue(call(() -> battler(2).right && battler(2).x == 510));
		assertEquals(6, (int) call(battler(3)::get_state));
		checkpoint(4);
		assertEquals(5, (int) call(battler(1)::get_state));
		assertTrue(call(() -> !battler(2).right && battler(2).x == 500));
		assertEquals("ROCK", call(() -> battler(3).weapon().name));
		run(() -> battler(3).hp = 5);
		checkpoint(5);
		assertEquals(40, (int) call(battler(3)::get_health));
		assertNull(call(battler(3)::weapon));
		assertFalse(call(() -> Global.slot.map.objects().contains(battler(3))));
		assertEquals("bgm/Stage.wav", call(Cache::get_playing_music));

		// a frozen text holds the script until it has been shown
		until(() -> "Hold on".equals(Global.slot.message.get_text()), 20);
		assertEquals(7L, (long) call(() -> variable(50)));
		assertNull(call(Cache::get_playing_music));
		assertEquals(3L, (long) call(() -> variable(11)));
		assertEquals(2L, (long) call(() -> variable(21)));
		assertEquals(2L, (long) call(() -> variable(22)));
		assertEquals(63L, (long) call(() -> variable(20)));
		// a text that does not freeze lets the script go on while it shows
		checkpoint(10);
		assertEquals("Go on", call(Global.slot.message::get_text));
		assertFalse(call(() -> Global.slot.temp.game_paused));
		assertTrue(call(() -> Global.slot.map.objects().stream().anyMatch(o -> o instanceof Game.Weapon && o.x == 500)));
		assertTrue(call(() -> battler(2).dead() && Global.slot.map.get_enemies().isEmpty()));
		frames(10);
		assertFalse(call(() -> Global.slot.map.interpreter().running()));
		assertEquals(1L, (long) call(() -> variable(60)));
		// an event of a single command starts too, here when the player comes near it
		run(() -> battler(1).x = 1440);
		until(() -> variable(61) > 0, 10);
	}
}
