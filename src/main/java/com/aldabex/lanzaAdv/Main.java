/*
 * Starts the desktop build with the LWJGL backend: a 360x240 window (Graphics size times zoom), 60
 * fps both in the foreground and background, two window icons, and Game_Main as the listener.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

/**
 * Launch the lwjgl version
 */
public class Main {
	public static void main (String[] args) {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "LanzaAdv";
		cfg.useGL20 = true;
		cfg.foregroundFPS = 60;
		cfg.backgroundFPS = 60;
		// The window size is read from Graphics before any Game_Main code has run, so it always
		// uses the static defaults.
		cfg.width = Graphics.width()*Graphics.zoom;
		cfg.height = Graphics.height()*Graphics.zoom;
		cfg.addIcon("grafik/0009.png", Files.FileType.Internal);
		cfg.addIcon("grafik/0010.png", Files.FileType.Internal);
		@SuppressWarnings("unused")
		LwjglApplication app = new LwjglApplication(new Game_Main(), cfg);
	}
}
