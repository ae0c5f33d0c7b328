/*
 * Runs every menu screen of the game as one state machine on state_data. update handles timers,
 * music and progress for the current state, render draws it and its options, and handleInput and
 * handlePointer move the selection and call nav_applyCurrentOption, which changes state. The
 * options of each state come from state_options, with their label ids in option_labels, so both
 * tables must keep the same shape per state. load fills the images, sounds and the static level
 * tables read from /levels_new.bin, and release drops the images and sets state 27, whose update
 * reloads them. Levels are indexed (mapCol << 3) + mapRow, and saved progress lives in GameCanvas
 * statics.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level tables and the map cursor are static, and the static methods enterLevel, unlockUpgrade
 * and drawBackground work only on them and on GameCanvas fields.
 */
public final class LevelMapScreen {
   /**
    * Set by the pause menu (state 9, option 1) when the previous screen is the game screen. While
    * it is set, state 6 shows text 69 and its options either restart the round or return to the
    * pause menu, and either choice clears it again.
    */
   private static boolean restart_pending = false;
   /**
    * Sound option saved when settings (state 4) are opened, so that option 4 there can put it
    * back.
    */
   private byte saved_sound_option;
   /**
    * Holds GameCanvas.tipsDisabled as it was when settings were opened; option 4 of state 4
    * restores it.
    */
   private boolean saved_game_mode;
   /**
    * Index 0 marks a medal shown as earned on the level map (state 17), index 1 a medal not yet
    * earned.
    */
   private Image[] ok_images;
   /**
    * Read and set by update in most states and by state 24 of nav_applyCurrentOption before
    * queueing music.
    */
   boolean music_queued;
   /**
    * Index into state_options[state_data]. Every transition sets it for the new state, render
    * highlights the option with this index, and handlePointer sets it to the touched option.
    */
   byte selected_option;
   /**
    * hold_active and action_pending are set together by a soft key. Once hold_timer has passed 500
    * ms, render confirms the option that the soft key chose; any later call of handleInput clears
    * both first.
    */
   private boolean hold_active;
   private boolean action_pending;
   /**
    * Milliseconds since the last soft key press. update adds each frame's delta in every state.
    */
   private int hold_timer;
   /**
    * One row per option: type (0 button, 1 value cycled with arrows and confirmable by FIRE, 2
    * value cycled only, 3 cycled with arrows but no button background), current value, value
    * count, and the x, y, width and height of its touch rectangle.
    */
   short[][][] state_options;
   /**
    * Each option's row lists string ids indexed by that option's current value, so a row needs at
    * least as many entries as the value count, and a button uses its first entry.
    */
   private int[][][] option_labels;
   /**
    * render draws nothing while this is false. It is cleared while a screen loads or the game
    * screen takes over, and set once load has run.
    */
   boolean initialized_state;
   /**
    * Current menu state. 27 means the menu images must be loaded again by update, and -1 follows
    * the exit choice of state 6.
    */
   byte state_data;
   /**
    * Lets state 0 start the splash on its first update and load the menu on the next.
    */
   private boolean transition_started;
   Image title_image;
   private Image[] ui_images;
   private Image[] workshop_equipment_images;
   private Image[] workshop_locked_equipment_images;
   private Image[] star_images;
   /**
    * Six star spots on the upgrade screen. starIndex maps item levels to spots 0, 1, 3 and 5, and
    * spots 2 and 4 fill the second star of the two-star levels, so levels 0..3 use 1, 2, 4 and 6
    * spots.
    */
   private short[][] slot_positions;
   /**
    * Row 0 holds the current level of each upgrade item and row 1 its cap, both filled by
    * loadUpgrades with the totems first and the bonuses after.
    */
   private byte[][] upgrade_levels;
   /**
    * True while a star flies between the spare-star stack and an item's star spot. update ends the
    * flight, and handleInput and handlePointer ignore all input until then.
    */
   private boolean upgrade_animating;
   /**
    * Distance in whole pixels from start to end of the flying star, per axis. update scales it by
    * delta to move slide_pos.
    */
   private short[] slide_deltas;
   /**
    * True when the flying star moves from the stack to an item (a purchase), false when it returns
    * to the stack (a refund).
    */
   private boolean buying;
   /**
    * x and y of the flying star, shifted left 16 bits when a flight starts.
    */
   private int[] slide_pos;
   /**
    * Point of the spare-star stack where a bought star starts and a refunded star lands; its y
    * also ends a refund in update.
    */
   private short[] slide_target;
   /**
    * Item shown on the upgrade screen, 0 to 13. LEFT and RIGHT wrap it over the length of
    * workshop_equipment_images.
    */
   private byte workshop_item_index;
   private Image doors_image_closed;
   private Image doors_image_opened;
   private Image[] achv_image;
   /**
    * Achievement page 0 to 20. The LEFT and RIGHT handlers step over page 19.
    */
   private short achv_page;
   /**
    * One entry per achievement flag. The entries equal to 2 mark the flags that must all be set
    * before flag 17 is set in state 21.
    */
   private byte[] achv_types;
   /**
    * Counts tries to enter a locked world. It is reset when the world select screen opens from
    * state 15 or 17.
    */
   private byte locked_world_tries;
   /**
    * Medal thresholds per level, in thousands of points, as Short elements read from
    * /levels_new.bin. The index is (mapCol << 3) + mapRow.
    */
   static Vector[] medal_thresholds = new Vector[40];
   /**
    * Chest target per level in thousands of points; 0 means the level has no chest, and GameCanvas.chestStates
    * then holds -1 for it.
    */
   private static short[] chest_targets = new short[40];
   /**
    * Top y of the world title on the world select screen.
    */
   private static byte world_title_y = 20;
   /**
    * world_ends[w] is the level index of the last level of world w, built by load from the -1
    * markers of the level file.
    */
   byte[] world_ends;
   /**
    * Row of the level cursor within its column, 0 to 7. It stays -1 until the first load copies
    * GameCanvas.reachedWorld into it.
    */
   static byte mapRow = -1;
   /**
    * Column of the level cursor, 0 to 4 on the world select screen. With eight rows per column,
    * column 3 row 2 is level index 26.
    */
   static byte mapCol = 0;
   /**
    * Number of medal thresholds of the level under the cursor, refreshed whenever the cursor
    * moves.
    */
   static byte level_medal_count = 2;
   /**
    * Copy of GameCanvas.chestStates for the cursor level: -1 no chest, 0 chest not earned yet, 1
    * earned.
    */
   static byte chest_state = -1;
   /**
    * Set when all medals of the current level are open. update of state 17 then moves the reached
    * position on by one level.
    */
   private boolean level_completed;
   /**
    * Set when the last row of a column was finished. update of state 16 then opens the next column
    * or ends the game.
    */
   private boolean world_completed;
   /**
    * Centre of the gem image on the game completed screen, state 14.
    */
   private short[] gem_position;
   /**
    * Medal that the result now shown opens, or -1. It is chosen once per result in update of state
    * 10 and reset when that screen is left.
    */
   private byte medal_to_open;
   private String info_text;
   /**
    * Scroll position of the info text in 16.16 fixed point; its top is drawn at 41 + (offset >>
    * 16).
    */
   private int info_text_offset;
   /**
    * Height of the wrapped info text in pixels, or -1 until render has measured it.
    */
   private short info_text_height;
   /**
    * True when the chest star was earned by the result now shown. render then draws the filled
    * half of the chest star.
    */
   private boolean chest_star_added;
   /**
    * Keeps the result statistics of state 10 to one count per result, since update runs every
    * frame.
    */
   private boolean stats_counted;
   /**
    * Set when the result screen is left after a completed level, or when a bonus stage is skipped.
    * The next menu load then opens the upgrade screen, and leaving that screen returns to the
    * level map.
    */
   static boolean shop_after_round = false;
   /**
    * Set when the upgrade screen was opened from the main menu, so option 1 there returns to the
    * main menu rather than to the level map.
    */
   private static boolean reopen_menu = false;

   /**
    * Sets defaults only. Images and level data are loaded later by load, which update runs.
    */
   public LevelMapScreen() {
      this.ok_images = null;
      this.music_queued = false;
      this.selected_option = 0;
      this.hold_active = false;
      this.action_pending = false;
      this.hold_timer = 0;
      // per state: {type, value, value count, x, y, width, height}
      this.state_options = new short[][][]{
         {{0, 0, 0, 0, 0, 208, 208}},
         {{1, 0, (short) GameCanvas.languageCodes.length, 8, 91, 191, 17}, {0, 0, 0, 8, 187, 95, 17}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{1, 0, 7, 48, 175, 108, 17}},
         {{2, 0, (short) GameCanvas.soundOptionValues.length, 113, 30, 78, 17}, {2, 0, 2, 113, 65, 78, 17}, {2, 0, 2, 113, 99, 78, 17}, {0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{3, 0, 7, 34, 175, 50, 17}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 2, 21, 62, 164, 17}, {0, 0, 2, 21, 92, 164, 17}, {0, 0, 0, 130, 185, 78, 19}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 21, 31, 164, 17}, {0, 0, 0, 21, 62, 164, 17}, {0, 0, 0, 21, 92, 164, 17}, {0, 0, 0, 21, 122, 164, 17}, {0, 0, 0, 21, 153, 164, 17}},
         {{0, 0, 0, 65, 166, 78, 17}},
         {{0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 8, 187, 95, 17}, {0, 0, 0, 104, 187, 95, 17}},
         {{0, 0, 0, 21, 122, 164, 17}, {0, 0, 0, 21, 153, 164, 17}},
         {{0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 2, 21, 62, 164, 17}, {0, 0, 2, 21, 92, 164, 17}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 21, 112, 164, 17}, {0, 0, 0, 21, 143, 164, 17}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 2, 21, 62, 164, 17}, {0, 0, 2, 21, 92, 164, 17}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 21, 31, 164, 17}, {0, 0, 0, 21, 62, 164, 17}, {0, 0, 0, 21, 92, 164, 17}, {0, 0, 0, 21, 122, 164, 17}, {0, 0, 0, 21, 154, 164, 17}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 14, 175, 86, 19}, {0, 0, 0, 108, 175, 86, 19}},
         {{0, 0, 0, 8, 187, 95, 17}, {0, 0, 0, 104, 187, 95, 17}}
      };
      // string ids of the option labels, per state and option value
      this.option_labels = new int[][][]{
         {new int[0]},
         {{1, 2}, {22}},
         {{19}, {20}},
         {{23, 85, 86, 26, 71, 235, 27}},
         {{40, 39}, {40, 39}, {83, 84}, {22}, {21}},
         {{73, 72, 72, 72, 72, 72, 72}, {21}},
         {{19}, {20}},
         {{29}, {28}, {21}},
         {{22}, {21}},
         {{24}, {25}, {71}, {26}, {14}},
         {{78}},
         {{21}},
         {{19}, {20}},
         {{25}, {27}},
         {{159}},
         {{83}, {84}, {21}},
         {{24}, {14}},
         {{142}, {86}, {21}},
         {{142}, {14}},
         {{21}},
         {{21}},
         {{143}, {11}, {21}},
         {{24}, {25}, {144}, {26}, {14}},
         {{19}, {20}},
         {{19}, {20}},
         {{19}, {20}}
      };
      this.initialized_state = false;
      this.state_data = 0;
      this.transition_started = false;
      this.title_image = null;
      this.ui_images = null;
      this.workshop_equipment_images = null;
      this.workshop_locked_equipment_images = null;
      this.star_images = null;
      // x, y of the six star spots. starIndex tells which spot each level uses.
      this.slot_positions = new short[][]{{73, 103}, {91, 103}, {109, 103}, {113, 103}, {127, 103}, {131, 103}};
      short[][] gatePosTmp = new short[][]{{9, 10}, {211, 10}};
      this.upgrade_levels = new byte[2][];
      this.upgrade_animating = false;
      this.slide_deltas = new short[2];
      this.buying = false;
      this.slide_pos = new int[2];
      // The stack point is (104, 165).
      this.slide_target = new short[]{104, 165};
      this.workshop_item_index = 0;
      this.achv_image = null;
      this.achv_page = 0;
      // 21 entries, one per GameCanvas.achievements flag.
      this.achv_types = new byte[]{0, 1, 0, 2, 0, 0, 0, 1, 0, 0, 2, 1, 1, 0, 0, 0, 2, 3, 3, 3, 3};
      this.locked_world_tries = 0;
      this.world_ends = null;
      short[] upgPosTmp = new short[]{204, 54};
      this.level_completed = false;
      this.world_completed = false;
      short[] iconPosTmp = new short[]{34, 39};
      short[] footerPosTmp = new short[]{32, 230};
      this.gem_position = new short[]{104, 50};
      this.medal_to_open = -1;
      this.info_text = "";
      // 6815744 is 104 << 16, so the text starts 104 px below its base y of 41.
      this.info_text_offset = 6815744;
      // -1 makes render measure the text on its first frame.
      this.info_text_height = -1;
      this.chest_star_added = false;
      this.stats_counted = false;
   }

   /**
    * Loads the menu resources in a fixed order: strings and the arrow image if missing, the
    * button, HUD and item images with grayscale copies, the level table, and once per run the
    * fonts and sounds. It ends by copying the saved settings into the options of state 4. Each
    * advanceLoading call moves the loading screen one step. It runs from update on start-up and
    * again in state 27 after release.
    */
   private void load() {
      GameCanvas.advanceLoading();

      try {
         System.out.println("load menu");
         GameCanvas.midlet.initSoundPlayer();
         GameCanvas.advanceLoading();
         // Strings survive release, so only the first load reads them. The file name ends with the
         // chosen language code.
         if (GameCanvas.labels == null) {
            GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");
         }

         GameCanvas.advanceLoading();
         if (GameCanvas.optionArrowImage == null) {
            GameCanvas.optionArrowImage = Image.createImage("/arrow.png");
         }

         GameCanvas.advanceLoading();
         // Index 0 marks an earned medal on the level map, index 1 one not yet earned.
         this.ok_images = new Image[2];
         this.ok_images[0] = Image.createImage("/ok.png");
         this.ok_images[1] = Image.createImage("/ne_ok.png");
         GameCanvas.advanceLoading();
         GameCanvas.advanceLoading();
         GameCanvas.advanceLoading();
         GameCanvas.advanceLoading();
         // Ten slots, of which this loads 0, 2, 7, 8 and 9; release also clears 1, 3 and 4.
         this.ui_images = new Image[10];
         this.ui_images[0] = Image.createImage("/level_hud.png");
         this.ui_images[2] = Image.createImage("/chest_star.png");
         this.ui_images[7] = Image.createImage("/level_hud_coins.png");
         this.ui_images[8] = Image.createImage("/level_hud_key.png");
         this.ui_images[9] = Image.createImage("/litlle_gem.png");
         // Slots 0 to 4 hold the five totems and 5 to 13 the bonuses. workshop_item_index picks
         // both the image here and the level in upgrade_levels.
         this.workshop_equipment_images = new Image[14];
         this.workshop_equipment_images[0] = Image.createImage("/shop/totem_blue.png");
         this.workshop_equipment_images[4] = Image.createImage("/shop/totem_green.png");
         this.workshop_equipment_images[1] = Image.createImage("/shop/totem_orange.png");
         this.workshop_equipment_images[3] = Image.createImage("/shop/totem_red.png");
         this.workshop_equipment_images[2] = Image.createImage("/shop/totem_white.png");
         this.workshop_equipment_images[5] = Image.createImage("/shop/store_dynamit_bonus.png");
         this.workshop_equipment_images[6] = Image.createImage("/shop/store_coin_bonus.png");
         this.workshop_equipment_images[7] = Image.createImage("/shop/store_rainbow_bonus.png");
         this.workshop_equipment_images[8] = Image.createImage("/shop/store_lightning_bonus.png");
         this.workshop_equipment_images[9] = Image.createImage("/shop/store_spyglass_bonus.png");
         this.workshop_equipment_images[10] = Image.createImage("/shop/store_time_bonus.png");
         this.workshop_equipment_images[11] = Image.createImage("/shop/store_number_bonus.png");
         this.workshop_equipment_images[12] = Image.createImage("/shop/store_supertime_bonus.png");
         this.workshop_equipment_images[13] = Image.createImage("/shop/store_price_bonus.png");
         this.workshop_locked_equipment_images = new Image[14];

         // i is declared outside the try, so a failure leaves the slots from i on null while
         // loading goes on.
         int i = 0;
         try {
            // locked items are drawn as grayscale copies
            for(; i < this.workshop_locked_equipment_images.length; ++i) {
               int[] pixels = new int[this.workshop_equipment_images[i].getWidth() * this.workshop_equipment_images[i].getHeight()];
               this.workshop_equipment_images[i].getRGB(pixels, 0, this.workshop_equipment_images[i].getWidth(), 0, 0, this.workshop_equipment_images[i].getWidth(), this.workshop_equipment_images[i].getHeight());

               for(int p = 0; p < pixels.length; ++p) {
                  // Average of the red, green and blue bytes; for example 90, 120 and 150 give
                  // 120.
                  int gray = ((pixels[p] >> 16 & 255) + (pixels[p] >> 8 & 255) + (pixels[p] & 255)) / 3;
                  // Keeps only the alpha byte, then the gray value is written into all three
                  // colour bytes.
                  pixels[p] &= -16777216;
                  pixels[p] |= gray << 16;
                  pixels[p] |= gray << 8;
                  pixels[p] |= gray;
               }

               // true keeps the alpha of each pixel, so transparent parts stay transparent.
               this.workshop_locked_equipment_images[i] = Image.createRGBImage(pixels, this.workshop_equipment_images[i].getWidth(), this.workshop_equipment_images[i].getHeight(), true);
            }

            Thread.sleep(1000L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.star_images = new Image[2];
         this.star_images[0] = Image.createImage("/star_shop.png");
         this.star_images[1] = Image.createImage("/star_light.png");

         try {
            // Index 1 becomes a grayscale copy of the earned image, drawn for achievements not yet
            // earned.
            this.achv_image = new Image[2];
            this.achv_image[0] = Image.createImage("/achievements/earned.png");
            int[] pixels = new int[this.achv_image[0].getWidth() * this.achv_image[0].getHeight()];
            this.achv_image[0].getRGB(pixels, 0, this.achv_image[0].getWidth(), 0, 0, this.achv_image[0].getWidth(), this.achv_image[0].getHeight());

            for(int p = 0; p < pixels.length; ++p) {
               int gray = ((pixels[p] >> 16 & 255) + (pixels[p] >> 8 & 255) + (pixels[p] & 255)) / 3;
               pixels[p] &= -16777216;
               pixels[p] |= gray << 16;
               pixels[p] |= gray << 8;
               pixels[p] |= gray;
            }

            this.achv_image[1] = Image.createRGBImage(pixels, this.achv_image[0].getWidth(), this.achv_image[0].getHeight(), true);
            Thread.sleep(1000L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Every load opens the upgrade screen on the first item.
         this.workshop_item_index = 0;
         GameCanvas.advanceLoading();
         // release clears title_image, so this reloads it after each release.
         if (this.title_image == null) {
            this.title_image = Image.createImage("/eng_up.png");
         }

         this.doors_image_closed = Image.createImage("/doors/locked_3.png");
         this.doors_image_opened = Image.createImage("/doors/light_3.png");
         // The level table is read again on every load and overwrites chest_targets and
         // medal_thresholds in place.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/levels_new.bin"));

         byte levelCount = 0;
         Vector worldEnds = new Vector();

         try {
            // The loop has no end test. The EOFException at the end of the file is its only normal
            // exit, and the setup that follows runs inside that catch.
            while(true) {
               // a -1 marker closes the current world
               if (stream.readShort() != -1) {
                  // More than 40 records overflow chest_targets and medal_thresholds; the exception lands
                  // in the outer catch and skips the rest of the setup below.
                  chest_targets[levelCount] = stream.readShort();
                  // Each level record is a leading short, which is read and only compared with -1,
                  // then the chest target, a count byte, and that many threshold shorts.
                  byte thresholdCount = stream.readByte();
                  medal_thresholds[levelCount] = new Vector();

                  for(int t = 0; t < thresholdCount; ++t) {
                     short threshold = stream.readShort();
                     medal_thresholds[levelCount].addElement(new Short(threshold));
                  }

                  // levelCount counts levels over all worlds, so the world_ends entries are
                  // indexes into the whole table.
                  ++levelCount;
               } else {
                  // Stores the slot of the last level of the world just closed, so world_ends[w]
                  // is the final level of world w.
                  worldEnds.addElement(new Byte((byte)(levelCount - 1)));
               }
            }
         } catch (EOFException eof) {
            stream.close();
            // One entry per -1 marker read.
            this.world_ends = new byte[worldEnds.size()];

            for(int k = 0; k < worldEnds.size(); ++k) {
               this.world_ends[k] = ((Byte)worldEnds.elementAt(k)).byteValue();
            }

            // Built only when no saved states exist; chest_targets says which levels get -1.
            if (GameCanvas.chestStates == null) {
               GameCanvas.chestStates = new byte[chest_targets.length];

               for(int k = 0; k < chest_targets.length; ++k) {
                  if (chest_targets[k] == 0) {
                     GameCanvas.chestStates[k] = -1;
                  } else {
                     GameCanvas.chestStates[k] = 0;
                  }
               }
            }

            if (GameCanvas.medalOpen == null) {
               // GameCanvas.levelMedalCount and medalOpen are sized by the first level's medal count, as a new game
               // starts there.
               GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte)medal_thresholds[0].size()];

               for(int k = 0; k < GameCanvas.levelMedalCount; ++k) {
                  GameCanvas.medalOpen[k] = false;
               }
            }

            // Only on the first load does the map cursor start at the reached level; for example,
            // reachedLevel 1 and reachedWorld 3 give level index 11.
            if (mapRow == -1) {
               mapRow = GameCanvas.reachedWorld;
               mapCol = GameCanvas.reachedLevel;
               level_medal_count = GameCanvas.levelMedalCount;
               chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            }

            if (GameCanvas.achievements == null) {
               // 21 flags, matching the length of achv_types.
               GameCanvas.achievements = new boolean[21];

               for(int k = 0; k < 21; ++k) {
                  GameCanvas.achievements[k] = false;
               }
            }

            GameCanvas.advanceLoading();
         }
      } catch (Exception e) {
         // A failure here skips the rest of the image and level setup, but not the font, sound and
         // option steps below.
         e.printStackTrace();
      }

      // Option 0 of the settings state shows the current sound option.
      this.state_options[4][0][1] = GameCanvas.soundOption;
      GameCanvas.advanceLoading();

      // Fonts and sounds load once per run, marked by GameMidlet.soundsLoaded; later loads take
      // the else branch.
      try {
         if (!GameMidlet.soundsLoaded) {
            ResourceLoader.setPrefix("font");

            // Starts at 1 and reads the image and data ids as pairs from GameCanvas.fontResourceIds: entry
            // fontIndex * 2 is the image, the next one the data.
            for(int fontIndex = 1; fontIndex < GameCanvas.fontCount; ++fontIndex) {
               // Font 0 is not loaded by this loop, and every font gets the spacing and ascent of
               // entry 1.
               BitmapFont.getInstance(GameCanvas.fontCount).loadFont(fontIndex, ResourceLoader.loadImage(GameCanvas.fontResourceIds[fontIndex * 2]), ResourceLoader.loadResource(GameCanvas.fontResourceIds[fontIndex * 2 + 1]), GameCanvas.fontSpacings[1], GameCanvas.fontAscents[1]);
            }

            GameCanvas.advanceLoading();
            ResourceLoader.setPrefix("sound");
            // advanceLoading runs once every loadStep + 2 sounds. With 9 sounds, loadStep is 4:
            // the counter reaches 5 at the fifth sound and resets with a step at the sixth.
            byte loadStep = (byte)(1 + GameMidlet.soundCount / 3);
            byte loadedSinceStep = 0;

            for(int soundIndex = 0; soundIndex < GameMidlet.soundCount; ++soundIndex) {
               SoundPlayer.getInstance(null, 0, 0).addSound(ResourceLoader.loadResource(GameMidlet.soundIds[soundIndex]), 1);
               if (loadedSinceStep <= loadStep && soundIndex != GameMidlet.soundCount) {
                  ++loadedSinceStep;
               } else {
                  loadedSinceStep = 0;
                  GameCanvas.advanceLoading();
               }
            }

            GameMidlet.soundsLoaded = true;
            GameCanvas.advanceLoading();
         } else {
            // Four steps keep the loading screen moving when the fonts and sounds are already in
            // memory.
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
            GameCanvas.advanceLoading();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // These two options stay in step with the saved tips and difficulty flags.
      this.state_options[4][1][1] = GameCanvas.tipsDisabled ? (short)0 : (short)1;
      this.state_options[4][2][1] = GameCanvas.hardDifficulty ? (short)1 : (short)0;
      // Cleared so that update queues the menu music again after a reload.
      this.music_queued = false;
   }

   /**
    * Tiles the background over the 208x208 screen, then draws a border GameCanvas.borderWidth pixels wide on
    * all four sides.
    */
   static void drawBackground(Graphics g) {
      // y is declared outside the loops and reset after each column.
      short y = 0;

      // With a 64 px tile, x takes 0, 64, 128 and 192, and each column draws four rows, 16 images
      // in all. The last row and column run past 208 and are cut by the clip that render sets.
      for(short x = 0; x < 208; x += GameCanvas.backgroundImages[0].getWidth()) {
         for(; y < 208; y += GameCanvas.backgroundImages[0].getHeight()) {
            g.drawImage(GameCanvas.backgroundImages[0], x, y, 0);
         }

         y = 0;
      }

      // The top and bottom strips span the full width; the side strips fill only the height
      // between them.
      g.setColor(3346432);
      g.fillRect(0, 0, 208, GameCanvas.borderWidth);
      g.fillRect(0, 208 - GameCanvas.borderWidth, 208, GameCanvas.borderWidth);
      g.fillRect(0, GameCanvas.borderWidth, GameCanvas.borderWidth, 208 - 2 * GameCanvas.borderWidth);
      g.fillRect(208 - GameCanvas.borderWidth, GameCanvas.borderWidth, GameCanvas.borderWidth, 208 - 2 * GameCanvas.borderWidth);
      // Leaves the colour at 0, which the full-screen fillRect at the start of the next render
      // uses.
      g.setColor(0);
   }

   /**
    * Drops the menu images and sets state 27, so the next update reloads them through load. It
    * must run only after load, since it dereferences every image array. Strings, fonts, sounds and
    * the arrow image stay loaded.
    */
   private void release() {
      System.out.println("release menu");
      this.initialized_state = false;
      this.music_queued = false;
      this.title_image = null;
      this.ui_images[0] = null;
      this.ui_images[1] = null;
      this.ui_images[2] = null;
      this.ui_images[3] = null;
      this.ui_images[4] = null;
      this.ui_images[7] = null;
      this.ui_images[8] = null;
      this.ui_images[9] = null;
      this.ui_images = null;

      int i;
      for(i = 0; i < this.workshop_equipment_images.length; ++i) {
         this.workshop_equipment_images[i] = null;
      }

      this.workshop_equipment_images = null;

      for(i = 0; i < this.workshop_locked_equipment_images.length; ++i) {
         this.workshop_locked_equipment_images[i] = null;
      }

      this.workshop_locked_equipment_images = null;
      this.star_images[0] = null;
      this.star_images[1] = null;
      this.star_images = null;
      this.doors_image_closed = null;
      this.doors_image_opened = null;
      this.ok_images[0] = null;
      this.ok_images[1] = null;
      this.ok_images = null;

      for(i = 0; i < this.achv_image.length; ++i) {
         this.achv_image[i] = null;
      }

      this.achv_image = null;
      this.state_data = 27;

      try {
         // Asks the VM to collect the dropped images, then pauses half a second; a failure of
         // either is ignored.
         System.gc();
         Thread.sleep(500L);
      } catch (Exception e) {
      }

   }

   /**
    * Advances the current state by delta milliseconds: start-up loading, menu music, result
    * scoring, level and world progress, the flying upgrade star, the info scroll, and the reload
    * in state 27. It runs every frame, so its one-time work is guarded by flags such as
    * music_queued, stats_counted and medal_to_open.
    */
   final void update(long delta) {
      // hold_timer grows in every state and is reset only by the soft keys.
      this.hold_timer = (int)(this.hold_timer + delta);
      switch(this.state_data) {
      case 0:
         if (!this.transition_started) {
            this.initialized_state = false;
            // First call only: start the splash and come back on the next frame.
            GameCanvas.startSplash((byte)0);
            this.transition_started = true;
            return;
         }

         // -1 means no language chosen yet; 0 selects the first entry of languageCodes.
         if (GameCanvas.languageId == -1) {
            GameCanvas.languageId = 0;
         }

         try {
            // Drops the old strings and asks for collection before reading the new ones.
            GameCanvas.labels = null;
            System.gc();
            GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameCanvas.startLoading((byte)14);
         // After loading, the sound on/off choice of state 2 is shown.
         this.state_data = 2;
         this.load();
         GameCanvas.advanceLoading();
         this.initialized_state = true;
         return;
      // States 1 and 2 only wait for input.
      case 1:
         return;
      case 2:
         return;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 15:
      case 19:
      case 20:
      case 21:
      case 25:
         // With sound off, pending sounds are cleared every frame.
         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         // music_queued keeps the menu music to one queueing; load, release and a reverted sound
         // setting clear it.
         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      // The pause menus keep the sound queue cleared every frame.
      case 9:
      case 22:
         GameCanvas.clearPending();
         return;
      case 10: {
         // Each tip is shown once, marked in tipsShown, and only while no tip is visible.
         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[8]) {
            GameCanvas.showTip((short)49);
            GameCanvas.tipsShown[8] = true;
         }

         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[9]) {
            GameCanvas.showTip((short)50);
            GameCanvas.tipsShown[9] = true;
         }

         // Medals and result statistics change only when the result belongs to the furthest
         // reached level.
         boolean isCurrentLevel = mapCol == GameCanvas.reachedLevel && mapRow == GameCanvas.reachedWorld;
         // Column 2 and row 5 give index 21.
         byte levelIdx = (byte)((mapCol << 3) + mapRow);
         ((Short)medal_thresholds[levelIdx].elementAt(0)).shortValue();
         ((Short)medal_thresholds[levelIdx].elementAt(1)).shortValue();
         ((Short)medal_thresholds[levelIdx].elementAt(0)).shortValue();
         // Points are compared in thousands, e.g. lastScore 7000 and totalCrystals 5500 give 12.
         short totalThousands = (short)((GameCanvas.lastScore + GameCanvas.totalCrystals) / 1000);
         // With hard difficulty, targets are doubled, e.g. a chest target of 6 then needs 12.
         if (chest_state == 0 && totalThousands >= chest_targets[levelIdx] * (GameCanvas.hardDifficulty ? 2 : 1)) {
            // chest_state and the saved chestStates change together, so the test above passes only
            // once per chest.
            chest_state = 1;
            GameCanvas.chestStates[levelIdx] = 1;
            // collectedStars counts every star ever earned and selects unlocks; upgradePoints counts stars
            // not yet spent.
            ++GameCanvas.collectedStars;
            ++GameCanvas.upgradePoints;
            unlockUpgrade(GameCanvas.collectedStars);
            System.out.println("add star on chest");
            this.chest_star_added = true;
            int allStarred = 1;

            // Levels without a chest hold -1, so only chests still at 0 keep flag 18 unset.
            for(int k = 0; k < GameCanvas.chestStates.length; ++k) {
               if (GameCanvas.chestStates[k] == 0) allStarred = 0;
            }

            if (allStarred != 0) {
               GameCanvas.achievements[18] = true;
            }
         }

         if (isCurrentLevel) {
            // medal_to_open stays set after a pick, so this search runs at most once per result.
            if (this.medal_to_open == -1) {
               byte currentIdx = (byte)((mapCol << 3) + mapRow);

               // Searches from the highest medal down and stops at the first reached medal not yet
               // open, so one medal opens per result. With thresholds 5, 10 and 15 and 12000
               // points, medal 1 is picked and medal 0 stays closed for now.
               for(int medal = medal_thresholds[currentIdx].size() - 1; medal >= 0; --medal) {
                  short threshold = ((Short)medal_thresholds[currentIdx].elementAt(medal)).shortValue();
                  int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
                  // The threshold is doubled as a short before the * 1000, e.g. 7 with hard difficulty
                  // needs 14000 points.
                  if (GameCanvas.lastScore + GameCanvas.totalCrystals >= (short)(threshold * multiplier) * 1000 && !GameCanvas.medalOpen[medal]) {
                     System.out.println(new StringBuffer("turn on g_last_open_chest_medals ").append(medal).toString());
                     this.medal_to_open = (byte)medal;
                     break;
                  }
               }
            }

            // A result that opens no medal clears worldAchievementArmed, which state 17 needs for
            // flag 16.
            if (this.medal_to_open == -1) {
               GameCanvas.worldAchievementArmed = false;
            }

            // Counts results on the current level that open no medal; the seventh sets flag 3.
            if (this.medal_to_open == -1 && !GameCanvas.achievements[3] && !this.stats_counted) {
               ++GameField.resultsWithoutReward;
               this.stats_counted = true;
               if (GameField.resultsWithoutReward == 7) {
                  GameCanvas.achievements[3] = true;
               }
            }

            // Counts opened medals over all results; the 50th sets flag 12.
            if (this.medal_to_open != -1 && !GameCanvas.achievements[12] && !this.stats_counted) {
               ++GameCanvas.medalsOpened;
               this.stats_counted = true;
               if (GameCanvas.medalsOpened == 50) {
                  GameCanvas.achievements[12] = true;
               }
            }

            if (this.medal_to_open != -1) {
               // Runs every frame but writes the same value.
               GameCanvas.medalOpen[this.medal_to_open] = true;
            }
         }

         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      }
      case 11:
         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
         }

         // scrolling text restarts from the bottom once it has left the top
         if (this.info_text_offset >> 16 < -this.info_text_height) {
            // 9043968 is 138 << 16, so the text comes back 138 px below its base.
            this.info_text_offset = 9043968;
         }

         // Moves the text up by 1000 / 65536 px per millisecond, about 15 px a second.
         this.info_text_offset = (int)(this.info_text_offset - delta * 1000L);
         break;
      case 14:
         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      case 16:
         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[0]) {
            GameCanvas.showTip((short)41);
            GameCanvas.tipsShown[0] = true;
         }

         // world_completed comes from state 17 after row 7 of a column is finished.
         if (this.world_completed) {
            // Column 4 is the last. Finishing it ends the game and shows state 14.
            if (GameCanvas.reachedLevel == 4) {
               GameCanvas.reachedWorld = 7;

               try {
                  GameField.gemImage = Image.createImage("/gem.png");
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.state_data = 14;
               this.world_completed = false;
               GameCanvas.gameCompleted = true;
            } else {
               // Otherwise the next column opens at row 0, with a new medal array sized for that
               // level.
               mapRow = 0;
               GameCanvas.reachedWorld = 0;
               ++mapCol;
               ++GameCanvas.reachedLevel;
               GameCanvas.levelMedalCount = level_medal_count = (byte)medal_thresholds[(mapCol << 3) + mapRow].size();
               GameCanvas.medalOpen = new boolean[level_medal_count];

               for(int k = 0; k < GameCanvas.medalOpen.length; ++k) {
                  GameCanvas.medalOpen[k] = false;
               }

               chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
               // Progress changed, so saving is enabled.
               GameCanvas.setSaveEnabled(true);
               this.world_completed = false;
            }
         }

         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      case 17:
         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[1]) {
            GameCanvas.showTip((short)42);
            GameCanvas.tipsShown[1] = true;
         }

         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[2]) {
            GameCanvas.showTip((short)43);
            GameCanvas.tipsShown[2] = true;
         }

         if (this.level_completed) {
            // level_completed is set by state 10, or by continuing from state 7 with all medals
            // collected.
            this.level_completed = false;
            GameCanvas.allMedalsCollected = false;
            // Row 7 is the last level of a world; finishing it leads to the world-select screen
            // with world_completed set.
            if (GameCanvas.reachedWorld == 7) {
               this.world_completed = true;
               this.state_data = 16;
               // Finishing any world sets flag 13. Flag 16 also needs worldAchievementArmed, which
               // a result without a new medal clears, and the flag is armed again here.
               GameCanvas.achievements[13] = true;
               if (GameCanvas.worldAchievementArmed) {
                  GameCanvas.achievements[16] = true;
               }

               GameCanvas.worldAchievementArmed = true;
            } else {
               System.out.println("next level");
               // Moves both the cursor and the reached row on to the next level of the column,
               // with a new medal array.
               ++mapRow;
               ++GameCanvas.reachedWorld;
               GameCanvas.levelMedalCount = level_medal_count = (byte)medal_thresholds[(mapCol << 3) + mapRow].size();
               GameCanvas.medalOpen = new boolean[level_medal_count];

               for(int k = 0; k < GameCanvas.medalOpen.length; ++k) {
                  GameCanvas.medalOpen[k] = false;
               }

               chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
               GameCanvas.setSaveEnabled(true);
            }
         }

         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      case 18:
         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[6]) {
            GameCanvas.showTip((short)47);
            GameCanvas.tipsShown[6] = true;
         }

         if (!GameCanvas.tipVisible && !GameCanvas.tipsShown[10]) {
            GameCanvas.showTip((short)51);
            GameCanvas.tipsShown[10] = true;
         }

         if (this.upgrade_animating) {
            // flying star position is kept in 16.16 fixed point
            // slide_deltas holds a pixel distance, so the star moves 600 / 65536 of that distance per
            // millisecond and arrives in about 110 ms.
            this.slide_pos[0] = (int)(this.slide_pos[0] + this.slide_deltas[0] * delta * 600L);
            this.slide_pos[1] = (int)(this.slide_pos[1] + this.slide_deltas[1] * delta * 600L);
            // A purchase ends when the star rises above its spot's y; a refund ends when it drops
            // below slide_target's y.
            if (this.buying) {
               if (this.slide_pos[1] >> 16 < this.slot_positions[starIndex(this.upgrade_levels[0][this.workshop_item_index])][1]) {
                  this.upgrade_animating = false;
               }
            } else if (this.slide_pos[1] >> 16 > this.slide_target[1]) {
               this.upgrade_animating = false;
            }
         }

         if (GameCanvas.soundOption == 0) {
            GameCanvas.clearPending();
         }

         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      case 27:
         System.out.println("update menu state load menu");
         // Waits while screenState is 1, the value set when a round starts.
         if (GameCanvas.screenState == 1) {
            return;
         }

         // Reloads the menu after release.
         GameCanvas.startLoading((byte)15);
         this.load();
         GameCanvas.advanceLoading();
         // Coming back from a round (previousScreen 1) opens the upgrade screen when
         // shop_after_round is set, and the level map otherwise. A game that was paused returns to
         // the main menu instead.
         if (GameCanvas.previousScreen == 1) {
            if (shop_after_round) {
               this.loadUpgrades();
               this.state_data = 18;
               reopen_menu = false;
               // Option 1 of the upgrade screen gets label 233 here, and label 14 when the screen
               // is opened from the main menu.
               this.option_labels[18][1][0] = 233;
            } else {
               this.state_data = 17;
            }

            // bonusMode is cleared whenever the menu returns from the game screen.
            GameField.bonusMode = false;
            if (GameCanvas.gamePaused) {
               this.state_data = 3;
               GameCanvas.gamePaused = false;
            }
         } else {
            this.state_data = 3;
         }

         this.initialized_state = true;
         return;
      default:
         break;
      }

   }

   /**
    * Raises item caps when collectedStars reaches one of the listed totals; any other count
    * changes nothing. It acts on the exact count, so callers pass the count after each single
    * increment. For example, reaching 8 sets totemCaps[0] to 0, raises upgradeCaps[3] to 1 and
    * sets upgradeCaps[1] to 0. A cap of 0 or more shows the item's normal image on the upgrade
    * screen, and levels can be bought while an item is below its cap.
    */
   static void unlockUpgrade(short starCount) {
      switch(starCount) {
      case 1:
         GameCanvas.upgradeCaps[0] = 0;
         GameCanvas.upgradeCaps[6] = 0;
         return;
      case 2:
         GameCanvas.totemCaps[3] = 0;
         GameCanvas.upgradeCaps[2] = 0;
         return;
      case 3:
         GameCanvas.upgradeCaps[5] = 0;
         GameCanvas.upgradeCaps[3] = 0;
         GameCanvas.upgradeCaps[7] = 0;
         return;
      case 4:
         GameCanvas.totemCaps[4] = 0;
         return;
      case 6:
         GameCanvas.upgradeCaps[8] = 0;
         return;
      case 8:
         GameCanvas.totemCaps[0] = 0;
         GameCanvas.upgradeCaps[3] = 1;
         GameCanvas.upgradeCaps[1] = 0;
         return;
      case 11:
         GameCanvas.totemCaps[2] = 0;
         return;
      case 12:
         GameCanvas.totemCaps[1] = 0;
         return;
      case 13:
         GameCanvas.upgradeCaps[6] = 1;
         GameCanvas.upgradeCaps[4] = 0;
         return;
      case 14:
         GameCanvas.upgradeCaps[0] = 1;
         return;
      case 16:
         GameCanvas.totemCaps[3] = 1;
         GameCanvas.upgradeCaps[7] = 1;
         return;
      case 18:
         GameCanvas.upgradeCaps[5] = 1;
         return;
      case 20:
         GameCanvas.totemCaps[1] = 1;
         GameCanvas.upgradeCaps[1] = 1;
         return;
      case 22:
         GameCanvas.upgradeCaps[2] = 1;
         return;
      case 24:
         GameCanvas.totemCaps[4] = 1;
         return;
      case 25:
         GameCanvas.upgradeCaps[6] = 2;
         return;
      case 26:
         GameCanvas.totemCaps[2] = 1;
         return;
      case 27:
         GameCanvas.upgradeCaps[0] = 2;
         return;
      case 29:
         GameCanvas.upgradeCaps[4] = 1;
         return;
      case 31:
         GameCanvas.upgradeCaps[3] = 2;
         return;
      case 32:
         GameCanvas.totemCaps[3] = 2;
         return;
      case 34:
         GameCanvas.totemCaps[0] = 1;
         return;
      case 35:
         GameCanvas.upgradeCaps[8] = 1;
         return;
      case 37:
         GameCanvas.totemCaps[1] = 2;
         return;
      case 39:
         GameCanvas.upgradeCaps[2] = 2;
         return;
      case 41:
         GameCanvas.upgradeCaps[5] = 2;
         return;
      case 43:
         GameCanvas.totemCaps[4] = 2;
         return;
      case 45:
         GameCanvas.upgradeCaps[7] = 2;
         return;
      case 47:
         GameCanvas.totemCaps[2] = 2;
         return;
      case 49:
         GameCanvas.upgradeCaps[8] = 2;
         return;
      case 51:
         GameCanvas.upgradeCaps[6] = 3;
         return;
      case 53:
         GameCanvas.totemCaps[0] = 2;
         return;
      case 55:
         GameCanvas.upgradeCaps[4] = 2;
         return;
      case 57:
         GameCanvas.totemCaps[4] = 3;
         return;
      case 59:
         GameCanvas.upgradeCaps[2] = 3;
         return;
      case 60:
         GameCanvas.upgradeCaps[7] = 3;
         return;
      case 62:
         GameCanvas.upgradeCaps[8] = 3;
         GameCanvas.totemCaps[2] = 3;
         return;
      case 66:
         GameCanvas.upgradeCaps[1] = 2;
         return;
      case 68:
         GameCanvas.upgradeCaps[4] = 3;
         GameCanvas.totemCaps[1] = 3;
         return;
      case 72:
         GameCanvas.totemCaps[3] = 3;
         return;
      case 75:
         GameCanvas.upgradeCaps[5] = 3;
         return;
      case 76:
         GameCanvas.upgradeCaps[3] = 3;
         return;
      case 78:
         GameCanvas.upgradeCaps[1] = 3;
         return;
      case 81:
         GameCanvas.upgradeCaps[0] = 3;
         return;
      case 83:
         GameCanvas.totemCaps[0] = 3;
         break;
      default:
         break;
      }
   }

   /**
    * Writes the workshop levels back: totems fill the first slots of upgrade_levels[0] and bonuses
    * the rest, in the same order loadUpgrades used.
    */
   private void saveUpgrades() {
      byte slot = 0;

      int i;
      for(i = 0; i < GameCanvas.totemLevels.length; ++i) {
         GameCanvas.totemLevels[i] = this.upgrade_levels[0][slot];
         ++slot;
      }

      for(i = 0; i < GameCanvas.upgradeLevels.length; ++i) {
         GameCanvas.upgradeLevels[i] = this.upgrade_levels[0][slot];
         ++slot;
      }

      // Enables saving once the levels are written.
      GameCanvas.setSaveEnabled(true);
   }

   /**
    * Copies levels into row 0 and caps into row 1 of upgrade_levels, totems first and bonuses
    * after, the order that saveUpgrades writes back. It is called each time the upgrade screen
    * opens and after the cheat key.
    */
   private void loadUpgrades() {
      this.upgrade_levels[0] = new byte[GameCanvas.totemLevels.length + GameCanvas.upgradeLevels.length];
      this.upgrade_levels[1] = new byte[GameCanvas.totemLevels.length + GameCanvas.upgradeLevels.length];
      byte slot = 0;

      int i;
      for(i = 0; i < GameCanvas.totemLevels.length; ++i) {
         this.upgrade_levels[0][slot] = GameCanvas.totemLevels[i];
         this.upgrade_levels[1][slot] = GameCanvas.totemCaps[i];
         ++slot;
      }

      for(i = 0; i < GameCanvas.upgradeLevels.length; ++i) {
         this.upgrade_levels[0][slot] = GameCanvas.upgradeLevels[i];
         this.upgrade_levels[1][slot] = GameCanvas.upgradeCaps[i];
         ++slot;
      }

   }

   /**
    * Starts a round on the furthest reached level. It moves the cursor there, refreshes the medal
    * count and chest state, creates medalOpen if none exists, and resets the round score. Its
    * callers then switch to the game screen and release the menu.
    */
   private static void enterLevel() {
      mapRow = GameCanvas.reachedWorld;
      // mapCol is assigned inside the index expression; reachedLevel 2 and reachedWorld 5 give
      // index 21.
      short levelIdx = (short)(((mapCol = GameCanvas.reachedLevel) << 3) + mapRow);
      level_medal_count = (byte)medal_thresholds[levelIdx].size();
      chest_state = GameCanvas.chestStates[levelIdx];
      short chestTarget = chest_targets[levelIdx];
      int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
      if ((short)(chestTarget * multiplier) == 0) {
         for(int i = 0; i < 2; ++i) {
            ((Short)medal_thresholds[levelIdx].elementAt(i)).shortValue();
         }
      }

      if (GameCanvas.medalOpen == null) {
         System.out.println("first update g_last_open_chest_medals");
         GameCanvas.medalOpen = new boolean[medal_thresholds[levelIdx].size()];

         for(int i = 0; i < GameCanvas.medalOpen.length; ++i) {
            GameCanvas.medalOpen[i] = false;
         }
      }

      GameCanvas.newRound = true;
      GameCanvas.lastScore = 0;
   }

   /**
    * True when any item differs between the two rows of upgrade_levels.
    */
   private boolean hasItemBelowCap() {
      for(int i = 0; i < this.upgrade_levels[0].length; ++i) {
         if (this.upgrade_levels[0][i] != this.upgrade_levels[1][i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Maps item levels 0..3 to star positions 0, 1, 3 and 5 in slot_positions; any other level gives
    * -1, which means no star.
    */
   private static byte starIndex(byte level) {
      int index = -1;
      switch(level) {
      case 0:
         index = 0;
         break;
      case 1:
         index = 1;
         break;
      case 2:
         index = 3;
         break;
      case 3:
         index = 5;
         break;
      default:
         break;
      }

      return (byte)index;
   }

   /**
    * Draws the screen of state_data on the 208x208 area, then the options of that state, then
    * confirms a soft key choice held for more than 500 ms. Nothing is drawn until
    * initialized_state is set.
    */
   final void render(Graphics g) {
      if (!this.initialized_state) {
         return;
      }

      g.setClip(0, 0, 208, 208);
      // Fills with the current colour, which drawBackground and drawButton leave at 0.
      g.fillRect(0, 0, 208, 208);
      // Every case leaves through break screen to the option drawing, except state 25 and a failed
      // state 14, which fall to the text after the switch.
      screen: {
         switch(this.state_data) {
         case 1:
            drawBackground(g);
            break screen;
         case 2:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 18, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 3:
            drawBackground(g);
            g.drawImage(this.title_image, 104, GameCanvas.borderWidth, 17);
            break screen;
         case 4:
            drawBackground(g);
            // Labels beside the three cycled options of this state.
            drawLocalizedText(g, 22, 42, 36, 1, true, 166, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 22, 76, 34, 1, true, 166, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 22, 107, 158, 1, true, 57, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 5: {
            drawBackground(g);
            int page = 1;
            // The option value 0..6 picks texts 57..63 and page 1..7.
            switch(this.state_options[this.state_data][0][1]) {
            case 0:
               drawLocalizedText(g, 104, 53, 57, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               break;
            case 1:
               drawLocalizedText(g, 104, 53, 58, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 2;
               break;
            case 2:
               drawLocalizedText(g, 104, 53, 59, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 3;
               break;
            case 3:
               drawLocalizedText(g, 104, 53, 60, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 4;
               break;
            case 4:
               drawLocalizedText(g, 104, 53, 61, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 5;
               break;
            case 5:
               drawLocalizedText(g, 104, 53, 62, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 6;
               break;
            case 6:
               drawLocalizedText(g, 104, 53, 63, 0, true, 198, BitmapFont.instance.getAscent() / 3);
               page = 7;
               break;
            default:
               break;
            }

            try {
               g.setClip(0, 0, 208, 208);
               // A failure while drawing the page counter is ignored.
               BitmapFont.instance.drawText(g, 0, new StringBuffer().append(page).append("/ 7").toString(), 59, 189, 0);
            } catch (Exception e) {
            }
            break screen;
         }
         case 6:
            drawBackground(g);
            // restart_pending switches this confirmation to the restart question.
            if (restart_pending) {
               drawLocalizedText(g, 104, 20, 69, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
               break screen;
            }

            drawLocalizedText(g, 104, 20, GameCanvas.gamePaused ? 74 : 13, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 7:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 76, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 8:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 17, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 9:
         case 22:
            drawBackground(g);
            drawLocalizedText(g, 104, 11, 31, 0, false, 208, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 10: {
            drawBackground(g);
            short levelIdx = (short)((mapCol << 3) + mapRow);
            // shown equals i, so the first three thresholds go in the left column at y 20, 31 and
            // 42, and the rest in a right column starting again at y 20.
            byte shown = 0;

            for(int i = 0; i < level_medal_count; ++i) {
               // 1 means the medal counts as earned: the level is before the cursor, or it is the
               // cursor level with this slot taken, or gameCompleted is set.
               int reached = mapCol >= GameCanvas.reachedLevel && (mapCol != GameCanvas.reachedLevel || mapRow >= GameCanvas.reachedWorld) && (mapCol != GameCanvas.reachedLevel || mapRow != GameCanvas.reachedWorld || !GameCanvas.medalOpen[i]) && !GameCanvas.gameCompleted ? 0 : 1;
               if (shown < 3) {
                  // Threshold in thousands times the difficulty factor, followed by "000"; 7 on
                  // hard prints 14000.
                  drawWrappedText(g, 58, 20 + i * 11, new StringBuffer().append(((Short)medal_thresholds[levelIdx].elementAt(i)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 1, false, 0, 0);
                  g.drawImage(reached != 0 ? GameField.okImages[0] : GameField.okImages[1], 86, 20 + i * 11 - (BitmapFont.instance.getAscent() >> 1), 6);
               } else {
                  drawWrappedText(g, 118, 20 + 11 * (i - 3), new StringBuffer().append(((Short)medal_thresholds[levelIdx].elementAt(i)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 1, false, 0, 0);
                  g.drawImage(reached != 0 ? GameField.okImages[0] : GameField.okImages[1], 146, 20 + 11 * (i - 3) - (BitmapFont.instance.getAscent() >> 1), 6);
               }

               ++shown;
            }

            // Nothing is drawn for a level without a chest, or for a chest earned by an earlier
            // result. Otherwise the target and the empty half show, with the filled half drawn
            // over it when this result earned the chest.
            if (GameCanvas.chestStates[levelIdx] != -1) {
               if (GameCanvas.chestStates[levelIdx] != 1 || this.chest_star_added) {
                  drawWrappedText(g, 110, 50 + (BitmapFont.instance.getAscent() >> 1), new StringBuffer().append(chest_targets[levelIdx] * (GameCanvas.hardDifficulty ? 2 : 1)).append("000").toString(), 2, false, 0, 0);
                  // The left half of GameField.chestStar is the empty look, the right half the
                  // filled one.
                  g.drawRegion(GameField.chestStar, 0, 0, GameField.chestStar.getWidth() >> 1, GameField.chestStar.getHeight(), 0, 125, 50, 3);
               }

               if (GameCanvas.chestStates[levelIdx] == 1 && this.chest_star_added) {
                  g.drawRegion(GameField.chestStar, GameField.chestStar.getWidth() >> 1, 0, GameField.chestStar.getWidth() >> 1, GameField.chestStar.getHeight(), 0, 125, 50, 3);
               }
            }

            // Rows for the last score, the crystals and their sum: labels at the left border,
            // numbers at the right border.
            drawLocalizedText(g, GameCanvas.borderWidth + 2, 72, 88, 1, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, GameCanvas.borderWidth + 2, 81, 89, 1, true, 104, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 208 - GameCanvas.borderWidth - 2, 72, String.valueOf(GameCanvas.lastScore), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 208 - GameCanvas.borderWidth - 2, 81 + BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totalCrystals), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, GameCanvas.borderWidth + 2, 100, 91, 1, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 208 - GameCanvas.borderWidth - 2, 100, String.valueOf(GameCanvas.lastScore + GameCanvas.totalCrystals), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            break screen;
         }
         case 11:
            drawBackground(g);

            try {
               // The text is looked up every frame; a failed lookup draws a single space.
               this.info_text = ResourceLoader.lookupString(234, GameCanvas.labels);
               if (this.info_text_height == -1) {
                  // Measured once as the wrapped line count times 1.5 ascent; for example, 20
                  // lines with ascent 10 give 300.
                  this.info_text_height = (short)(BitmapFont.instance.wrapText(0, this.info_text, 198).size() * (BitmapFont.instance.getAscent() + (BitmapFont.instance.getAscent() >> 1)));
               }
            } catch (Exception e) {
               this.info_text = " ";
            }

            // Clips to the 174 px band below the top border while the text scrolls.
            g.setClip(0, GameCanvas.borderWidth, 208, 174);
            drawWrappedText(g, 104, 41 + (this.info_text_offset >> 16), this.info_text, 0, true, 198, BitmapFont.instance.getAscent() / 3);
            g.setClip(0, 0, 208, 208);
            break screen;
         case 13:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 80, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 14:
            try {
               drawBackground(g);
               // GameField.gemImage is loaded by update of state 16 when the game is completed.
               g.drawImage(GameField.gemImage, this.gem_position[0], this.gem_position[1], 3);
               drawLocalizedText(g, 104, 15, 160, 0, false, 208, BitmapFont.instance.getAscent());
               drawLocalizedText(g, 10, 108 + 2 * BitmapFont.instance.getAscent(), 91, 1, true, 104, BitmapFont.instance.getAscent() >> 1);
               BitmapFont.instance.drawText(g, 0, String.valueOf(GameCanvas.totalScore), 198, 108 + 2 * BitmapFont.instance.getAscent(), 2);
               drawLocalizedText(g, 10, 108 + 4 * BitmapFont.instance.getAscent(), 90, 1, true, 104, BitmapFont.instance.getAscent() >> 1);
               // The second row shows 500000 points per collected star.
               BitmapFont.instance.drawText(g, 0, String.valueOf(500000 * GameCanvas.collectedStars), 198, 108 + 4 * BitmapFont.instance.getAscent(), 2);
               drawLocalizedText(g, 10, 108 + 6 * BitmapFont.instance.getAscent(), 238, 1, true, 104, BitmapFont.instance.getAscent() >> 1);
               BitmapFont.instance.drawText(g, 0, "30000000", 198, 108 + 6 * BitmapFont.instance.getAscent() + 3, 2);
               g.setClip(0, 0, 208, 208);
               break screen;
            } catch (Exception e) {
               e.printStackTrace();
               break;
            }
         case 15:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 82, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 16:
            drawBackground(g);

            try {
               // The title is label 204 followed by the column number counted from 1; mapCol 0
               // shows 1.
               drawWrappedText(g, 104, world_title_y, new StringBuffer().append(ResourceLoader.lookupString(204, GameCanvas.labels)).append(" ").append(mapCol + 1).toString(), 0, true, 208, BitmapFont.instance.getAscent() >> 1);
            } catch (Exception e) {
            }

            // Columns up to the reached one show the opened doors.
            if (mapCol <= GameCanvas.reachedLevel) {
               g.drawImage(this.doors_image_opened, 104, 104, 3);
            } else {
               g.drawImage(this.doors_image_closed, 104, 104, 3);
            }

            // Both arrows sit 4 px outside the closed-door image; the right one is mirrored.
            g.drawImage(GameCanvas.optionArrowImage, 104 - (this.doors_image_closed.getWidth() >> 1) - 4, 104, 10);
            g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 2, 104 + (this.doors_image_closed.getWidth() >> 1) + 4, 104, 6);
            break screen;
         case 17:
            try {
               drawBackground(g);
               g.drawImage(this.ui_images[0], 0, 0, 0);
               byte shown = 0;

               for(int i = 0; i < level_medal_count; ++i) {
                  int target = ((Short)medal_thresholds[(mapCol << 3) + mapRow].elementAt(i)).shortValue() * (GameCanvas.hardDifficulty ? 2 : 1);
                  int reached = mapCol >= GameCanvas.reachedLevel && (mapCol != GameCanvas.reachedLevel || mapRow >= GameCanvas.reachedWorld) && (mapCol != GameCanvas.reachedLevel || mapRow != GameCanvas.reachedWorld || !GameCanvas.medalOpen[i]) && !GameCanvas.gameCompleted ? 0 : 1;
                  if (shown < 3) {
                     // Rows are 16 px apart here, three per column.
                     drawWrappedText(g, 23, 35 + (i << 4), new StringBuffer().append(target).append("000").toString(), 1, false, 0, BitmapFont.instance.getAscent());
                     g.drawImage(reached != 0 ? this.ok_images[0] : this.ok_images[1], 55, 35 + (i << 4) - (BitmapFont.instance.getAscent() >> 1), 6);
                  } else {
                     drawWrappedText(g, 73, 35 + 16 * (i - 3), new StringBuffer().append(target).append("000").toString(), 1, false, 0, BitmapFont.instance.getAscent());
                     g.drawImage(reached != 0 ? this.ok_images[0] : this.ok_images[1], 105, 35 + 16 * (i - 3) - (BitmapFont.instance.getAscent() >> 1), 6);
                  }

                  ++shown;
               }

               int chestTarget = chest_targets[(mapCol << 3) + mapRow] * (GameCanvas.hardDifficulty ? 2 : 1);
               byte chestState;
               // The left half of ui_images[2] is the empty chest star; the right half is drawn
               // over it once the chest is earned.
               if ((chestState = GameCanvas.chestStates[(mapCol << 3) + mapRow]) != -1) {
                  drawWrappedText(g, 104, 75, new StringBuffer().append(chestTarget).append(" 000").toString(), 0, false, 0, 0);
                  g.drawRegion(this.ui_images[2], 0, 0, this.ui_images[2].getWidth() >> 1, this.ui_images[2].getHeight(), 0, 156, 60, 17);
                  if (chestState == 1) {
                     g.drawRegion(this.ui_images[2], this.ui_images[2].getWidth() >> 1, 0, this.ui_images[2].getWidth() >> 1, this.ui_images[2].getHeight(), 0, 156, 60, 17);
                  }
               }

               // On the furthest column, one coin is drawn per passed row, and the key image while
               // reachedWorld is below 8. Earlier columns show all eight coins.
               if (mapCol == GameCanvas.reachedLevel && !GameCanvas.gameCompleted) {
                  for(int i = 0; i < GameCanvas.reachedWorld; ++i) {
                     g.drawImage(this.ui_images[7], 2 + i * 3 + i * this.ui_images[7].getWidth(), 3, 20);
                  }

                  if (GameCanvas.reachedWorld < 8) {
                     g.drawImage(this.ui_images[8], 180, 8, 3);
                  }
               } else if (mapCol < GameCanvas.reachedLevel) {
                  for(int i = 0; i < 8; ++i) {
                     g.drawImage(this.ui_images[7], 2 + i * this.ui_images[7].getWidth(), 0, 20);
                  }
               }

               g.drawImage(GameCanvas.optionArrowImage, 6, 32, 0);
               g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 2, 125, 32, 0);
               break screen;
            } catch (Exception e) {
               e.printStackTrace();
               break screen;
            }
         case 18:
            try {
               drawBackground(g);
               // A negative cap shows the grayscale copy of the item.
               if (this.upgrade_levels[1][this.workshop_item_index] >= 0) {
                  g.drawImage(this.workshop_equipment_images[this.workshop_item_index], 104, 85, 33);
               } else {
                  g.drawImage(this.workshop_locked_equipment_images[this.workshop_item_index], 104, 85, 33);
               }

               g.drawImage(GameCanvas.optionArrowImage, 52, 70, 24);
               g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 2, 156, 70, 20);
               // During a purchase the level is already raised, so the spots just bought keep
               // their light star until the flying star lands. For example, level 1 with cap 3
               // draws filled spots 0 and 1 and light spots 2 to 5.
               int shownLevel = this.upgrade_animating && this.buying ? this.upgrade_levels[0][this.workshop_item_index] : this.upgrade_levels[0][this.workshop_item_index] + 1;

               // stars still available for this item
               for(int i = (short)starIndex((byte)((short)shownLevel - 1)) + 1; i <= starIndex(this.upgrade_levels[1][this.workshop_item_index]); ++i) {
                  g.drawImage(this.star_images[1], this.slot_positions[i][0], this.slot_positions[i][1], 3);
               }

               // A refund has already lowered the level, so the filled spots follow it at once.
               short lastStar = starIndex((byte)(this.upgrade_animating && this.buying ? this.upgrade_levels[0][this.workshop_item_index] - 1 : this.upgrade_levels[0][this.workshop_item_index]));

               for(int i = 0; i <= lastStar; ++i) {
                  g.drawImage(this.star_images[0], this.slot_positions[i][0], this.slot_positions[i][1], 3);
                  g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 7, this.slot_positions[i][0], this.slot_positions[i][1] + this.star_images[0].getHeight(), 3);
               }

               // The title is text 219 + item for an item with no level bought, and 168 + item
               // otherwise.
               drawLocalizedText(g, 104, 20, this.workshop_item_index + (lastStar == -1 ? 219 : 168), 0, true, 208 - 2 * GameCanvas.borderWidth - 2, BitmapFont.instance.getAscent() >> 1);
               // Start y of the spare-star stack, shifted to 16.16 fixed point.
               int stackY = 204 - this.star_images[0].getHeight() - GameCanvas.borderWidth << 16;
               // There are (points + 2) / 3 rows of three, and together they spread over 2 px. For
               // example, 7 points make 3 rows, each stepped by 131072 / 3, about two thirds of a
               // pixel.
               int stackStep = 131072 / (GameCanvas.upgradePoints > 0 ? (GameCanvas.upgradePoints + 2) / 3 : 1);
               // During a refund the returned star is already counted, so one star fewer is drawn
               // until it lands.
               short starsLeft = (short)(this.upgrade_animating && !this.buying ? GameCanvas.upgradePoints - 1 : GameCanvas.upgradePoints);
               boolean firstRow = true;

               for(int row = 0; row < starsLeft; row += 3) {
                  stackY += stackStep;

                  for(int col = 0; col < 3 && row + col < starsLeft; ++col) {
                     g.drawImage(this.star_images[0], 87 + col * 10, (stackY >> 16) - 30, 20);
                     if (firstRow) {
                        // The arrow is drawn only above the first row.
                        g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 5, 104, (stackY >> 16) - 35, 33);
                     }
                  }

                  firstRow = false;
               }

               if (this.upgrade_animating) {
                  g.drawImage(this.star_images[0], this.slide_pos[0] >> 16, this.slide_pos[1] >> 16, 3);
               }
               break screen;
            } catch (Exception e) {
               e.printStackTrace();
               break screen;
            }
         case 19:
            drawBackground(g);
            // Achievements not yet earned show the grayscale copy.
            g.drawImage(this.achv_image[GameCanvas.achievements[this.achv_page] ? 0 : 1], 104, 49, 17);
            drawLocalizedText(g, 104, 99, 182 + this.achv_page, 0, false, 0, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 104, 115, GameCanvas.achievements[this.achv_page] ? 113 + this.achv_page : 92 + this.achv_page, 0, true, 208 - 2 * GameCanvas.borderWidth - 2, BitmapFont.instance.getAscent() >> 1);
            // Page 19 is skipped, so pages 0..18 show 1..19 and page 20 shows 20/20.
            BitmapFont.instance.drawText(g, 0, new StringBuffer().append(this.achv_page > 18 ? this.achv_page : this.achv_page + 1).append("/20").toString(), 59, 189, 0);
            g.drawImage(GameCanvas.optionArrowImage, 104 - (this.achv_image[0].getWidth() >> 1) - 10, 59, 24);
            g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 2, 104 + (this.achv_image[0].getWidth() >> 1) + 10, 59, 0);
            break screen;
         case 20:
            drawBackground(g);
            // Statistics rows, each with its label on the left and its value at the right border,
            // stepped by multiples of the font ascent.
            drawLocalizedText(g, 12, 27, 91, 1, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27, String.valueOf(GameCanvas.totalScore), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 2 * BitmapFont.instance.getAscent(), 134, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 3 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totalCrystals), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 5 * BitmapFont.instance.getAscent(), 135, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 6 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.specialsUsed), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 9 * BitmapFont.instance.getAscent(), 138, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 10 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.bestCombo), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 12 * BitmapFont.instance.getAscent(), 139, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 13 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totalMatches), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 15 * BitmapFont.instance.getAscent(), 140, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 16 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.totemHits), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            drawLocalizedText(g, 12, 27 + 18 * BitmapFont.instance.getAscent(), 141, 1, true, 138, BitmapFont.instance.getAscent() >> 1);
            drawWrappedText(g, 202 - GameCanvas.borderWidth, 27 + 19 * BitmapFont.instance.getAscent(), String.valueOf(GameCanvas.bestScore), 2, false, 208, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 21:
            drawBackground(g);
            break screen;
         case 23:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 156, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 24:
            drawBackground(g);
            drawLocalizedText(g, 104, 20, 152, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
            break screen;
         case 25:
            break;
         default:
            break screen;
         }

         // state 25, and state 14 when its screen failed to draw
         drawBackground(g);
         drawLocalizedText(g, 104, 20, GameCanvas.hardDifficulty ? 237 : 236, 0, true, 166, BitmapFont.instance.getAscent() >> 1);
      }

      // Options of the current state, drawn on every screen including the fallback text.
      int optionCount = this.state_options[this.state_data].length;

      // A failure stops the remaining options for this frame.
      try {
         for(int i = 0; i < optionCount; ++i) {
            // Type 0 is a full-width button. Other types get arrows at both ends, and all but
            // types 3 and 4 also get a button inset 3 px on each side.
            if (this.state_options[this.state_data][i][0] == 0) {
               // The label is option_labels[state][option][value], so a button with value 0 shows
               // the first id of its row.
               drawButton(g, this.state_options[this.state_data][i][3], this.state_options[this.state_data][i][4], this.state_options[this.state_data][i][5], this.selected_option == i, ResourceLoader.lookupString(this.option_labels[this.state_data][i][this.state_options[this.state_data][i][1]], GameCanvas.labels));
            } else {
               short x = this.state_options[this.state_data][i][3];
               short y = this.state_options[this.state_data][i][4];
               short width = this.state_options[this.state_data][i][5];
               boolean selected = this.selected_option == i;
               String label = ResourceLoader.lookupString(this.option_labels[this.state_data][i][this.state_options[this.state_data][i][1]], GameCanvas.labels);
               short type = this.state_options[this.state_data][i][0];
               if (type != 3 && type != 4) {
                  drawButton(g, x + 3, y, width - 6, selected, label);
               }

               g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 0, x, y + (GameCanvas.buttonHeight >> 1), 10);
               g.drawRegion(GameCanvas.optionArrowImage, 0, 0, GameCanvas.optionArrowImage.getWidth(), GameCanvas.optionArrowImage.getHeight(), 2, x + width, y + (GameCanvas.buttonHeight >> 1), 6);
            }
         }
      } catch (Exception e) {
      }

      // a soft key press confirms its option after a short delay
      if (this.action_pending && this.hold_active && this.hold_timer > 500) {
         // 8 is Canvas.FIRE, so this runs the FIRE path of handleInput for the option the soft key
         // chose. handleInput clears both flags first, so this fires once per press.
         this.handleInput(0, 8);
      }

   }

   /**
    * Draws text at x, y with the font's anchor value, split to width when wrap is set. Each line
    * sits ascent + lineSpacing below the previous one, and if wrapping fails nothing is drawn.
    */
   static void drawWrappedText(Graphics g, int x, int y, String text, int anchor, boolean wrap, int width, int lineSpacing) {
      Vector lines = new Vector();

      try {
         if (wrap) {
            lines = BitmapFont.instance.wrapText(0, text, width);
         } else {
            lines.addElement(text);
         }
      } catch (Exception e) {
      }

      int offset = 0;

      for(int i = 0; i < lines.size(); ++i) {
         BitmapFont.instance.drawText(g, 0, (String)lines.elementAt(i), x, y + offset, anchor);
         // Ascent 10 and spacing 5 put the lines at y, y + 15 and y + 30.
         offset += BitmapFont.instance.getAscent() + lineSpacing;
      }

   }

   /**
    * Looks up a string by id in GameCanvas.labels, then draws it as drawWrappedText does.
    */
   static void drawLocalizedText(Graphics g, int x, int y, int textId, int anchor, boolean wrap, int width, int lineSpacing) {
      Vector lines = new Vector();

      // A failed lookup or wrap leaves lines empty and draws nothing.
      try {
         if (wrap) {
            lines = BitmapFont.instance.wrapText(0, ResourceLoader.lookupString(textId, GameCanvas.labels), width);
         } else {
            lines.addElement(ResourceLoader.lookupString(textId, GameCanvas.labels));
         }
      } catch (Exception e) {
      }

      int offset = 0;

      for(int i = 0; i < lines.size(); ++i) {
         BitmapFont.instance.drawText(g, 0, (String)lines.elementAt(i), x, y + offset, anchor);
         offset += BitmapFont.instance.getAscent() + lineSpacing;
      }

   }

   /**
    * Tiles the button from GameCanvas.buttonImage, one buttonWidth-wide piece at a time, and ends with a
    * right-anchored end cap; the top half of the image is the selected look, the lower half the
    * normal look.
    */
   private static void drawButton(Graphics g, int x, int y, int width, boolean selected, String label) {
      // With width 86 and buttonWidth 20, tiles start at x, x+20, x+40 and x+60, because x+80 is
      // not below x+66; the end cap then ends at x+86.
      for(int tileX = x; tileX < x + width - GameCanvas.buttonWidth; tileX += GameCanvas.buttonWidth) {
         g.drawRegion(GameCanvas.buttonImage, 0, selected ? 0 : GameCanvas.buttonHeight, GameCanvas.buttonWidth, GameCanvas.buttonHeight, 0, tileX, y, 0);
      }

      // Anchor 24 is TOP | RIGHT, so the cap's right edge sits at x + width.
      g.drawRegion(GameCanvas.buttonImage, 0, selected ? 0 : GameCanvas.buttonHeight, GameCanvas.buttonWidth, GameCanvas.buttonHeight, 0, x + width, y, 24);
      // The label is centred on the button and lowered by half the ascent.
      BitmapFont.instance.drawText(g, 0, label, x + width / 2, y + GameCanvas.buttonHeight / 2 + (BitmapFont.instance.getAscent() >> 1), 0);
      g.setColor(0);
   }

   /**
    * Moves to the next option with wrapping: with 5 options, option 4 goes to 0.
    */
   private void nav_selectNext() {
      int count = this.state_options[this.state_data].length;
      if (this.selected_option + 1 < count) {
         ++this.selected_option;
      } else {
         this.selected_option = 0;
      }
   }

   /**
    * Moves to the previous option, wrapping from 0 to the last one.
    */
   private void nav_selectPrev() {
      int count = this.state_options[this.state_data].length;
      if (this.selected_option - 1 >= 0) {
         --this.selected_option;
      } else {
         this.selected_option = (byte)(count - 1);
      }
   }

   /**
    * Steps the selected option's value, wrapping within its value count: with 7 values, 6 forward
    * gives 0 and 0 backwards gives 6. It then applies the sound option and the tips flag held in
    * the options of state 4, whichever state is shown.
    */
   private void nav_cycleValue(boolean backwards) {
      if (backwards) {
         this.state_options[this.state_data][this.selected_option][1] = (short)(this.state_options[this.state_data][this.selected_option][1] - 1 >= 0 ? this.state_options[this.state_data][this.selected_option][1] - 1 : this.state_options[this.state_data][this.selected_option][2] - 1);
      } else {
         this.state_options[this.state_data][this.selected_option][1] = (short)(this.state_options[this.state_data][this.selected_option][1] + 1 < this.state_options[this.state_data][this.selected_option][2] ? this.state_options[this.state_data][this.selected_option][1] + 1 : 0);
      }

      // Any change of the sound option is applied at once, whatever state is shown.
      if (GameCanvas.soundOption != this.state_options[4][0][1]) {
         GameCanvas.clearPending();
         GameCanvas.soundOption = (byte)this.state_options[4][0][1];
         GameCanvas.soundEnabled = true;
         if (!GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
         }
      }

      // Tips are disabled unless option 1 of state 4 holds 1, and this is recomputed on every
      // cycle.
      GameCanvas.tipsDisabled = this.state_options[4][1][1] != 1;
   }

   /**
    * Carries out the selected option of the current state, mostly by setting a new state_data and
    * selected_option. Some choices also save, load strings, start a round or release the menu.
    * FIRE, a touch on a button and a held soft key all end here.
    */
   private void nav_applyCurrentOption() {
      switch(this.state_data) {
      case 1:
         // Option 1 confirms; the language is the value of option 0.
         if (this.selected_option == 1) {
            GameCanvas.languageId = (byte)this.state_options[this.state_data][0][1];

            try {
               GameCanvas.labels = null;
               System.gc();
               GameCanvas.labels = ResourceLoader.loadStrings(new StringBuffer("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageId]).toString(), "UTF-8");
               // Saves once the new strings have loaded; a failure skips the save.
               GameCanvas.saveGame();
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.state_data = 2;
            this.selected_option = 1;
            return;
         }
         break;
      case 2:
         // Option 0 turns sound on and option 1 turns it off; then the main menu opens.
         if (this.selected_option == 0) {
            GameCanvas.soundEnabled = true;
            // Keeps a sound option already chosen; otherwise 1 (on) is used.
            GameCanvas.soundOption = GameCanvas.soundOption > 0 ? GameCanvas.soundOption : 1;
         }

         if (this.selected_option == 1) {
            GameCanvas.soundEnabled = false;
            GameCanvas.soundOption = 0;
         }

         // Keeps the settings screen in step with this choice.
         this.state_options[4][0][1] = GameCanvas.soundOption;
         this.state_data = 3;
         this.selected_option = 0;
         return;
      case 3:
         // The main menu is one cycling option, and its value picks the entry.
         switch(this.state_options[this.state_data][this.selected_option][1]) {
         case 0:
            // With no new round marked, the continue question (7) opens; otherwise the difficulty
            // choice (15).
            if (!GameCanvas.newRound) {
               this.state_data = 7;
               this.state_options[this.state_data][0][1] = 0;
               this.selected_option = 0;
               return;
            }

            this.state_data = 15;
            this.state_options[this.state_data][0][1] = 0;
            this.selected_option = 0;
            return;
         case 1:
            this.state_data = 21;
            this.selected_option = 0;
            return;
         case 2:
            // Opened from the main menu: reopen_menu returns there, and option 1 gets label 14.
            this.loadUpgrades();
            reopen_menu = true;
            this.state_data = 18;
            this.option_labels[18][1][0] = 14;
            System.out.println(GameCanvas.upgradePoints);
            return;
         case 3:
            this.state_data = 4;
            // Saves the sound and tips settings so they can be cancelled; the cursor starts on
            // option 4.
            this.saved_sound_option = GameCanvas.soundOption;
            this.saved_game_mode = GameCanvas.tipsDisabled;
            this.selected_option = 4;
            return;
         case 4:
            this.state_data = 5;
            this.selected_option = 1;
            this.state_options[this.state_data][0][1] = 0;
            return;
         case 5:
            this.state_data = 11;
            this.selected_option = 0;
            // Restarts the scroll at 104 px, as the constructor does.
            this.info_text_offset = 6815744;
            return;
         case 6:
            this.state_data = 6;
            this.selected_option = 1;
            break;
         default:
            break;
         }

         return;
      case 4:
         // Option 3 applies the settings and saves. A paused game returns to its pause menu (22 in
         // bonus mode, 9 otherwise).
         if (this.selected_option == 3) {
            if (GameCanvas.gamePaused) {
               this.state_data = GameField.bonusMode ? (byte)22 : (byte)9;
               this.selected_option = 3;
            } else {
               this.state_data = 3;
               this.selected_option = 0;
            }

            // A sound change is applied at once, as in nav_cycleValue.
            if (GameCanvas.soundOption != this.state_options[4][0][1]) {
               GameCanvas.clearPending();
               GameCanvas.soundOption = (byte)this.state_options[4][0][1];
               GameCanvas.soundEnabled = true;
               if (!GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
                  GameCanvas.queueMusic();
               }
            }

            GameCanvas.soundOption = (byte)this.state_options[4][0][1];
            GameCanvas.tipsDisabled = this.state_options[4][1][1] == 0;
            GameCanvas.hardDifficulty = (byte)this.state_options[4][2][1] == 1;
            GameCanvas.midlet.initSoundPlayer();
            GameCanvas.saveGame();
         }

         // Option 4 cancels: tips and sound go back to their saved values, and the three settings
         // options are reset from GameCanvas.
         if (this.selected_option == 4) {
            GameCanvas.tipsDisabled = this.saved_game_mode;
            if (GameCanvas.soundOption != this.saved_sound_option) {
               GameCanvas.clearPending();
               // Cleared so that the restored sound setting can queue music again.
               this.music_queued = false;
               GameCanvas.soundOption = this.saved_sound_option;
            }

            this.state_options[4][0][1] = GameCanvas.soundOption;
            this.state_options[4][1][1] = GameCanvas.tipsDisabled ? (short)0 : (short)1;
            this.state_options[4][2][1] = GameCanvas.hardDifficulty ? (short)1 : (short)0;
            if (GameCanvas.gamePaused) {
               this.state_data = GameField.bonusMode ? (byte)22 : (byte)9;
               this.selected_option = 3;
               return;
            }

            this.state_data = 3;
            this.selected_option = 0;
            return;
         }
         break;
      case 5:
         // Option 1 leaves the help pages for the pause menu or the main menu.
         if (this.selected_option == 1) {
            if (GameCanvas.gamePaused) {
               this.state_data = 9;
               this.selected_option = 2;
               return;
            }

            this.state_data = 3;
            this.selected_option = 0;
            return;
         }
         break;
      case 6:
         // From a paused game this screen confirms either a restart (restart_pending) or quitting
         // to the menu; from the menu it confirms exiting the application.
         if (GameCanvas.gamePaused) {
            if (restart_pending) {
               if (this.selected_option == 0) {
                  if (GameCanvas.previousScreen == 1) {
                     // previousScreen 1 is the game screen, which is restarted before returning
                     // through state 27.
                     GameCanvas.instance.fieldView.restart();
                  }

                  GameCanvas.screenState = GameCanvas.previousScreen;
                  this.state_data = 27;
                  this.initialized_state = false;
                  GameCanvas.gamePaused = false;
                  this.selected_option = 0;
               } else {
                  this.state_data = GameField.bonusMode ? (byte)22 : (byte)9;
                  this.selected_option = 1;
               }

               restart_pending = false;
            } else {
               // Option 1 returns to the pause menu; any other option releases the game field and
               // reloads the menu through state 27.
               this.state_data = this.selected_option == 1 ? (GameField.bonusMode ? (byte)22 : (byte)9) : (byte)27;
               if (27 == this.state_data) {
                  GameCanvas.instance.fieldView.release();
                  this.selected_option = 0;
               } else {
                  this.selected_option = 4;
               }
            }
         } else {
            // Option 1 returns to the main menu; any other option sets -1 and exits.
            this.state_data = this.selected_option == 1 ? (byte)3 : (byte)-1;
            this.selected_option = 0;
         }

         if (this.state_data == -1) {
            this.initialized_state = false;

            try {
               // A failure in destroyApp is ignored.
               GameCanvas.midlet.destroyApp(false);
               return;
            } catch (Exception e) {
               return;
            }
         }
         break;
      case 7:
         if (this.selected_option == 1) {
            this.state_data = 8;
            this.selected_option = 1;
            return;
         }

         if (this.selected_option == 0) {
            // Continuing takes over allMedalsCollected, so update of state 17 can move past a
            // finished level.
            this.level_completed = GameCanvas.allMedalsCollected;
            mapCol = GameCanvas.reachedLevel;
            this.state_data = 17;
            this.state_options[this.state_data][0][1] = 0;
            this.selected_option = 0;
            // A pending bonus stage starts at once on the game screen, and the menu is released.
            if (GameCanvas.bonusStagePending) {
               GameField.bonusMode = true;
               GameCanvas.previousScreen = GameCanvas.screenState;
               GameCanvas.screenState = 1;
               this.release();
               return;
            }
            break;
         }

         if (this.selected_option == 2) {
            this.state_data = 3;
            this.selected_option = 0;
            return;
         }
         break;
      case 8:
         if (this.selected_option == 0) {
            // Starting over resets progress, rebuilds any missing arrays as load does, moves the
            // cursor to the reached level and asks for the difficulty (15).
            GameCanvas.resetProgress();
            this.level_completed = false;
            if (GameCanvas.chestStates == null) {
               GameCanvas.chestStates = new byte[chest_targets.length];

               for(int i = 0; i < chest_targets.length; ++i) {
                  if (chest_targets[i] == 0) {
                     GameCanvas.chestStates[i] = -1;
                  } else {
                     GameCanvas.chestStates[i] = 0;
                  }
               }
            }

            if (GameCanvas.medalOpen == null) {
               GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte)medal_thresholds[0].size()];

               for(int i = 0; i < GameCanvas.levelMedalCount; ++i) {
                  GameCanvas.medalOpen[i] = false;
               }
            }

            mapRow = GameCanvas.reachedWorld;
            mapCol = GameCanvas.reachedLevel;
            level_medal_count = GameCanvas.levelMedalCount;
            chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            if (GameCanvas.achievements == null) {
               GameCanvas.achievements = new boolean[21];

               for(int i = 0; i < 21; ++i) {
                  GameCanvas.achievements[i] = false;
               }
            }

            GameCanvas.setSaveEnabled(true);
            this.state_data = 15;
            this.state_options[this.state_data][0][1] = 0;
            this.selected_option = 0;
         }

         if (this.selected_option == 1) {
            this.state_data = 7;
            this.selected_option = 0;
            return;
         }
         break;
      case 9:
         // Option 1 asks to restart only when the game screen is the previous screen.
         if (this.selected_option == 1) {
            if (GameCanvas.previousScreen == 1) {
               restart_pending = true;
               this.state_data = 6;
               return;
            }
            break;
         }

         if (this.selected_option == 3) {
            this.state_data = 4;
            this.saved_sound_option = GameCanvas.soundOption;
            this.saved_game_mode = GameCanvas.tipsDisabled;
            this.selected_option = 4;
            return;
         }

         if (this.selected_option == 2) {
            this.state_data = 5;
            this.selected_option = 1;
            this.state_options[this.state_data][0][1] = 0;
            return;
         }

         // Option 0 resumes: the previous screen returns, and the menu reloads later through state
         // 27.
         if (this.selected_option == 0) {
            GameCanvas.screenState = GameCanvas.previousScreen;
            this.state_data = 27;
            this.initialized_state = false;
            GameCanvas.gamePaused = false;
            this.selected_option = 0;
            return;
         }

         if (this.selected_option == 4) {
            this.state_data = 6;
            this.selected_option = 1;
            return;
         }
         break;
      case 10:
         // Leaving the result screen reloads the menu through state 27 in every branch.
         this.selected_option = 0;
         this.state_data = 27;
         if (mapRow == GameCanvas.reachedWorld && mapCol == GameCanvas.reachedLevel && !GameCanvas.gameCompleted) {
            // the level counts as completed once every medal slot is used
            for(int i = 0; i < GameCanvas.medalOpen.length; ++i) {
               // With an empty medalOpen array, level_completed keeps its old value.
               this.level_completed = GameCanvas.medalOpen[i];
               if (!this.level_completed) {
                  break;
               }
            }

            GameCanvas.allMedalsCollected = this.level_completed;
            if (this.level_completed) {
               ++GameCanvas.collectedStars;
               ++GameCanvas.upgradePoints;
               unlockUpgrade(GameCanvas.collectedStars);
               // When the completed level is the last level of the world whose bonus stage (GameCanvas.bonusLevel) is next, the game screen
               // takes over.
               if (GameCanvas.bonusLevel < this.world_ends.length && (mapCol << 3) + mapRow == this.world_ends[GameCanvas.bonusLevel]) {
                  GameField.bonusMode = true;
                  GameCanvas.bonusStagePending = true;
                  GameCanvas.screenState = GameCanvas.previousScreen;
                  this.initialized_state = false;
                  // The game screen must reload its images for the bonus stage.
                  GameCanvas.instance.fieldView.imagesLoaded = false;
               } else {
                  // A completed level without a bonus stage releases the game field.
                  GameCanvas.instance.fieldView.release();
               }
            } else {
               // An unfinished current level goes back to the previous screen.
               GameCanvas.screenState = GameCanvas.previousScreen;
               this.initialized_state = false;
            }
         } else {
            // A replayed earlier level releases the game field.
            GameCanvas.instance.fieldView.release();
         }

         // shop_after_round tells the next menu load to open the workshop after a completed level.
         shop_after_round = this.level_completed;
         // Resets the per-result guards for the next result.
         this.medal_to_open = -1;
         this.chest_star_added = false;
         this.stats_counted = false;
         return;
      case 11:
         if (this.selected_option == 0) {
            this.state_data = 3;
            this.selected_option = 0;
            return;
         }
         break;
      case 13:
         if (this.selected_option == 0) {
            // Swaps the current and previous screens, then reloads the menu.
            byte previous = GameCanvas.previousScreen;
            GameCanvas.previousScreen = GameCanvas.screenState;
            GameCanvas.screenState = previous;
            this.state_data = 27;
            this.initialized_state = false;
            return;
         }

         this.state_data = 6;
         this.selected_option = 1;
         return;
      case 14:
         // The game completed screen leads to the hard mode offer, state 25.
         this.state_data = 25;
         this.selected_option = 0;
         this.initialized_state = true;
         return;
      case 15:
         // Option 0 picks normal and option 1 hard difficulty, then the world select opens with
         // worldAchievementArmed set; option 2 returns to the main menu.
         if (this.selected_option < 2) {
            if (this.selected_option == 0) {
               GameCanvas.hardDifficulty = false;
            } else {
               GameCanvas.hardDifficulty = true;
            }

            this.state_options[4][2][1] = GameCanvas.hardDifficulty ? (short)1 : (short)0;
            this.locked_world_tries = 0;
            this.state_data = 16;
            this.selected_option = 0;
            GameCanvas.worldAchievementArmed = true;
            return;
         }

         this.selected_option = 0;
         this.state_data = 3;
         return;
      case 16:
         if (this.selected_option == 0) {
            // A world after the unlocked one cannot be entered; locked_world_tries counts these
            // tries, and the 40th sets flag 11.
            if (mapCol > GameCanvas.reachedLevel) {
               ++this.locked_world_tries;
               if (this.locked_world_tries == 40) {
                  GameCanvas.achievements[11] = true;
               }

               GameCanvas.showTip((short)157);
               return;
            }

            // An unlocked column opens its level map at row 0.
            this.state_data = 17;
            mapRow = 0;
            level_medal_count = (byte)medal_thresholds[(mapCol << 3) + mapRow].size();
            chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            if (mapCol == 4) {
               return;
            }
            break;
         }

         this.state_data = 3;
         this.selected_option = 0;
         return;
      case 17:
         if (this.selected_option == 0) {
            byte levelIdx = (byte)((mapCol << 3) + mapRow);
            // Plays when the level is at or after the reached position, except the reached level
            // after the game was completed, or when its chest is still to be earned. Other levels
            // go to the question of state 24.
            if (mapCol >= GameCanvas.reachedLevel && (mapCol != GameCanvas.reachedLevel || mapRow >= GameCanvas.reachedWorld) && (mapCol != GameCanvas.reachedLevel || mapRow != GameCanvas.reachedWorld || !GameCanvas.gameCompleted) || GameCanvas.chestStates[levelIdx] == 0) {
               // A later row of the reached column is locked and shows tip 157.
               if (mapCol == GameCanvas.reachedLevel && mapRow > GameCanvas.reachedWorld) {
                  GameCanvas.showTip((short)157);
                  return;
               }

               // Starts the round as enterLevel does, but keeps the cursor on the chosen level.
               GameCanvas.newRound = true;
               GameCanvas.lastScore = 0;
               GameCanvas.screenState = 1;
               short chestTarget = chest_targets[levelIdx];
               int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
               if ((short)(chestTarget * multiplier) == 0) {
                  for(int i = 0; i < 2; ++i) {
                     ((Short)medal_thresholds[levelIdx].elementAt(i)).shortValue();
                  }
               }

               if (GameCanvas.medalOpen == null) {
                  System.out.println("first update g_last_open_chest_medals");
                  GameCanvas.medalOpen = new boolean[medal_thresholds[levelIdx].size()];

                  for(int i = 0; i < GameCanvas.medalOpen.length; ++i) {
                     GameCanvas.medalOpen[i] = false;
                  }
               }

               this.release();
               return;
            }

            this.state_data = 24;
            return;
         }

         if (this.selected_option == 1) {
            // Opened from the level map: option 1 gets label 233.
            this.loadUpgrades();
            this.state_data = 18;
            this.option_labels[18][1][0] = 233;
            this.selected_option = 0;
            return;
         }

         if (this.selected_option == 2) {
            this.state_data = 16;
            this.locked_world_tries = 0;
            this.selected_option = 0;
            return;
         }
         break;
      case 18:
         if (this.selected_option == 0) {
            // With stars left and an item below its cap, leaving asks for a confirmation first, state 23.
            if (GameCanvas.upgradePoints > 0 && this.hasItemBelowCap()) {
               this.state_data = 23;
            } else if (!shop_after_round) {
               if (GameCanvas.bonusStagePending) {
                  GameField.bonusMode = true;
                  GameCanvas.previousScreen = GameCanvas.screenState;
                  GameCanvas.screenState = 1;
               } else {
                  enterLevel();
                  reopen_menu = false;
                  GameCanvas.screenState = 1;
               }

               this.release();
            } else {
               shop_after_round = false;
               this.selected_option = 0;
               this.state_data = 17;
            }
         } else if (reopen_menu) {
            this.state_data = 3;
            reopen_menu = false;
         } else {
            this.state_data = 17;
         }

         // The item levels are written back on every exit from this screen.
         this.saveUpgrades();
         this.selected_option = 0;
         this.action_pending = true;
         return;
      case 19:
      case 20:
         this.state_data = 21;
         this.selected_option = 0;
         return;
      case 21:
         if (this.selected_option == 0) {
            this.state_data = 19;
            // Flag 17 is checked each time the achievements open, until it is set.
            if (!GameCanvas.achievements[17]) {
               boolean allEarned = true;

               // The loop stops at the first entry of type 2 in achv_types whose flag is not set;
               // allEarned ends true only if every such flag is set.
               for(int i = 0; i < 21 && (this.achv_types[i] != 2 || (allEarned = GameCanvas.achievements[i])); ++i) {
               }

               if (allEarned) {
                  GameCanvas.achievements[17] = true;
               }
            }
         }

         if (this.selected_option == 1) {
            this.state_data = 20;
         }

         if (this.selected_option == 2) {
            this.state_data = 3;
         }

         this.selected_option = 0;
         return;
      case 22:
         if (this.selected_option == 0) {
            // Bonus pause menu: option 0 resumes, 1 restarts, 2 ends the bonus stage and sends the
            // next menu load to the upgrade screen, 3 opens settings and 4 asks to quit.
            GameCanvas.screenState = GameCanvas.previousScreen;
            this.state_data = 27;
            this.initialized_state = false;
            GameCanvas.gamePaused = false;
            this.selected_option = 0;
            return;
         }

         if (this.selected_option == 1) {
            GameCanvas.instance.fieldView.restart();
            GameCanvas.screenState = GameCanvas.previousScreen;
            this.state_data = 27;
            this.initialized_state = false;
            GameCanvas.gamePaused = false;
            this.selected_option = 0;
            return;
         }

         if (this.selected_option == 2) {
            this.state_data = 27;
            // Marks the bonus stage as finished on the game field before returning to it.
            GameCanvas.instance.fieldView.bonusStage = 3;
            GameCanvas.instance.fieldView.bonusCompleted = false;
            this.initialized_state = false;
            GameCanvas.gamePaused = false;
            this.selected_option = 0;
            GameCanvas.screenState = GameCanvas.previousScreen;
            GameCanvas.instance.fieldView.state = 5;
            GameCanvas.bonusStagePending = false;
            GameCanvas.bonusStage = 0;
            shop_after_round = true;
            return;
         }

         if (this.selected_option == 3) {
            this.state_data = 4;
            this.saved_sound_option = GameCanvas.soundOption;
            this.saved_game_mode = GameCanvas.tipsDisabled;
            this.selected_option = 4;
            return;
         }

         if (this.selected_option == 4) {
            shop_after_round = false;
            this.state_data = 6;
            this.selected_option = 1;
            return;
         }
         break;
      case 23:
         // Option 1 stays on the upgrade screen; any other option leaves as state 18 does.
         if (this.selected_option == 1) {
            this.state_data = 18;
            this.selected_option = 0;
            return;
         }

         if (shop_after_round) {
            shop_after_round = false;
            this.selected_option = 0;
            this.state_data = 17;
            return;
         }

         if (GameCanvas.bonusStagePending) {
            GameField.bonusMode = true;
            GameCanvas.previousScreen = GameCanvas.screenState;
            GameCanvas.screenState = 1;
         } else {
            enterLevel();
            reopen_menu = false;
            GameCanvas.screenState = 1;
         }

         this.release();
         return;
      case 24:
         // Option 0 plays the chosen level as state 17 does; otherwise the level map returns.
         if (this.selected_option == 0) {
            GameCanvas.newRound = true;
            GameCanvas.lastScore = 0;
            GameCanvas.screenState = 1;
            byte levelIdx = (byte)((mapCol << 3) + mapRow);
            short chestTarget = chest_targets[levelIdx];
            int multiplier = GameCanvas.hardDifficulty ? 2 : 1;
            if ((short)(chestTarget * multiplier) == 0) {
               for(int i = 0; i < 2; ++i) {
                  ((Short)medal_thresholds[levelIdx].elementAt(i)).shortValue();
               }
            }

            if (GameCanvas.medalOpen == null) {
               System.out.println("first update g_last_open_chest_medals");
               GameCanvas.medalOpen = new boolean[medal_thresholds[levelIdx].size()];

               for(int i = 0; i < GameCanvas.medalOpen.length; ++i) {
                  GameCanvas.medalOpen[i] = false;
               }
            }

            this.release();
         } else {
            this.selected_option = 0;
            this.state_data = 17;
         }

         // Queues music right after either choice.
         if (!this.music_queued && !GameCanvas.gamePaused && GameCanvas.soundOption == 1) {
            GameCanvas.queueMusic();
            this.music_queued = true;
            return;
         }
         break;
      case 25:
         if (this.selected_option == 0) {
            // Accepting the offer resets progress as state 8 does, then sets hard difficulty and
            // opens the world select.
            GameCanvas.resetProgress();
            if (GameCanvas.chestStates == null) {
               GameCanvas.chestStates = new byte[chest_targets.length];

               for(int i = 0; i < chest_targets.length; ++i) {
                  if (chest_targets[i] == 0) {
                     GameCanvas.chestStates[i] = -1;
                  } else {
                     GameCanvas.chestStates[i] = 0;
                  }
               }
            }

            if (GameCanvas.medalOpen == null) {
               GameCanvas.medalOpen = new boolean[GameCanvas.levelMedalCount = (byte)medal_thresholds[0].size()];

               for(int i = 0; i < GameCanvas.levelMedalCount; ++i) {
                  GameCanvas.medalOpen[i] = false;
               }
            }

            mapRow = GameCanvas.reachedWorld;
            mapCol = GameCanvas.reachedLevel;
            level_medal_count = GameCanvas.levelMedalCount;
            chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            if (GameCanvas.achievements == null) {
               GameCanvas.achievements = new boolean[21];

               for(int i = 0; i < 21; ++i) {
                  GameCanvas.achievements[i] = false;
               }
            }

            GameCanvas.hardDifficulty = true;
            this.state_options[4][2][1] = GameCanvas.hardDifficulty ? (short)1 : (short)0;
            this.state_data = 16;
         } else {
            this.selected_option = 0;
            this.state_data = 3;
         }

         // Saving is enabled for both answers.
         GameCanvas.setSaveEnabled(true);
         break;
      default:
         break;
      }

   }

   /**
    * Handles one key press. It clears any held soft key choice, ignores everything while a star
    * flies, and maps the soft keys to an option for each state. It then handles the cheat key, the
    * four directions, and FIRE.
    */
   final void handleInput(int key, int action) {
      this.hold_active = false;
      this.action_pending = false;
      if (this.upgrade_animating) {
         return;
      }

      if (key == GameCanvas.leftSoftKey) {
         // Clearing action keeps the direction and FIRE tests below from matching this press by
         // its action.
         action = 0;
         this.hold_timer = 0;
         this.hold_active = true;
         switch(this.state_data) {
         case 1:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 2:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 4:
            this.selected_option = 3;
            this.action_pending = true;
            break;
         case 6:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 8:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 10:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 16:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         // Saves the item levels as soon as the soft key is pressed.
         case 18:
            this.saveUpgrades();
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 23:
         case 24:
         case 25:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         default:
            break;
         }
      }

      if (key == GameCanvas.rightSoftKey) {
         action = 0;
         this.hold_timer = 0;
         this.hold_active = true;
         switch(this.state_data) {
         case 2:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 4:
            this.selected_option = 4;
            this.action_pending = true;
            break;
         case 5:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 6:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 7:
            this.selected_option = 2;
            this.action_pending = true;
            break;
         case 8:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 9:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 11:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 15:
         case 17:
         case 21:
            this.selected_option = 2;
            this.action_pending = true;
            break;
         case 16:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 18:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         case 19:
         case 20:
            this.selected_option = 0;
            this.action_pending = true;
            break;
         case 23:
         case 24:
         case 25:
            this.selected_option = 1;
            this.action_pending = true;
            break;
         default:
            break;
         }
      }

      // The 9 key on the workshop screen, with GameCanvas.cheatsEnabled set, adds a star and its unlock.
      if (this.state_data == 18 && GameCanvas.cheatsEnabled && Canvas.KEY_NUM9 == key) {
         ++GameCanvas.upgradePoints;
         unlockUpgrade(++GameCanvas.collectedStars);
         // Reloads the rows so the raised caps show.
         this.loadUpgrades();
         return;
      }

      if (Canvas.DOWN == action || Canvas.KEY_NUM8 == key) {
         if (this.state_data == 18) {
            // take one star back from the selected item
            if (this.upgrade_levels[0][this.workshop_item_index] >= 0) {
               // The star starts at the spot of the current level and flies to slide_target; for
               // example, level 2 starts at spot 3, returns 2 stars and leaves level 1.
               this.slide_pos[0] = this.slot_positions[starIndex(this.upgrade_levels[0][this.workshop_item_index])][0];
               this.slide_pos[1] = this.slot_positions[starIndex(this.upgrade_levels[0][this.workshop_item_index])][1];
               this.slide_deltas[0] = (short)(this.slide_target[0] - this.slide_pos[0]);
               this.slide_deltas[1] = (short)(this.slide_target[1] - this.slide_pos[1]);
               this.slide_pos[0] <<= 16;
               this.slide_pos[1] <<= 16;
               this.buying = false;
               this.upgrade_animating = true;
               // Levels above 1 cost two stars, so they refund two.
               if (this.upgrade_levels[0][this.workshop_item_index] > 1) {
                  GameCanvas.upgradePoints += 2;
               } else {
                  ++GameCanvas.upgradePoints;
               }

               --this.upgrade_levels[0][this.workshop_item_index];
            }

            return;
         }

         this.nav_selectNext();
      }

      if (Canvas.LEFT == action || Canvas.KEY_NUM4 == key) {
         if (this.state_data == 18) {
            // Wraps from item 0 to the last item.
            if (this.workshop_item_index == 0) {
               this.workshop_item_index = (byte)this.workshop_equipment_images.length;
            }

            --this.workshop_item_index;
            return;
         }

         if (this.state_data == 17) {
            // Rows wrap from 0 to 7, and the chest state and medal count follow the cursor.
            if (mapRow == 0) {
               mapRow = 8;
            }

            --mapRow;
            chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            level_medal_count = (byte)medal_thresholds[(mapCol << 3) + mapRow].size();
            return;
         }

         if (this.state_data == 16) {
            // Columns wrap from 0 to 4.
            if (mapCol == 0) {
               mapCol = 4;
               return;
            }

            --mapCol;
            return;
         }

         if (this.state_data == 19) {
            // Wraps from 0 to 20, and page 19 is stepped over to 18.
            if (this.achv_page == 0) {
               this.achv_page = 21;
            }

            --this.achv_page;
            if (this.achv_page == 19) {
               --this.achv_page;
            }

            return;
         }

         // Types above 0 cycle their value; buttons move the selection instead.
         if (this.state_options[this.state_data][this.selected_option][0] > 0) {
            this.nav_cycleValue(true);
         } else {
            this.nav_selectPrev();
         }
      }

      if (Canvas.RIGHT == action || Canvas.KEY_NUM6 == key) {
         if (this.state_data == 18) {
            ++this.workshop_item_index;
            if (this.workshop_item_index == this.workshop_equipment_images.length) {
               this.workshop_item_index = 0;
            }

            return;
         }

         if (this.state_data == 17) {
            // Rows wrap from 7 to 0.
            if (++mapRow == 8) {
               mapRow = 0;
            }

            chest_state = GameCanvas.chestStates[(mapCol << 3) + mapRow];
            level_medal_count = (byte)medal_thresholds[(mapCol << 3) + mapRow].size();
            return;
         }

         if (this.state_data == 16) {
            // Columns wrap from 4 to 0.
            if (mapCol == 4) {
               mapCol = 0;
               return;
            }

            ++mapCol;
            return;
         }

         if (this.state_data == 19) {
            // Wraps from 20 to 0, and page 19 is stepped over to 20.
            ++this.achv_page;
            if (this.achv_page == 21) {
               this.achv_page = 0;
            }

            if (this.achv_page == 19) {
               ++this.achv_page;
            }

            return;
         }

         if (this.state_options[this.state_data][this.selected_option][0] > 0) {
            this.nav_cycleValue(false);
         } else {
            this.nav_selectNext();
         }
      }

      if (Canvas.UP == action || Canvas.KEY_NUM2 == key) {
         if (this.state_data == 18) {
            // spend stars on the selected item
            if (this.upgrade_levels[0][this.workshop_item_index] < this.upgrade_levels[1][this.workshop_item_index]) {
               // The first level costs one star and later levels two.
               if (this.upgrade_levels[0][this.workshop_item_index] <= 0 && GameCanvas.upgradePoints == 0 || this.upgrade_levels[0][this.workshop_item_index] > 0 && GameCanvas.upgradePoints < 2) {
                  return;
               }

               // The star flies from slide_target to the spot of the new level; buying from level
               // 0 to 1 costs 1 star and moves to spot 1.
               this.buying = true;
               this.upgrade_animating = true;
               if (this.upgrade_levels[0][this.workshop_item_index] > 0) {
                  GameCanvas.upgradePoints -= 2;
               } else {
                  --GameCanvas.upgradePoints;
               }

               ++this.upgrade_levels[0][this.workshop_item_index];
               this.slide_pos[0] = this.slide_target[0];
               this.slide_pos[1] = this.slide_target[1];
               this.slide_deltas[0] = (short)(this.slot_positions[starIndex(this.upgrade_levels[0][this.workshop_item_index])][0] - this.slide_pos[0]);
               this.slide_deltas[1] = (short)(this.slot_positions[starIndex(this.upgrade_levels[0][this.workshop_item_index])][1] - this.slide_pos[1]);
               this.slide_pos[0] <<= 16;
               this.slide_pos[1] <<= 16;
            }

            return;
         }

         // Outside the upgrade screen, UP moves the selection up.
         this.nav_selectPrev();
      }

      // FIRE applies buttons and type 1 options. state_options has rows only for states 0 to 25,
      // so state 27 is left out of this test.
      if ((Canvas.FIRE == action || Canvas.KEY_NUM5 == key) && this.state_data != 27 && (this.state_options[this.state_data][this.selected_option][0] == 0 || this.state_options[this.state_data][this.selected_option][0] == 1)) {
         this.nav_applyCurrentOption();
      }

   }

   /**
    * Selects the option whose rectangle contains the touch, edges included, and acts on it;
    * touches are ignored while a star flies. Buttons apply at once. For cycled options the left
    * quarter steps back and the right quarter forward: width 78 gives a quarter of 19, so x
    * offsets below 19 go back and above 57 go forward. The middle applies type 1 options and does
    * nothing for other types.
    */
   final void handlePointer(int x, int y) {
      if (this.upgrade_animating) {
         return;
      }

      int count = this.state_options[this.state_data].length;

      // Only the first matching rectangle acts.
      for(int i = 0; i < count; ++i) {
         if (x >= this.state_options[this.state_data][i][3] && y >= this.state_options[this.state_data][i][4] && x <= this.state_options[this.state_data][i][3] + this.state_options[this.state_data][i][5] && y <= this.state_options[this.state_data][i][4] + this.state_options[this.state_data][i][6]) {
            this.selected_option = (byte)i;
            if (this.state_options[this.state_data][this.selected_option][0] == 0) {
               this.nav_applyCurrentOption();
               return;
            }

            int offsetX;
            if (this.state_options[this.state_data][this.selected_option][0] == 1) {
               // left quarter cycles back, right quarter cycles forward
               if ((offsetX = x - this.state_options[this.state_data][i][3]) < this.state_options[this.state_data][i][5] >> 2) {
                  this.nav_cycleValue(true);
                  return;
               }

               if (offsetX > 3 * (this.state_options[this.state_data][i][5] >> 2)) {
                  this.nav_cycleValue(false);
                  return;
               }

               this.nav_applyCurrentOption();
               return;
            }

            if ((offsetX = x - this.state_options[this.state_data][i][3]) < this.state_options[this.state_data][i][5] >> 2) {
               this.nav_cycleValue(true);
               return;
            }

            if (offsetX > 3 * (this.state_options[this.state_data][i][5] >> 2)) {
               this.nav_cycleValue(false);
            }

            return;
         }
      }

   }
}
