/*
 * Runs a full-screen 176 by 208 pixel quiz game as one state machine, in which curState decides
 * what paint draws, what a key or tap does and what the game thread advances. The thread in run
 * ticks at most once every 35 ms while this canvas is showing. Each tick moves the corner and menu
 * slides, the hand pulse, text scrolling and page turns, then asks for a repaint. Key presses go
 * through keyPressed, which works out gameAction before handleKey acts, and pointerPressed turns
 * taps into the same key codes. Image groups are loaded and dropped by loadMenuArt, loadPageArt
 * and loadLogoArt as states change, and paint draws nothing while loading is set. Once every
 * question page has been answered, run turns the answers and entered dates into a score, a date
 * string and wrapped, localized result text.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The fields are mostly static, and the same ones are read and written by paint, by the key and
 * pointer handlers and by the run thread.
 */
final class GameCanvas extends Canvas implements Runnable {
   /**
    * These are the soft-key codes that pointerPressed passes to keyPressed for taps on a bottom
    * corner or on one half of the sound prompt. They equal softLeftKeyCode and softRightKeyCode,
    * so handleKey treats such taps as soft keys.
    */
   private static int leftKey = -6;
   private static int rightKey = -7;
   /**
    * run calls play on this instance after setting the volume through the static
    * SoundManager.setVolume, and playback is stopped through the static SoundManager.stop.
    */
   private SoundManager soundPlayer = new SoundManager();
   /**
    * Wraps and draws the instructions, more-games and result texts. Its centered flag, its font
    * and a reset call are set before each wrap.
    */
   private static TextRenderer textRenderer = new TextRenderer();
   /**
    * A scratch buffer reused for doubled scrolling texts and for date strings; every use first
    * clears it with setLength(0).
    */
   private static StringBuffer curMultirowX = new StringBuffer();
   /**
    * Drawn from fontImage, while highlightFont uses fontImage2 with the same characters, offsets
    * and widths. Because the metrics are shared, stringWidth returns the same value in either
    * font, so paint can measure with one and draw with the other.
    */
   static BitmapFont mainFont;
   private static BitmapFont highlightFont;
   private static Image logoSmall;
   private static Image menuLogo;
   private static Image menuBar;
   private static Image cornersImage;
   private static Image buttonsImage;
   private static Image menuArrows;
   private static Image smallArrowImage;
   private static Image blackImage;
   private static Image frameImage;
   private static Image manImage;
   private static Image womanImage;
   private static Image logoLarge;
   private static Image handsImage;
   private static Image myImage;
   private static Image fontImage;
   private static Image fontImage2;
   private static Image resultBanner;
   private static Image resultHeader;
   private static Image leftPanel;
   private static Image rightPanel;
   private static Image stripeImage;
   private static Image leftPanelImg;
   private static Image rightPanelImg;
   /**
    * The Graphics of the snapshot image that snapshotPages is filling; it is set back to null when
    * the snapshots are done.
    */
   private Graphics bufferGraphics;
   private static Sprite cornersSprite;
   private static Sprite buttonsSprite;
   private static Sprite menuArrowSprite;
   private static Sprite smallArrowSprite;
   private static Sprite handSprite;
   private static Sprite myHandSprite;
   /**
    * Holds 0 when sound is off and 50 when it is on. run only starts music in the options and
    * result states when this is above 0.
    */
   private static int soundVolume;
   /**
    * Asks run to start music on the next options-screen tick; it is cleared after play and set
    * again when sound is toggled, when pair choice opens, or at the sound prompt.
    */
   private static boolean musicPending;
   /**
    * False while the result box shows WAIT...; run sets it after waitCounter reaches 50 ticks.
    */
   private static boolean confirmResult;
   /**
    * Whether the result box is drawn. The first right soft key on the result screen clears it, and
    * the second returns to the menu.
    */
   private static boolean showResult;
   /**
    * The same as musicPending but for the result screen. It is set again when the left soft key
    * leaves that screen.
    */
   private static boolean resultMusicPending;
   /**
    * True while the date row is being edited. In that mode up and down change the chosen date
    * field instead of moving between rows, and left and right no longer switch fields.
    */
   private static boolean editMode;
   /**
    * Set by every load method and cleared by its caller once the state switch is done; paint
    * returns at once while it is true.
    */
   private static boolean loading;
   private static int waitCounter;
   /**
    * Half of handPulse on the selected row, left at the last value page computed. pointerPressed
    * reuses it to find the hand edges.
    */
   private int handOffset;
   /**
    * The wrapped lines shown by states 6 and 10; both screens scroll them with textScroll.
    */
   private Vector textLines;
   /**
    * The wrapped result text for state 9, scrolled with resultScroll.
    */
   private Vector resultLines;
   /**
    * Holds 1 when vibration is on and 0 when it is off; the options screen toggles it.
    */
   private static int vibrationOn;
   /**
    * The time the logo or splash state began; run moves on once 3000 ms have passed.
    */
   private static long stateStartTime;
   private static long lastTime;
   /**
    * Two date slots of three ints each, laid out as day, month and year, with partner * 3 as the
    * base index. Both start as 1.1.2000.
    */
   private static int[] datum;
   /**
    * Indexed [questionSet][row]. Row 3 is always the date row, whose answer is taken from datum.
    */
   private static String[][] questionTitle;
   /**
    * The buttonsSprite frames that run picks for the question screen and drawButtons paints.
    */
   private static int leftButtonFrame;
   private static int rightButtonFrame;
   /**
    * One row per pairType, naming the partner 1 and partner 2 labels; "-" marks a pair with a
    * single partner.
    */
   private static String[][] genderPairs;
   /**
    * Indexed [questionSet][row][answer]. Row 3 holds only a placeholder because the date row draws
    * datum instead.
    */
   private static String[][][] answerValue;
   /**
    * Indexed [partner][row], holding the chosen index into answerValue. Row 3 is never changed, so
    * it stays 0.
    */
   private static int[][] selectedAnswers;
   /**
    * The number of question pages for each pairType, in the same order as genderPairs. When
    * currentPartner reaches this count, the result is computed.
    */
   private static int[] partnerCounts;
   /**
    * Set to 1 for the single-partner pair types 1 and 2 and to 0 otherwise, which selects which
    * question and answer tables are used.
    */
   private int questionSet = 0;
   /**
    * The highlighted row on the pair-choice screen, from 0 to 4; it becomes pairType when the game
    * starts.
    */
   private int selectedPair = 0;
   private int optionIndex = 0;
   /**
    * The number of pair and option rows drawn. The key handlers wrap at the fixed values 4 and 2,
    * which match these counts.
    */
   private int pairCount = 5;
   private int optionCount = 3;
   /**
    * The distance between the centres of the two partner columns on the pair-choice screen,
    * computed in the constructor.
    */
   private int columnSpacing;
   /**
    * Twelve line heights, used to centre the pair list vertically in the 208 pixel screen.
    */
   private int pairListHeight;
   private int verticalSpacing;
   private int halfLineHeight;
   /**
    * How many wrapped lines fit in the instructions box, and in the result box for
    * visibleResultLines. Both decide when the down arrow is drawn and whether scrolling is
    * allowed.
    */
   private int visibleLines;
   private int visibleResultLines;
   /**
    * Ends in the range 0 to 14 for two-partner pairs and at either 500 or 1000 for single-partner
    * pairs. It picks the result text, R0 to R14, ALONE1 or ALONE2, or ALONE3.
    */
   private int score;
   /**
    * The larger of the two ages worked out from the date slots' years and the current calendar
    * year.
    */
   private int maxAge;
   private String weddingDate;
   /**
    * Pixel scroll of the selected question text, and questionDelay counts down the ticks before
    * scrolling starts. The answerScroll and answerDelay pair works the same way for the answer.
    */
   private static int questionScroll;
   private static int questionDelay;
   private static int textScroll;
   private static int resultScroll;
   /**
    * Recomputed by run on every question-screen tick from pageOffset and the scroll values. The
    * selected variants subtract the scroll so the text moves left.
    */
   private static int questionXSelected;
   private static int questionX;
   private static int answerXSelected;
   private static int answerX;
   /**
    * The positions of the right and bottom corner sprites, each half an image in from the edge
    * because a sprite frame is half the image.
    */
   private static int rightCornerX;
   private static int bottomCornerY;
   private static int buttonsX;
   private static int menuArrowX;
   private static int centerX;
   private static int centerY;
   /**
    * The top of the menu bar, 9 pixels above the bottom edge, set when the menu art loads.
    */
   private static int menuBarY;
   /**
    * Half the hands image width, which is one sprite frame; the same holds for myHandWidth.
    */
   private static int handWidth;
   private static int myHandWidth;
   private static int answerScroll;
   private static int answerDelay;
   /**
    * The y at which resultHeader is drawn. loadPageArt sets it to 0 and loadLogoArt sets it to the
    * large logo's height.
    */
   private static int logoHeight;
   /**
    * Index into genderPairs and partnerCounts, copied from selectedPair when the game starts.
    */
   private int pairType = 0;
   private static Font smallFont;
   private static Font normalFont;
   private static Localizer localizer;
   /**
    * Slot 0 is never filled. Menu navigation only cycles through indexes 1 to lastMenuItem.
    */
   private String[] menuItems;
   private String[] settingItems;
   /**
    * The value shown after each settings label; the last entry is empty, so BACK is drawn with
    * only a trailing space.
    */
   private String[] settingOption;
   /**
    * The date part being edited on the date row: 0 is the day, 1 the month and 2 the year.
    */
   private static int dateField;
   /**
    * Whether the menu gets a sixth, more-games entry. The constructor decides it from the
    * application properties.
    */
   private static boolean redirect;
   private static int lastMenuItem;
   /**
    * Set just before the application exits from the more-games screen.
    */
   public static boolean openMoreGames;
   public static String moreGamesUrl;
   // 0 sound prompt, 1 logo, 2 splash, 3 main menu, 4 questions, 5 options, 6 instructions, 8 partner choice, 9 result, 10 more games
   private int curState = 0;
   /**
    * Starts at 1, because menuItems[0] is never set.
    */
   private int selectedMenuItem = 1;
   /**
    * The fields from here to menuItemGap are pixel layout values and animation speeds, set in the
    * static block for the 176 by 208 screen.
    */
   private static int weddingTitleY;
   private static int weddingDateY;
   private static int scrollWidthLimit;
   private static int columnGap;
   private static int instructionsMargin;
   private static int instructionsY;
   private static int instructionsHeight;
   private static int textOffsetX;
   private static int rowSpacing;
   private static int frameHalfWidth;
   private static int handDistance;
   private static int handsY;
   private static int questionsY;
   private static int answersY;
   private static int photoY;
   private static int handRowSpacing;
   private static int resultMargin;
   private static int resultBoxHeight;
   private static int optionsMargin;
   private static int optionsY;
   private static int menuBarBottom;
   private static int buttonsBottom;
   private static int buttonsSpread;
   private static int menuArrowsBottom;
   private static int menuArrowsSpread;
   private static int menuTextOffsetY;
   private static int menuClipHalfWidth;
   private static int menuSlideSpeed;
   private static int cornerSlideSpeed;
   private static int pageSlideSpeed;
   /**
    * Horizontal shift of the menu label during a slide. It grows by menuSlideSpeed each tick until
    * the next label reaches the centre.
    */
   private static int menuSlideOffset;
   /**
    * Shift of the menu corners and buttons; a negative value pushes them off screen, and
    * slideCorners moves it step by step.
    */
   private static int cornerOffset;
   private static int menuItemGap;
   /**
    * Horizontal shift of both question pages. It is 0 on the first page and -pageWidth on the
    * second.
    */
   private static int pageOffset;
   /**
    * True while a menu label slide is running; the arrow sprite shows its pressed frame on that
    * side.
    */
   private static boolean slidingLeft;
   private static boolean slidingRight;
   /**
    * Flags for the corner slide-in and slide-out animations that run drives through slideCorners.
    */
   private static boolean cornersIn;
   private static boolean cornersOut;
   /**
    * The direction of the hand pulse, which rises from 0 to 10 and falls back again.
    */
   private static boolean handsGrowing;
   /**
    * True while the question pages slide forward or back; during that time page draws snapshots
    * instead of live text.
    */
   private static boolean pageForward;
   private static boolean pageBack;
   /**
    * The menu entry sliding in and its starting offset from the current label.
    */
   private static int nextMenuItem;
   private static int nextMenuOffset;
   /**
    * The selected question row, from 1 to 4, where 4 is the date row.
    */
   private static int selectedRow;
   private static int handFrame;
   private static int handPulse;
   /**
    * The distance between the two page centres, set in loadPageArt.
    */
   private static int pageWidth;
   /**
    * The page being answered. It goes 0, 1 and on to 2 for two-partner pairs, and the result opens
    * when it equals partnerCounts[pairType].
    */
   private static int currentPartner;
   private Thread gameThread;
   /**
    * The time of the last completed tick; run waits until 35 ms have passed since it.
    */
   private static long lastFrameTime;
   /**
    * The result of getGameAction for the last key, or 9999 when there is none (soft keys).
    */
   private static int gameAction;
   /**
    * Bits of the keys held down: 2 up, 4 left, 32 right, 64 down, 256 fire, 512 left soft key and
    * 1024 right soft key.
    */
   private static int keyState;
   /**
    * True from a press until its release. keyPressed sets it and every branch of keyReleased
    * clears it.
    */
   private static boolean holded;
   private static int currentKey;
   private static int softLeftKeyCode;
   private static int softRightKeyCode;

   static {
      // Day, month and year for each partner; initVar restores these same values.
      datum = new int[]{1, 1, 2000, 1, 1, 2000};
      questionScroll = 0;
      questionDelay = 20;
      textScroll = 0;
      resultScroll = 0;
      answerScroll = 0;
      answerDelay = 20;
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      dateField = 0;
      new Preloader();
      // The more-games entry is on by default; the constructor may turn it off.
      redirect = true;
      lastMenuItem = 0;
      openMoreGames = false;
      weddingTitleY = 5;
      weddingDateY = 62;
      scrollWidthLimit = 106;
      columnGap = 40;
      instructionsMargin = 20;
      instructionsY = 30;
      instructionsHeight = 85;
      textOffsetX = 42;
      rowSpacing = 34;
      frameHalfWidth = 44;
      handDistance = 55;
      handsY = 71;
      questionsY = 51;
      answersY = 68;
      photoY = 20;
      handRowSpacing = 34;
      resultMargin = 15;
      resultBoxHeight = 75;
      optionsMargin = 35;
      optionsY = 40;
      menuBarBottom = 9;
      buttonsBottom = 18;
      buttonsSpread = 78;
      menuArrowsBottom = 28;
      menuArrowsSpread = 20;
      menuTextOffsetY = 50;
      menuClipHalfWidth = 58;
      // Pixels moved per tick by the menu label, the corners and the pages.
      menuSlideSpeed = 4;
      cornerSlideSpeed = 4;
      pageSlideSpeed = 5;
      menuSlideOffset = 0;
      menuItemGap = 30;
      pageOffset = 0;
      slidingLeft = false;
      slidingRight = false;
      cornersIn = false;
      cornersOut = false;
      handsGrowing = true;
      pageForward = false;
      pageBack = false;
      selectedRow = 1;
      handFrame = 0;
      handPulse = 0;
      currentPartner = 0;
      // 9999 is the "no game action" marker also used by keyPressed and keyReleased.
      gameAction = 9999;
      keyState = 0;
      holded = false;
      currentKey = 0;
      softLeftKeyCode = -6;
      softRightKeyCode = -7;
   }

   public static void log(String s) {
      System.out.println(s);
   }

   public GameCanvas() {
      // Full-screen mode makes the whole 176 by 208 area drawable, which every hard-coded
      // coordinate assumes.
      super.setFullScreenMode(true);
      this.gameThread = new Thread(this);
      localizer = new Localizer();
      // Labels for the three options rows. settingOption is shown after each one, and
      // settingOption[0] becomes the literal "OFF" when sound is declined.
      this.settingItems = new String[]{localizer.get("MUSIC"), localizer.get("VIBRATION"), localizer.get("BACK")};
      this.settingOption = new String[]{localizer.get("ON"), localizer.get("ON"), ""};
      // Set 0 asks Q3, Q2, Q4 and Q1, and set 1 asks Q2, Q5, Q6 and Q1; the last question in both
      // is the date row.
      questionTitle = new String[][]{{localizer.get("Q3"), localizer.get("Q2"), localizer.get("Q4"), localizer.get("Q1")}, {localizer.get("Q2"), localizer.get("Q5"), localizer.get("Q6"), localizer.get("Q1")}};
      // The first two answer lists swap places between the sets, and row 2 has five answers in set
      // 0 but two in set 1.
      answerValue = new String[][][]{{{localizer.get("A1"), localizer.get("A2"), localizer.get("A3"), localizer.get("A4"), localizer.get("A5"), localizer.get("A6")}, {localizer.get("A14"), localizer.get("A15"), localizer.get("A16"), localizer.get("A17"), localizer.get("A18"), localizer.get("A19")}, {localizer.get("A7"), localizer.get("A8"), localizer.get("A9"), localizer.get("A10"), localizer.get("A11")}, {"01  2000"}}, {{localizer.get("A14"), localizer.get("A15"), localizer.get("A16"), localizer.get("A17"), localizer.get("A18"), localizer.get("A19")}, {localizer.get("A1"), localizer.get("A2"), localizer.get("A3"), localizer.get("A4"), localizer.get("A5"), localizer.get("A6")}, {localizer.get("A12"), localizer.get("A13")}, {"01  2000"}}};
      selectedAnswers = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      // Rows 0, 3 and 4 have two partners and rows 1 and 2 have one, which matches partnerCounts.
      genderPairs = new String[][]{{"MALE", "FEMALE"}, {"MALE", "-"}, {"-", "FEMALE"}, {"MALE", "MALE"}, {"FEMALE", "FEMALE"}};
      partnerCounts = new int[]{2, 1, 1, 2, 2};
      leftPanelImg = null;
      rightPanelImg = null;

      try {
         // Any exception in this block, including a NullPointerException when a property is
         // missing, lands in the catch and turns redirect off.
         String enabled = AppHolder.instance.getAppProperty("WAP-ENABLE");
         String url = AppHolder.instance.getAppProperty("WAP-URL");
         moreGamesUrl = "http://" + url;
         System.out.println("test: " + enabled);
         if (enabled.equals(" ")) {
            redirect = false;
         }

         if (enabled.equals("")) {
            redirect = false;
         }

         if (enabled.equals("FALSE")) {
            redirect = false;
         }

         // This test runs after the blank and "FALSE" tests, so "TRUE" turns redirect back on, and
         // any other value leaves the default from the static block.
         if (enabled.equals("TRUE")) {
            redirect = true;
         }

         // The URL tests come last, so an empty or blank URL turns redirect off even when
         // WAP-ENABLE is "TRUE".
         if (url.equals("")) {
            redirect = false;
         }

         if (url.equals(" ")) {
            redirect = false;
         }
      } catch (Exception e) {
         redirect = false;
      }

      System.out.println("redir: " + redirect);

      try {
         // A failed load is only logged. Images after the failing one stay null, and later code
         // that uses them would throw.
         fontImage = Image.createImage("/wec_font.png");
         fontImage2 = Image.createImage("/wec_font2.png");
         logoSmall = Image.createImage("/l.png");
         smallArrowImage = Image.createImage("/sipky2.png");
         leftPanel = Image.createImage("/lft.png");
         rightPanel = Image.createImage("/rig.png");
         stripeImage = Image.createImage("/str.png");
         cornersImage = Image.createImage("/corners.png");
         buttonsImage = Image.createImage("/buttons.png");
         resultBanner = Image.createImage("/wc_end.png");
         resultHeader = Image.createImage("/main_end.png");
         // cornersImage holds four frames in a 2 by 2 grid and buttonsImage holds eight in a 4 by
         // 2 grid. smallArrowImage holds two side by side, frame 0 pointing up and frame 1
         // pointing down as used.
         cornersSprite = new Sprite(cornersImage, cornersImage.getWidth() >> 1, cornersImage.getHeight() >> 1);
         buttonsSprite = new Sprite(buttonsImage, buttonsImage.getWidth() >> 2, buttonsImage.getHeight() >> 1);
         smallArrowSprite = new Sprite(smallArrowImage, smallArrowImage.getWidth() >> 1, smallArrowImage.getHeight());
         System.out.println("10.3");
         System.out.println("10.4");
      } catch (Exception e) {
         System.out.println("Exception : " + e);
      }

      // There are six slots when the more-games entry is shown and five otherwise; index 0 is left
      // empty in both cases.
      if (redirect) {
         this.menuItems = new String[6];
      }

      if (!redirect) {
         this.menuItems = new String[5];
      }

      this.menuItems[1] = localizer.get("NEW_GAME");
      this.menuItems[2] = localizer.get("OPTIONS");
      this.menuItems[3] = localizer.get("INST");
      this.menuItems[4] = localizer.get("QUIT");
      if (redirect) {
         this.menuItems[5] = localizer.get("MORE_GAMES");
      }

      // The last menu index, 5 with the more-games entry and 4 without, which bounds the wrap of
      // the menu slide.
      lastMenuItem = this.menuItems.length - 1;
      System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastMenuItem);
      // The glyph arrays are sized to the widths table and filled by the loop below.
      GlyphMetrics.xOffsets = new short[GlyphMetrics.widths.length];
      GlyphMetrics.spacedWidths = new byte[GlyphMetrics.widths.length];
      GlyphMetrics.spacedXOffsets = new short[GlyphMetrics.widths.length];

      // A running sum of glyph widths that gives each glyph's x offset in the font strip. For
      // example, if startX begins at 0 and the widths are 3, 4, 5, then xOffsets becomes 0, 3, 7.
      // spacedWidths adds 2 px of spacing to every glyph except the last, so the same widths give
      // spacedXOffsets of 0, 5, 11.
      for(int x = 0; x < GlyphMetrics.widths.length; ++x) {
         if (x != GlyphMetrics.widths.length - 1) {
            GlyphMetrics.spacedWidths[x] = (byte)(GlyphMetrics.widths[x] + 2);
         } else {
            GlyphMetrics.spacedWidths[x] = GlyphMetrics.widths[x];
         }

         GlyphMetrics.xOffsets[x] = (short)GlyphMetrics.startX;
         GlyphMetrics.spacedXOffsets[x] = (short)GlyphMetrics.startX2;
         GlyphMetrics.startX += GlyphMetrics.widths[x];
         GlyphMetrics.startX2 += GlyphMetrics.spacedWidths[x];
      }

      // Both fonts get the unspaced offsets and widths, so their glyphs line up one for one.
      mainFont = new BitmapFont(fontImage, GlyphMetrics.chars, GlyphMetrics.xOffsets, GlyphMetrics.widths, 0, false);
      highlightFont = new BitmapFont(fontImage2, GlyphMetrics.chars, GlyphMetrics.xOffsets, GlyphMetrics.widths, 0, false);
      // For example, if the two labels measure 30 and 44 pixels, columnSpacing is 88 + 40 = 128,
      // and the partner columns are centred at 88 - 64 and 88 + 64.
      if (highlightFont.stringWidth(genderPairs[0][0]) > highlightFont.stringWidth(genderPairs[0][1])) {
         this.columnSpacing = (highlightFont.stringWidth(genderPairs[0][0]) << 1) + columnGap;
      } else {
         this.columnSpacing = (highlightFont.stringWidth(genderPairs[0][1]) << 1) + columnGap;
      }

      this.verticalSpacing = mainFont.getHeight();
      this.halfLineHeight = mainFont.getHeight() >> 1;
      this.pairListHeight = 6 * (this.verticalSpacing << 1);
      // The renderer is reset with left alignment and the system font before wrapping, because the
      // result and more-games screens change these settings.
      textRenderer.centered = false;
      textRenderer.reset();
      textRenderer.font = normalFont;
      // The wrap width is the 176 pixel screen less both margins and 20 pixels of padding: 176 -
      // 40 - 20 = 116.
      this.textLines = textRenderer.wrap(localizer.get("INSTRUCTIONS"), 176 - (instructionsMargin << 1) - 20);
      // The box height less the title bar, 14 pixels of padding and two arrow heights, divided by
      // the line height. For example, with a 15 pixel bar, 8 pixel arrows and 13 pixel lines, (85
      // - 45) / 13 = 3 lines.
      this.visibleLines = (instructionsHeight - (leftPanel.getHeight() + 14 + (smallArrowImage.getHeight() << 1))) / normalFont.getHeight();
      this.visibleResultLines = (resultBoxHeight - (leftPanel.getHeight() + 4 + (smallArrowImage.getHeight() << 1))) / normalFont.getHeight();
      rightCornerX = 176 - (cornersImage.getWidth() >> 1);
      bottomCornerY = 208 - (cornersImage.getHeight() >> 1);
      // Centres one button frame, which is a quarter of the image width, by taking half a frame
      // (width / 8) from the centre.
      buttonsX = 88 - (buttonsImage.getWidth() >> 3);
      centerX = 88;
      centerY = 104;

      // The thread starts last, after every field that run and paint read has been set.
      this.gameThread.start();
      System.gc();
   }

   /**
    * Draws a framed box with a title bar: first a filled, outlined body that starts one pixel
    * above the bottom of the bar, then stripe tiles across the bar, then the two end caps over the
    * tile ends. The right cap is placed using leftPanel's width.
    */
   private static void drawMessage(int x, int y, int width, int height, Graphics g) {
      g.setColor(16499471);
      g.fillRect(x + 3, y + leftPanel.getHeight() - 1, width - 6, height - leftPanel.getHeight());
      g.setColor(10901760);
      g.drawRect(x + 3, y + leftPanel.getHeight() - 1, width - 6, height - leftPanel.getHeight());

      // title bar: stripe tiles between the two end caps
      for(int i = 0; i * stripeImage.getWidth() < width - (leftPanel.getWidth() << 1); ++i) {
         // For example, with width 136, 10 pixel caps and 4 pixel tiles, tiles are drawn while i *
         // 4 < 116, so 29 tiles cover the gap. Any overhang is covered by the right cap, which is
         // drawn afterwards.
         g.drawImage(stripeImage, x + leftPanel.getWidth() + i * stripeImage.getWidth(), y + (leftPanel.getHeight() - stripeImage.getHeight()), 0);
      }

      g.drawImage(leftPanel, x, y, 0);
      g.drawImage(rightPanel, x + width - leftPanel.getWidth(), y, 0);
   }

   private void paintInstructions(Graphics g) {
      // The menu screen is drawn first as the backdrop, then the text box over it.
      this.paintMainMenu(g);
      drawMessage(instructionsMargin, instructionsY, 176 - (instructionsMargin << 1), instructionsHeight, g);
      // The arrow x is (176 - frameWidth) >> 1, because the shift binds looser than the minus, so
      // the single arrow frame is centred.
      if (textScroll > 0) {
         smallArrowSprite.setFrame(0);
         smallArrowSprite.setPosition(176 - (smallArrowImage.getWidth() >> 1) >> 1, instructionsY + leftPanel.getHeight() + 2);
         smallArrowSprite.paint(g);
      }

      // The down arrow shows only while lines remain below the visible window.
      if (this.visibleLines + textScroll < this.textLines.size()) {
         smallArrowSprite.setFrame(1);
         smallArrowSprite.setPosition(176 - (smallArrowImage.getWidth() >> 1) >> 1, instructionsY + instructionsHeight - smallArrowImage.getHeight() - 2);
         smallArrowSprite.paint(g);
      }

      // The text area uses the same height as the visibleLines formula, so drawLines shows exactly
      // the lines that scrolling allows for.
      textRenderer.drawLines(this.textLines, textScroll, instructionsMargin + 10, instructionsY + leftPanel.getHeight() + 7, 176 - (instructionsMargin << 1) - 20, instructionsHeight - (leftPanel.getHeight() + 14 + (smallArrowImage.getHeight() << 1)), g);
   }

   /**
    * Also used as the backdrop for the options, instructions and more-games screens. menuLogo,
    * menuBar and menuArrowSprite must be loaded, which loadMenuArt(true) does.
    */
   private void paintMainMenu(Graphics g) {
      g.drawImage(menuLogo, 0, 0, 0);
      // Each corner frame moves diagonally by cornerOffset, so a negative offset slides all four
      // out of view together.
      cornersSprite.setFrame(0);
      cornersSprite.setPosition(cornerOffset, cornerOffset);
      cornersSprite.paint(g);
      cornersSprite.setFrame(1);
      cornersSprite.setPosition(rightCornerX - cornerOffset, cornerOffset);
      cornersSprite.paint(g);
      cornersSprite.setFrame(2);
      cornersSprite.setPosition(cornerOffset, bottomCornerY - cornerOffset);
      cornersSprite.paint(g);
      cornersSprite.setFrame(3);
      cornersSprite.setPosition(rightCornerX - cornerOffset, bottomCornerY - cornerOffset);
      cornersSprite.paint(g);
      // Button frames 3 and 2 ride along with the corners during the slide.
      buttonsSprite.setFrame(3);
      buttonsSprite.setPosition(buttonsX - buttonsSpread + cornerOffset, 208 - buttonsBottom - cornerOffset);
      buttonsSprite.paint(g);
      buttonsSprite.setFrame(2);
      buttonsSprite.setPosition(buttonsX + buttonsSpread - 1 - cornerOffset, 208 - buttonsBottom - cornerOffset);
      buttonsSprite.paint(g);
      g.drawImage(menuBar, centerX, menuBarY, Graphics.TOP | Graphics.HCENTER);
      // Frames 1 and 3 are the pressed forms, shown on the side toward which the label is sliding.
      menuArrowSprite.setFrame(slidingLeft ? 1 : 0);
      menuArrowSprite.setPosition(menuArrowX - menuArrowsSpread, 208 - menuArrowsBottom);
      menuArrowSprite.paint(g);
      menuArrowSprite.setFrame(slidingRight ? 3 : 2);
      menuArrowSprite.setPosition(menuArrowX + menuArrowsSpread, 208 - menuArrowsBottom);
      menuArrowSprite.paint(g);
      // Clips to 116 pixels around the centre, so sliding labels vanish before they reach the
      // arrows.
      g.setClip(centerX - menuClipHalfWidth, 0, menuClipHalfWidth << 1, 208);
      g.setFont(normalFont);
      g.setColor(0);
      // The label is uppercased, centred with mainFont and shifted by menuSlideOffset.
      mainFont.drawString(g, (176 - mainFont.stringWidth(this.menuItems[this.selectedMenuItem].toUpperCase()) >> 1) + menuSlideOffset, 208 - menuBar.getHeight() - menuBarBottom + menuTextOffsetY, this.menuItems[this.selectedMenuItem].toUpperCase());
      if (slidingRight || slidingLeft) {
         // During a slide the incoming label is drawn nextMenuOffset away from the current one and
         // moves along with it.
         mainFont.drawString(g, (176 - mainFont.stringWidth(this.menuItems[nextMenuItem].toUpperCase()) >> 1) + menuSlideOffset + nextMenuOffset, 208 - menuBar.getHeight() - menuBarBottom + menuTextOffsetY, this.menuItems[nextMenuItem].toUpperCase());
      }

      // The full-screen clip is restored because later drawing on the same Graphics expects it.
      g.setClip(0, 0, 176, 208);
   }

   /**
    * Draws the bottom corners and two button frames, with the top corners only when topCorners is
    * true. Each button is placed buttonsSpread from the centre and shifted left by half a frame.
    */
   private static void drawButtons(int leftFrame, int rightFrame, boolean topCorners, Graphics g) {
      if (topCorners) {
         cornersSprite.setFrame(0);
         cornersSprite.setPosition(0, 0);
         cornersSprite.paint(g);
         cornersSprite.setFrame(1);
         cornersSprite.setPosition(rightCornerX, 0);
         cornersSprite.paint(g);
      }

      cornersSprite.setFrame(2);
      cornersSprite.setPosition(0, bottomCornerY);
      cornersSprite.paint(g);
      cornersSprite.setFrame(3);
      cornersSprite.setPosition(rightCornerX, bottomCornerY);
      cornersSprite.paint(g);
      buttonsSprite.setFrame(leftFrame);
      buttonsSprite.setPosition(centerX - buttonsSpread - (buttonsImage.getWidth() >> 3), 208 - buttonsBottom);
      buttonsSprite.paint(g);
      buttonsSprite.setFrame(rightFrame);
      buttonsSprite.setPosition(centerX + buttonsSpread - (buttonsImage.getWidth() >> 3) - 1, 208 - buttonsBottom);
      buttonsSprite.paint(g);
   }

   /**
    * Draws one partner's question page at offsetX plus pageOffset: the frame, the question and
    * answer texts clipped to the frame, the photo (2 is womanImage, any other value manImage) and
    * a pair of hands beside each row. partner selects the answers and date slot. snapshotPages
    * calls it on an image Graphics while no slide is running, so the live-text branch is taken.
    */
   private void page(int offsetX, int photo, int partner, Graphics g) {
      g.drawImage(frameImage, centerX + offsetX + pageOffset, centerY, Graphics.HCENTER | Graphics.VCENTER);
      // The clip is the frame's inner width of 88 pixels, so doubled or scrolled texts are cut at
      // the frame edges.
      g.setClip(centerX - frameHalfWidth + offsetX + pageOffset, 0, frameHalfWidth << 1, 208);
      int i;
      // Live text is drawn only when the pages are still; during a slide the snapshots below stand
      // in for it.
      if (!pageForward && !pageBack) {
         for(i = 0; i < 4; ++i) {
            // texts wider than the frame are drawn twice so they can scroll round
            if (selectedRow == i + 1) {
               // A text wider than the 88 pixel frame is drawn as "text text". When questionScroll
               // reaches the width of the text plus the space, run resets it to 0, and the second
               // copy is then where the first began, so the loop is seamless.
               if (mainFont.stringWidth(questionTitle[this.questionSet][i]) > frameHalfWidth << 1) {
                  curMultirowX.setLength(0);
                  curMultirowX.append(questionTitle[this.questionSet][i]).append(" ").append(questionTitle[this.questionSet][i]);
                  highlightFont.drawString(g, questionXSelected + offsetX, questionsY + rowSpacing * i, curMultirowX.toString());
               } else {
                  highlightFont.drawString(g, questionXSelected + offsetX, questionsY + rowSpacing * i, questionTitle[this.questionSet][i]);
               }
            } else if (mainFont.stringWidth(questionTitle[this.questionSet][i]) > frameHalfWidth << 1) {
               curMultirowX.setLength(0);
               curMultirowX.append(questionTitle[this.questionSet][i]).append(" ").append(questionTitle[this.questionSet][i]);
               highlightFont.drawString(g, questionX + offsetX, questionsY + rowSpacing * i, curMultirowX.toString());
            } else {
               highlightFont.drawString(g, questionX + offsetX, questionsY + rowSpacing * i, questionTitle[this.questionSet][i]);
            }

            // Rows 0 to 2 draw the chosen answer string; row 3 draws the date from datum instead.
            if (i != 3) {
               if (selectedRow == i + 1) {
                  if (mainFont.stringWidth(answerValue[this.questionSet][i][selectedAnswers[partner][i]]) > frameHalfWidth << 1) {
                     curMultirowX.setLength(0);
                     curMultirowX.append(answerValue[this.questionSet][i][selectedAnswers[partner][i]]).append(" ").append(answerValue[this.questionSet][i][selectedAnswers[partner][i]]);
                     mainFont.drawString(g, answerXSelected + offsetX, answersY + rowSpacing * i, curMultirowX.toString());
                  } else {
                     mainFont.drawString(g, answerXSelected + offsetX, answersY + rowSpacing * i, answerValue[this.questionSet][i][selectedAnswers[partner][i]]);
                  }
               } else if (mainFont.stringWidth(answerValue[this.questionSet][i][selectedAnswers[partner][i]]) > frameHalfWidth << 1) {
                  curMultirowX.setLength(0);
                  curMultirowX.append(answerValue[this.questionSet][i][selectedAnswers[partner][i]]).append(" ").append(answerValue[this.questionSet][i][selectedAnswers[partner][i]]);
                  mainFont.drawString(g, answerX + offsetX, answersY + rowSpacing * i, curMultirowX.toString());
               } else {
                  mainFont.drawString(g, answerX + offsetX, answersY + rowSpacing * i, answerValue[this.questionSet][i][selectedAnswers[partner][i]]);
               }
            } else if (selectedRow == 4) {
               curMultirowX.setLength(0);
               // Builds "dd.mm." in steps and measures each prefix, so the highlighted field can
               // be overdrawn exactly in place.
               if (datum[partner * 3] < 10) {
                  curMultirowX.append("0").append(datum[partner * 3]).append(".");
               } else {
                  curMultirowX.append(datum[partner * 3]).append(".");
               }

               // dayWidth covers "dd." and monthWidth covers "dd.mm.". The month is therefore
               // drawn at dateX + dayWidth and the year at dateX + monthWidth.
               int dayWidth = highlightFont.stringWidth(curMultirowX.toString());
               if (datum[1 + partner * 3] < 10) {
                  curMultirowX.append("0").append(datum[1 + partner * 3]).append(".");
               } else {
                  curMultirowX.append(datum[1 + partner * 3]).append(".");
               }

               int monthWidth = highlightFont.stringWidth(curMultirowX.toString());
               curMultirowX.append(datum[2 + partner * 3]);
               // The full date, for example "05.12.2000", is centred on the screen with no page
               // offset added.
               int dateX = 176 - highlightFont.stringWidth(curMultirowX.toString()) >> 1;
               mainFont.drawString(g, dateX, answersY + rowSpacing * i, curMultirowX.toString());
               curMultirowX.setLength(0);
               // the field being edited is redrawn highlighted
               if (dateField == 0) {
                  if (datum[partner * 3] < 10) {
                     curMultirowX.append("0").append(datum[partner * 3]);
                  } else {
                     curMultirowX.append(datum[partner * 3]);
                  }

                  highlightFont.drawString(g, dateX, answersY + rowSpacing * i, curMultirowX.toString());
               }

               if (dateField == 1) {
                  if (datum[1 + partner * 3] < 10) {
                     curMultirowX.append("0").append(datum[1 + partner * 3]);
                  } else {
                     curMultirowX.append(datum[1 + partner * 3]);
                  }

                  highlightFont.drawString(g, dateX + dayWidth, answersY + rowSpacing * i, curMultirowX.toString());
               }

               if (dateField == 2) {
                  if (datum[2 + partner * 3] < 10) {
                     curMultirowX.append("0").append(datum[2 + partner * 3]);
                  } else {
                     curMultirowX.append(datum[2 + partner * 3]);
                  }

                  highlightFont.drawString(g, dateX + monthWidth, answersY + rowSpacing * i, curMultirowX.toString());
               }
            } else {
               // An unselected date row is centred the same way, with the year never padded.
               curMultirowX.setLength(0);
               if (datum[partner * 3] < 10) {
                  curMultirowX.append("0").append(datum[partner * 3]);
               } else {
                  curMultirowX.append(datum[partner * 3]);
               }

               curMultirowX.append(".");
               if (datum[1 + partner * 3] < 10) {
                  curMultirowX.append("0").append(datum[1 + partner * 3]);
               } else {
                  curMultirowX.append(datum[1 + partner * 3]);
               }

               curMultirowX.append(".").append(datum[2 + partner * 3]);
               mainFont.drawString(g, 176 - mainFont.stringWidth(curMultirowX.toString()) >> 1, answersY + rowSpacing * i, curMultirowX.toString());
            }
         }
      } else {
         // while sliding, the pre-rendered page snapshots are drawn
         if (partner == 0) {
            // The snapshot is drawn at the frame's left edge and at questionsY, which matches the
            // translation used when it was rendered.
            g.drawImage(leftPanelImg, centerX - frameHalfWidth + offsetX + pageOffset, questionsY, 0);
         }

         if (partner == 1) {
            g.drawImage(rightPanelImg, centerX - frameHalfWidth + offsetX + pageOffset, questionsY, 0);
         }
      }

      // The clip is reset so the photo and hands, which lie outside the frame column, can be
      // drawn.
      g.setClip(0, 0, 176, 208);
      g.drawImage(photo == 2 ? womanImage : manImage, centerX + offsetX + pageOffset, photoY, Graphics.TOP | Graphics.HCENTER);

      // Rows 0 to 2 use handSprite and row 3 uses myHandSprite. Frames 0 and 1 are the left hand
      // and frames 2 and 3 the right, with the second of each pair marking the selected row.
      for(i = 0; i < 4; ++i) {
         handFrame = i + 1 == selectedRow ? 1 : 0;
         // The selected row's hands move out by half of handPulse, up to 5 pixels, which gives the
         // pulsing effect.
         this.handOffset = (i + 1 == selectedRow ? handPulse : 0) >> 1;
         if (i < 3) {
            handSprite.setFrame(0 + handFrame);
            handSprite.setPosition(centerX - (handDistance + this.handOffset) - (handWidth >> 1) + offsetX + pageOffset, handsY + i * handRowSpacing);
            handSprite.paint(g);
            handSprite.setFrame(2 + handFrame);
            handSprite.setPosition(centerX + (handDistance + this.handOffset) - (handWidth >> 1) + offsetX + pageOffset, handsY + i * handRowSpacing);
            handSprite.paint(g);
         } else {
            myHandSprite.setFrame(0 + handFrame);
            myHandSprite.setPosition(centerX - (handDistance + this.handOffset) - (myHandWidth >> 1) + offsetX + pageOffset, handsY + i * handRowSpacing);
            myHandSprite.paint(g);
            myHandSprite.setFrame(2 + handFrame);
            myHandSprite.setPosition(centerX + (handDistance + this.handOffset) - (myHandWidth >> 1) + offsetX + pageOffset, handsY + i * handRowSpacing);
            myHandSprite.paint(g);
         }
      }

   }

   // 3 left, 2 right, 8 fire, 1 up, 0 down
   private void changeAnswer(int action) {
      // Any change restarts the answer scroll and its pause, because the answer text may have
      // changed width.
      answerDelay = 20;
      answerScroll = 0;
      if (action == 3) {
         if (selectedRow != 4) {
            // The answer index wraps: with six answers, left from index 0 goes to 5, and right
            // from 5 (line below) goes to 0. selectedRow is 1-based, so the row index is
            // selectedRow - 1.
            selectedAnswers[currentPartner][selectedRow - 1] = selectedAnswers[currentPartner][selectedRow - 1] == 0 ? answerValue[this.questionSet][selectedRow - 1].length - 1 : selectedAnswers[currentPartner][selectedRow - 1] - 1;
         } else if (!editMode && --dateField < 0) {
            dateField = 2;
         }
      } else if (action == 2) {
         if (selectedRow != 4) {
            selectedAnswers[currentPartner][selectedRow - 1] = selectedAnswers[currentPartner][selectedRow - 1] == answerValue[this.questionSet][selectedRow - 1].length - 1 ? 0 : selectedAnswers[currentPartner][selectedRow - 1] + 1;
         } else if (!editMode && ++dateField > 2) {
            dateField = 0;
         }
      } else if (action == 8) {
         // Fire toggles edit mode only on the date row; on other rows it does nothing.
         if (selectedRow == 4) {
            editMode = !editMode;
         }
      } else if (action == 1) {
         // Up steps the chosen field. The day wraps within 1 to 31 whatever the month, the month
         // within 1 to 12, and the year has no limit. handleKey only sends up and down here while
         // in edit mode.
         if (dateField == 0 && ++datum[currentPartner * 3] > 31) {
            datum[currentPartner * 3] = 1;
         }

         if (dateField == 1 && ++datum[1 + currentPartner * 3] > 12) {
            datum[1 + currentPartner * 3] = 1;
         }

         if (dateField == 2) {
            ++datum[2 + currentPartner * 3];
         }
      } else if (action == 0) {
         // Down works the same way in reverse: day 1 becomes 31 and month 1 becomes 12.
         if (dateField == 0 && --datum[currentPartner * 3] < 1) {
            datum[currentPartner * 3] = 31;
         }

         if (dateField == 1 && --datum[1 + currentPartner * 3] < 1) {
            datum[1 + currentPartner * 3] = 12;
         }

         if (dateField == 2) {
            --datum[2 + currentPartner * 3];
         }
      }

   }

   /**
    * Draws the screen for curState. States 5, 6 and 10 draw the menu as a backdrop; state 7 and
    * unknown states draw nothing.
    */
   public final void paint(Graphics g) {
      // This skips drawing while a load method has images half swapped.
      if (loading) {
         System.out.println("LOADING...");
         return;
      }

      int i;
      switch(this.curState) {
      // The YES label sits over the left soft key, which turns sound on, and NO over the right
      // soft key, which turns it off.
      case 0:
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         mainFont.drawString(g, 176 - mainFont.stringWidth(localizer.get("ENABLE_SOUNDS").toUpperCase()) >> 1, centerY, localizer.get("ENABLE_SOUNDS").toUpperCase());
         mainFont.drawString(g, 0, 208 - mainFont.getHeight(), localizer.get("YES").toUpperCase());
         mainFont.drawString(g, 176 - mainFont.stringWidth(localizer.get("NO").toUpperCase()), 208 - mainFont.getHeight(), localizer.get("NO").toUpperCase());
         break;
      case 1:
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(logoSmall, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
         break;
      case 2:
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(menuLogo, 0, 0, 0);
         break;
      case 3:
         this.paintMainMenu(g);
         break;
      case 4:
         // blackImage fills the background behind the pages.
         g.drawImage(blackImage, 0, 0, 0);

         // Photo 1 is the man and photo 2 the woman, matching the genders in genderPairs; types 1
         // and 2 have a single page.
         if (this.pairType == 0) {
            // During a slide both pages are drawn so one leaves as the other enters; otherwise
            // only the current partner's page is drawn.
            if (currentPartner == 0 || pageForward || pageBack) {
               this.page(0, 1, 0, g);
            }

            if (currentPartner == 1 || pageForward || pageBack) {
               this.page(pageWidth, 2, 1, g);
            }
         } else if (this.pairType == 1) {
            if (currentPartner == 0 || pageForward || pageBack) {
               this.page(0, 1, 0, g);
            }
         } else if (this.pairType == 2) {
            if (currentPartner == 0 || pageForward || pageBack) {
               this.page(0, 2, 0, g);
            }
         } else if (this.pairType == 3) {
            if (currentPartner == 0 || pageForward || pageBack) {
               this.page(0, 1, 0, g);
            }

            if (currentPartner == 1 || pageForward || pageBack) {
               this.page(pageWidth, 1, 1, g);
            }
         } else if (this.pairType == 4) {
            if (currentPartner == 0 || pageForward || pageBack) {
               this.page(0, 2, 0, g);
            }

            if (currentPartner == 1 || pageForward || pageBack) {
               this.page(pageWidth, 2, 1, g);
            }
         }

         // The left and right button frames come from run, which sets them from currentPartner.
         drawButtons(leftButtonFrame, rightButtonFrame, true, g);
         break;
      case 5:
         this.paintMainMenu(g);
         // The box holds a title bar plus five small-font lines of height for the three options.
         drawMessage(optionsMargin, optionsY, 176 - (optionsMargin << 1), leftPanel.getHeight() + 5 * smallFont.getHeight(), g);

         for(i = 0; i < this.optionCount; ++i) {
            if (this.optionIndex == i) {
               // Each row is drawn at listTop + i * (lineHeight + halfLine). pointerPressed uses
               // the same spacing to map taps to rows.
               highlightFont.drawString(g, 176 - mainFont.stringWidth((this.settingItems[i] + " " + this.settingOption[i]).toUpperCase()) >> 1, optionsY + leftPanel.getHeight() + this.halfLineHeight + i * (this.verticalSpacing + this.halfLineHeight), (this.settingItems[i] + " " + this.settingOption[i]).toUpperCase());
            } else {
               mainFont.drawString(g, 176 - mainFont.stringWidth((this.settingItems[i] + " " + this.settingOption[i]).toUpperCase()) >> 1, optionsY + leftPanel.getHeight() + this.halfLineHeight + i * (this.verticalSpacing + this.halfLineHeight), (this.settingItems[i] + " " + this.settingOption[i]).toUpperCase());
            }
         }

         return;
      case 6:
         this.paintInstructions(g);
         return;
      case 8:
         g.drawImage(menuLogo, 0, 0, 0);
         drawButtons(0, 1, true, g);
         // The box starts one and a half lines above the header band and grows with pairCount
         // rows.
         drawMessage(5, (208 - this.pairListHeight >> 1) + this.halfLineHeight - (this.verticalSpacing + (this.verticalSpacing >> 1)), 166, leftPanel.getHeight() + (this.pairCount + 1) * (this.verticalSpacing + (this.verticalSpacing >> 1)) + this.halfLineHeight, g);
         g.setColor(10901760);
         // A filled band behind the PARTNER header row.
         g.fillRect(8, (208 - this.pairListHeight >> 1) + this.halfLineHeight - 2, 160, this.verticalSpacing + this.halfLineHeight + 4);
         // (176 - columnSpacing - w) >> 1 centres a label at 88 - columnSpacing / 2, and the
         // second column uses 88 + columnSpacing / 2.
         mainFont.drawString(g, 176 - this.columnSpacing - mainFont.stringWidth("PARTNER 1") >> 1, (208 - this.pairListHeight >> 1) + this.verticalSpacing, "PARTNER 1");
         mainFont.drawString(g, 176 + this.columnSpacing - mainFont.stringWidth("PARTNER 2") >> 1, (208 - this.pairListHeight >> 1) + this.verticalSpacing, "PARTNER 2");

         // Row i sits at top + (i + 1) * 1.5 lines + 1 line, with top = (208 - pairListHeight) /
         // 2. For example, with 10 pixel lines, top is 44 and the rows are at 69, 84, 99, 114 and
         // 129.
         for(i = 0; i < this.pairCount; ++i) {
            (this.selectedPair == i ? highlightFont : mainFont).drawString(g, 176 - this.columnSpacing - mainFont.stringWidth(genderPairs[i][0].toUpperCase()) >> 1, (208 - this.pairListHeight >> 1) + (i + 1) * (this.verticalSpacing + (this.verticalSpacing >> 1)) + this.verticalSpacing, genderPairs[i][0].toUpperCase());
            (this.selectedPair == i ? highlightFont : mainFont).drawString(g, 176 + this.columnSpacing - mainFont.stringWidth(genderPairs[i][1].toUpperCase()) >> 1, (208 - this.pairListHeight >> 1) + (i + 1) * (this.verticalSpacing + (this.verticalSpacing >> 1)) + this.verticalSpacing, genderPairs[i][1].toUpperCase());
         }

         return;
      case 9:
         g.drawImage(resultBanner, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
         // resultHeader is placed at logoHeight, and the text box sits directly below it.
         g.drawImage(resultHeader, centerX, logoHeight, Graphics.TOP | Graphics.HCENTER);
         mainFont.drawString(g, 176 - mainFont.stringWidth(localizer.get("WED_DATE")) >> 1, weddingTitleY, localizer.get("WED_DATE"));
         mainFont.drawString(g, 176 - mainFont.stringWidth(this.weddingDate) >> 1, weddingDateY, this.weddingDate);
         if (showResult) {
            drawMessage(resultMargin, resultHeader.getHeight() + logoHeight, 176 - (resultMargin << 1), resultBoxHeight, g);
            // Until confirmResult is set, only "WAIT..." is shown in the middle of the box.
            if (confirmResult) {
               if (resultScroll > 0) {
                  smallArrowSprite.setFrame(0);
                  smallArrowSprite.setPosition(176 - (smallArrowImage.getWidth() >> 1) >> 1, resultHeader.getHeight() + logoHeight + leftPanel.getHeight() + 2);
                  smallArrowSprite.paint(g);
               }

               if (this.visibleResultLines + resultScroll < this.resultLines.size()) {
                  smallArrowSprite.setFrame(1);
                  smallArrowSprite.setPosition(176 - (smallArrowImage.getWidth() >> 1) >> 1, resultHeader.getHeight() + logoHeight + resultBoxHeight - smallArrowImage.getHeight() - 2);
                  smallArrowSprite.paint(g);
               }

               // Result lines are drawn centred; the flag stays set until the next reset before a
               // wrap.
               textRenderer.centered = true;
               textRenderer.drawLines(this.resultLines, resultScroll, resultMargin + 10, resultHeader.getHeight() + logoHeight + leftPanel.getHeight() + 5, 176 - (resultMargin << 1) - 20, resultBoxHeight - (leftPanel.getHeight() + 4 + (smallArrowImage.getHeight() << 1)), g);
            } else {
               mainFont.drawString(g, 176 - mainFont.stringWidth("WAIT...") >> 1, resultHeader.getHeight() + logoHeight + (resultBoxHeight >> 1), "WAIT...");
            }
         }

         // The result screen has no top corners, so they do not cover the header.
         drawButtons(0, 3, false, g);
         return;
      case 10:
         this.paintInstructions(g);
         return;
      default:
         return;
      }
   }

   /**
    * Loads the menu arrows, the splash image and the menu bar when load is true, and drops them
    * otherwise. loading is left true for the caller to clear once curState has changed. An
    * IOException is ignored, so a failed load leaves the later images as they were.
    */
   private static void loadMenuArt(boolean load) {
      loading = true;
      if (load) {
         try {
            menuArrows = Image.createImage("/sipky.png");
            // menuArrowX is the centre less half a frame; arrow frames are half the image in each
            // direction.
            menuArrowX = centerX - (menuArrows.getWidth() >> 2);
            menuArrowSprite = new Sprite(menuArrows, menuArrows.getWidth() >> 1, menuArrows.getHeight() >> 1);
            // The Image reference is dropped once the Sprite is built, and the Sprite keeps using
            // it for drawing.
            menuArrows = null;
            System.gc();
            menuLogo = Image.createImage("/splash.png");
            menuBar = Image.createImage("/main.png");
            // The bar sits menuBarBottom pixels above the bottom edge.
            menuBarY = 208 - menuBar.getHeight() - menuBarBottom;
         } catch (IOException e) {
         }

      } else {
         // Only the menu-specific art is dropped; the corners and buttons stay loaded because
         // every screen uses them.
         menuLogo = null;
         menuBar = null;
         menuArrowSprite = null;
         System.gc();
      }
   }

   /**
    * Loads the question-page art when load is true: background, frame, both photos and both hand
    * sprites. When load is false it drops that art and the large logo. loading stays true for the
    * caller to clear.
    */
   private static void loadPageArt(boolean load) {
      loading = true;
      if (load) {
         try {
            // The result screen reached from the question pages draws resultHeader at this height.
            logoHeight = 0;
            blackImage = Image.createImage("/blck.png");
            frameImage = Image.createImage("/frame.png");
            // This evaluates as (176 + frameWidth) >> 1. For example, a 100 pixel frame gives 138.
            // The second page then sits at centre 226, and when pageOffset reaches -138 it is at
            // 88 while the first frame's right edge is at exactly 0.
            pageWidth = 176 + frameImage.getWidth() >> 1;
            manImage = Image.createImage("/man.png");
            womanImage = Image.createImage("/wom.png");
            myImage = Image.createImage("/my.png");
            // myImage holds four frames in a 2 by 2 grid; myHandWidth is one frame wide.
            myHandSprite = new Sprite(myImage, myImage.getWidth() >> 1, myImage.getHeight() >> 1);
            myHandWidth = myImage.getWidth() >> 1;
            myImage = null;
            System.gc();
            handsImage = Image.createImage("/hands.png");
            handSprite = new Sprite(handsImage, handsImage.getWidth() >> 1, handsImage.getHeight() >> 1);
            handWidth = handsImage.getWidth() >> 1;
            handsImage = null;
            System.gc();
         } catch (IOException e) {
         }

      } else {
         // logoLarge is dropped here as well, so leaving pair choice or the pages frees it.
         logoLarge = null;
         blackImage = null;
         frameImage = null;
         manImage = null;
         womanImage = null;
         myImage = null;
         handsImage = null;
         handSprite = null;
         myHandSprite = null;
         System.gc();
      }
   }

   /**
    * Loads or frees the splash, large logo and menu arrows for the pair-choice and result screens.
    * logoHeight places resultHeader on the result screen.
    */
   private static void loadLogoArt(boolean load) {
      // Same contract as loadMenuArt: loading stays true until the caller clears it, and an
      // IOException is ignored.
      loading = true;
      if (load) {
         try {
            menuArrows = Image.createImage("/sipky.png");
            menuArrowX = centerX - (menuArrows.getWidth() >> 2);
            menuArrowSprite = new Sprite(menuArrows, menuArrows.getWidth() >> 1, menuArrows.getHeight() >> 1);
            // logoHeight follows the large logo's height.
            logoLarge = Image.createImage("/logo.png");
            logoHeight = logoLarge.getHeight();
            menuArrows = null;
            System.gc();
            menuLogo = Image.createImage("/splash.png");
         } catch (IOException e) {
         }

      } else {
         // The menu bar is not touched here; loadMenuArt reloads it when returning to the menu.
         menuLogo = null;
         logoLarge = null;
         menuArrowSprite = null;
         System.gc();
      }
   }

   /**
    * Resets the per-game answers, dates, page position and scrolls for a new game. It builds new
    * arrays instead of clearing the old ones, and it leaves pairType, dateField and editMode
    * unchanged.
    */
   private static void initVar() {
      showResult = true;
      currentPartner = 0;
      handPulse = 0;
      pageOffset = 0;
      answerScroll = 0;
      questionScroll = 0;
      selectedRow = 1;
      selectedAnswers = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
      datum = new int[]{1, 1, 2000, 1, 1, 2000};
      questionDelay = 20;
      answerDelay = 20;
      System.gc();
   }

   // slides the screen corners in (direction 1) or out (direction -1)
   private void slideCorners(int direction) {
      // Moving in adds cornerSlideSpeed to a negative offset; moving out subtracts it.
      cornerOffset += direction == 1 ? cornerSlideSpeed : -cornerSlideSpeed;
      // For example, starting from -20, the offsets run -16, -12, -8, -4 and 0; at 0, 0 - 4 < 0
      // holds, so the offset stays 0 and the slide-in ends.
      if (Math.abs(cornerOffset) - cornerSlideSpeed < 0 && cornersIn) {
         cornerOffset = 0;
         cornersIn = false;
      } else {
         // Once the corners are more than half the image height off screen plus one step, the
         // pair-choice screen opens with its art swapped in and both music flags set.
         if (Math.abs(cornerOffset) - cornerSlideSpeed > cornersImage.getHeight() >> 1 && cornersOut) {
            this.curState = 8;
            loadMenuArt(false);
            loadLogoArt(true);
            loading = false;
            musicPending = true;
            resultMusicPending = true;
            cornersOut = false;
         }

      }
   }

   /**
    * The game loop. It exits only when gameThread no longer refers to this thread, and it does no
    * work between ticks.
    */
   public final void run() {
      while(this.gameThread == Thread.currentThread()) {
         long t = System.currentTimeMillis();
         // A tick runs only while this canvas is the current display and at least 35 ms after the
         // previous tick, which limits it to about 28 ticks a second.
         if (Display.getDisplay(AppHolder.instance).getCurrent() == this && t - lastFrameTime >= 35L) {
            if (this.curState == 1) {
               // After 3 s on the logo, music starts at the chosen volume, the small logo is freed
               // and the menu art is loaded for the splash.
               if ((lastTime = System.currentTimeMillis()) - stateStartTime > 3000L) {
                  SoundManager.setVolume(soundVolume);
                  this.soundPlayer.play();
                  this.curState = 2;
                  logoSmall = null;
                  System.gc();
                  loadMenuArt(true);
                  loading = false;
                  stateStartTime = System.currentTimeMillis();
               }
            } else if (this.curState == 2) {
               if ((lastTime = System.currentTimeMillis()) - stateStartTime > 3000L) {
                  // The corners start half an image off screen and slide in as the menu appears.
                  cornerOffset = -(cornersImage.getWidth() >> 1);
                  cornersIn = true;
                  this.curState = 3;
               }
            } else if (this.curState == 3) {
               if (cornersIn) {
                  this.slideCorners(1);
               } else if (cornersOut) {
                  this.slideCorners(-1);
               }

               // The slide ends when the offset would pass (w1 + w2) / 2 + menuItemGap, which is
               // the distance to the next label. For example, with 60 and 40 pixel labels the
               // target is 80, so 4 pixel steps finish after 20 ticks and the next label becomes
               // selected.
               if (slidingRight || slidingLeft) {
                  menuSlideOffset += slidingLeft ? menuSlideSpeed : -menuSlideSpeed;
                  if (Math.abs(menuSlideOffset) + menuSlideSpeed > (normalFont.stringWidth(this.menuItems[this.selectedMenuItem]) + normalFont.stringWidth(this.menuItems[nextMenuItem]) >> 1) + menuItemGap) {
                     slidingRight = false;
                     slidingLeft = false;
                     this.selectedMenuItem = nextMenuItem;
                     menuSlideOffset = 0;
                  }
               }
            } else if (this.curState == 4) {
               // pulse of the selected row's hands
               if (handsGrowing) {
                  // The pulse climbs by 1 to 10, then falls back to 0, a cycle of about 20 ticks.
                  if (handPulse == 10) {
                     handsGrowing = false;
                  } else {
                     ++handPulse;
                  }
               } else if (handPulse == 0) {
                  handsGrowing = true;
               } else {
                  --handPulse;
               }

               // Texts scroll only while the pages are still. Each scroll waits 20 ticks, then
               // moves 1 pixel a tick until it has travelled the width of the text plus a space,
               // then starts over.
               if (!pageBack && !pageForward) {
                  // Scrolling begins only for texts wider than scrollWidthLimit (106), while page
                  // doubles any text wider than 88.
                  if (mainFont.stringWidth(questionTitle[this.questionSet][selectedRow - 1]) > scrollWidthLimit) {
                     if (questionDelay == 0) {
                        if (questionScroll >= mainFont.stringWidth(questionTitle[this.questionSet][selectedRow - 1] + " ")) {
                           questionScroll = 0;
                           questionDelay = 20;
                        } else {
                           ++questionScroll;
                        }
                     } else {
                        --questionDelay;
                     }
                  }

                  if (mainFont.stringWidth(answerValue[this.questionSet][selectedRow - 1][selectedAnswers[currentPartner][selectedRow - 1]]) > scrollWidthLimit) {
                     if (answerDelay == 0) {
                        if (answerScroll >= mainFont.stringWidth(answerValue[this.questionSet][selectedRow - 1][selectedAnswers[currentPartner][selectedRow - 1]] + " ")) {
                           answerScroll = 0;
                           answerDelay = 20;
                        } else {
                           ++answerScroll;
                        }
                     } else {
                        --answerDelay;
                     }
                  }
               }

               // Each tick moves the pages 5 pixels left.
               if (pageForward) {
                  pageOffset -= pageSlideSpeed;
                  if (currentPartner == 0) {
                     // Leaving page 0 snaps to -pageWidth and moves to partner 1. For
                     // single-partner pairs, partner 1 equals partnerCounts, so the result opens
                     // later in the same tick.
                     if (pageWidth + pageOffset - pageSlideSpeed < 0) {
                        pageOffset = -pageWidth;
                        pageForward = false;
                        currentPartner = 1;
                        selectedRow = 1;
                        questionScroll = 0;
                        questionDelay = 20;
                        answerScroll = 0;
                        answerDelay = 20;
                     }
                  } else if ((pageWidth << 1) + pageOffset - pageSlideSpeed < 0) {
                     pageForward = false;
                     if (leftPanelImg != null) {
                        leftPanelImg = null;
                     }

                     if (rightPanelImg != null) {
                        rightPanelImg = null;
                     }

                     System.gc();
                     currentPartner = 2;
                     selectedRow = 1;
                     questionScroll = 0;
                     questionDelay = 20;
                     answerScroll = 0;
                     answerDelay = 20;
                  }
               }

               if (pageBack) {
                  pageOffset += pageSlideSpeed;
                  // Going back only ends from partner 1, snapping the offset to 0, freeing the
                  // snapshots and returning to partner 0.
                  if (currentPartner == 1 && pageOffset >= 0) {
                     pageOffset = 0;
                     pageBack = false;
                     if (leftPanelImg != null) {
                        leftPanelImg = null;
                     }

                     if (rightPanelImg != null) {
                        rightPanelImg = null;
                     }

                     System.gc();
                     currentPartner = 0;
                  }
               }

               // all partners answered: compute the result
               if (currentPartner == partnerCounts[this.pairType]) {
                  // Score starts at 5 for both pair kinds.
                  pageForward = false;
                  this.score = 5;
                  this.weddingDate = "";
                  // Single-partner pairs (types 1 and 2) score from partner 0's first two answers.
                  // The second date slot keeps its starting values of 1, 1 and 2000.
                  if (this.pairType != 0 && this.pairType != 3 && this.pairType != 4) {
                     // For example, with answers 2 and 3 the score is 5 + 2 + (5 - 3) = 9, plus 5
                     // because the second answer is not 0, giving 14.
                     this.score += selectedAnswers[0][0];
                     this.score += 5 - selectedAnswers[0][1];
                     if (selectedAnswers[0][1] == 0) {
                        this.score -= 5;
                     } else {
                        this.score += 5;
                     }

                     System.out.println("result" + this.score);
                     // Day = (day1 + day2) / (month1 + month2) mod 28, with 0 shown as "01". For
                     // example, 15.6.1990 with the default slot gives 16 / 7 = 2, so "02.".
                     if ((datum[0] + datum[3]) / (datum[1] + datum[4]) % 28 == 0) {
                        this.weddingDate = this.weddingDate + "01.";
                     } else if ((datum[0] + datum[3]) / (datum[1] + datum[4]) % 28 < 10) {
                        this.weddingDate = this.weddingDate + "0" + ((datum[0] + datum[3]) / (datum[1] + datum[4]) % 28) + ".";
                     } else {
                        this.weddingDate = this.weddingDate + "" + ((datum[0] + datum[3]) / (datum[1] + datum[4]) % 28) + ".";
                     }

                     // Month = (year1 + year2) / (month1 + month2) mod 13, with 0 shown as "01".
                     // For the same example, 3990 / 7 = 570 and 570 mod 13 = 11, so "11.".
                     if ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13 == 0) {
                        this.weddingDate = this.weddingDate + "01.";
                     } else if ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13 < 10) {
                        this.weddingDate = this.weddingDate + "0" + ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13) + ".";
                     } else {
                        this.weddingDate = this.weddingDate + "" + ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13) + ".";
                     }

                     // The clamp keeps the score between 0 and 14 before it sets the year.
                     if (this.score < 0) {
                        this.score = 0;
                     } else if (this.score > 14) {
                        this.score = 14;
                     }

                     // maxAge is the larger year-of-birth age of the two date slots. Under 24, the
                     // year is pushed back by 23 - maxAge on top of score + 1.
                     if (Calendar.getInstance().get(Calendar.YEAR) - datum[2] > Calendar.getInstance().get(Calendar.YEAR) - datum[5]) {
                        this.maxAge = Calendar.getInstance().get(Calendar.YEAR) - datum[2];
                     } else {
                        this.maxAge = Calendar.getInstance().get(Calendar.YEAR) - datum[5];
                     }

                     // Year = current year + score + 1. For example, a score of 14 with maxAge
                     // above 23 gives the current year + 15.
                     if (this.maxAge > 23) {
                        this.weddingDate = this.weddingDate + "" + (Calendar.getInstance().get(Calendar.YEAR) + this.score + 1);
                     } else {
                        this.weddingDate = this.weddingDate + "" + (Calendar.getInstance().get(Calendar.YEAR) + this.score + 1 + (23 - this.maxAge));
                     }

                     // After the year is fixed, the score is moved into the 500 or 1000 range: it
                     // is at least 1 here, and 1000 is added only when the first answer is the
                     // sixth one (index 5 or more).
                     ++this.score;
                     if (selectedAnswers[0][0] >= 5) {
                        this.score += 1000;
                     } else {
                        this.score += 500;
                     }

                     // A score from 501 to 515 becomes 500 and one from 1001 to 1015 becomes 1000,
                     // which picks the ALONE texts below.
                     if (this.score < 0) {
                        this.score = 0;
                     } else if (this.score < 400) {
                        this.score = 14;
                     } else if (this.score >= 1000) {
                        this.score = 1000;
                     } else if (this.score >= 400) {
                        this.score = 500;
                     }
                  } else {
                     // Two-partner pairs add the gap between the partners' first answers, or
                     // subtract the shared index when they match. They then add the sum of the
                     // second answers divided by 5, and the larger third answer plus 1.
                     if (selectedAnswers[0][0] != selectedAnswers[1][0]) {
                        this.score += Math.abs(selectedAnswers[0][0] - selectedAnswers[1][0]);
                     } else {
                        this.score -= selectedAnswers[0][0];
                     }

                     // For example, with answers (1, 3, 2) and (4, 2, 0): 5 + 3 = 8, then (3 + 2)
                     // / 5 = 1 makes 9, then 2 + 1 makes 12.
                     this.score += (selectedAnswers[0][1] + selectedAnswers[1][1]) / 5;
                     if (selectedAnswers[0][2] > selectedAnswers[1][2]) {
                        this.score += selectedAnswers[0][2] + 1;
                     } else {
                        this.score += selectedAnswers[1][2] + 1;
                     }

                     this.weddingDate = "";
                     // With both dates at the default 1.1.2000, dayShift = 4000 / 2 / 2 mod 28 =
                     // 20, and the day is (2000 + 20) mod 29 = 19, giving "19.".
                     int dayShift = (datum[2] + datum[5]) / 2 / (datum[0] + datum[3]) % 28;
                     if (((datum[2] + datum[5]) / (datum[1] + datum[4]) + dayShift) % 29 < 10) {
                        this.weddingDate = this.weddingDate + "0" + (((datum[2] + datum[5]) / (datum[1] + datum[4]) + dayShift) % 29) + ".";
                     } else {
                        this.weddingDate = this.weddingDate + "" + (((datum[2] + datum[5]) / (datum[1] + datum[4]) + dayShift) % 29) + ".";
                     }

                     // A day of 0 would print as "00.", so it is replaced by "01.".
                     if (this.weddingDate.equals("00.")) {
                        this.weddingDate = "01.";
                     }

                     // The month uses the same formula as the single-partner branch; the defaults
                     // give 2000 mod 13 = 11, so the date starts "19.11.".
                     if ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13 == 0) {
                        this.weddingDate = this.weddingDate + "01.";
                     } else if ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13 < 10) {
                        this.weddingDate = this.weddingDate + "0" + ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13) + ".";
                     } else {
                        this.weddingDate = this.weddingDate + "" + ((datum[2] + datum[5]) / (datum[1] + datum[4]) % 13) + ".";
                     }

                     if (this.score < 0) {
                        this.score = 0;
                     } else if (this.score > 14) {
                        this.score = 14;
                     }

                     // The year is found as in the single-partner branch, and here the score stays
                     // between 0 and 14.
                     if (Calendar.getInstance().get(Calendar.YEAR) - datum[2] > Calendar.getInstance().get(Calendar.YEAR) - datum[5]) {
                        this.maxAge = Calendar.getInstance().get(Calendar.YEAR) - datum[2];
                     } else {
                        this.maxAge = Calendar.getInstance().get(Calendar.YEAR) - datum[5];
                     }

                     if (this.maxAge > 23) {
                        this.weddingDate = this.weddingDate + "" + (Calendar.getInstance().get(Calendar.YEAR) + this.score + 1);
                     } else {
                        this.weddingDate = this.weddingDate + "" + (Calendar.getInstance().get(Calendar.YEAR) + this.score + 1 + (23 - this.maxAge));
                     }
                  }

                  // The renderer is reset to left alignment and the system font before wrapping
                  // the result text.
                  textRenderer.centered = false;
                  textRenderer.reset();
                  textRenderer.font = normalFont;
                  System.out.println("datum: " + this.weddingDate);
                  // Scores from 0 to 14 pick the localized key R0 to R14.
                  if (this.score < 400) {
                     this.resultLines = textRenderer.wrap(localizer.get("R" + this.score), 176 - (resultMargin << 1) - 20);
                  }

                  // For the value 500, the parity of the current millisecond time chooses between
                  // the two texts.
                  if (this.score > 400 && this.score < 1000) {
                     String alone = System.currentTimeMillis() % 2L == 0L ? localizer.get("ALONE1") : localizer.get("ALONE2");
                     this.resultLines = textRenderer.wrap(alone, 176 - (resultMargin << 1) - 20);
                  }

                  if (this.score >= 1000) {
                     this.resultLines = textRenderer.wrap(localizer.get("ALONE3"), 176 - (resultMargin << 1) - 20);
                  }

                  // Entering the result starts the WAIT... phase from a zero count, with the
                  // scroll at the top.
                  confirmResult = false;
                  waitCounter = 0;
                  resultScroll = 0;
                  this.curState = 9;
               }

               // The question and answer x positions are 42 pixels left of the page centre, moved
               // by pageOffset; only the selected row also subtracts its scroll.
               questionXSelected = centerX - textOffsetX + pageOffset - questionScroll;
               questionX = centerX - textOffsetX + pageOffset;
               answerXSelected = centerX - textOffsetX + pageOffset - answerScroll;
               answerX = centerX - textOffsetX + pageOffset;
               // The left button shows frame 3 on the first page and the right button shows frame
               // 2 on the last page; otherwise frames 0 and 1 are used.
               leftButtonFrame = currentPartner == 0 ? 3 : 0;
               rightButtonFrame = currentPartner == partnerCounts[this.pairType] - 1 ? 2 : 1;
            } else if (this.curState == 5) {
               // Music starts once on the options screen when sound is on and a start is pending.
               if (soundVolume > 0 && musicPending) {
                  SoundManager.setVolume(soundVolume);
                  this.soundPlayer.play();
                  musicPending = false;
               }
            } else if (this.curState == 9) {
               if (soundVolume > 0 && resultMusicPending) {
                  SoundManager.setVolume(soundVolume);
                  this.soundPlayer.play();
                  resultMusicPending = false;
               }

               // waitCounter counts ticks until 50, so WAIT... shows for at least 50 × 35 ms =
               // 1.75 s.
               if (!confirmResult) {
                  ++waitCounter;
               }

               if (waitCounter == 50) {
                  confirmResult = true;
                  waitCounter = 0;
               }
            }

            this.repaint();
            lastFrameTime = System.currentTimeMillis();
         }
      }

   }

   /**
    * getGameAction is skipped for the soft keys, and gameAction 9999 marks "no game action". This
    * keeps soft keys from also matching a direction.
    */
   protected final void keyPressed(int keyCode) {
      // The key is recorded as held until keyReleased clears it.
      holded = true;
      currentKey = keyCode;
      gameAction = 9999;
      if (currentKey != softLeftKeyCode && currentKey != softRightKeyCode) {
         gameAction = this.getGameAction(currentKey);
      }

      // handleKey reads the gameAction set just above, so it must run after this step.
      this.handleKey(keyCode);
   }

   // renders both question pages into images used while the pages slide
   private void snapshotPages() {
      // Each snapshot is 88 pixels wide and covers from questionsY down to the last answer line:
      // 68 + 3 × 34 + lineHeight - 51 = 119 + lineHeight pixels.
      leftPanelImg = Image.createImage(frameHalfWidth << 1, answersY + rowSpacing * 3 + mainFont.getHeight() - questionsY);
      this.bufferGraphics = leftPanelImg.getGraphics();
      // The translation maps the frame's left edge at the current pageOffset, and questionsY, to
      // the image origin, so page can draw at its usual coordinates. Callers set pageForward or
      // pageBack only after this returns, so page draws live text here.
      this.bufferGraphics.translate(-(centerX - frameHalfWidth + pageOffset), -questionsY);
      if (this.pairType == 0) {
         this.page(0, 1, 0, this.bufferGraphics);
      } else if (this.pairType == 1) {
         this.page(0, 1, 0, this.bufferGraphics);
      } else if (this.pairType == 2) {
         this.page(0, 2, 0, this.bufferGraphics);
      } else if (this.pairType == 3) {
         this.page(0, 1, 0, this.bufferGraphics);
      } else if (this.pairType == 4) {
         this.page(0, 2, 0, this.bufferGraphics);
      }

      // The second snapshot is filled only for the two-partner types 0, 3 and 4; for
      // single-partner types it stays blank.
      rightPanelImg = Image.createImage(frameHalfWidth << 1, answersY + rowSpacing * 3 + mainFont.getHeight() - questionsY);
      this.bufferGraphics = rightPanelImg.getGraphics();
      this.bufferGraphics.translate(-(centerX - frameHalfWidth + pageOffset), -questionsY);
      if (this.pairType == 0) {
         this.page(0, 2, 1, this.bufferGraphics);
      } else if (this.pairType == 3) {
         this.page(0, 1, 1, this.bufferGraphics);
      } else if (this.pairType == 4) {
         this.page(0, 2, 1, this.bufferGraphics);
      }

      this.bufferGraphics = null;
      System.gc();
   }

   /**
    * Applies a key press to the current state. It tests the diagonal, direction, fire and soft-key
    * codes in that order, and a direction or fire matches either a number key or the matching
    * gameAction. Soft-key branches in some states call handleKey or keyPressed again with KEY_NUM5
    * to reuse the fire handling.
    */
   private void handleKey(int key) {
      // The diagonal keys only update keyState bits. Because they are tested first, they never
      // reach the direction or fire branches. For example, 9 sets 32 and 64, and & -7 clears bits
      // 2 and 4.
      if (key == KEY_NUM9) {
         keyState |= 32;
         keyState |= 64;
         keyState &= -7;
      } else if (key == KEY_NUM3) {
         keyState |= 32;
         keyState |= 2;
         keyState &= -69;
      } else if (key == KEY_NUM7) {
         keyState |= 4;
         keyState |= 64;
         keyState &= -35;
      } else if (key == KEY_NUM1) {
         keyState |= 4;
         keyState |= 2;
         keyState &= -97;
      } else if (key == KEY_NUM8 || gameAction == DOWN) {
         keyState |= 64;
         switch(this.curState) {
         case 4:
            if (!editMode) {
               selectedRow = selectedRow == 4 ? 1 : selectedRow + 1;
               questionScroll = 0;
               questionDelay = 20;
               answerScroll = 0;
               answerDelay = 20;
            } else {
               this.changeAnswer(0);
            }
            break;
         case 5:
            // The options and pair lists wrap at their fixed last indexes, 2 and 4.
            this.optionIndex = this.optionIndex == 2 ? 0 : this.optionIndex + 1;
            break;
         case 6:
            // Scrolling stops once the last line is visible. The more-games screen (state 10)
            // shares textLines and textScroll with the instructions.
            if (this.visibleLines + textScroll < this.textLines.size()) {
               ++textScroll;
            }
            break;
         case 8:
            this.selectedPair = this.selectedPair == 4 ? 0 : this.selectedPair + 1;
            break;
         case 9:
            if (this.visibleResultLines + resultScroll < this.resultLines.size()) {
               ++resultScroll;
            }
            break;
         case 10:
            if (this.visibleLines + textScroll < this.textLines.size()) {
               ++textScroll;
            }
         }
      } else if (key == KEY_NUM2 || gameAction == UP) {
         keyState |= 2;
         switch(this.curState) {
         case 4:
            if (!editMode) {
               selectedRow = selectedRow == 1 ? 4 : selectedRow - 1;
               questionScroll = 0;
               questionDelay = 20;
               answerScroll = 0;
               answerDelay = 20;
            } else {
               this.changeAnswer(1);
            }
            break;
         case 5:
            this.optionIndex = this.optionIndex == 0 ? 2 : this.optionIndex - 1;
            break;
         case 6:
            if (textScroll > 0) {
               --textScroll;
            }
            break;
         case 8:
            this.selectedPair = this.selectedPair == 0 ? 4 : this.selectedPair - 1;
            break;
         case 9:
            if (resultScroll > 0) {
               --resultScroll;
            }
            break;
         case 10:
            if (textScroll > 0) {
               --textScroll;
            }
         }
      } else if (key == KEY_NUM4 || gameAction == LEFT) {
         // Left sets bit 4 and clears the right bit 32 (-33 = ~32).
         keyState |= 4;
         keyState &= -33;
         switch(this.curState) {
         case 3:
            // A new slide starts only when none is running, so the next label is never replaced
            // mid-slide.
            if (!slidingRight && !slidingLeft) {
               slidingLeft = true;
               nextMenuItem = this.selectedMenuItem == 1 ? lastMenuItem : this.selectedMenuItem - 1;
               // The incoming label starts to the left, at a negative offset equal to the slide
               // distance that run checks against.
               nextMenuOffset = -((normalFont.stringWidth(this.menuItems[this.selectedMenuItem]) + normalFont.stringWidth(this.menuItems[nextMenuItem]) >> 1) + menuItemGap);
            }
            break;
         case 4:
            this.changeAnswer(3);
         }
      } else if (key == KEY_NUM6 || gameAction == RIGHT) {
         // Right sets bit 32 and clears the left bit 4 (-5 = ~4).
         keyState |= 32;
         keyState &= -5;
         switch(this.curState) {
         case 3:
            if (!slidingRight && !slidingLeft) {
               slidingRight = true;
               // Moving right wraps from the last entry back to 1, which skips the empty slot 0.
               nextMenuItem = this.selectedMenuItem == lastMenuItem ? 1 : this.selectedMenuItem + 1;
               nextMenuOffset = (normalFont.stringWidth(this.menuItems[this.selectedMenuItem]) + normalFont.stringWidth(this.menuItems[nextMenuItem]) >> 1) + menuItemGap;
            }
            break;
         case 4:
            this.changeAnswer(2);
         }
      } else if (key == KEY_NUM5 || gameAction == FIRE) {
         // Adds the fire bit 256; keyReleased clears it with & -257.
         keyState += 256;
         switch(this.curState) {
         case 3:
            // Menu entries 1 to 5 are new game, options, instructions, quit and more games.
            if (this.selectedMenuItem == 1) {
               // Starting a game plays the corner slide-out first. slideCorners opens pair choice
               // when that finishes.
               cornersOut = true;
               SoundManager.stop();
            } else if (this.selectedMenuItem == 2) {
               this.curState = 5;
            } else if (this.selectedMenuItem == 3) {
               // The instructions are wrapped again each time because the more-games entry
               // replaces textLines with its own text.
               textRenderer.centered = false;
               textRenderer.reset();
               textRenderer.font = normalFont;
               this.textLines = textRenderer.wrap(localizer.get("INSTRUCTIONS"), 176 - (instructionsMargin << 1) - 20);
               this.curState = 6;
            } else if (this.selectedMenuItem == 4) {
               SoundManager.stop();
               AppHolder.instance.exit();
            } else if (this.selectedMenuItem == 5) {
               textRenderer.centered = true;
               textRenderer.reset();
               textRenderer.font = normalFont;
               this.textLines = textRenderer.wrap(localizer.get("MORE_GAMES_TEXT"), 176 - (instructionsMargin << 1) - 20);
               this.curState = 10;
            }
            break;
         case 4:
            this.changeAnswer(8);
            break;
         case 5:
            if (this.optionIndex == 0) {
               // Sound toggles between 0 and 50. musicPending lets run start the music on the next
               // tick when it is turned back on.
               soundVolume = soundVolume == 0 ? 50 : 0;
               this.settingOption[0] = soundVolume == 0 ? "OFF" : "ON";
               SoundManager.setVolume(soundVolume);
               musicPending = true;
            } else if (this.optionIndex == 1) {
               // Turning vibration on also vibrates for 150 ms. Turning it off only changes the
               // label, and SoundManager.vibrationEnabled is left as it was.
               vibrationOn = vibrationOn == 0 ? 1 : 0;
               this.settingOption[1] = vibrationOn == 0 ? "OFF" : "ON";
               if (vibrationOn == 1) {
                  SoundManager.vibrationEnabled = true;
                  SoundManager.vibrate(150);
               }
            } else if (this.optionIndex == 2) {
               this.curState = 3;
            }
            break;
         case 6:
            this.curState = 3;
            break;
         case 8:
            // Starting the questions swaps the logo art for the page art, copies the pair choice
            // into pairType and picks question set 1 for the single-partner types 1 and 2.
            initVar();
            loadLogoArt(false);
            loadPageArt(true);
            loading = false;
            this.curState = 4;
            this.pairType = this.selectedPair;
            if (this.pairType != 0 && this.pairType != 3 && this.pairType != 4) {
               this.questionSet = 1;
            } else {
               this.questionSet = 0;
            }
            // editMode is cleared so the first page starts in row navigation.
            editMode = false;
            break;
         case 10:
            this.curState = 3;
         }
      } else if (key == softLeftKeyCode) {
         // Sets bit 512 for the left soft key.
         keyState |= 512;
         switch(this.curState) {
         // On the sound prompt, the left soft key turns sound and vibration on and starts the 3 s
         // logo timer.
         case 0:
            soundVolume = 50;
            vibrationOn = 1;
            stateStartTime = System.currentTimeMillis();
            this.curState = 1;
            SoundManager.setVolume(soundVolume);
            musicPending = true;
            resultMusicPending = true;
            break;
         // On the main menu, the left soft key exits at once.
         case 3:
            AppHolder.instance.exit();
            break;
         case 4:
            // On the first page, back returns to pair choice; on the second it starts a slide
            // back, but only when no slide is running.
            if (currentPartner == 0) {
               loadPageArt(false);
               loadLogoArt(true);
               loading = false;
               this.curState = 8;
               editMode = false;
            } else if (!pageBack && !pageForward) {
               this.snapshotPages();
               pageBack = true;
               editMode = false;
            }
            break;
         case 6:
            this.handleKey(KEY_NUM5);
            break;
         // Back to the menu with the menu art reloaded and the corners sliding in from where
         // slideCorners left them.
         case 8:
            this.curState = 3;
            loadLogoArt(false);
            loadMenuArt(true);
            loading = false;
            cornersIn = true;
            break;
         // Back from the result returns to page 0 with the answers kept, because initVar is not
         // called.
         case 9:
            this.curState = 4;
            pageForward = false;
            showResult = true;
            currentPartner = 0;
            handPulse = 0;
            pageOffset = 0;
            SoundManager.stop();
            resultMusicPending = true;
            break;
         case 10:
            this.curState = 3;
         }
      } else if (key == softRightKeyCode) {
         keyState |= 1024;
         switch(this.curState) {
         // On the sound prompt, the right soft key declines sound; vibration is still turned on.
         case 0:
            this.settingOption[0] = "OFF";
            soundVolume = 0;
            vibrationOn = 1;
            stateStartTime = System.currentTimeMillis();
            this.curState = 1;
            break;
         case 3:
            this.handleKey(KEY_NUM5);
            break;
         // Starts the forward slide after taking snapshots, unless a slide is already running.
         case 4:
            if (!pageBack && !pageForward) {
               this.snapshotPages();
               pageForward = true;
               editMode = false;
            }
            break;
         case 5:
            // Routed through keyPressed rather than handleKey, so that gameAction is recomputed
            // for KEY_NUM5 first.
            this.keyPressed(KEY_NUM5);
            break;
         case 6:
            this.handleKey(KEY_NUM5);
            break;
         // The page position is cleared before falling through to fire, which starts the
         // questions.
         case 8:
            pageOffset = 0;
            pageForward = false;
            pageBack = false;
            currentPartner = 0;
            this.handleKey(KEY_NUM5);
            break;
         // The first press hides the result box and the second returns to the menu with the game
         // state reset.
         case 9:
            if (showResult) {
               showResult = false;
            } else {
               cornersIn = true;
               loadMenuArt(true);
               loading = false;
               this.curState = 3;
               initVar();
            }
            break;
         // On the more-games screen, the right soft key marks the request and exits the
         // application.
         case 10:
            openMoreGames = true;
            AppHolder.instance.exit();
         }
      }
   }

   /**
    * Maps taps to key presses per state, mostly by sending key codes through keyPressed. A tap
    * exactly on a border line, such as x == centerX, matches no branch.
    */
   protected final void pointerPressed(int x, int y) {
      switch(this.curState) {
      // Tapping the left half of the sound prompt acts as the left soft key (sound on) and the
      // right half as the right soft key (sound off).
      case 0:
         if (x < centerX) {
            this.keyPressed(leftKey);
         }

         if (x > centerX) {
            this.keyPressed(rightKey);
         }
         break;
      case 3:
         // Below y 183 the bottom corners act as soft keys. Above it, the left half sends 6 and
         // the right half sends 4, so a left tap moves to the next entry.
         if (y > 183) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }

         if (y < 183) {
            if (x < centerX) {
               this.keyPressed(KEY_NUM6);
            }

            if (x > centerX) {
               this.keyPressed(KEY_NUM4);
            }
         }
         break;
      case 4:
         // Rows are rowSpacing px apart, counted from 50 px below the top of the centred frame.
         // A tap between the two hands selects a row, or in edit mode steps the date field down.
         int top = (208 - frameImage.getHeight() >> 1) + 50;
         // These are the left edges of the left and right hand sprites, using the hand offset from
         // the last page call and no pageOffset. For example, with handDistance 55, offset 0 and
         // 20 pixel hands, they are 23 and 133.
         int leftEdge = centerX - (handDistance + this.handOffset) - (handWidth >> 1);
         int rightEdge = centerX + (handDistance + this.handOffset) - (handWidth >> 1);
         if (y > top) {
            if (x > leftEdge && x < rightEdge) {
               // For example, with a 180 pixel frame, top is 14 + 50 = 64, so a tap at y 100 gives
               // (100 - 64) / 34 = 1, which selects row 2.
               int row = (y - top) / rowSpacing;
               if (row < 4) {
                  if (!editMode) {
                     selectedRow = row + 1;
                     questionScroll = 0;
                     questionDelay = 20;
                     answerScroll = 0;
                     answerDelay = 20;
                  } else {
                     this.changeAnswer(0);
                  }
               }
            }

            // The band of the selected row, measured from questionsY, covers for row 2 the range
            // 85 < y < 119. A tap left of the hands sends 4 and a tap right of them sends 6, which
            // changes the answer.
            if (y > (selectedRow - 1) * rowSpacing + questionsY && y < selectedRow * rowSpacing + questionsY) {
               if (x > 0 && x < leftEdge) {
                  this.keyPressed(KEY_NUM4);
               }

               if (x > rightEdge && x < 176) {
                  this.keyPressed(KEY_NUM6);
               }
            }
         }

         // Below y 175 the bottom corners act as the soft keys on this and the later screens.
         if (y > 175) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
         break;
      case 5:
         // For example, with a 15 pixel title bar and 10 pixel lines, listTop is 40 + 15 + 5 = 60
         // and itemHeight is 15, so y 80 gives item 1.
         int listTop = optionsY + leftPanel.getHeight() + this.halfLineHeight;
         int itemHeight = this.verticalSpacing + this.halfLineHeight;
         if (y > listTop) {
            int item = (y - listTop) / itemHeight;
            if (item < 3) {
               // A tap on the highlighted option activates it like fire; a tap elsewhere in the
               // list only highlights.
               if (this.optionIndex == item) {
                  this.keyPressed(KEY_NUM5);
               } else {
                  this.optionIndex = item;
               }
            }
         }

         if (y > 175) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
         break;
      case 6:
         // Taps in the upper half scroll up and taps in the lower half scroll down, down to y 183
         // here and to y 175 on the more-games screen.
         if (y > 0 && y < centerY) {
            this.keyPressed(KEY_NUM2);
         }

         if (y > centerY && y < 183) {
            this.keyPressed(KEY_NUM8);
         }

         if (y > 183) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
         break;
      case 8:
         // This inverts the row layout used in paint. With 10 pixel lines, top = 44, so y 69 gives
         // (69 - 44 + 10) / 15 - 2 = 0 and y 84 gives 1.
         int pair = (y - (208 - this.pairListHeight >> 1) + this.verticalSpacing) / (this.verticalSpacing + (this.verticalSpacing >> 1)) - 2;
         // Taps outside the five rows leave the selection unchanged.
         if (pair >= 0 && pair <= 4) {
            this.selectedPair = pair;
         }

         if (y > 175) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
         break;
      case 9:
         if (y > 175) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
         break;
      case 10:
         if (y > 0 && y < centerY) {
            this.keyPressed(KEY_NUM2);
         }

         if (y > centerY && y < 175) {
            this.keyPressed(KEY_NUM8);
         }

         if (y > 175) {
            if (x < cornersImage.getWidth() >> 1) {
               this.keyPressed(leftKey);
            }

            if (x > 176 - (cornersImage.getWidth() >> 1)) {
               this.keyPressed(rightKey);
            }
         }
      }

   }

   /**
    * Clears the keyState bits that the matching press set, and always clears holded.
    */
   protected final void keyReleased(int keyCode) {
      try {
         // gameAction is recomputed for the released key so that direction keys reached through
         // getGameAction clear their bit too.
         gameAction = 9999;
         if (softLeftKeyCode != keyCode && softRightKeyCode != keyCode) {
            gameAction = this.getGameAction(keyCode);
         }

         // Releasing 9 clears bits 32 and 64 (-97 = ~96), undoing what handleKey set for it.
         if (keyCode == KEY_NUM9) {
            keyState &= -97;
            holded = false;
         } else if (keyCode == KEY_NUM3) {
            keyState &= -35;
            holded = false;
         } else if (keyCode == KEY_NUM7) {
            keyState &= -69;
            holded = false;
         } else if (keyCode == KEY_NUM1) {
            keyState &= -7;
            holded = false;
         } else if (keyCode != KEY_NUM8 && gameAction != DOWN) {
            if (keyCode != KEY_NUM2 && gameAction != UP) {
               if (keyCode != KEY_NUM4 && gameAction != LEFT) {
                  if (keyCode != KEY_NUM6 && gameAction != RIGHT) {
                     if (keyCode != KEY_NUM0) {
                        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
                           if (keyCode != KEY_POUND) {
                              if (keyCode != KEY_STAR) {
                                 if (keyCode == softLeftKeyCode) {
                                    holded = false;
                                 } else if (keyCode == softRightKeyCode) {
                                    holded = false;
                                 } else {
                                    holded = false;
                                 }
                              } else {
                                 holded = false;
                              }
                           } else {
                              holded = false;
                           }
                        } else {
                           keyState &= -257;
                           holded = false;
                        }
                     } else {
                        holded = false;
                     }
                  } else {
                     keyState &= -33;
                     holded = false;
                  }
               } else {
                  keyState &= -5;
                  holded = false;
               }
            } else {
               keyState &= -3;
               holded = false;
            }
         } else {
            keyState &= -65;
            holded = false;
         }
      } catch (Exception e) {
         // Any exception is logged and the release is otherwise ignored.
         System.out.println("keys released error: " + e);
      }
   }
}
