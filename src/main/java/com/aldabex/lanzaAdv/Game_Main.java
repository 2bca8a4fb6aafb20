/*
 * Drives the game through the libGDX lifecycle: create sets up Input, Graphics (which builds
 * Global.stage), Cache sound preloading, DataManager and the first scene, in that order. Each
 * render polls DataManager.dataloaders, calls finish on every loader that reports finished, and
 * shows only the loading screen until the list is empty; after that SceneManager.update runs the
 * frame.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;

public class Game_Main implements ApplicationListener {
	
	//***************************** variables
	
	public static long frame_count = 0;
	public static long frame_skip = 0;
	
	//***************************** methods
	
	@Override
	public void create() {
		frame_count = 0;
		Input.initialize();
		Graphics.initialize();
		Cache.pre_loading();
		DataManager.init();
		SceneManager.start();
	}

	@Override
	public void dispose() {
		Cache.clear();
		DataManager.Dataloader.clear();
		Gdx.app.exit();
		System.exit(0);
	}

	@Override
	public void resize(int width, int height) {
		
	}
	
	@Override
	public void render() {
		++frame_count;
		if(!DataManager.dataloaders.isEmpty()){
			for(int i=0;i<DataManager.dataloaders.size();++i){
				if(DataManager.dataloaders.get(i).finished()){
					DataManager.dataloaders.get(i).finish();
				}
			}
			Global.stage.draw();
		}else{
			SceneManager.update();
		}
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}
	
}
