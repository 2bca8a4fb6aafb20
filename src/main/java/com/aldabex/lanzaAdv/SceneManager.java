/*
 * Runs one scene at a time. goto_scene keeps the next scene in Global.slot.temp.next_scene, and
 * update changes to it between frames. Each scene shows the Spriteset of the same name.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Every scene change passes through update: the old scene's last frame, its terminate, then the
 * new scene's start, all in one call.
 */
public final class SceneManager {

	/** the scene that runs now */
	static Scene_Base scene = null;

	/**
	 * Starts the title without a transition; it must run before the first update.
	 */
	public static void start() {
		scene = new Scene_Title();
		scene.start();
	}

	/**
	 * Only records the request, so the caller's update runs to its end; a later call in the same
	 * frame replaces this one.
	 */
	public static void goto_scene(Scene_Base next) {
		Global.slot.temp.next_scene = next;
	}

	public static void update() {
		Input.update();
		scene.update();
		Graphics.update();
		Scene_Base next = Global.slot.temp.next_scene;
		if (next != null) {
			// Cleared before start, as Scene_Title.start replaces Global.slot and
			// Scene_SubTitle.start may itself call goto_scene, which then switches after the next
			// update.
			Global.slot.temp.next_scene = null;
			Graphics.freeze();
			scene.terminate();
			scene = next;
			scene.start();
			Graphics.transition(20);
		}
	}

	static abstract class Scene_Base {
		public abstract void start();

		public abstract void update();

		public abstract void terminate();
	}

	static class Scene_Title extends Scene_Base {
		Spriteset.Title spriteset = null;

		public void start() {
			// Each visit to the title starts a fresh Global.Slot, dropping the last game's
			// variables.
			Global.slot = new Global.Slot();
			spriteset = new Spriteset.Title();
		}

		public void update() {
			spriteset.update();
			// A negative enterframe waits for a touch, START or A; once the count passes 40, a new
			// game begins at stage 1.
			if (spriteset.mask.enterframe < 0) {
				if (Input.justTouched() || Input.trigger(Input.KEYS.START) || Input.trigger(Input.KEYS.A))
					spriteset.mask.enterframe = 0;
			} else if (spriteset.mask.enterframe > 40) {
				Global.slot.variables.setValue(Game.Variables.Stage, 1);
				goto_scene(new Scene_SubTitle());
			}
		}

		public void terminate() {
			spriteset.dispose();
		}
	}

	/** The stage card, shown while the stage's map loads; after the last stage, the staff roll. */
	static class Scene_SubTitle extends Scene_Base {
		Spriteset.SubTitle spriteset = null;
		int count = 0;

		public void start() {
			int stage = (int) Global.slot.variables.getValue(Game.Variables.Stage);
			// Returning here leaves spriteset null, which terminate checks.
			if (stage > 10) {
				goto_scene(new Scene_Staff());
				return;
			}
			Global.slot.map.setup(stage);
			spriteset = new Spriteset.SubTitle();
		}

		public void update() {
			// count first exceeds 120 on the 121st update, so the card shows for 121 frames.
			if (++count > 120)
				goto_scene(new Scene_Map());
		}

		public void terminate() {
			if (spriteset != null)
				spriteset.dispose();
		}
	}

	static class Scene_Map extends Scene_Base {
		Spriteset.Map spriteset = null;

		public void start() {
			spriteset = new Spriteset.Map();
			// bgm_memory is set only on leaving for the menu, so this resumes that music, or a
			// loaded save's; clearing it stops a later start replaying it.
			if (Global.slot.temp.bgm_memory != null) {
				Cache.play_music(Global.slot.temp.bgm_memory);
				Global.slot.temp.bgm_memory = null;
			}
		}

		public void update() {
			// Checked first, so the frame that opens the menu does not move the stage.
			if (Input.trigger(Input.KEYS.START)) {
				Global.slot.temp.bgm_memory = Cache.get_playing_music();
				goto_scene(new Scene_Menu());
				return;
			}
			Global.slot.map.interpreter().update();
			Global.slot.map.update();
			spriteset.update();
		}

		public void terminate() {
			spriteset.dispose();
		}
	}

	/** The pause menu over the still stage. */
	static class Scene_Menu extends Scene_Base {
		Spriteset.Map map = null;
		Spriteset.Menu spriteset = null;

		public void start() {
			// The stage is drawn but never updated, so it stays still behind the menu.
			map = new Spriteset.Map();
			spriteset = new Spriteset.Menu();
		}

		public void update() {
			Game.Temp temp = Global.slot.temp;
			int size = temp.menu_list.length;
			// size is added before subtracting because Java's % keeps the sign: with three
			// entries, LEFT from 0 gives (0 + 3 - 1) % 3 = 2, not -1.
			if (Input.repeat(Input.KEYS.LEFT))
				temp.menu_index = (temp.menu_index + size - 1) % size;
			if (Input.repeat(Input.KEYS.RIGHT))
				temp.menu_index = (temp.menu_index + 1) % size;
			if (Input.trigger(Input.KEYS.B) || Input.trigger(Input.KEYS.START))
				goto_scene(new Scene_Map());
			else if (Input.trigger(Input.KEYS.A)) {
				// Any entry past 1 goes back to the stage, like B.
				if (temp.menu_index == 0)
					goto_scene(new Scene_Status());
				else if (temp.menu_index == 1)
					goto_scene(new Scene_File());
				else
					goto_scene(new Scene_Map());
			}
		}

		public void terminate() {
			map.dispose();
			spriteset.dispose();
		}
	}

	static class Scene_Status extends Scene_Base {
		Spriteset.Status spriteset = null;

		public void start() {
			spriteset = new Spriteset.Status();
		}

		public void update() {
			spriteset.update();
			if (Input.trigger(Input.KEYS.B) || Input.trigger(Input.KEYS.A) || Input.trigger(Input.KEYS.START))
				goto_scene(new Scene_Menu());
		}

		public void terminate() {
			spriteset.dispose();
		}
	}

	/** Saves and loads the four files kept in the local folder save/. */
	static class Scene_File extends Scene_Base {
		Spriteset.File spriteset = null;
		Global.Slot[] slots = null;

		static FileHandle file(int index) {
			return Gdx.files.local("save/file" + (index + 1) + ".sav");
		}

		/** @return the save in the file, or null where it holds none */
		static Global.Slot read_slot(int index) {
			// A missing file counts as empty without a message; an unreadable one is logged and
			// counts as empty too.
			if (!file(index).exists())
				return null;
			try {
				ObjectInputStream in = new ObjectInputStream(file(index).read());
				Global.Slot slot = (Global.Slot) in.readObject();
				in.close();
				return slot;
			} catch (Exception e) {
				Utils.error("ERROR : CANNOT READ " + file(index).path() + " - " + e);
				return null;
			}
		}

		public void start() {
			slots = new Global.Slot[4];
			for (int i = 0; i < slots.length; i++)
				slots[i] = read_slot(i);
			spriteset = new Spriteset.File(slots);
		}

		public void update() {
			Game.Temp temp = Global.slot.temp;
			if (Input.trigger(Input.KEYS.SELECT))
				temp.file_index = (temp.file_index + 1) % slots.length;
			if (Input.trigger(Input.KEYS.LEFT) || Input.trigger(Input.KEYS.RIGHT))
				temp.save_index = !temp.save_index;
			if (Input.trigger(Input.KEYS.B))
				goto_scene(new Scene_Menu());
			else if (Input.trigger(Input.KEYS.A)) {
				if (temp.save_index) {
					try {
						ObjectOutputStream out = new ObjectOutputStream(file(temp.file_index).write(false));
						out.writeObject(Global.slot);
						out.close();
					} catch (Exception e) {
						Utils.error("ERROR : CANNOT SAVE " + file(temp.file_index).path() + " - " + e);
					}
					// Read back rather than keeping Global.slot, so the list shows what the file
					// holds and a later load gets its own copy.
					slots[temp.file_index] = read_slot(temp.file_index);
					spriteset.refresh(slots);
				} else if (slots[temp.file_index] != null) {
					// Must come before goto_scene: the request lives in the slot's temp, and
					// update reads it from the new Global.slot.
					Global.slot = slots[temp.file_index];
					goto_scene(new Scene_Map());
				}
			}
		}

		public void terminate() {
			spriteset.dispose();
		}
	}

	/** The staff roll; after it, a key goes back to the title. */
	static class Scene_Staff extends Scene_Base {
		Spriteset.Staff spriteset = null;
		int count = 0;

		public void start() {
			spriteset = new Spriteset.Staff();
		}

		public void update() {
			spriteset.update(++count);
			// 650 * 2 = 1300 updates pass before START or A can end the roll.
			if (count >= 650 * 2 && (Input.trigger(Input.KEYS.START) || Input.trigger(Input.KEYS.A)))
				goto_scene(new Scene_Title());
		}

		public void terminate() {
			spriteset.dispose();
		}
	}
}
