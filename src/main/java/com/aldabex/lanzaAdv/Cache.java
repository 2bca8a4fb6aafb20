/*
 * Keeps process-wide caches of textures, fonts, music and sounds, keyed by file path or URL, so
 * each resource is loaded once and shared. Textures load in the background: get_texture and
 * get_texture_from_url hand a thread to DataManager.addLoader, return empty_texture at once, and
 * build the real Texture in a Gdx.app.postRunnable callback, since libGDX GL objects must be
 * created on the render thread. Callers keep asking each frame and get the real texture once it is
 * cached. Fonts, music and sounds load synchronously on first use, and clear() disposes all four
 * caches.
 */
package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Cache {
	
    //***************************** variables
    
    private static final float base_music_volume = 0.7F;
    private static final float base_sound_volume = 1.0F;
    /**
     * Suffixes tried in this order when a music or sound name has no file of its own, so ".wav"
     * wins when both files exist.
     */
    private static final String [] sound_formats = {".wav", ".ogg"};

    private static Hashtable<String,Texture> texture_cache = new Hashtable<String,Texture>();
    private static Hashtable<String,BitmapFont> font_cache = new Hashtable<String,BitmapFont>();
    private static Hashtable<String,Music> music_cache = new Hashtable<String,Music>();
    private static Hashtable<String,Sound> sound_cache = new Hashtable<String,Sound>();
    /**
     * 32x32 placeholder handed out while a texture is still loading, and stored under a URL whose
     * download timed out.
     */
    private static Texture empty_texture = new Texture(32, 32, Pixmap.Format.RGBA4444);
    
    //***************************** methods
    
    /**
     * preload every sound in stimme/ in a loader thread
     */
    public static void pre_loading(){
		DataManager.addLoader(new DataManager.Dataloader(new Thread(new Runnable(){
			@Override
			public void run() {
				// Each file found is loaded, warmed up and cached, and the loader progress is
				// updated after every file.
				FileHandle [] list = Gdx.files.internal(Utils.getInternals()+"stimme/").list();
				for(int i=0;i<list.length;++i){
					FileHandle file = list[i];
					String filename = "stimme/"+file.name();
					Sound sound_res = Gdx.audio.newSound(Gdx.files.internal(filename));
					// Sound.play returns -1 when it cannot start, so this plays at volume 0 until
					// one play succeeds, paying the first-use delay here instead of in game.
					while(sound_res.play(0) == -1){
						// play empty sound to prepare first use lag
					}
					// The key keeps the suffix, as play_sound resolves "stimme/hit" to
					// "stimme/hit.wav" before it looks the sound up.
					sound_cache.put(filename, sound_res);
					DataManager.setLoaderTitle("LOADING SOUND RESOURCE ");
					// Progress is reported before the next file, so with 4 files it goes 0, 0.25,
					// 0.5, 0.75 and never reaches 1 here.
					DataManager.setLoaderPro((float)i / list.length);
				}
			}
		})));
    }
    
	//--------------------------------------------------------------------------------
    
    /**
     * get texture loaded from a url
     */
    public static Texture get_texture_from_url(String url){
    	// Only a missing entry starts a download; once the texture or the placeholder is cached,
    	// later calls return it directly.
    	if(texture_cache.get(url) == null){
			DataManager.addLoader(new DataManager.Dataloader(new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						URL u = new URL(url);
						HttpURLConnection url_con = (HttpURLConnection) u.openConnection();
						url_con.setRequestProperty("User-Agent",  "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
						InputStream is = url_con.getInputStream();
						// The content length is kept as a float so the title shows kilobytes with
						// two decimals (2048 bytes gives "2.00 KB") and the progress division
						// below is not integer division.
						float filesize = url_con.getContentLengthLong();
						DataManager.setLoaderTitle("LOADING GFX FROM NET - "+String.format("%.2f",filesize/1024)+" KB ");
					    ByteArrayOutputStream out = new ByteArrayOutputStream();
					    int length = 0 ; 
					    byte[] bytes = new byte[1024];
					    while ( (length = is.read(bytes)) != -1 ) {
					        out.write(bytes, 0, length);
							// Progress is bytes received over the announced size, updated after
							// each 1 KB chunk.
							DataManager.setLoaderPro(out.size()/filesize);
					    }
					    is.close();
					    out.flush();
						final byte [] rtn = out.toByteArray();
						// Decoding and texture creation are posted to the render thread; this
						// thread then only waits for the result in the loop below.
						Gdx.app.postRunnable(new Runnable(){
							@Override
							public void run() {
								Pixmap pixmap = new Pixmap(rtn, 0, rtn.length);
								int width = pixmap.getWidth();
								int height = pixmap.getHeight();
								// The texture gets the pixmap's own size and format and the pixels
								// are copied in, so the pixmap can be disposed right after.
								Texture texture = new Texture(width,height,pixmap.getFormat());
								texture.draw(pixmap, 0, 0);
								pixmap.dispose();
								texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
								texture_cache.put(url, texture);
							}
						});
					} catch (IOException e) {
						Utils.error(e.getMessage());
					}
					// The thread polls the cache up to 100 times, sleeping (int)(5f/100*1000) = 50
					// ms between checks, so the posted decode has about 5 seconds to appear.
					int duration = 5; int splitter = 100; boolean load_failed = true;
					for(int i=0;i<splitter;++i){
						DataManager.setLoaderTitle("DECODING RESOURCE ");
						DataManager.setLoaderPro((float)i / splitter);
						if(texture_cache.get(url) != null) {load_failed = false;break;}
						Utils.sleep((int)((float)duration / splitter * 1000));
					}
					// On timeout the placeholder is cached under the URL, so later calls return it
					// instead of starting another download.
					if(load_failed){
						Utils.error("ERROR : GET ASSETS FROM INTERNET TIMED OUT - "+url);
						texture_cache.put(url, empty_texture);
					}
				}
			})));
			// The first call always returns the placeholder, even when the download will succeed.
			return empty_texture;
		}else{
			if(url=="") return empty_texture;
	    	return texture_cache.get(url);
		}
    }
    
    public static Texture get_texture(String filename){
    	if(texture_cache.get(filename) == null){
			DataManager.addLoader(new DataManager.Dataloader(new Thread(new Runnable(){
				@Override
				public void run() {
					DataManager.setLoaderTitle("LOADING GRAPHICS RES ");
					Gdx.app.postRunnable(new Runnable(){
						@Override
						public void run() {
							// Repeated calls before the first load finishes can queue several of
							// these runnables; this second check keeps only one Texture per file.
							if(texture_cache.get(filename) == null){
								Texture texture = new Texture(Gdx.files.internal(filename));
								texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
								texture_cache.put(filename, texture);
							}
						}
					});
			    	// Polls every (int)(20f/100*1000) = 200 ms for up to 100 checks, about 20
			    	// seconds, moving the progress from 0 to 0.99; nothing is cached if it never
			    	// appears.
			    	int duration = 20;int splitter = 100;
					for(int i=0;i<splitter;++i){
						DataManager.setLoaderPro((float)i / splitter);
						if(texture_cache.get(filename) != null) break;
						Utils.sleep((int)((float)duration / splitter * 1000));
					}
				}
			})));
			return empty_texture;
		}else{
			if(filename=="") return empty_texture;
	    	return texture_cache.get(filename);
		}
    }
    
    //--------------------------------------------------------------------------------
    
    /**
     * get bitmap_font
     */
    public static BitmapFont get_font(String filename){
    	// Fonts come from "data/<name>.fnt" with their glyph page at "grafik/<name>.png" and are
    	// built on the calling thread.
    	if(font_cache.get(filename) == null){
			BitmapFont font = new BitmapFont(
    			Gdx.files.internal("data/"+filename+".fnt"),
    			Gdx.files.internal("grafik/"+filename+".png"),
    			false
    		);
    		// Nearest filtering keeps the glyphs sharp when the stage is scaled.
    		font.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			font_cache.put(filename,font);
		}
    	return font_cache.get(filename);
    }
    
    //--------------------------------------------------------------------------------
    
    /**
     * get playing music filename
     */
    public static String get_playing_music(){
		// Returns the first cached key whose track is playing, or null if none is; keys carry the
		// resolved suffix.
		String key; Enumeration<String> keys = music_cache.keys();
		while(keys.hasMoreElements()){
			key = keys.nextElement();
	    	if(music_cache.get(key).isPlaying()) return key;
		}
		return null;
    }
    /**
     * play looping music, stopping all others; null stops all music
     */
    public static void play_music(String filename){
    	if(filename==null){
    		for(Music music : music_cache.values()){
    			music.stop();
    		}
    		return;
    	}
		// A name like "bgm/field" with no such file becomes "bgm/field.wav" or "bgm/field.ogg",
		// whichever exists first; if neither exists the name is used unchanged.
		if(!Gdx.files.internal(filename).exists()){
			for(String format : sound_formats){
				if(Gdx.files.internal(filename+format).exists()) {filename = filename+format;break;}
			}
		}
    	if(music_cache.get(filename) == null){
			final Music music = Gdx.audio.newMusic(Gdx.files.internal(filename));
			music.setLooping(true);
			music.setVolume(base_music_volume);
			music_cache.put(filename,music);
    		// Stopping every track before play() below means only the requested track ends up
    		// playing; the new track is not playing yet, so this stop does not affect it.
    		play_music(null);
		}else{
			// Asking again for the track already playing leaves it running instead of restarting
			// it.
			if(music_cache.get(filename).isPlaying()) return;
    		play_music(null);
		}
		music_cache.get(filename).play();
    }
    
    /**
     * play sound once
     * @param filename sound filename, suffix optional
     */
    public static void play_sound(String filename){
    	if(filename==null){
    		for(Sound sound : sound_cache.values()){
    			sound.stop();
    		}
    		return;
    	}
		if(!Gdx.files.internal(filename).exists()){
			for(String format : sound_formats){
				if(Gdx.files.internal(filename+format).exists()) {filename = filename+format;break;}
			}
		}
    	if(sound_cache.get(filename) == null){
    		try{
    			Sound sound = Gdx.audio.newSound(Gdx.files.internal(filename));
    			sound_cache.put(filename, sound);
    		}catch(Exception e){
    			// A failed load leaves nothing cached, so the next call with that name tries to
    			// load it again.
    			return;
    		}
		}
		sound_cache.get(filename).play(base_sound_volume);
    }
    
    //--------------------------------------------------------------------------------
    
    /**
     * dispose all data
     */
    public static void clear(){
    	// Stops and disposes every cached resource, then empties the tables, so the next request
    	// for any resource loads it afresh.
    	clear_texture();
    	clear_font();
    	clear_music();
    	clear_sound();
    	System.gc();
    }
    public static void clear_texture(){
    	for(Texture texture : texture_cache.values()){
    		// the placeholder cached under a timed-out URL is shared and handed out again
    		if(texture != empty_texture) texture.dispose();
    	}
    	texture_cache.clear();
    }
    public static void clear_font(){
    	for(BitmapFont font : font_cache.values()){
    		font.dispose();
    	}
    	font_cache.clear();
    }
    public static void clear_music(){
    	for(Music music : music_cache.values()){
    		music.stop();
    		music.dispose();
    	}
    	music_cache.clear();
    }
    public static void clear_sound(){
    	for(Sound sound : sound_cache.values()){
    		sound.stop();
    		sound.dispose();
    	}
    	sound_cache.clear();
    }
}
