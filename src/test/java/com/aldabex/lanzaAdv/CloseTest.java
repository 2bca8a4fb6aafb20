package com.aldabex.lanzaAdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CloseTest {

	/** The game in a process of its own, closed as the window's close button closes it. */
	public static void main(String[] args) throws Exception {
		Main.main(args);
		GameHarness.close_audio_at_exit();
		Thread.sleep(3000);
		Gdx.app.exit();
	}

	@Test
	public void closing_the_window_ends_the_program() throws Exception {
		Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CloseTest.class.getName()).inheritIO().start();
		assertTrue(game.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, game.exitValue());
	}
}
