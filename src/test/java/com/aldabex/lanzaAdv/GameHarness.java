package com.aldabex.lanzaAdv;

import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import org.lwjgl.openal.AL;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game once for the whole test run, as Main does, and works on its render thread. Keys
 * are held by a wrapper around Gdx.input that the game polls.
 */
abstract class GameHarness {
	static final Set<Integer> held = ConcurrentHashMap.newKeySet();
	private static boolean started = false;

	static synchronized void launch() throws Exception {
		if (started)
			return;
		started = true;
		Main.main(new String[0]);
		close_audio_at_exit();
		long deadline = System.currentTimeMillis() + 60000;
		while (Gdx.input == null || SceneManager.scene == null) {
			if (System.currentTimeMillis() > deadline)
				fail("the game did not start");
			Thread.sleep(20);
		}
		run(() -> {
			final com.badlogic.gdx.Input real = Gdx.input;
			Gdx.input = (com.badlogic.gdx.Input) Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
					new Class<?>[] { com.badlogic.gdx.Input.class }, (proxy, method, args) ->
					method.getName().equals("isKeyPressed") && held.contains(args[0]) ? true : method.invoke(real, args));
		});
	}

	/**
	 * OpenAL's own clean-up at exit can crash while its device still mixes, so the device is closed
	 * first, once the render thread is held still (or is itself in System.exit).
	 */
	static void close_audio_at_exit() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			CountDownLatch held_still = new CountDownLatch(1);
			Gdx.app.postRunnable(() -> {
				held_still.countDown();
				Utils.sleep(Integer.MAX_VALUE);
			});
			try {
				held_still.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			AL.destroy();
		}));
	}

	static <T> T call(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<T>(callable);
		Gdx.app.postRunnable(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static void run(Runnable runnable) throws Exception {
		call(Executors.callable(runnable));
	}

	static void until(Callable<Boolean> condition, int seconds) throws Exception {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!call(condition)) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(5);
		}
	}

	/** Waits for n frames of the scenes. */
	static void frames(int n) throws Exception {
		long end = call(Graphics::frame_count) + n;
		until(() -> Graphics.frame_count() >= end, 60);
	}

	static void press(int key) throws Exception {
		hold(key, 2);
		frames(1);
	}

	static void hold(int key, int n) throws Exception {
		held.add(key);
		frames(n);
		held.remove(key);
	}

	static boolean in(Class<?> scene) {
		return scene.isInstance(SceneManager.scene);
	}

	/** Goes to the scene and waits until it runs. */
	static void go(SceneManager.Scene_Base scene) throws Exception {
		run(() -> SceneManager.goto_scene(scene));
		until(() -> SceneManager.scene == scene, 30);
	}

	/** A new game from the title at the given stage, run until its start event placed the player. */
	static void start_stage(int stage) throws Exception {
		launch();
		go(new SceneManager.Scene_Title());
		run(() -> {
			Global.slot.variables.setValue(Game.Variables.Stage, stage);
			SceneManager.goto_scene(new SceneManager.Scene_SubTitle());
		});
		until(() -> in(SceneManager.Scene_Map.class) && Global.slot.map.player() != null, 30);
		frames(30);
	}

	/** A font that keeps what it is asked to draw; made on the render thread. */
	static class Recorder extends BitmapFont {
		final List<String> texts = new CopyOnWriteArrayList<String>();

		Recorder() {
			super(Gdx.files.internal("data/font_000.fnt"), Gdx.files.internal("grafik/font_000.png"), false);
		}

		@Override
		public TextBounds draw(SpriteBatch batch, CharSequence str, float x, float y) {
			texts.add(str.toString());
			return super.draw(batch, str, x, y);
		}

		@Override
		public TextBounds drawMultiLine(SpriteBatch batch, CharSequence str, float x, float y, float width, HAlignment alignment) {
			texts.add(str.toString());
			return super.drawMultiLine(batch, str, x, y, width, alignment);
		}
	}

	static Game.Battler battler(int id) {
		return Global.slot.battler_array.get(id);
	}

	static final int START = Keys.ENTER, SELECT = Keys.BACKSPACE, PUNCH = Keys.Z, KICK = Keys.X, JUMP = Keys.A,
			LEFT = Keys.DPAD_LEFT, RIGHT = Keys.DPAD_RIGHT;
}
