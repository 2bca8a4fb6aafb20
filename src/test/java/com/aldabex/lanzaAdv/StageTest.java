/*
 * Plays stage 1 through the harness: before each test the stage is started again, `place` sets the
 * fighters' positions, and the test then presses keys or calls fighter methods and waits on the
 * game's state. Writes to game objects go through `run` and reads through `call`. Fighter states
 * are checked as plain numbers: 0 when idle, 2 right after a jump press, 5 after a punch press, 6
 * after a kick press and 12 while knocked down. Several tests pause the game so that only the
 * action under test happens.
 */
package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 as it plays, driven by the keys. */
public class StageTest extends GameHarness {

	@Before
	public void stage_one() throws Exception {
		// Runs before every test, so no test relies on positions, weapons or health left over by
		// another.
		start_stage(1);
	}

	/**
	 * 4700 tenths, or 470 pixels, keeps the enemy out of reach in tests that do not fight it.
	 */
	static final int FAR = 4700;

	/** Puts the player at x (in tenths of a pixel) facing right, and the enemy, tracing it, at enemy_x. */
	static void place(int x, int enemy_x) throws Exception {
		// Waits until the player is on the ground and idle, so the new position and facing start
		// from a settled fighter.
		until(() -> !battler(1).air() && battler(1).get_state() == 0, 10);
		run(() -> {
			battler(1).x = x;
			battler(1).right = true;
			battler(2).x = enemy_x;
			// Applies `ai:1` to fighter 2 again, which the doc comment above describes as tracing
			// the player.
			new Game.Interpreter(0, false).set_action(2, "ai:1");
		});
	}

	@Test
	public void the_start_event_sets_the_player_and_places_the_fighters_and_messages_show() throws Exception {
		assertEquals(1, (int) call(Global.slot.map::get_player_id));
		assertTrue(call(() -> Global.slot.map.objects().contains(battler(2))));
		Recorder font = call(Recorder::new);
		// Swaps the map mask's font for a `Recorder`, so the texts it draws over the next two
		// frames can be checked.
		run(() -> ((SceneManager.Scene_Map) SceneManager.scene).spriteset.mask.font = font);
		frames(2);
		assertTrue(font.texts.containsAll(Arrays.asList("ALEX", "WEAPON", "Bare Hands")));
		until(() -> "Defeat the enemies!".equals(Global.slot.message.get_text()), 20);
		// the sign near the start speaks when the player comes near it
		place(600, FAR);
		hold(RIGHT, 20);
		// Newlines are stripped because the message may wrap, and `String.valueOf` turns a null
		// message into "null" instead of throwing.
		until(() -> "Punch on a weapon to pick it up. Kick to throw it.".equals(String.valueOf(Global.slot.message.get_text()).replace("\n", "")), 20);
	}

	@Test
	public void the_keys_move_jump_punch_and_kick_and_the_view_follows() throws Exception {
		place(400, FAR);
		hold(RIGHT, 30);
		// Thirty frames of holding right from 400 must carry the player past 700.
		assertTrue(call(() -> battler(1).x > 700));
		hold(LEFT, 2);
		assertFalse(call(() -> battler(1).right));
		until(() -> battler(1).get_state() == 0, 5);
		press(JUMP);
		assertTrue(call(() -> battler(1).air() && battler(1).get_state() == 2));
		until(() -> battler(1).get_state() == 0, 5);
		press(PUNCH);
		assertEquals(5, (int) call(battler(1)::get_state));
		until(() -> battler(1).get_state() == 0, 5);
		press(KICK);
		assertEquals(6, (int) call(battler(1)::get_state));
		// With the player far to the right, the view has to scroll, which makes `display_x`
		// positive.
		run(() -> battler(1).x = 4000);
		until(() -> Global.slot.map.display_x() > 0, 5);
	}

	@Test
	public void the_enemy_fights_back() throws Exception {
		// Only 300 tenths apart, the tracing enemy is close enough to land a hit within the wait.
		place(2000, 2300);
		int hp = call(battler(1)::get_health);
		until(() -> battler(1).get_health() < hp, 20);
	}

	@Test
	public void a_kick_shows_damage_knocks_the_enemy_down_and_it_gets_up() throws Exception {
		place(2000, 2200);
		// the fighters hold still but for the kick
		run(() -> {
			Global.slot.temp.game_paused = true;
			battler(2).stamina = 0;
			battler(1).kick();
		});
		until(() -> !battler(2).damage_pop().isEmpty(), 5);
		// This is the enemy's health after a single bare-handed kick.
		assertEquals(17, (int) call(battler(2)::get_health));
		until(() -> battler(2).get_state() == 12, 5);
		until(() -> battler(2).get_state() != 12, 10);
		assertFalse(call(battler(2)::dead));
	}

	@Test
	public void the_player_picks_up_strikes_fires_and_throws_weapons() throws Exception {
		// The first `Weapon` on the map is taken to be the knife, and the name check that follows
		// confirms it.
		Game.Object knife = call(() -> Global.slot.map.objects().stream().filter(o -> o instanceof Game.Weapon).findFirst().get());
		place((int) knife.x, FAR);
		press(PUNCH);
		assertEquals("KNIFE", call(() -> battler(1).weapon().name));
		assertFalse(call(() -> Global.slot.map.objects().contains(knife)));
		run(() -> {
			Global.slot.temp.game_paused = true;
			battler(2).x = battler(1).x + 200;
			battler(1).punch();
		});
		until(() -> !battler(2).damage_pop().isEmpty(), 5);
		// The first damage shown for a knife punch is 11.
		assertEquals(11, call(() -> battler(2).damage_pop().get(0).value()).intValue());
		run(() -> {
			battler(2).x = FAR;
			Global.slot.temp.game_paused = false;
		});
		until(() -> battler(1).get_state() == 0, 5);

		// Arms the player with a new `Weapon(2)`, and the last check finds it on the map by the
		// name PISTOL.
		run(() -> battler(1).get_weapon(new Game.Weapon(2)));
		press(PUNCH);
		until(() -> Global.slot.map.objects().stream().anyMatch(o -> o instanceof Game.Bullet), 5);
		// After one shot the pistol holds 5 rounds.
		assertEquals(5, (int) call(() -> battler(1).weapon().ammo));
		until(() -> battler(1).get_state() == 0, 5);
		press(KICK);
		assertNull(call(battler(1)::weapon));
		assertNotNull(call(() -> Global.slot.map.objects().stream().filter(o -> o instanceof Game.Weapon && ((Game.Weapon) o).name.equals("PISTOL")).findFirst().orElse(null)));
	}

	@Test
	public void with_no_player_set_the_stage_goes_on() throws Exception {
		run(() -> Global.slot.map.set_player_id(0));
		frames(10);
		assertTrue(call(() -> in(SceneManager.Scene_Map.class)));
		// Puts player 1 back after the check.
		run(() -> Global.slot.map.set_player_id(1));
	}

	@Test
	public void a_weapon_dropped_near_the_ground_lands_at_an_angle() throws Exception {
		place(400, FAR);
		Game.Weapon knife = new Game.Weapon(0);
		run(() -> {
			// Drops the knife 1000 tenths ahead of the player and 40 off the player's height, near
			// the ground.
			knife.set(battler(1).x + 1000, battler(1).y + 40, 0);
			Global.slot.map.add_object(knife);
		});
		until(() -> !knife.air(), 5);
		frames(2);
		assertFalse(Float.isNaN(call(() -> knife.angle)));
	}
}
