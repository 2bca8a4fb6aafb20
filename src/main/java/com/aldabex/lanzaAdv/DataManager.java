/*
 * Runs the loaders (threads that load resources while the loading screen shows their title and
 * progress) and holds the game's tables: fighters, weapons, bullets, attack ranges and tile
 * passages. Rects in the tables are in tenths of a pixel, for a fighter facing left.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataManager {

	public static List<Dataloader> dataloaders = new CopyOnWriteArrayList<Dataloader>();

	private static Object[][] battlers = null;
	private static Object[][] weapons = null;
	private static Object[][] bullets = null;
	private static Rect[][] ranges = null;
	/** tile id: 0 free, 1 solid, 2 jumped through from below */
	private static final int[] passages = { 0, 1, 2, 1, 0 };

	static class Dataloader {
		public volatile String title = "";
		/** progress from 0 to 1; negative shows the title alone */
		public volatile float pro = -1;
		private Thread thread;

		public Dataloader(Thread pthread) {
			thread = pthread;
		}

		public boolean finished() {
			return !thread.isAlive();
		}

		public void finish() {
			dataloaders.remove(this);
		}

		public static void clear() {
			dataloaders.clear();
		}
	}

	public static void addLoader(Dataloader loader) {
		loader.thread.start();
		dataloaders.add(loader);
	}

	private static Dataloader current_loader() {
		for (Dataloader loader : dataloaders)
			if (loader.thread == Thread.currentThread())
				return loader;
		return null;
	}

	public static void setLoaderTitle(String title) {
		Dataloader loader = current_loader();
		if (loader != null)
			loader.title = title;
	}

	public static void setLoaderPro(float pro) {
		Dataloader loader = current_loader();
		if (loader != null)
			loader.pro = pro;
	}

	public static void init() {
		// name, sprite file, sprite row, hp, speed, aim, punch, kick, defense,
		// ranges of punch, kick, jump punch, jump kick
		battlers = new Object[][] {
			null,
			{ "ALEX", "grafik/Sprites.png", 0, 64, 15, 15, 15, 16, 14, 0, 1, 2, 3 },
			{ "THUG", "grafik/Sprites.png", 1, 24, 10, 10, 12, 12, 10, 0, 1, 2, 3 },
			{ "BRUTE", "grafik/Sprites.png", 2, 40, 12, 12, 15, 14, 13, 0, 1, 2, 3 },
		};
		// name, type (0 melee, 1 fired once, 2 with ammo), sprite index, body, bound sound,
		// damage rect, damage (ammo when fired), damage sound, bullet id, burst, callback
		weapons = new Object[][] {
			{ "KNIFE", 0, 64, new Rect(-60, 0, 120, 40), "stimme/Bound", new Rect(-300, 100, 220, 80), 20, "stimme/Slash", -1, 0, null },
			{ "ROCK", 1, 65, new Rect(-50, 0, 100, 80), "stimme/Bound", new Rect(), 1, "stimme/Shot", 0, 1, null },
			{ "PISTOL", 2, 66, new Rect(-60, 0, 120, 60), "stimme/Bound", new Rect(), 6, "stimme/Shot", 1, 1, null },
		};
		// name, sprite index, body, damage sound, damage, speed
		bullets = new Object[][] {
			{ "ROCK", 65, new Rect(-50, 0, 100, 80), "stimme/Hit01", 20, 50 },
			{ "BULLET", 67, new Rect(-30, 0, 60, 20), "stimme/Hit02", 12, 90 },
		};
		// body, damage: punch, kick, jump punch, jump kick
		ranges = new Rect[][] {
			{ new Rect(-80, 0, 160, 260), new Rect(-220, 140, 140, 60) },
			{ new Rect(-80, 0, 160, 260), new Rect(-240, 60, 160, 80) },
			{ new Rect(-80, 0, 160, 280), new Rect(-220, 140, 140, 80) },
			{ new Rect(-80, 0, 160, 280), new Rect(-240, 20, 160, 100) },
		};
	}

	public static TiledMap get_map(String filename) {
		return new TmxMapLoader().load(filename);
	}

	public static int[] get_passages() {
		return passages;
	}

	public static Object[][] get_battler() {
		return battlers;
	}

	public static Object[][] get_weapons() {
		return weapons;
	}

	public static Object[][] get_bullets() {
		return bullets;
	}

	public static Rect[][] get_ranges() {
		return ranges;
	}
}
