package com.aldabex.lanzaAdv;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Core game structure.
 */
public class Game {
	/**
	 * Temp data.
	 */
	static class Temp implements Serializable {
		private static final long serialVersionUID = 1L;

		final public String[] menu_list = { "STATUS", "SAVE", "UPDATE" };

		public int menu_index = 0;
		public int file_index = 0;
		public boolean save_index = false;
		public SceneManager.Scene_Base next_scene = null;
		public String bgm_memory = null;

		public boolean game_paused = false;

	}

	/**
	 * Manage message boxes displayed while game is running.
	 */
	static class Message implements Serializable {
		private static final long serialVersionUID = 1L;

		final public static int MAX_LINE = 2;

		private Stack<Text> texts = null;

		private int text_count = 0;
		private int text_index = 0;
		private Text text = null;

		public Message() {
			clear();
		}

		/**
		 * Returns the font for message boxes.
		 * 
		 * @return BitmapFont object
		 */
		public static BitmapFont get_font() {
			return Cache.get_font("font_002");
		}

		/**
		 * Returns the width message boxes.
		 * 
		 * @return width size
		 */
		public static int get_width() {
			return Graphics.width() - 48;
		}

		/**
		 * Clear all message boxes, put everything into {@code null}.
		 */
		public void clear() {
			text_count = 0;
			text_index = 0;
			texts = null;
			text = null;
		}

		/**
		 * Force a text message to display current textbox. Clear {@code texts}
		 * if any.
		 * 
		 * @param text
		 *            new text
		 */
		public void force_text(String text) {
			clear();
			add_text(text);
		}

		/**
		 * Add a Text instance to {@code texts} and display it.
		 * 
		 * @param txt
		 *            Text object
		 */
		public void add_text(Text txt) {
			texts.add(txt);
		}

		/**
		 * Add a text string to {@code texts} and display it.
		 * 
		 * @param str
		 *            text string
		 */
		public void add_text(String str) {
			add_text(str, 0, false);
		}

		/**
		 * Add a text string to {@code texts} and display it.
		 * 
		 * @param str
		 *            text string
		 * @param palign
		 *            text alignment
		 * @param pfrozen
		 *            whether the text will stop game
		 */
		public void add_text(String str, int palign, boolean pfrozen) {
			if (texts == null)
				texts = new Stack<Text>();
			texts.add(new Text(auto_splitline(str), palign, pfrozen));
		}

		/**
		 * Auto split a line into {@code MAX_LINE} rows.
		 * 
		 * @param str
		 *            text string
		 * @return multi-line string
		 */
		public static String auto_splitline(String str) {
			String result = new String(str);
			BitmapFont font = get_font();
			float width = get_width() - font.getSpaceWidth();
			for (int i = 0; i < str.length(); i++)
				if (font.getBounds(str.substring(0, i)).width >= width) {
					result = str.substring(0, i) + "\n"
							+ str.substring(i, str.length());
					break;
				}
			return result;
		}

		/**
		 * Returns the string that is currently displayed.
		 * 
		 * @return text string
		 */
		public String get_text() {
			if (text == null)
				return null;
			else
				return text.text;
		}

		/**
		 * Returns the alignment of current text.
		 * 
		 * @return text alignment
		 */
		public int align() {
			if (text == null)
				return 0;
			else
				return text.align;
		}

		/**
		 * Check if current text will stop game.
		 * 
		 * @return freeze game or not
		 */
		public boolean frozen() {
			if (text == null)
				return false;
			else
				return text.frozen;
		}

		/**
		 * Check if there are any text that will stop game.
		 * 
		 * @return freeze game or not
		 */
		public boolean has_frozen() {
			if (frozen()) {
				return true;
			}
			for (Text txt : texts) {
				if (txt.frozen) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Returns the text index for gradual effect.
		 * 
		 * @return text index
		 */
		public int get_text_index() {
			return text_index;
		}

		/**
		 * Check if there are any texts that are being displayed.
		 * 
		 * @return text exist or not
		 */
		public boolean has_text() {
			return (texts.size() > 0 || text != null);
		}

		/**
		 * Check if there are any text that will stop game.
		 * 
		 * @return freeze game or not
		 */
		public boolean busy() {
			return (has_text() && frozen());
		}

		/**
		 * Update the text manager data.
		 */
		public void update() {
			if (texts == null)
				texts = new Stack<Text>();

			if (!texts.isEmpty() && text == null) {
				text_count = 0;
				text_index = 0;
				text = new Text(texts.get(0));
				texts.remove(0);
			}

			if (text != null) {
				text_count++;
				if (text_index < text.text.length() && text_count % 4 == 0)
					text_index++;

				if (text_count / 4 > text.text.length() + 24)
					text = null;
			}
		}

		/**
		 * Text instance used for stack.
		 */
		static class Text implements Serializable {
			private static final long serialVersionUID = 1L;

			public String text;
			public int align;
			public boolean frozen = false;

			public Text(Text src) {
				this(src.text, src.align, src.frozen);
			}

			public Text(String str, int palign, boolean pfrozen) {
				text = Utils.dealwithText(str);
				align = palign;
				frozen = pfrozen;
			}
		}
	}

	/**
	 * The switches data used for both player and event commands.
	 */
	static class Switches implements Serializable {
		private static final long serialVersionUID = 1L;

		private Hashtable<Integer, Boolean> data = null;

		public Switches() {
			data = new Hashtable<Integer, Boolean>();
		}

		/**
		 * Get the stored value by index.
		 * 
		 * @param index
		 * @return value of the index
		 */
		public boolean getValue(int index) {
			Boolean result = data.get(index);
			return result != null ? result : false;
		}

		/**
		 * Set value to the index.
		 * 
		 * @param index
		 * @param value
		 */
		public void setValue(int index, boolean value) {
			data.put(index, value);
		}

	}

	/**
	 * The variables data used for both player and event commands.
	 */
	static class Variables implements Serializable {
		private static final long serialVersionUID = 1L;

		// < Auto pre-defined events >
		public static final int Money = 32;
		public static final int Stage = 33;

		private Hashtable<Integer, Long> data = null;

		public Variables() {
			data = new Hashtable<Integer, Long>();
		}

		/**
		 * Get the stored value by index.
		 * 
		 * @param index
		 * @return value of the index
		 */
		public long getValue(int index) {
			Long result = data.get(index);
			return result != null ? result : 0;
		}

		/**
		 * Set value to the index.
		 * 
		 * @param index
		 * @param value
		 */
		public void setValue(int index, long value) {
			data.put(index, value);
		}
	}

	/**
	 * "Script" interpreter used for usual events reading.
	 */
	static class Interpreter implements Serializable {
		private static final long serialVersionUID = 1L;

		private int depth;
		private boolean main;

		private int map_id;
		private int event_id;
		private ArrayList<Command> list;
		private int index;
		private int wait_count;
		private Interpreter child_interpreter;
		private Hashtable<Integer, Boolean> branch;

		private String[] params = null;
		private int indent = 0;

		public Interpreter(int pdepth, boolean pmain) {
			depth = pdepth;
			main = pmain;
			if (depth > 100)
				System.out.println("Depth too deep.");

			clear();
		}

		/**
		 * Clear the interpreter data to default.
		 */
		public void clear() {
			map_id = 0;
			event_id = 0;
			list = null;
			index = 0;
			wait_count = 0;
			child_interpreter = null;
			branch = new Hashtable<Integer, Boolean>();
		}

		/**
		 * Setup interpreter by a command list and event id.
		 * 
		 * @param plist
		 * @param e_id
		 */
		public void setup(ArrayList<Command> plist, int e_id) {
			clear();
			map_id = Global.slot.map.map_id;
			event_id = e_id;
			list = plist;
			index = 0;
		}

		/**
		 * Check if interpreter is working on a list.
		 * 
		 * @return working or not
		 */
		public boolean running() {
			return (list != null);
		}

		/**
		 * Get current command list which interpreter is working at.
		 * 
		 * @return command list
		 */
		public ArrayList<Command> get_list() {
			return list;
		}

		/**
		 * Get current command index which interpreter is working on.
		 * 
		 * @return command index
		 */
		public int get_index() {
			return index;
		}

		/**
		 * Using map informations to setup start event.
		 */
		public void setup_starting_event() {
			Global.Slot slot = Global.slot;
			// Refresh map if necessary
			if (slot.map.need_refresh)
				slot.map.refresh();

			ArrayList<Game.Event> events = slot.map.get_events();

			// Loop all events and try to set up as starting event
			for (Game.Event event : events) {
				if (event.starting()) {
					event.clear_starting();
					setup(event.list(), event.id);
					return;
				}
			}
		}

		/**
		 * Update interpreter data, read commands one by one.
		 */
		public void update() {
			Global.Slot slot = Global.slot;
			// Loop until interpreter suspended
			while (true) {
				// Check map login
				if (slot.map.map_id != map_id)
					event_id = 0;

				// If the child interpreter is running
				if (child_interpreter != null) {
					// Update the child interpreter
					child_interpreter.update();
					// If the child interpreter is still running
					if (child_interpreter.running())
						return;
					child_interpreter = null;
				}

				// If message is waiting
				if (slot.message.has_frozen())
					return;

				// If waiting
				if (wait_count > 0) {
					wait_count--;
					return;
				}

				// If scene has changed
				if (slot.temp.next_scene != null)
					return;

				// Setup starting event if necessary
				if (list == null) {
					if (main)
						setup_starting_event();
					if (list == null)
						return;
				}

				// Executing command
				if (!execute_command())
					return;

				index++;
			}
		}

		/**
		 * Executing command.
		 * 
		 * @return continue on the next command or not
		 */
		public boolean execute_command() {
			// If index is out of range
			if (index >= list.size()) {
				command_end();
				return true;
			}

			params = list.get(index).parameters;
			indent = list.get(index).indent;
			switch (list.get(index).code) {
			case 101: // push_text
				return push_text(params[0], Boolean.valueOf(params[1])); // text, freeze
			case 129: // set_player
				return set_player(Integer.parseInt(params[0])); // p_id
			case 203: // set_position
				return set_position(Integer.parseInt(params[0]), params[1],
						params[2]); // p_id, x / val, y / val
			case 205: // set_action
				return set_action(Integer.parseInt(params[0]), params[1]); // p_id, action
			case 122: // variable_set
				return variable_set(Integer.parseInt(params[0]), params[1],
						params[2]); // id, method, src
			case 230: // wait
				return wait(Integer.parseInt(params[0])); // duration
			case 111: // if_start
				return if_start(params[0], params[1], params[2], params[3]); // switch / variable, id, method, src
			case 411: // if_else
				return if_else();
			case 112: // loop_start
				return loop_start();
			case 413: // loop_end
				return loop_end();
			case 113: // loop_break
				return loop_break();
			case 214: // erase
				return erase();
			case 241: // music
				return music(params[0]); // music file
			case 1000: // clear_enemies
				return clear_enemies();
			case 998: // pause_game
				return pause_game();
			case 999: // repause_game
				return repause_game();
			case 1001: // next_stage
				return next_stage();
			case 1002: // add_weapon
				return add_weapon(params[0], params[1], params[2]); // weapon_id, px, py
			}
			return true;
		}

		/**
		 * Set the end of this command list to {@code null}.
		 */
		public void command_end() {
			list = null;
		}

		/** Skip command. */
		public void command_skip() {
			while (index + 1 < list.size() && list.get(index + 1).indent > indent)
				index++;
		}

		/**
		 * Retrieve value from {@code variables}. Format should be:
		 * {@code val:[variable_id]} or {@code [constant_number]}.
		 * 
		 * @param src
		 *            string input
		 * @return the value retrieved from the variables data
		 */
		public static long deal_val(String src) {
			long value = 0;
			if (src.split(":")[0].equals("val"))
				value = Global.slot.variables.getValue(Integer.parseInt(src
						.split(":")[1]));
			else if (src.split(":")[0].equals("rand")) {
				String[] ranges = src.split(":")[1].split("-");
				int min = Integer.parseInt(ranges[0]);
				int max = Integer.parseInt(ranges[1]);
				value = Utils.rand(max - min + 1) + min;
			} else if (src.split(":")[0].equals("get_x")) {
				int pid = Integer.parseInt(src.split(":")[1]);
				if (pid <= 0)
					pid = Global.slot.map.get_player_id();
				value = Global.slot.battler_array.get(pid).x;
			} else if (src.split(":")[0].equals("get_y")) {
				int pid = Integer.parseInt(src.split(":")[1]);
				if (pid <= 0)
					pid = Global.slot.map.get_player_id();
				value = Global.slot.battler_array.get(pid).y;
			} else if (src.split(":")[0].equals("map")) {
				String subsign = src.split(":")[1];
				if (subsign.equals("enemies_number"))
					value = Global.slot.map.get_enemies().size();
			} else
				value = Long.parseLong(src);
			return value;
		}

		// < Pre-defined events >

		/**
		 * Add a weapon.
		 * 
		 * @param weapon_id
		 *            id
		 * @param px
		 *            x position
		 * @param py
		 *            y position
		 * @return continue or not
		 */
		public boolean add_weapon(String weapon_id, String px, String py) {
			Weapon wpn = new Weapon((int) deal_val(weapon_id));
			wpn.x = deal_val(px);
			wpn.y = deal_val(py);
			Global.slot.map.add_object(wpn);

			return true;
		}

		public boolean next_stage() {
			Global.slot.variables.setValue(Variables.Stage,
					Global.slot.variables.getValue(Variables.Stage) + 1);
			command_end();
			SceneManager.goto_scene(new SceneManager.Scene_SubTitle());

			return true;
		}

		public boolean clear_enemies() {
			for (Battler enemy : Global.slot.map.get_enemies()) {
				enemy.kill();
			}

			return true;
		}

		public boolean pause_game() {
			Global.slot.temp.game_paused = true;

			return true;
		}

		public boolean repause_game() {
			Global.slot.temp.game_paused = false;

			return true;
		}

		/**
		 * Add text to {@code message.texts}.
		 * 
		 * @param str
		 * @param freeze
		 * @return continue or not
		 */
		public boolean push_text(String str, boolean freeze) {
			Message message = Global.slot.message;

			if (!message.busy()) {
				Message.Text text = new Message.Text(Message.auto_splitline(str),
						0, freeze);
				message.add_text(text);
				index++;
			}

			return false;
		}

		/**
		 * <i>Reserved function</i>. Currently only moves on to the next
		 * command.
		 * 
		 * @param choice1
		 * @param choice2
		 * @param choice3
		 * @param choice4
		 * @return continue or not
		 */
		public boolean set_choice(String choice1, String choice2,
				String choice3, String choice4) {
			index++;

			return false;
		}

		/**
		 * Set player to another object.
		 * 
		 * @param p_id
		 * @return continue or not
		 */
		public boolean set_player(int p_id) {
			Global.slot.map.set_player_id(p_id);

			return true;
		}

		/**
		 * Set a battler to do some actions.
		 * 
		 * @param p_id
		 *            battler id
		 * @param action
		 *            action to do
		 * @return continue or not
		 */
		public boolean set_action(int p_id, String action) {
			if (p_id <= 0)
				p_id = Global.slot.map.get_player_id();
			Battler battler = Global.slot.battler_array.get(p_id);

			if (battler.dead())
				battler.recover_all();

			if (action.equals("jump"))
				battler.jump();
			else if (action.equals("leftmove"))
				battler.move(false);
			else if (action.equals("rightmove"))
				battler.move(true);
			else if (action.equals("punch"))
				battler.punch();
			else if (action.equals("kick"))
				battler.kick();
			else if (action.split(":")[0].equals("weapon"))
				battler.get_weapon(new Weapon(Integer.parseInt(action.split(":")[1])));
			else if (action.equals("recover")) {
				battler.weapon = null;
				battler.recover_all();
			} else if (action.equals("turnleft"))
				battler.right = false;
			else if (action.equals("turnright"))
				battler.right = true;
			else if (action.split(":")[0].equals("ai"))
				battler.ai_type = Integer.parseInt(action.split(":")[1]);
			else if (action.equals("remove"))
				Global.slot.map.delete_object(battler);

			return true;
		}

		/**
		 * Set the position of a battler to another.
		 * 
		 * @param p_id
		 *            battler id
		 * @param sx
		 *            new x position, could be `val: [variable id]`,
		 *            `rand:[2 integers connected by a dash]` or a constant
		 *            number
		 * @param sy
		 * @return continue or not
		 */
		public boolean set_position(int p_id, String sx, String sy) {
			if (p_id <= 0)
				p_id = Global.slot.map.get_player_id();
			long x = 0;
			long y = 0;

			x = deal_val(sx);
			y = deal_val(sy);

			Battler battler = Global.slot.battler_array.get(p_id);
			battler.x = x;
			battler.y = y;

			// Auto-recover
			if (battler.dead())
				battler.recover_all();

			// Auto-add
			if (Global.slot.map.objects().indexOf(battler) < 0)
				Global.slot.map.add_object(battler);

			return true;
		}

		/**
		 * Set the value of the variable.
		 * 
		 * @param v_id
		 *            variable id
		 * @param method
		 *            could be `[+|-|*|/|=]`
		 * @param src
		 *            could be `val:[another variable id]` or `rand:[2 integers
		 *            connected by a dash]` or a constant number
		 * @return continue or not
		 */
		public boolean variable_set(int v_id, String method, String src) {
			long val = 0;

			// Get operation value
			long value = 0;
			value = deal_val(src);

			// Setup the final value
			if (method.equals("="))
				val = value;
			else if (method.equals("+"))
				val = Global.slot.variables.getValue(v_id) + value;
			else if (method.equals("-"))
				val = Global.slot.variables.getValue(v_id) - value;
			else if (method.equals("*"))
				val = Global.slot.variables.getValue(v_id) * value;
			else if (method.equals("/"))
				val = Global.slot.variables.getValue(v_id) / value;
			
			Global.slot.variables.setValue(v_id, val);

			return true;
		}

		public boolean erase() {
			ArrayList<Game.Event> events = Global.slot.map.get_events();

			for (Game.Event event : events) {
				if (event.id == event_id)
					event.erase();
			}

			index++;
			return false;
		}

		/**
		 * Play music. Auto stop when a song is playing.
		 * 
		 * @param filename
		 *            if empty then stop playing
		 * @return continue or not
		 */
		public boolean music(String filename) {
			if (filename.equals("")) {
				Cache.play_music(null);
				return true;
			}

			// First stop
			Cache.play_music(null);
			// Play
			Cache.play_music(filename);

			return true;
		}

		public boolean loop_start() {

			return true;
		}

		public boolean loop_end() {
			do {
				index--;
			} while (list.get(index).indent != indent);

			return true;
		}

		public boolean loop_break() {
			do {
				index++;
				// If index is out of range
				if (index >= list.size())
					return true;
			} while (!(list.get(index).code == 413 && list.get(index).indent < indent));

			return true;
		}

		public boolean wait(int duration) {
			wait_count = duration;

			return true;
		}

		public boolean if_start(String object, String id, String method,
				String value) {
			boolean result = false;

			if (object.equals("switch")) {
				boolean val1 = Global.slot.switches.getValue(Integer.parseInt(id));
				boolean val2 = Boolean.valueOf(value);
				if (method.equals("=="))
					result = (val1 == val2);
				else if (method.equals("!="))
					result = (val1 != val2);
			} else if (object.equals("val")) {
				long val1 = Global.slot.variables.getValue(Integer.parseInt(id));
				long val2 = 0;

				// Get operation value
				val2 = deal_val(value);

				// Setup conditions
				if (method.equals("=="))
					result = (val1 == val2);
				else if (method.equals(">="))
					result = (val1 >= val2);
				else if (method.equals("<="))
					result = (val1 <= val2);
				else if (method.equals(">"))
					result = (val1 > val2);
				else if (method.equals("<"))
					result = (val1 < val2);
				else if (method.equals("!="))
					result = (val1 != val2);
			}

			branch.put(indent, result);
			if (!result)
				command_skip();

			return true;
		}

		public boolean if_else() {
			if (!branch.get((indent)))
				branch.remove(Integer.valueOf(indent));
			else
				command_skip();

			return true;
		}

		/**
		 * Event storage, recording map events informations.
		 */
		static class Event implements Serializable {
			private static final long serialVersionUID = 1L;

			public int trigger;
			public int id;
			public long x;
			public long y;
			public ArrayList<Command> list;

			public Event() {
				list = new ArrayList<Command>();
			}
		}

		static class Command implements Serializable {
			private static final long serialVersionUID = 1L;

			public int code;
			public int indent;
			public String[] parameters;

			public Command(int pcode, int pindent, String[] pparameters) {
				code = pcode;
				indent = pindent;
				parameters = pparameters;
			}
		}
	}

	/**
	 * Top level structure of a map, recording everything.
	 */
	static class Map implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean need_refresh = false;

		private transient TiledMap map;

		private Interpreter interpreter = new Interpreter(0, true);
		private int map_id = 0;
		private int display_x = 0;
		private int display_y = 0;

		private int[] passages = null;
		private ArrayList<Object> objects = null;

		private int player_id = 0;

		public Interpreter interpreter() {
			return interpreter;
		}
		
		/**
		  * Specify just what needs to be saved or restored
		  */
		 private void writeObject(ObjectOutputStream out) throws IOException { 
			 out.defaultWriteObject(); 
			 out.writeObject(String.format("data/cr%03d.msx", map_id));
		 } 

		 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { 
			 in.defaultReadObject(); 
			 // Read/initialize additional fields
			 TmxMapLoader loader = new TmxMapLoader();
			 map = loader.load((String) in.readObject());
		 }

		public int width() {
			return (Integer) map.getProperties().get("width");
		}

		public int height() {
			return (Integer) map.getProperties().get("height");
		}
		public String map_name() {
			return (String) map.getProperties().get("name");
		}

		/**
		 * @return horizontal display
		 */
		public int display_x() {
			return display_x;
		}

		/**
		 * @return vertical display
		 */
		public int display_y() {
			return display_y;
		}

		public TiledMap map() {
			return map;
		}

		/** Refresh all the event data. */
		public void refresh() {
			// Refresh contents only when map was not reserved
			if (map_id > 0) {
				for (Object object : objects) {
					if (object.getClass() == Event.class) {
						((Event) object).refresh();
					}
				}
			}
		}

		public ArrayList<Object> objects() {
			return objects;
		}

		/**
		 * Get enemies in current map.
		 * 
		 * @return The ArrayList of all current enemies.
		 */
		public ArrayList<Battler> get_enemies() {
			ArrayList<Battler> result = new ArrayList<Battler>();
			for (Object object : objects) {
				if (object.getClass() == Battler.class) {
					Battler battler = (Battler) object;
					if (battler.battler_id() != get_player_id())
						result.add(battler);
				}
			}

			return result;
		}

		public void set_player_id(int val) {
			player_id = val;
		}

		public int get_player_id() {
			return player_id;
		}

		public Battler player() {
			for (Object object : objects) {
				if (object.getClass() == Battler.class) {
					Battler battler = (Battler) object;
					if (battler.battler_id() == player_id)
						return battler;
				}
			}
				
			return null;
		}

		public ArrayList<Event> get_events() {
			ArrayList<Event> result = new ArrayList<Event>();
			for (Object object : objects) {
				if (object.getClass() == Event.class) {
					result.add((Event) object);
				}
			}
			return result;
		}

		/**
		 * Add an object to objects array.
		 * 
		 * @param object
		 */
		public void add_object(Object object) {
			objects.add(object);
			need_refresh = true;
		}

		/**
		 * Delete an object to from objects array.
		 * 
		 * @param object
		 */
		public void delete_object(Object object) {
			objects.remove(object);
			need_refresh = true;
		}

		/** Safe extract layers. */
		@SuppressWarnings("deprecation")
		public ArrayList<TiledMapTileLayer> getLayers() {
			ArrayList<TiledMapTileLayer> result = new ArrayList<TiledMapTileLayer>();

			for (int i = 0; i < 4; i++) {
				try {
					MapLayer layer = map.getLayers().get(i);
					if (layer != null)
						result.add((TiledMapTileLayer) layer);
				} catch (Throwable e) {
					;
				}
			}

			return result;
		}

		/**
		 * Set up map data by index.
		 * 
		 * @param pid
		 */
		public void setup(final int pid) {
			// Start thread
			Thread maploader = new Thread(new Runnable() {
				@Override
				public void run() {
					DataManager.setLoaderTitle("LOADING MAP ");
					Utils.sleep(1000);

					// Assign map id
					map_id = pid;

					// Load map data
					final Utils.ObjectedBoolean map_loaded = new Utils.ObjectedBoolean();
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							if (map != null)
								map.dispose();
							
							DataManager.setLoaderPro(0.4f);
							
							map = DataManager.get_map(String.format(
									"data/cr%03d.msx", map_id));
							display_x = 0;
							display_y = 0;
							passages = DataManager.get_passages();
							map_loaded.value = true;
						}
					});

					// waiting for map loading
					while (true) {
						DataManager.setLoaderPro(0.6f);
						if (map_loaded.value)
							break;
						Utils.sleep(60);
					}

					// Load event data
					setup_objects();
					
					// Add map name message
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							Global.slot.message.add_text("***** " + map_name() + " *****", 1, false);
						}
					});
				}
			});
			// Put the work to loader
			DataManager.addLoader(new DataManager.Dataloader(maploader));
		}

		/** Setup objects by analyzing object layer data. */
		@SuppressWarnings("deprecation")
		public void setup_objects() {
			objects = new ArrayList<Object>();
			int evtid = 0;

			for (MapLayer layer : map.getLayers()) {
				if (!layer.getName().equals("object"))
					continue;

				MapObjects objs = layer.getObjects();
				int size = objs.getCount();
				float counter = 0f;

				for (MapObject obj : objs) {
					if (obj.getName().equals("Battler")) {
						RectangleMapObject rmobj = (RectangleMapObject) obj;
						Battler battler = Global.slot.battler_array
								.get(Integer.parseInt((String) obj.getProperties()
										.get("type")));
						battler.x = (long) ((rmobj.getRectangle().x + rmobj
								.getRectangle().width / 2) * Global.scale);
						battler.y = (long) ((height() * 8 - 32
								- rmobj.getRectangle().y + rmobj.getRectangle().height) * Global.scale);
						objects.add(battler);
					} else if (obj.getName().equals("Weapon")) {
						RectangleMapObject rmobj = (RectangleMapObject) obj;
						Weapon weapon = new Weapon(Integer.parseInt((String) obj
								.getProperties().get("type")));
						weapon.x = (long) ((rmobj.getRectangle().x + rmobj
								.getRectangle().width / 2) * Global.scale);
						weapon.y = (long) ((height() * 8 - 32
								- rmobj.getRectangle().y + rmobj.getRectangle().height) * Global.scale);
						objects.add(weapon);
					} else if (obj.getName().equals("Event")) {
						RectangleMapObject rmobj = (RectangleMapObject) obj;
						Interpreter.Event evt = get_event(
								(String) obj.getProperties().get("type"), evtid);
						evt.x = (long) ((rmobj.getRectangle().x + rmobj
								.getRectangle().width / 2) * Global.scale);
						evt.y = (long) ((height() * 8 - 32
								- rmobj.getRectangle().y + rmobj.getRectangle().height) * Global.scale);
						Event event = new Event(map_id, evt);
						objects.add(event);
						evtid++;
					}

					counter++;
					DataManager.setLoaderTitle("LOADING MAP OBJS ");
					DataManager.setLoaderPro(counter / size);
				}
			}
		}

		/**
		 * Get event data from event data.
		 * 
		 * @param filename
		 * @param evt_index
		 * @return Interpreter.Event object
		 */
		@SuppressWarnings("deprecation")
		private Interpreter.Event get_event(String filename, int evt_index) {
			Interpreter.Event evt = new Interpreter.Event();
			evt.id = evt_index;

			// Load text file
			Utils.Csvpak pak = Utils.Csvpak.load(filename);

			evt.trigger = Integer.parseInt(pak.get(0, 0));

			for (int i = 1; i < pak.height(); i++) {
				for (int j = 0; j < pak.width(); j++) {
					String head = pak.get(j, i);
					if (head.equals(""))
						continue;

					if (head.equals("push_text")) {
						Interpreter.Command cmd = new Interpreter.Command(
								101,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i) }); // text, freeze
						evt.list.add(cmd);
					} else if (head.equals("set_player")) {
						Interpreter.Command cmd = new Interpreter.Command(
								129,
								j,
								new String[] { pak.get(j + 1, i) }); // p_id
						evt.list.add(cmd);
					} else if (head.equals("set_position")) {
						Interpreter.Command cmd = new Interpreter.Command(
								203,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i), pak.get(j + 3, i) }); // p_id, x / val, y / val
						evt.list.add(cmd);
					} else if (head.equals("set_action")) {
						Interpreter.Command cmd = new Interpreter.Command(
								205,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i) }); // p_id, action
						evt.list.add(cmd);
					} else if (head.equals("val_set")) {
						Interpreter.Command cmd = new Interpreter.Command(
								122,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i), pak.get(j + 3, i) }); // id, method, src
						evt.list.add(cmd);
					} else if (head.equals("erase")) {
						Interpreter.Command cmd = new Interpreter.Command(
								214, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("music")) {
						Interpreter.Command cmd = new Interpreter.Command(
								241,
								j,
								new String[] { pak.get(j + 1, i) }); // music file
						evt.list.add(cmd);
					} else if (head.equals("loop_start")) {
						Interpreter.Command cmd = new Interpreter.Command(
								112, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("loop_end")) {
						Interpreter.Command cmd = new Interpreter.Command(
								413, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("loop_break")) {
						Interpreter.Command cmd = new Interpreter.Command(
								113, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("wait")) {
						Interpreter.Command cmd = new Interpreter.Command(
								230,
								j,
								new String[] { pak.get(j + 1, i) }); // duration
						evt.list.add(cmd);
					} else if (head.equals("if_start")) {
						Interpreter.Command cmd = new Interpreter.Command(
								111,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i), pak.get(j + 3, i),
										pak.get(j + 4, i) }); // switch / variable, id, method, src
						evt.list.add(cmd);
					} else if (head.equals("if_else")) {
						Interpreter.Command cmd = new Interpreter.Command(
								411, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("pause")) {
						Interpreter.Command cmd = new Interpreter.Command(
								998, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("repause")) {
						Interpreter.Command cmd = new Interpreter.Command(
								999, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("clear_enemies")) {
						Interpreter.Command cmd = new Interpreter.Command(
								1000, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("next_stage")) {
						Interpreter.Command cmd = new Interpreter.Command(
								1001, j, new String[] {});
						evt.list.add(cmd);
					} else if (head.equals("add_weapon")) {
						Interpreter.Command cmd = new Interpreter.Command(
								1002,
								j,
								new String[] { pak.get(j + 1, i),
										pak.get(j + 2, i), pak.get(j + 3, i) }); // weapon_id, px, py
						evt.list.add(cmd);
					}

					break;
				}
				
				DataManager.setLoaderTitle("LOADING EVENT ");
				DataManager.setLoaderPro((float) i / pak.height());
			}

			return evt;
		}

		/** Update game information. */
		public void update() {
			Global.slot.message.update();
			update_scroll();
			update_events();
			
			// If player is dead && message is not working
			if (get_player_id() != 0) {
				if (Global.slot.battler_array.get(0).dead() && !Global.slot.message.has_text()) {
					// Then clear message data
					Global.slot.message.clear();
					// Play the stage again
					SceneManager.goto_scene(new SceneManager.Scene_SubTitle());
				}
			}
		}

		/** Update scroll status. */
		public void update_scroll() {
			Battler actor = player();
			if (actor == null)
				return;
			
			int sw = Graphics.width();
			int sh = Graphics.height();

			int ax = (int) (actor.x / 10);
			int ay = (int) (actor.y / 10);
			int w = width() * 8;
			int h = height() * 8;

			if (ax > display_x + sw * 2 / 3)
				display_x = ax - sw * 2 / 3;
			if (ax < display_x + sw / 3)
				display_x = ax - sw / 3;
			int ty = -32;
			int by = sh - 32;
			display_y = ay - sh / 2;

			display_x = display_x <= w - sw ? display_x : w - sw;
			display_y = display_y <= h - by ? display_y : h - by;

			display_x = display_x > 0 ? display_x : 0;
			display_y = display_y > ty ? display_y : ty;
		}

		/** Update events contents. */
		public void update_events() {
			// If map's events need to refresh
			if (need_refresh)
				refresh();
			// Update objects
			for (int i = 0; i < objects.size(); i++) {
				Object object = objects.get(i);
				object.update();
			}
			// Update damages
			update_damages();
		}

		/** Update damage data among all objects. */
		public void update_damages() {
			// Get two object set to intersect with each other
			for (Object object : objects) {
				Class<?> oclz = object.getClass();
				if (oclz != Battler.class)
					continue;

				Battler battler = (Battler) object;

				for (Object target : objects) {
					if (target == battler)
						continue;

					Class<?> tclz = target.getClass();
					if (tclz != Battler.class)
						continue;
					// Affirm that objects are in different team
					boolean team1 = battler.battler_id() == get_player_id();
					boolean team2 = ((Battler) target).battler_id() == get_player_id();
					if (team1 == team2)
						continue;

					// If objects are intersected
					if (battler.damage_rect().intersect(target.body_rect()))
						if (tclz == Battler.class)
							// damage battler
							((Battler) target).damage(battler);
				}
			}
		}
	}

	/**
	 * Record battler data during the gameplay.
	 */
	static class Battler_Array implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private HashMap<Integer, Battler> data = new HashMap<Integer, Battler>();
		
		public Battler_Array() {
			int size = DataManager.get_battler().length;
			for (int i = 1; i < size; i++)
				data.put(i, new Battler(i));
		}
		
		public Battler get(int pid) {
			// Battler zero is the player, or null while no player is set
			if (pid == 0 && Global.slot.map.get_player_id() == 0)
				return null;
			if (pid == 0)
				return get(Global.slot.map.get_player_id());
			else {
				// Generate battler if necessary
				if (data.get(pid) == null)
					data.put(pid, new Battler(pid));
					
				return data.get(pid);
			}
		}
	}
	
	/**
	 * Default type of objects.
	 */
	static class Object implements Serializable {
		private static final long serialVersionUID = 1L;
		public long x = 0;
		public long y = 0;
		public Vector speed = new Vector();
		protected Rect body_rect = new Rect();
		protected String sprite_name = "";
		protected int sprite_index = 0;

		protected int ground_speed = 0;
		protected int ground_count = 0;
		protected boolean spring = false;
		protected boolean air = true;

		public Rect body_rect() {
			Rect result = new Rect(body_rect);
			result.x = (int) (result.x + x);
			result.y = (int) (result.y + y);

			return result;
		}

		/**
		 * Get tile at the specific position.
		 * @param sx
		 * @param sy
		 * @return tile id
		 */
		protected int getTile(long sx, long sy) {
			sx /= Global.scale;
			sy /= Global.scale;
			ArrayList<TiledMapTileLayer> layers = Global.slot.map.getLayers();

			int tilesize = 8;

			int px = (int) (sx / tilesize);
			int py = (int) (sy / tilesize);

			for (TiledMapTileLayer layer : layers) {
				if (layer.getCell(px, py) != null)
					if (layer.getCell(px, py).getTile() != null)
						return layer.getCell(px, py).getTile().getId();
			}
			return 0;
		}

		/**
		 * Get definition of the tile. Passable or not.
		 * 
		 * @param index
		 * @return tile type
		 */
		protected int getTileType(int index) {
			return DataManager.get_passages()[index];
		}
		
		public int screen_x() {
			int base_x = (int) (x / Global.scale);
			base_x -= 16;
			base_x += -Global.slot.map.display_x();
			return base_x;
		}
		
		public int screen_y() {
			int base_y = (int) (y / Global.scale);
			base_y += -Global.slot.map.display_y();
			return base_y;
		}
		
		public void update() {
			update_physic();
		}

		public boolean air() { return air; }
		protected boolean ground_moment() { return ground_count == 1; }
		public boolean falling() { return speed.y < 0; }

		/**
		 * Check if the battler would be blocked when it's moving, return true
		 * if something bad happened.
		 * 
		 * @param direction
		 * @return block or not
		 */
		public boolean check_block(int direction) {
			long[] xb = { 0, 0 };
			long[] yb = { body_rect.y + body_rect.height, body_rect.y };
			boolean[] blocking = { false, false };

			for (int i = 0; i < xb.length; i++) {
				blocking[i] = getTileType(getTile(xb[i] + x, yb[i] + y)) != 0;
				// Jump through tiles
				if (blocking[i] && speed.y >= 0 && getTileType(getTile(xb[i] + x, yb[i] + y)) == 2) {
					blocking[i] = false;
				}
			}

			if (Utils.include(blocking, true)) {
				switch (direction) {
				case -2: // moving down, feet side
					if (blocking[1] && !blocking[0]) {
						air = false;
						speed.y = 0;
						return true;
					}
				case 2: // moving up, head side
					if (blocking[0] && !blocking[1]) {
						if (air() && speed.y <= 0)
							return false;
						speed.y = 0;
						return true;
					}
					break;
				case 1: // right side
				case -1: // left side
					break;
				default:
					return false;
				}
				speed.x = 0;
				return true;
			}

			return false;
		}

		public void update_physic() {
			air = true;
			int sign = 0;
			speed.add(0, -Global.gravity);

			// X direction
			if (speed.x != 0) {
				sign = speed.x / Math.abs(speed.x);
				for (int i = 0; i < Math.abs(speed.x); i++) {
					x += sign;

					// Block recover
					if (check_block(sign) || x < 0 || x >= Global.slot.map.width() * 8 * Global.scale)
						x -= sign;
				}
			}
			// Y direction
			if (speed.y != 0) {
				sign = speed.y / Math.abs(speed.y);
				for (int i = 0; i < Math.abs(speed.y); i++) {
					y += sign;

					// Block recover
					if (check_block(sign * 2))
						y -= sign;
				}
			}

			if (air()) {
				ground_speed = speed.y;
				ground_count = 0;
			}

			if (!air() && ground_speed < 64) {
				// Bounce
				if (spring)
					speed.y = -ground_speed / 2;

				if (ground_count < 0x7fff)
					ground_count++;
			}
		}
	}
	
	/**
	 * Event is designed for events on a map.
	 */
	static class Event extends Object {
		private static final long serialVersionUID = 1L;
		
		private int map_id = 0;
		private Interpreter.Event event = null;

		private int id = 0;
		private boolean erased;
		private boolean starting;
		private boolean through;

		private Integer trigger = null;
		private ArrayList<Interpreter.Command> list = null;

		private Interpreter interpreter;

		public Integer trigger() {
			return trigger;
		}
		
		public ArrayList<Interpreter.Command> list() {
			return list;
		}

		public boolean starting() {
			return starting;
		}

		/**
		 * The way of defining an event is by putting specific indexes into the map.
		 * 
		 * @param m_id
		 * @param evt
		 */
		public Event(int m_id, Interpreter.Event evt) {
			map_id = m_id;
			// Setup event info
			event = evt;
			id = event.id;

			// Setup event stats
			erased = false;
			starting = false;
			through = true;

			// Finding position
			x = event.x;
			y = event.y;

			refresh();
		}

		/** Start the event. */
		public void start() {
			if (erased || (!conditions_met()))
				return;
			if (list.size() > 0) {
				starting = true;
				if (!Global.slot.map.interpreter().running())
					Global.slot.map.interpreter().setup_starting_event();
			}
		}

		/**
		 * @return Check if the conditions are met
		 */
		public boolean conditions_met() {
			return true;
		}

		/** Erase the event */
		public void erase() {
			erased = true;
		}

		/** Setup event. */
		public void setup() {
			if (event.list == null) {
				trigger = null;
				list = null;
				interpreter = null;
			} else {
				trigger = event.trigger;
				list = event.list;
				// If trigger is on parallel
				if (trigger == 4)
					interpreter = new Interpreter(0, false);
			}
		}

		/** Refresh the event. */
		public void refresh() {
			// Pass complete event
			if (!erased) {
				clear_starting();
				setup();
				check_event_trigger_auto();
			}
		}

		public void clear_starting() {
			starting = false;
		}

		/** Check the auto conditions of event. */
		public void check_event_trigger_auto() {
			// Return if some interpreter is running
			if (Global.slot.map.interpreter().running())
				return;

			// Return if there are no settings for trigger
			if (trigger == null)
				return;

			// Auto starting
			if (trigger == 3)
				start();
		}

		/** Check the auto conditions by triggering with touch. */
		public void check_event_trigger_touch(long px, long py) {
			// Return if some interpreter is running
			if (Global.slot.map.interpreter().running())
				return;

			Battler player = Global.slot.battler_array.get(Global.slot.map.get_player_id());
			if (player == null)
				return;

			boolean cutin = false;
			if (Math.abs(px - player.x) < 160 && Math.abs(py - player.y) < 160)
				cutin = true;

			// Talking
			if (trigger != null && trigger == 2 && cutin)
				start();
		}

		public void update() {
			super.update();
			check_event_trigger_auto();
			check_event_trigger_touch(x, y);

			if (interpreter != null && !erased) {
				// Setup new command list if interpreter is not running
				if (!interpreter.running())
					interpreter.setup(list, event.id);

				// Interpreter update
				interpreter.update();
			}
		}

		/** Events does not need physics, return default. */
		public void update_physic() {
		}

		/** Events does not need clip, return default. */
		public boolean check_block() {
			return false;
		}
	}

	/**
	 * Flying object created by weapons.
	 */
	static class Bullet extends Object {
		private static final long serialVersionUID = 1L;

		public Bullet(int index, Battler powner) {
			id = index;
			java.lang.Object[] data = DataManager.get_bullets()[index];
			name = (String) data[0];
			sprite_index = (Integer) data[1];
			body_rect = new Rect((Rect) data[2]);
			damage_report = (String) data[3];
			damage = (Integer) data[4];
			speedn = (Integer) data[5];
			owner = powner;
		}

		private int id = 0;
		public String name = "";
		private String damage_report = null;
		private int damage = 0;
		private int speedn = 0;
		
		private Battler owner = null;
		public boolean right;
		
		@Override
		public int screen_x() {
			int base_x = (int) (x / Global.scale);
			base_x = (int) (base_x - body_rect.width / 2 / Global.scale);
			base_x += -Global.slot.map.display_x();
			return base_x;
		}
		
		@Override
		public int screen_y() {
			int base_y = (int) (y / Global.scale);
			base_y += -Global.slot.map.display_y();
			return base_y;
		}

		public void damage_report() {
			if (damage_report != null)
				Cache.play_sound(damage_report);
		}
		
		public void broke() {
			Global.slot.map.delete_object(this);
		}
		
		public void update() {
			super.update();
			speed.add(0, Global.gravity);

			for (int i = 0; i < Global.slot.map.objects().size(); i++) {
				Object object = Global.slot.map.objects().get(i);
				Class<?> oclz = object.getClass();
				if (oclz != Battler.class)
					continue;

				Battler battler = (Battler) object;
				// Ignore the shooter and dying enemies
				if (battler == owner || battler.dying())
					continue;

				// If objects are intersected
				if (body_rect().intersect(battler.body_rect())) {
					// Defenseless damage type
					boolean nodef = false;
					if (id == 4)
						nodef = true;

					// damage enemy
					battler.damage(damage, nodef);

					// set_damagedirection
					battler.set_damagedirection(x > battler.x);
					damage_report();
					broke();
					break;
				}
			}
			
			// Recover unneeded object
			if (x <= 0 || x >= Global.slot.map.width() * 8 * Global.scale - 1)
				Global.slot.map.delete_object(this);
		}

		public boolean check_block(int direction) {
			long[] xb = { 0, 0 };
			long[] yb = { body_rect.y + body_rect.height, body_rect.y };
			boolean[] blocking = { false, false };

			for (int i = 0; i < xb.length; i++) {
				blocking[i] = getTileType(getTile(xb[i] + x, yb[i] + y)) != 0;
			}

			if (Utils.include(blocking, true)) {
				switch (direction) {
				case -2: // moving down, feet side
					if (blocking[1] && !blocking[0]) {
						air = false;
						speed.y = 0;
						return true;
					}
				case 2: // moving up, head side
					if (blocking[0] && !blocking[1]) {
						if (air() && speed.y <= 0)
							return false;
						speed.y = 0;
						return true;
					}
					break;
				case 1: // right side
				case -1: // left side
					break;
				default:
					return false;
				}
				speed.x = 0;
				broke();
				return true;
			}

			return false;
		}
	}

	static class Weapon extends Object {
		private static final long serialVersionUID = 1L;

		interface WeaponCallBack {
			public boolean launch(int spawn_id, Battler launcher);

			public boolean update(Weapon weapon);
		}

		private WeaponCallBack get_callback() {
			java.lang.Object[] data = DataManager.get_weapons()[id];

			return (WeaponCallBack) data[10];
		}

		public String name = "";
		public float angle = 0;

		private int id;
		int type = 0;

		private String bound_sound = null;
		private Rect damage_rect = null;
		public int damage = 0;
		private String damage_report = null;
		private int spawn_id = -1;
		private int burst = -1;
		/** ammo: -1 if type == 0; else if type != 0 then ammo */
		int ammo = -1;

		public Weapon(int index) {
			spring = true;

			java.lang.Object[] data = DataManager.get_weapons()[index];
			id = index;
			name = (String) data[0];
			type = (Integer) data[1];
			sprite_index = (Integer) data[2];
			body_rect.set((Rect) data[3]);
			bound_sound = (String) data[4];
			damage_rect = new Rect((Rect) data[5]);
			damage = (Integer) data[6];
			damage_report = (String) data[7];
			spawn_id = (Integer) data[8];
			burst = (Integer) data[9];
			if (type != 0)
				ammo = damage;
		}

		public Rect damage_rect() {
			return damage_rect;
		}

		public void damage_report() {
			if (damage_report != null)
				Cache.play_sound(damage_report);
		}

		public void launch(Battler launcher) {
			if (get_callback() != null)
				if (get_callback().launch(spawn_id, launcher))
					return;

			for (int i = 0; i < burst; i++) {
				// Create bullet
				Bullet bullet = new Bullet(spawn_id, launcher);
				bullet.x = launcher.x + (launcher.right ? 80 : -80) * i;
				int aim = launcher.get_aim();
				aim = (aim > 19) ? 19 : aim;
				bullet.y = launcher.y + 120 + (int) (Math.cos(Utils.rand(90)) * (19 - aim) * 8);
				bullet.right = launcher.right;
				bullet.speed.set(bullet.speedn * (launcher.right ? 1 : -1), 0);
				Global.slot.map.add_object(bullet);
			}
		}

		public void set(long px, long py, float pangle) {
			x = px;
			y = py;
			angle = pangle;
		}
		
		@Override
		public int screen_x() {
			int base_x = (int) (x / Global.scale);
			base_x = (int) (base_x - body_rect.width / 2 / Global.scale);
			base_x += -Global.slot.map.display_x();
			return base_x;
		}
		
		@Override
		public int screen_y() {
			int base_y = (int) (y / Global.scale);
			base_y += -Global.slot.map.display_y();
			return base_y;
		}

		public void update() {
			super.update();

			if (get_callback() != null)
				if (get_callback().update(this))
					return;

			if (air()) {
				if (angle != 0)
					angle += angle / Math.abs(angle);
				else
					angle = Math.abs(speed.y) / 10 * (Utils.rand(2) == 0 ? 1 : -1);

				if (Math.abs(angle) < 2)
					angle = 0;
			}
			if (!air() && ground_speed < 64) {
				if (angle != 0)
					angle -= angle / Math.abs(angle) * 2f;
				if (Math.abs(angle) < 2)
					angle = 0;
			}

			if (ground_moment()) {
				Cache.play_sound(bound_sound);
				angle = Utils.rand(24) * Math.signum(angle) + (angle / 2);
			}
		}
	}
	
	static class Battler extends Object {
		private static final long serialVersionUID = 1L;

		public String name = "";
		public int pattern = 0;
		public boolean right = false;
		private int state = 0;
		private int anime_count = 0;
		private int battler_id = 0;

		private int[] parameters = new int[6]; // hp, speed, aim, punch, kick, defense
		private int[] actions = new int[4];
		private boolean block = false;
		private Rect damage_rect = new Rect();
		private Weapon weapon = null;

		public int hp = 1;
		public int stamina = 1;
		private boolean damagedirection;
		private int immune;
		private boolean dead;

		private int ai_type = 0;
		private int ai_count = 0;

		static class DamagePop {
			private int frame = 0;
			private int value = 0;

			public DamagePop(int pvalue) {
				value = pvalue;
			}

			public int frame() {
				return frame;
			}

			public int value() {
				return value;
			}

			public void update() {
				frame++;
			}

			public boolean need_remove() {
				return (frame > 40);
			}
		}


		/** unnecessary to store */
		private transient ArrayList<DamagePop> damagepop = new ArrayList<DamagePop>();
		private String sprite_filename = "";
		
		/**
		  * Specify just what needs to be saved or restored
		  */
		 private void writeObject(ObjectOutputStream out) throws IOException { 
			 out.defaultWriteObject();
		 } 

		 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException { 
			 in.defaultReadObject();
			 // Read/initialize additional fields
			 damagepop = new ArrayList<DamagePop>();
		 }

		public Battler(int pid) { 
			setup(pid);
		}
		
		public int battler_id() { return battler_id; }

		public int get_state() { return state; }
		
		public void set_damagedirection(boolean pdd) { damagedirection = pdd; }

		public void get_weapon(Weapon pweapon) { weapon = pweapon; }
		
		public Weapon weapon() { return weapon; }

		public Rect body_rect() {
			Rect result = new Rect(body_rect);
			int off = (right ? -1 : 1);
			result.x *= off;
			result.x -= (right ? 1 : 0) * result.width;
			result.x = (int) (result.x + x);
			result.y = (int) (result.y + y);

			return result;
		}

		public Rect damage_rect() {
			Rect result = new Rect(damage_rect);
			int off = (right ? -1 : 1);
			result.x *= off;
			result.x -= (right ? 1 : 0) * result.width;
			result.x = (int) (result.x + x);
			result.y = (int) (result.y + y);

			return result;
		}
		
		public int max_stamina() {
			int maxhp = parameters[0];
			return (maxhp / 4 + 32);
		}
		
		public ArrayList<DamagePop> damage_pop() { return damagepop; }
		
		public boolean dead() { return dead; }
		
		/** Kill battler immediately. */
		public void kill() {
			if (dead)
				return;
			
			dead = true;
			
			if (Global.slot.map.get_player_id() == battler_id) {
				Cache.play_music(null);
				Cache.play_sound("stimme/Lose_misuzu");
				Global.slot.message.force_text(name + " is Down............");
			}
			Global.slot.map.objects().remove(this);
		}
		
		public boolean dying() { return hp <= 0 && state == 12; }

		public java.lang.Object[] battler_data() {
			return DataManager.get_battler()[battler_id];
		}

		public String sprite_filename() {
			return sprite_filename;
		}

		/**
		 * Setup slave, using battler data.
		 * 
		 * @param pid
		 */
		public void setup(int pid) {

			battler_id = pid;

			// Setup data from battler data
			java.lang.Object[] data = battler_data();
			name = (String) data[0];
			sprite_filename = (String) data[1];
			sprite_index = (Integer) data[2];
			for (int i = 0; i < parameters.length; i++)
				parameters[i] = (Integer) data[3 + i];
			for (int i = 0; i < actions.length; i++)
				actions[i] = (Integer) data[9 + i];

			immune = 0;
			recover_all();
		}

		/** Recover everything. */
		public void recover_all() {
			int maxhp = parameters[0];
			hp = maxhp;
			stamina = max_stamina();
			
			dead = false;
			state = 0;
		}

		@Override
		public void update() {
			super.update();
			update_state();
			action();
			if (immune > 0)
				immune--;

			hp = Math.max(Math.min(parameters[0], hp), 0);
			stamina = Math.max(Math.min(max_stamina(), stamina), 0);
			for (int i = 0; i < damagepop.size(); i++) {
				damagepop.get(i).update();
				if (damagepop.get(i).need_remove())
					damagepop.remove(i);
			}
			
			if (y < -32 * 10) {
				hp = 0;
				kill();
			}
		}

		public void action() {
			if (block || dead() || Global.slot.temp.game_paused)
				return;

			if (Global.slot.map.player_id == battler_id) {
				update_by_input();
				return;
			}
			
			update_by_ai();
		}

		public void update_by_input() {
			// If some interpreter is running
			if (Global.slot.map.interpreter().running())
				return;

			if (Input.press(Input.KEYS.LEFT))
				move(false);
			if (Input.press(Input.KEYS.RIGHT))
				move(true);
			if (Input.trigger(Input.KEYS.X))
				jump();
			else if (Input.trigger(Input.KEYS.A))
				punch();
			else if (Input.trigger(Input.KEYS.B))
				kick();
		}

		public void update_by_ai() {
			Battler player = Global.slot.battler_array.get(0);
			if (player == null)
				return;
			
			int sight = 32 * 8 * 8;

			switch (ai_type) {
			case 0:
				ai_count = 0;
				if (Math.abs(player.x - x) < sight) {
					ai_type = 1;
				} else {
					ai_count = 0;
					ai_type = Utils.rand(3);
				}
				break;
			case 3: // change attack directly
				sight = Global.slot.map.width() * 8 * 10;
			case 1: // trace and attack
				int attackradius = 32 * 5;
				if (Math.abs(player.x - x) < sight) {
					right = (player.x > x);

					// Pass if player is dying
					if (player.state == 12)
						return;

					// Move automatically
					if (player.y == y && Math.abs(player.x - x) > 48) {
						move(player.x > x);
					}
					
					if (weapon != null) {
						if (weapon.type != 0)
							attackradius = sight / 2;

						// Stay in place while the player is within attack radius
						if (Math.abs(player.x - x) < attackradius) {
							if (Graphics.frame_count() % 60 >= 24 && Math.abs(player.y - y) <= 16 * 10)
								punch();

							return;
						}
					}

					// Attack if player is in radius
					if (Math.abs(player.x - x) < attackradius) {
						if (Graphics.frame_count() % 60 < 24)
							return;

						if (player.stamina < 40) {
							kick();
						}
						
						int randomize = 0;
						if (player.stamina % 30 < 15)
							randomize = 16;
						else
							randomize = 8;
						if (Utils.rand(32) > randomize)
							punch();
						else
							kick();
					}
				}
				// If the player is out of sight
				else {
					ai_type = 1;
				}
				break;
			case 2: // search for weapon
				if (weapon == null && ai_count <= 442) {
					// look for weapon objects
					for (Object object : Global.slot.map.objects()) {
						if (object.y == y	&& object.getClass() == Weapon.class) {
							ai_count = 16;
							if (Math.abs(object.x - x) > object.body_rect().width)
								move(object.x > x);
							if (body_rect().intersect(object.body_rect()))
								if (pick()) {
									ai_type = 1;
									break;
								}
						}
					}
				} else
					ai_type = 0;
				break;
			default:
				ai_type = 0;
				break;
			}

			ai_count++;
			if (ai_count > 0x4000)
				ai_count = 0;
		}

		public int get_health() { return hp; }

		public int get_stamina() { return stamina; }

		public int get_speed() { return parameters[1]; }

		public int get_aim() { return parameters[2]; }

		public int get_punch() { return parameters[3]; }

		public int get_kick() { return parameters[4]; }

		public int get_defense() { return parameters[5]; }

		public void move(boolean pright) {
			int spd = parameters[1];
			int speed_x = (int) ((spd / 10f + (spd > 15 ? (spd - 15) / 6f : 0)) * 10);
			
			int[] states = { 2, 3, 5, 6, 7, 8 };
			if (Utils.include(states, state)) {
				if (Graphics.frame_count() % 5 == 0)
					speed.x += 1 * (pright ? 1 : -1);
				return;
			}
			right = pright;
			speed.x += speed_x * (right ? 1 : -1);
			states = new int[] { 2, 3 };
			if (!Utils.include(states, state))
				state = 1;
		}

		public void jump() {
			int spd = parameters[1];
			int speed_y = 42 + spd;
			speed_y += Math.abs(speed.x / 2);
			if (!air()) {
				Cache.play_sound("stimme/Jump");
				state = 2;
				speed.y += speed_y;
				speed.x /= 2;
			}
		}

		public void punch() {
			int[] states = { 5, 6, 7, 8 };
			if (Utils.include(states, state))
				return;

			if (pick())
				return;
			if (weapon != null && air())
				return;

			if (!air()) {
				Cache.play_sound("stimme/Atk00");
				anime_count = 0;
				state = 5;
			} else {
				Cache.play_sound("stimme/Atk00");
				anime_count = 0;
				state = 7;
			}
		}

		public void kick() {
			int[] states = { 5, 6, 7, 8 };
			if (Utils.include(states, state))
				return;

			if (pick())
				return;
			if (throw_weapon())
				return;

			if (!air()) {
				Cache.play_sound("stimme/Atk01");
				anime_count = 0;
				state = 6;
			} else {
				Cache.play_sound("stimme/Atk01");
				anime_count = 0;
				state = 8;
			}
		}

		public boolean pick() {
			if (state != 0 || air())
				return false;
			if (weapon != null)
				return false;

			for (int i = 0; i < Global.slot.map.objects().size(); i++) {
				Object object = Global.slot.map.objects().get(i);
				Class<?> oclz = object.getClass();
				if (oclz != Weapon.class)
					continue;

				if (object.body_rect().intersect(body_rect())) {
					weapon = (Weapon) object;
					Global.slot.map.delete_object(object);

					block = true;
					anime_count = 0;
					state = 4;

					Cache.play_sound("stimme/WeaponGet");

					return true;
				}
			}
			return false;
		}

		public boolean throw_weapon() {
			if (air() || weapon == null)
				return false;

			weapon.set(x, y, 0);
			weapon.speed.set(0, 30);
			Global.slot.map.add_object(weapon);
			weapon = null;

			block = true;
			anime_count = 0;
			state = 4;

			Cache.play_sound("stimme/Dash");
			
			return true;
		}

		public void set_weapon(int px, int py, int pangle) {
			if (weapon != null)
				weapon.set(px, py, pangle);
		}

		public void damage(int atk, boolean nodef) {
			if (dying())
				return;

			if (state == 12) {
				anime_count = 0;
				state = 4;

				int def = get_defense();
				if (nodef)
					def = 0;

				int damage = (int) ((atk > def ? atk - def : 0) + atk * 1.5f /
						(def * 1.5f + 1f));
				damage /= 2;
				damage = Math.max(damage, 1);

				damagepop.add(new DamagePop(damage));
				hp -= damage;

				return;
			}

			int[] states = { 4, 10, 11, 12 };
			if (immune <= 0 && Utils.include(states, state)) {
			}

			if (state == 9 && anime_count <= 12) {
			}

			int def = get_defense();
			if (nodef)
				def = 0;
			int damage = (int) ((atk > def ? atk - def : 0) + atk * 1.5f /
					(def * 1.5f + 1f));
			damage = Math.max(damage, 1);
			speed.add(0, damage / 2 - speed.y);

			states = new int[] { 9, 10, 11, 12 };
			if (!Utils.include(states, state))
				anime_count = 0;

			state = 11;

			// fall down or suffer when pain
			int m_stamina = damage * 2;
			if (stamina - m_stamina < -1.5f * 16 && state != 9) {
				anime_count = 0;
				state = 10;
			}
			stamina -= m_stamina;

			// pop-up damage numbers
			damagepop.add(new DamagePop(damage));
			// health point
			hp -= damage;

			// Suffer state when health is low
			if (stamina <= -16) {
				anime_count = 0;
				state = 10;
			}
		}

		public void damage(Battler attacker) {
			if (dying())
				return;

			// No damage when immune or already knocked back
			int[] states = { 4, 10, 11, 12 };
			if (immune > 0 || Utils.include(states, state)) {
				return;
			}

			// Small interval of hitting
			if (state == 9 && anime_count <= 12)
				return;
			states = new int[] { 9, 10, 11, 12 };
			if (!Utils.include(states, state))
				anime_count = 0;

			state = 11;
			damagedirection = attacker.x > x;
			int atk = 0;

			int m_stamina = 0;
			// suffer when pain
			switch (attacker.get_state()) {
			case 5: // attacker punch
				m_stamina = 16;
				atk = attacker.get_punch();
				if (attacker.weapon() != null) {
					atk = attacker.weapon().damage;
					attacker.weapon().damage_report();
				} else
					Cache.play_sound("stimme/Hit04");
				break;
			case 6: // attacker kick
				m_stamina = 32;
				atk = attacker.get_kick();
				Cache.play_sound("stimme/Hit02");
				break;
			case 7: // attacker jump punch
				m_stamina = 48;
				atk = attacker.get_punch() + 1;
				Cache.play_sound("stimme/Hit03");
				break;
			case 8: // attacker jump kick
				m_stamina = 36;
				atk = attacker.get_kick() + 1;
				Cache.play_sound("stimme/Hit01");
				break;
			}
			
			if (right != damagedirection)
				m_stamina *= 2;

			// fall down or suffer when pain
			if (stamina - m_stamina < -1.5f * 16 && state != 9) {
				anime_count = 0;
				state = 10;
			}

			// calculate damage
			int def = get_defense();
			stamina -= m_stamina;
			int damage = (int) ((atk > def ? atk - def : 0) + atk * 1.5f /
					(def * 1.5f + 1f));
			damage = Math.max(damage, 1);
			// pop-up damage numbers
			damagepop.add(new DamagePop(damage));
			// health point
			hp -= damage;

			// Suffer state when health is low
			if (stamina <= -16) {
				anime_count = 0;
				state = 10;
			}
		}

		public void update_state() {
			anime_count++;

			int[] states = { 5, 6, 7, 8, 9, 10, 11, 12 };
			if (falling() && !Utils.include(states, state))
				state = 3;

			if (!air()) {
				int ic = 64;
				int dx = Math.min(Math.abs(speed.x), ic);
				if (speed.x != 0)
					speed.x -= dx * speed.x / Math.abs(speed.x);
			}

			int stature = 130 * 2;

			set_weapon(0, -16, 0);
			switch (state) {
			case 0: // Rest
				set_weapon(4, 6, 60);
				body_rect.set(-80, 0, 160, stature);
				damage_rect.reset();
				anime_count = 0;
				pattern = 0;
				if (Graphics.frame_count() % 4 == 0)
					stamina++;
				break;
			case 1: // Walk
				body_rect.set(-80, 0, 160, stature);
				damage_rect.reset();
				if (anime_count < 8) {
					set_weapon(4, 6, 60);
					pattern = 0;
				} else if (anime_count < 16) {
					set_weapon(4, 5, 60);
					pattern = 1;
				} else if (anime_count < 24) {
					set_weapon(4, 6, 60);
					pattern = 0;
				} else if (anime_count < 32) {
					set_weapon(4, 5, 60);
					pattern = 2;
				} else if (anime_count >= 32) {
					set_weapon(4, 5, 60);
					anime_count = 0;
				}
				if (speed.x == 0)
					state = 0;
				break;
			case 2: // Jump
				set_weapon(4, 6, 60);
				body_rect.set(-80, 0, 160, stature + 20);
				damage_rect.reset();
				anime_count = 0;
				pattern = 3;
				break;
			case 3: // Fall
				set_weapon(6, 4, 60);
				body_rect.set(-80, 0, 160, stature + 20);
				damage_rect.reset();
				anime_count = 0;
				pattern = 4;
				if (!air()) {
					block = true;
					state = 4;
				}
				break;
			case 4: // hop up
				set_weapon(4, 0, 30);
				body_rect.set(-80, 0, 160, stature - 20);
				damage_rect.reset();
				pattern = 5;
				if (anime_count > 12) {
					state = 0;
					block = false;
				}
				break;
			case 5: // Punch
				block = true;
				body_rect.set(-80, 0, 160, stature);
				damage_rect.reset();
				if (anime_count < 1) {
					set_weapon(4, 5, 60);
					pattern = 0;
				} else if (anime_count < 2) {
					set_weapon(4, 5, 80);
					pattern = 6;
				} else if (anime_count < 14) {
					pattern = 7;
					body_rect.set(DataManager.get_ranges()[actions[0]][0]);
					damage_rect.set(DataManager.get_ranges()[actions[0]][1]);
					if (weapon != null) { // if it has weapon
						set_weapon(-(int) (weapon.damage_rect().width * 0.1f / 3.5f), 12, 160); // Separate with weapon type
						if (weapon.type == 0) { // TYPE_MELEE
							damage_rect.set(weapon.damage_rect());
						} else if (weapon.type == 1) { // TYPE_RANGED
							// Auto launch
							damage_rect.reset();
							if (anime_count == 8) { // Launching timing
								weapon.damage_report();
								weapon.launch(this);
								weapon = null;
							}
						} else if (weapon.type == 2) { // TYPE_MANUAL
							// Wait for input repeating
							damage_rect.reset();
							if (anime_count == 8) { // Launching timing
								weapon.damage_report();
								weapon.launch(this);
								weapon.ammo--;
								if (weapon.ammo <= 0)
									weapon = null;
							}
						}
					}
				} else if (anime_count < 18) {
					set_weapon(4, 5, 80);
					pattern = 6;
				} else if (anime_count >= 20) {
					set_weapon(4, 5, 60);
					state = 0;
					block = false;
				}
				break;
			case 6: // Kick
				block = true;
				body_rect.set(-80, 0, 160, stature);
				damage_rect.reset();
				if (anime_count < 4) {
					pattern = 0;
				} else if (anime_count < 6) {
					pattern = 8;
				} else if (anime_count < 18) {
					pattern = 9;
					body_rect.set(DataManager.get_ranges()[actions[1]][0]);
					damage_rect.set(DataManager.get_ranges()[actions[1]][1]);
				} else if (anime_count < 22) {
					pattern = 8;
				} else if (anime_count >= 24) {
					state = 0;
					block = false;
				}
				break;
			case 7: // Jump Punch
				pattern = 10;
				body_rect.set(DataManager.get_ranges()[actions[2]][0]);
				damage_rect.set(DataManager.get_ranges()[actions[2]][1]);
				if (!air()) {
					block = true;
					state = 4;
				} else if (anime_count > 20) {
					anime_count = 0;
					block = false;
					state = 3;
				}
				break;
			case 8: // Jump kick
				set_weapon(4, 6, 60);
				pattern = 11;
				body_rect.set(DataManager.get_ranges()[actions[3]][0]);
				damage_rect.set(DataManager.get_ranges()[actions[3]][1]);
				if (!air()) {
					block = true;
					state = 4;
				} else if (anime_count > 20) {
					anime_count = 0;
					block = false;
					state = 3;
				}
				break;
			case 9: // Hit
				block = true;
				body_rect.set(-80, 0, 160, 140);
				damage_rect.reset();
				if (stamina <= -16) {
					anime_count = 0;
					state = 10;
					break;
				} else if (anime_count < 4) {
					speed.x = (40 - (anime_count * 10)) * (damagedirection ? -1 : 1);
				}
				if (anime_count < 8) {
					pattern = 12;
				} else if (anime_count < 90) {
					pattern = 13;
				} else if (anime_count >= 90) {
					state = 0;
					stamina = max_stamina() / 4;
					block = false;
				}
				break;
			case 10: // Down (big)
				block = true;
				pattern = 14;
				stamina = 0;
				body_rect.set(-80, 0, 160, 140);
				damage_rect.reset();
				throw_weapon();
				speed.x = 10 * (damagedirection ? -1 : 1);
				if (anime_count == 1 && !air()) {
					speed.y += 40;
				}
				if (ground_moment()) {
					anime_count = 0;
					state = 12;
					if (hp <= 0)
						Cache.play_sound("stimme/GoodBy");
					else
						Cache.play_sound("stimme/Down01");
				}
				break;
			case 11: // Hit on the spot
				block = true;
				if (air()) {
					anime_count = 0;
					state = 10;
					break;
				} else if (stamina < 0) {
					anime_count = 0;
					state = 9;
				}
				body_rect.set(-80, 0, 160, stature - 20);
				damage_rect.reset();
				if (anime_count < 4) {
					speed.x += (22 - (anime_count * 10))
							* (damagedirection ? -1 : 1);
				}
				if (anime_count < 4) {
					pattern = 12;
				} else if (anime_count < 12) {
					pattern = 13;
				} else if (anime_count >= 12) {
					state = 0;
					block = false;
				}
				break;
			case 12: // Dying
				block = true;
				stamina = 0;
				pattern = 15;
				body_rect.set(-80, 0, 160, 140);
				damage_rect.reset();
				if (air()) {
					anime_count = 0;
				}
				if (hp <= 0 && !air()) { // Out of HP and lying on the ground
					if (anime_count % 32 > 16)
						pattern = 15; // Normal state
					else
						pattern = 0xC0;

					if (anime_count > 128) {
						kill();
					}
					break;
				}
				if (anime_count >= 128) { // Get back up
					stamina = max_stamina() / 2;
					block = false;
					state = 0;
					immune = 48;
				}
				break;
			}
		}
	}
}
