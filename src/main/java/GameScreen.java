/*
 * Runs the whole front end of a game on a full-screen canvas: the menus, the splash sequence, the
 * text pages, the pre-game and result panels, and the per-frame hand-off to a GameState that plays
 * the game itself. Two small int arrays drive everything. screenSlots lists the layers that paint
 * draws in order, and commandSlots lists the handlers run each frame; each cell packs a type in
 * the high 16 bits and a parameter in the low 16. changeScreen rebuilds both arrays and sets
 * repaintNeeded, which makes drawSlots and updateSlots stop walking the arrays they were
 * iterating. Keys reach the active handler through a four-cell ring buffer that keyPressed fills.
 * Settings, best scores and per-class progress live in three record stores, each read and written
 * with matching layouts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Set by changeScreen(3, ...) to end the loop in run, which then calls MIDletBasic.stop.
     */
    public boolean finished;

    /**
     * Draw layers, walked from index 0 by drawSlots, so earlier cells are painted first. Each cell
     * is type << 16 | param, and 0 means empty. The type picks a case in paintScreen. With sixteen
     * cells, addSlot silently drops a layer once all are used.
     */
    public int[] screenSlots = new int[16];

    /**
     * Per-frame handlers with the same packing as screenSlots; the type picks a case in
     * processInput.
     */
    public int[] commandSlots = new int[6];

    /**
     * Raised by changeScreen, and by a few layers and handlers, when the slot arrays were just
     * rebuilt or when lower entries must be skipped. drawSlots and updateSlots clear it on entry
     * and stop as soon as it is set.
     */
    public boolean repaintNeeded;

    /**
     * Entry i is the string index of the name of language i + 1; the language menu reads it with
     * that offset.
     */
    public int[] languageNameIds = {59, 60, 61, 62, 63, 64, 0, 0, 0, 0};
    public boolean paused;

    /**
     * True between hideNotify and showNotify; run waits while this or paused is set.
     */
    public boolean hidden;

    /**
     * Set by hideNotify and by the stall check in run. The next pass of the loop consumes it,
     * waits for the canvas to return and restarts the splash timer.
     */
    public boolean interrupted;
    /**
     * Cleared at the end of every pass of the loop in run, after the handlers have seen it.
     */
    public boolean stalled;
    /**
     * The splash image being shown; layer 4 draws it and the splash chain swaps or clears it at
     * each step.
     */
    public Image splashImage;
    /**
     * Second splash image, drawn by layer 4 only when language is 5.
     */
    public Image subImage;
    public Image titleImage;
    /**
     * Map background for the class and character screens, used when ScreenConfig.fullScreen is
     * false and dropped when a run starts.
     */
    public Image hubImage;
    /**
     * Static so unloadAssets can drop it during play; layer 1 reloads it when a menu is drawn
     * again.
     */
    public static Image menuBackground;
    /**
     * Dropped by unloadAssets during play and reloaded on demand by layer 14.
     */
    public static Image logoImage;
    /**
     * Shared sprites loaded once by loadAssets: cursor frames for selectors, arrow frames for
     * scroll hints and icon frames for the soft keys.
     */
    public static Sprite cursorSprite = new Sprite();
    public static Sprite arrowSprite = new Sprite();
    public static Sprite iconSprite = new Sprite();
    public Sprite emblemSprite = new Sprite();
    public Sprite characterSprite = new Sprite();
    public Sprite cornerSprite = new Sprite();
    public Sprite horizontalEdge = new Sprite();
    public Sprite verticalEdge = new Sprite();
    /**
     * Three frames, one per placing 0 to 2. Layer 18 skips it when its width is 0.
     */
    public Sprite medalSprite = new Sprite();
    public BitmapFont smallFont;
    public BitmapFont titleFont;
    /**
     * Icon frames for the two soft keys, -1 for none. Index 1 is drawn at the left edge by layer 6
     * and index 0 at the right.
     */
    public int[] softKeyIds = new int[2];
    /**
     * Loaded per language by loadStrings and indexed by fixed ids throughout the class.
     */
    public static String[] strings;
    /**
     * Advanced once per handler call in processInput, not once per loop pass; run uses it to pace
     * garbage collection.
     */
    public int frameCount;
    /**
     * Deadline for the current splash step; command type 2 does nothing until it passes.
     */
    public long splashUntil;
    /**
     * Deadline at which layer 13 next toggles the emblem's visibility.
     */
    public long blinkUntil;
    /**
     * Time of the last scroll step on a text page, used for the 250 ms key repeat.
     */
    public long lastKeyRepeat = System.currentTimeMillis();
    /**
     * Put into the about text in place of its '@' by loadStrings.
     */
    public static String appVersion = "1.0.0";
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    /**
     * Stays 0 until a language is chosen, which makes run open the language menu first. Otherwise
     * it is the number of the .lng file loaded.
     */
    public int language;
    /**
     * Carried through the settings record unchanged; only loadSettings assigns it.
     */
    public long savedTime;
    /**
     * Index into classIndices and all per-slot arrays. characterStats and charRank use the four
     * cells starting at selectedSlot * 4.
     */
    public int selectedSlot;
    /**
     * Index into characterIds for the character picker; wraps in both directions.
     */
    public int selectedCharacter;
    /**
     * Result numbers shown by layer 17. ringPoints is recomputed there as ringCount * ringValue.
     * changeScreen(15) zeroes them all when a run starts.
     */
    public int ringPoints;
    public int timePoints;
    public int ringCount;
    public int ringValue;
    public int distancePoints;
    public int meters;
    public int seconds;
    public int totalScore;
    /**
     * Width of every framed panel drawn through drawHeader, fixed at 220 by the constructor.
     */
    public int panelWidth;
    /**
     * Set by each panel layer before it calls drawHeader, which uses it for the lower band and the
     * frame.
     */
    public int panelHeight;
    /**
     * Set on the results screen after a missed target, so layer 18 adds strings[73] above the soft
     * keys.
     */
    public boolean showingHint;
    public boolean blinkOn;
    /**
     * Halves the logo space in layers 3 and 9. It is set for the first-launch language menu and
     * cleared when changeScreen(7) starts the splash chain.
     */
    public boolean compactHeader;
    /**
     * Lets the main menu start sound 0 only the first time it is built.
     */
    public boolean musicStarted;
    /**
     * writeRecord sets both flags on the first full-storage error. updateSlots turns the pending
     * flag into the dialog, and the reported flag keeps later errors from showing it again.
     */
    public boolean storeFullPending;
    public boolean storeFullReported;
    /**
     * Wrapped line layouts of the long texts (strings 74 to 81), rebuilt by loadStrings for each
     * language; changeScreen(11) picks one together with its source text.
     */
    public int[] aboutMenuLayout;
    public int[] playMenuLayout;
    public int[] settingsMenuLayout;
    public int[] scoreMenuLayout;
    public int[] helpMenuLayout;
    public int[] creditsMenuLayout;
    public int[] characterMenuLayout;
    public int[] extraMenuLayout;
    /**
     * Current wrapped layout. Each entry is passed with menuTitleKey to the font's range methods
     * to draw one line.
     */
    public int[] menuItems;
    /**
     * The text that the entries of menuItems refer into; the two must always be set together.
     */
    public String menuTitleKey;
    /**
     * Top y of the text in layer 8. The value 50 is the unscrolled position, and lower values move
     * the text up.
     */
    public int scrollY;
    /**
     * Lowest value scrollY may take; layer 8 recomputes it on every paint.
     */
    public int scrollLimit;
    public String menuTitle;

    /**
     * Created by initModule(1). It draws (layer 5) and updates (handler 3) the game while a run is
     * in progress.
     */
    public GameState stateView;

    /**
     * Name string per class index.
     */
    public static final int[] classStringIds = {27, 22, 25, 23, 26};

    /**
     * Class index per slot, built by initClassSlots.
     */
    public int[] classIndices;

    /**
     * Text page id per class index, passed as the param of changeScreen(11) from the help menu.
     */
    public int[] classHelpPages = {13, 9, 10, 11, 12};

    /**
     * Four cells per slot, each with a character id in bits 24 and up and a score in the low 24
     * bits. Cells 0 to 2 are the targets to beat, best first, and cell 3 is the player's row;
     * insertRank keeps them in that order.
     */
    public int[] characterStats;
    /**
     * Name string per character id.
     */
    public static final int[] characterNameIds = {29, 30, 31, 32};

    /**
     * Character id per picker position, filled by initCharacters.
     */
    public int[] characterIds;

    /**
     * Row labels for layer 18. The -1 marks the fourth row, which gets no medal name.
     */
    public static final int[] medalNameIds = {33, 34, 35, -1};

    // Emblem position per class
    private static final int[][] emblemPositions = {
            {90, 65},
            {7, 85},
            {43, 135},
            {190, 195},
            {90, 257},
    };

    /**
     * Title string per tier, drawn at the top of every panel.
     */
    public static final int[] tierTitleIds = {36, 38, 39};

    /**
     * Colour of a panel's two-line top band per tier, as 0xRRGGBB ints.
     */
    public static final int[] topColors = {6800943, 15190310, 16617594};

    /**
     * Colour of the panel area below the top band per tier.
     */
    public static final int[] bottomColors = {11057784, 13688432, 14854327};

    /**
     * Tier per slot, 0 to 2. It indexes topColors, bottomColors and tierTitleIds.
     */
    public short[] tierLevels;

    /**
     * Bytes of records.bin read by initModule(3). rollCharacterStats reads target scores from it
     * at 2 + class * 11 + tier * 3 + k.
     */
    public byte[] recordData;

    /**
     * Row insertRank gave the last score, 0 to 3, where 3 means no target was beaten.
     */
    public int placing;
    /**
     * Player before changeScreen(13) replaced GameState.currentPlayer; a change forces new
     * targets.
     */
    public int previousPlayer;
    /**
     * Set for a slot when its last run beat a target. The next visit to the slot advances its tier
     * and clears the flag.
     */
    public boolean[] unlockedFlags;
    /**
     * Forces the targets to be rolled again at the next changeScreen(13).
     */
    public boolean dirtyFlag;

    /**
     * Best score per character for each slot: four cells per slot, highest first. A top byte of 15
     * marks the first empty cell and ends the list. Saved in store sog2.
     */
    public int[] charRank;

    /**
     * Character index last used per slot, saved in store sog3.
     */
    public int[] lastSelected;

    /**
     * Packed screen << 16 | param that is passed to changeScreen when this soft key fires; -1
     * disables the key.
     */
    public int softRightCmd;

    public int softLeftCmd;
    /**
     * Menu id at each depth of the menu stack. The back action reads it to rebuild the parent
     * menu. Depth 0 is the root, either the main menu or the pause menu.
     */
    public int[] screenStack;
    /**
     * Item to select when the menu at each depth is rebuilt.
     */
    public int[] savedCursor;
    public int stackDepth;

    /**
     * Snapshot taken by changeScreen(24) before the storage-full dialog reuses the menu and
     * soft-key fields; changeScreen(25) restores it.
     */
    public int savedItemCount;

    public String savedLabel0;
    public String savedLabel1;
    public String savedMenuTitle;
    public int[] savedMenuItems;
    public int savedLeftCmd;
    public int savedRightCmd;
    public int savedSoftKey0;
    public int savedSoftKey1;
    public int savedAction0;
    public int savedAction1;

    public static Random random = new Random();

    /**
     * Up to eight items. menuActions holds the packed screen << 16 | param run when the matching
     * label is chosen.
     */
    public String[] menuLabels;

    public int[] menuActions;

    public int itemCount;

    /**
     * Cursor into menuLabels; the key handlers treat -1 as no selection.
     */
    public int selectedItem;

    /**
     * First item drawn by layer 3; moved there to keep selectedItem visible.
     */
    public int scrollOffset;
    /**
     * Time of the previous loop pass. A gap over three seconds while the game handler is active
     * counts as a stall.
     */
    public static long lastActivity = 0L;
    /**
     * Set when the class menu opens; the first run started after that refreshes lastActivity.
     */
    public static boolean firstRun = true;

    /**
     * Ring of key codes filled by keyPressed. The indices wrap with & 3, and the queue is empty
     * when both indices are equal.
     */
    public int[] keyQueue = new int[4];

    public int keyWriteIndex = 0;

    public int keyReadIndex = 0;

    /**
     * Physical hold state: index 0 up, 1 down, 4 select.
     */
    public boolean[] keyHeld = new boolean[5];

    public SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * Passing false keeps key events flowing to keyPressed and keyReleased rather than only
     * through getKeyStates.
     */
    public GameScreen() {
        super(false);
        this.screenStack = new int[4];
        this.savedCursor = new int[4];
        this.stackDepth = 0;
        this.menuLabels = new String[8];
        this.menuActions = new int[8];
        this.panelWidth = 220;
        this.scrollY = 0;
        this.blinkOn = true;
        this.setFullScreenMode(true);
    }

    public final void stopAudio() {
        this.soundPlayer.halt();
    }

    /**
     * Called by the platform when the canvas leaves the screen. interrupted makes run pause at its
     * next pass and, during play, leads to the pause menu.
     */
    public final void hideNotify() {
        this.hidden = true;
        this.interrupted = true;
        this.soundPlayer.halt();
    }

    /**
     * Lets the wait loops in run end once the canvas is back and not paused.
     */
    public final void showNotify() {
        this.hidden = false;
    }

    /**
     * Waits for the canvas, loads everything through initModule(0), picks the first screen, then
     * repeats a paint pass and a handler pass until finished.
     */
    public final void run() {
        // Nothing loads until the canvas is visible and neither paused nor hidden; the check polls
        // every 16 ms.
        while (!this.isShown() || paused || hidden) {
            ResourceLoader.sleep(16);
        }

        clearArray(this.commandSlots);
        this.repaintNeeded = true;

        // Settings must load first: language decides below between the language menu (never
        // chosen) and the splash chain.
        initModule(0);

        // A zero language means none was chosen yet, so the language menu comes first. Otherwise
        // the splash chain starts at step 1 with a two-second first image.
        if (language == 0) {
            this.changeScreen(1, 7);
        } else {
            splashImage = ResourceLoader.loadImage("Pub");
            // Command type 2 with param 1 is the first step of the splash chain in processInput,
            // and layer 4 draws whichever splash image is set.
            addSlot(commandSlots, 2, 1);
            clearArray(screenSlots);
            addSlot(screenSlots, 4, 0);
            splashUntil = System.currentTimeMillis() + 2000L;
        }

        lastActivity = System.currentTimeMillis();

        while (!this.finished) {
            long now = System.currentTimeMillis();

            // A long gap between frames while playing is treated like an interruption
            if (now - lastActivity > 3000L && containsSlot(commandSlots, 3, 0)) {
                // hideNotify followed by showNotify leaves hidden false, so the net effect is
                // interrupted set and sound halted, without making run wait.
                this.stalled = true;
                this.interrupted = true;
                hideNotify();
                showNotify();
            }
            lastActivity = now;

            // An interrupted pass skips painting, stops sound, drops queued keys and waits for the
            // canvas to come back. It also pushes the splash deadline two seconds out, so a splash
            // step cut short is still shown.
            if (this.interrupted) {
                this.interrupted = false;
                // stalled is cleared only after this frame's handlers, so handler 3 still sees the
                // interruption.
                this.stalled = true;
                this.soundPlayer.stop();
                resetInput();
                // The do-while sleeps at least once, even if the canvas is already back.
                do {
                    ResourceLoader.sleep(16);
                } while (paused || hidden);
                this.splashUntil = System.currentTimeMillis() + 2000L;
            } else {
                // frameCount moves in processInput, once per handler call, so the collector runs
                // whenever that count lands on a multiple of 100.
                if (frameCount % 100 == 0) {
                    System.gc();
                }

                // serviceRepaints blocks until paint has run, so drawing is done before the
                // handlers below can rebuild the slot arrays.
                repaint();
                serviceRepaints();
                ResourceLoader.sleep(3);
            }

            // Handler errors are swallowed so one bad frame does not end the loop; stalled is
            // still cleared below.
            try {
                updateSlots();
            } catch (Throwable throwable) {
                // ignore
            }

            this.stalled = false;
        }

        MIDletBasic.stop();
    }

    /**
     * An error in one layer skips the rest of that frame's layers but leaves the loop running.
     */
    public final void paint(Graphics graphics) {
        try {
            drawSlots(graphics);
        } catch (Throwable throwable) {
            // ignore
        }
    }

    public final void sizeChanged(int newWidth, int newHeight) {
    }

    /**
     * Swaps -6 and -7 before queueing. Every handler therefore treats the key reported as -6 as
     * the one bound to softRightCmd, and -7 as the one bound to softLeftCmd.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }

        this.keyQueue[this.keyWriteIndex] = keyCode;

        // & 0x3 wraps the write index from 3 back to 0.
        this.keyWriteIndex = this.keyWriteIndex + 1 & 0x3;

        // Also records hold state for up, down and select, so handlers can tell a held key from
        // one already released; other keys are only queued.
        switch (keyCode) {
            case -1:
            case 1:
            case 50:
                this.keyHeld[0] = true;
                return;
            case -2:
            case 2:
            case 56:
                this.keyHeld[1] = true;
            default:
                return;
            case -5:
            case 53:
                this.keyHeld[4] = true;
        }
    }

    /**
     * No swap is needed here because the soft keys have no hold state.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -1:
            case 1:
            case 50:
                this.keyHeld[0] = false;
                return;
            case -2:
            case 2:
            case 56:
                this.keyHeld[1] = false;
            default:
                return;
            case -5:
            case 53:
                this.keyHeld[4] = false;
        }
    }

    /**
     * Drops queued keys and hold state. Most screen changes call it so that a key meant for the
     * old screen does not act on the new one.
     */
    private void resetInput() {
        keyWriteIndex = 0;
        keyReadIndex = 0;
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }
    }

    /**
     * Icons go through setSoftKeys. The actions are packed screen << 16 | param values, or -1 for
     * none.
     */
    private void setCommands(int leftIcon, int leftAction,
                             int rightIcon, int rightAction) {
        setSoftKeys(leftIcon, rightIcon);
        this.softLeftCmd = leftAction;
        this.softRightCmd = rightAction;
    }

    private static void clearArray(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = 0;
        }
    }

    /**
     * Fills the first empty cell, so gaps left by removeSlot are reused before later cells, and a
     * full array drops the new entry. Example: type 9 with id 58 packs to 0x9003A. Type 0 with id
     * 0 would read as empty, and every type used here is at least 1.
     */
    public static void addSlot(int[] arr, int type, int id) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == 0) {
                arr[i] = type << 16 | (id & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Puts the new entry at index 0 and shifts the rest right up to the first empty cell, so it
     * runs before every existing entry; if no cell is empty, the last entry is lost. Example: [A,
     * B, 0] with X pushed becomes [X, A, B].
     */
    private static void pushSlot(int[] arr, int type, int id) {
        int oldValue = arr[0];
        arr[0] = type << 16 | (id & 0xFFFF);

        for (int i = 1; i < arr.length; i++) {
            if (arr[i] == 0) {
                arr[i] = oldValue;
                return;
            }
            int tmp = arr[i];
            arr[i] = oldValue;
            oldValue = tmp;
        }
    }

    /**
     * Clears only the first cell of the given type and leaves a gap, which drawSlots and
     * updateSlots skip.
     */
    public static boolean removeSlot(int[] slots, int type) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0 && (slots[i] >> 16) == type) {
                slots[i] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the param of the first cell of the given type. It returns the old param
     * sign-extended from 16 bits, or 0 if no such cell exists; the splash chain uses it to step
     * its command.
     */
    private static int replaceSlot(int[] slots, int type, int newValue) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0 && (slots[i] >> 16) == type) {
                short oldValue = (short) (slots[i] & 0xFFFF);
                slots[i] = type << 16 | (newValue & 0xFFFF);
                return oldValue;
            }
        }
        return 0;
    }

    /**
     * Matches type and id exactly, as one packed value.
     */
    private static boolean containsSlot(int[] slots, int type, int id) {
        int packed = type << 16 | (id & 0xFFFF);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == packed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on type alone; layer 3 uses it to leave room for a title layer 9.
     */
    public static boolean hasSlotType(int[] slots, int type) {
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i] >> 16) == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same packing as the slot cells, used for soft-key commands and menu actions so
     * changeScreen can unpack them the same way.
     */
    private static int packSlot(int type, int id) {
        return type << 16 | (id & 0xFFFF);
    }

    /**
     * The low 16 bits are cast to short, so params above 0x7FFF arrive negative. If a layer sets
     * repaintNeeded, the layers after it are not drawn; the storage dialog relies on this to hide
     * the screen underneath it.
     */
    private void drawSlots(Graphics g) {
        repaintNeeded = false;

        for (int i = 0; i < screenSlots.length; i++) {
            if (screenSlots[i] != 0) {
                paintScreen(g, screenSlots[i] >> 16, (short) (screenSlots[i] & 0xFFFF));
            }
            if (repaintNeeded) {
                return;
            }
        }
    }

    /**
     * Runs handlers in cell order and stops once one has rebuilt the arrays, since the remaining
     * cells may now belong to the new screen.
     */
    private void updateSlots() {
        repaintNeeded = false;

        for (int i = 0; i < commandSlots.length; i++) {
            if (commandSlots[i] != 0) {
                processInput(commandSlots[i] >> 16, (short) (commandSlots[i] & 0xFFFF));
                if (repaintNeeded) {
                    break;
                }
            }
        }

        // A full store found during this pass's saves opens the dialog only after the handlers
        // have run, so it is pushed on top of whatever screen they built.
        if (storeFullPending) {
            storeFullPending = false;
            changeScreen(24, 0);
        }
    }

    /**
     * Reads <language>.lng: a short count followed by that many UTF strings. Read errors are
     * ignored and leave strings partly filled or as they were. The long texts are then wrapped for
     * the current font and width.
     */
    private void loadStrings(int language) {
        String langFile = new StringBuffer().append(Integer.toString(language)).append(".lng").toString();
        try {
            DataInputStream input = ResourceLoader.openResourceStream(langFile);
            int count = input.readShort();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = input.readUTF();
            }
            input.close();
        } catch (Exception ignored) {
        }

        // Leaves ten pixels of margin on each side, matching the x of 10 that layer 8 draws at.
        int maxWidth = ScreenConfig.screenWidth - 20;
        // Wrap the long texts
        playMenuLayout = ResourceLoader.wrapText(strings[74], maxWidth, 100, smallFont)[0];
        settingsMenuLayout = ResourceLoader.wrapText(strings[75], maxWidth, 100, smallFont)[0];
        scoreMenuLayout = ResourceLoader.wrapText(strings[76], maxWidth, 100, smallFont)[0];
        helpMenuLayout = ResourceLoader.wrapText(strings[77], maxWidth, 100, smallFont)[0];
        creditsMenuLayout = ResourceLoader.wrapText(strings[78], maxWidth, 100, smallFont)[0];
        characterMenuLayout = ResourceLoader.wrapText(strings[79], maxWidth, 100, smallFont)[0];
        extraMenuLayout = ResourceLoader.wrapText(strings[80], maxWidth, 100, smallFont)[0];

        // Replace version placeholder in about text
        int atIndex;
        // Only the first '@' is replaced, and only when it is not the first character. Example:
        // "Version @" becomes "Version 1.0.0".
        if (strings[81].indexOf('@') > 0) {
            String aboutText = strings[81];
            atIndex = aboutText.indexOf('@');
            strings[81] = new StringBuffer()
                    .append(aboutText.substring(0, atIndex))
                    .append(appVersion)
                    .append(aboutText.substring(atIndex + 1))
                    .toString();
        }

        aboutMenuLayout = ResourceLoader.wrapText(strings[81], maxWidth, 100, smallFont)[0];
    }

    private static void resetGameKeys() {
        for (int i = 0; i < 4; i++) {
            GameState.keysTapped[i] = false;
            GameState.keysUsed[i] = false;
            GameState.keysDown[i] = false;
        }
    }

    public final void setRightSoftKey(int frame) {
        softKeyIds[1] = frame;
    }

    public final void setLeftSoftKey(int frame) {
        softKeyIds[0] = frame;
    }

    /**
     * The left frame goes to softKeyIds[0] and the right frame to softKeyIds[1].
     */
    private void setSoftKeys(int leftFrame, int rightFrame) {
        this.setRightSoftKey(rightFrame);
        this.setLeftSoftKey(leftFrame);
    }

    /**
     * One case per layer type, where param is the layer's low 16 bits. Several cases share a
     * bounce: (millis >> 6 & 7) - 4, made positive, gives 4, 3, 2, 1, 0, 1, 2, 3 in 64 ms steps,
     * which moves arrows and cursors back and forth.
     */
    private void paintScreen(Graphics g, int screenType, int param) {
        int headerHeight;
        int lineHeight;
        int y;
        int topY;
        int bottomY;
        int centerX;
        int arrowX;
        int visibleItems;
        boolean hasMore;

        switch (screenType) {
            case 1:
                // Loaded lazily because unloadAssets drops it during play.
                if (menuBackground == null) {
                    menuBackground = ResourceLoader.loadImage("MenuBG");
                }
                // A background narrower than the screen is repeated left to right, bottom-aligned
                // and stepping down per tile. Example: width 176 on a 240-wide screen gives (240 +
                // 175) / 176 = 2 tiles; with an image height of 360 and a screen height of 320,
                // stepY is 20, so the tiles land at y -40 and -20.
                if (menuBackground.getWidth() < ScreenConfig.screenWidth) {
                    int bgHeight = menuBackground.getHeight();
                    int bgWidth = menuBackground.getWidth();
                    int tiles = (ScreenConfig.screenWidth + bgWidth - 1) / bgWidth;
                    int stepY = (bgHeight - ScreenConfig.screenHeight) / tiles;
                    int drawX = 0;
                    int drawY = ScreenConfig.screenHeight - bgHeight;
                    for (int t = 0; t < tiles; t++, drawX += bgWidth, drawY += stepY) {
                        g.drawImage(menuBackground, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                return;

            case 3:
                // Scrolling menu items
                headerHeight = 2 + (logoImage != null ? logoImage.getHeight() : 0);
                if (compactHeader && logoImage != null) {
                    headerHeight >>= 1;
                }
                if (hasSlotType(screenSlots, 9)) {
                    headerHeight += titleFont.lineHeight + (smallFont.lineHeight >> 2);
                    if (logoImage != null) {
                        headerHeight += 3;
                    }
                    headerHeight += 3;
                } else {
                    headerHeight += smallFont.lineHeight >> 1;
                }

                y = headerHeight;
                hasMore = false;
                // Rows fit between the header and the soft-key icons; each row is
                // smallFont.lineHeight + 3 high.
                visibleItems = (ScreenConfig.screenHeight - headerHeight - iconSprite.height)
                        / (smallFont.lineHeight + 3);

                // Keeps the selection on screen. Example: with 4 visible rows, selectedItem 5 and
                // scrollOffset 0, scrollOffset becomes 2 and items 2 to 5 are shown.
                if (selectedItem < scrollOffset) {
                    scrollOffset = selectedItem;
                }
                if (selectedItem >= scrollOffset + visibleItems) {
                    scrollOffset = selectedItem - visibleItems + 1;
                }

                for (int i = scrollOffset; i < itemCount; i++) {
                    if (i >= scrollOffset + visibleItems) {
                        hasMore = true;
                        break;
                    }
                    // Shift binds looser than minus, so this is (screen width - text width) / 2.
                    arrowX = ScreenConfig.screenWidth - smallFont.measure(menuLabels[i]) >> 1;
                    // A lone item gets no selector.
                    if (i == selectedItem && itemCount != 1) {
                        smallFont.drawText(g, menuLabels[i], arrowX, y);
                        drawSelector(g, arrowX, y, true);
                    } else {
                        smallFont.drawText(g, menuLabels[i], arrowX, y);
                    }
                    y += smallFont.lineHeight + 3;
                }

                int blinkOffset = (int) System.currentTimeMillis();
                int blinkFrame = (blinkOffset >> 6 & 7) - 4;
                if (blinkFrame < 0) {
                    blinkFrame = -blinkFrame;
                }

                // Shows an up arrow when items are hidden above and a down arrow when the loop
                // stopped with items left below; both bob by blinkFrame.
                if (scrollOffset != 0) {
                    arrowSprite.setFrame(0, 1);
                    arrowSprite.draw(g,
                            ScreenConfig.screenWidth - arrowSprite.width >> 1,
                            headerHeight - arrowSprite.height - blinkFrame);
                }
                if (hasMore) {
                    arrowSprite.setFrame(0, 0);
                    arrowSprite.draw(g,
                            ScreenConfig.screenWidth - arrowSprite.width >> 1,
                            y + blinkFrame);
                }
                return;

            case 4:
                // Each splash image is centred on a white screen. titleImage is drawn last and
                // covers the others when it is set.
                if (splashImage != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    g.drawImage(splashImage,
                            ScreenConfig.screenWidth - splashImage.getWidth() >> 1,
                            ScreenConfig.screenHeight - splashImage.getHeight() >> 1,
                            Graphics.TOP | Graphics.LEFT);
                }
                // The second image is drawn only for language 5, centred at
                // ScreenConfig.subImageY.
                if (subImage != null && language == 5) {
                    g.drawImage(subImage,
                            ScreenConfig.screenWidth >> 1,
                            ScreenConfig.subImageY,
                            Graphics.TOP | Graphics.HCENTER);
                }
                if (titleImage != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    g.drawImage(titleImage,
                            ScreenConfig.screenWidth - titleImage.getWidth() >> 1,
                            ScreenConfig.screenHeight - titleImage.getHeight() >> 1,
                            Graphics.TOP | Graphics.LEFT);
                }
                return;

            case 5:
                // Gameplay draws itself, then the menu images are released on every frame; layers
                // 1 and 14 reload them when a menu is drawn again.
                stateView.draw(g);
                unloadAssets();
                return;

            case 6:
                // The frame in softKeyIds[1] goes at the left edge and softKeyIds[0] at the right,
                // matching the swapped soft keys in keyPressed. A value of -1 draws nothing.
                int rightSoftX = ScreenConfig.screenWidth - 7 - iconSprite.width;
                if (softKeyIds[1] != -1) {
                    iconSprite.setFrame(softKeyIds[1], 0);
                    iconSprite.draw(g, 7, ScreenConfig.screenHeight - 3 - iconSprite.height);
                }
                if (softKeyIds[0] != -1) {
                    iconSprite.setFrame(softKeyIds[0], 0);
                    iconSprite.draw(g, rightSoftX, ScreenConfig.screenHeight - 3 - iconSprite.height);
                }
                return;

            case 7:
                // Draws the message text centred line by line, then the items one row apart. Param
                // 1 is the storage-full dialog, which leaves out the logo space.
                topY = 2 + (logoImage != null && param != 1 ? logoImage.getHeight() : 0)
                        + (smallFont.lineHeight >> 1);
                for (int i = 0; i < menuItems.length; i++) {
                    smallFont.drawRangePlain(g, menuItems[i], menuTitleKey,
                            ScreenConfig.screenWidth - smallFont.measureRange(menuTitleKey, menuItems[i]) >> 1,
                            topY);
                    topY += smallFont.lineHeight;
                }
                for (int i = 0; i < itemCount; i++) {
                    topY += smallFont.lineHeight + 3;
                    centerX = ScreenConfig.screenWidth - smallFont.measure(menuLabels[i]) >> 1;
                    if (i == selectedItem && itemCount != 1) {
                        smallFont.drawText(g, menuLabels[i], centerX, topY);
                        drawSelector(g, centerX, topY, true);
                    } else {
                        smallFont.drawText(g, menuLabels[i], centerX, topY);
                    }
                }
                // Setting repaintNeeded stops drawSlots here, so the layers of the screen beneath
                // the dialog are not drawn.
                if (param == 1) {
                    repaintNeeded = true;
                }
                return;

            case 8:
                // Text page: a centred title, then the chosen layout scrolled by scrollY.
                centerX = ScreenConfig.screenWidth - titleFont.measure(menuTitle) >> 1;
                titleFont.drawShifted(g, menuTitle, centerX, 5);
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipW = g.getClipWidth();
                int savedClipH = g.getClipHeight();
                // Text is clipped to a window starting at (10, 50). The previous clip is restored
                // afterwards so that the arrows and soft keys still draw outside it.
                g.setClip(10, 50, ScreenConfig.textWidth, ScreenConfig.textHeight);
                lineHeight = smallFont.lineHeight - 3;
                topY = scrollY;
                int fadeTop = smallFont.lineHeight >> 2;
                int fadeBottom = smallFont.lineHeight * 3 / 4;
                for (int i = 0; i < menuItems.length; i++) {
                    // A line is drawn only when it clears a fade margin at the window's top and
                    // bottom, a quarter of a line and three quarters of a line.
                    if (topY + lineHeight > 50 + fadeTop && topY < 50 + ScreenConfig.textHeight - fadeBottom) {
                        smallFont.drawRange(g, menuItems[i], menuTitleKey, 10, topY, true);
                    }
                    topY += lineHeight;
                }
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                // scrollY starts at 50, which puts the first line at the window top, and decreases
                // as the text moves up. The limit lines up the last line with the last whole row
                // of the window. For example, a row height of 12 with textHeight 200 gives 16 rows
                // (192). With 30 lines (360) the limit is 50 + 192 - 360 = -118.
                scrollLimit = 50 + lineHeight * (ScreenConfig.textHeight / lineHeight) - (topY - scrollY);
                // A text shorter than the window gets a limit of 50, so it cannot scroll.
                if (scrollLimit > 50) {
                    scrollLimit = 50;
                }
                if (scrollY < 50) {
                    arrowSprite.setFrame(0, 1);
                    arrowSprite.draw(g,
                            ScreenConfig.screenWidth - arrowSprite.width >> 1,
                            50 - arrowSprite.height - (smallFont.lineHeight >> 3));
                }
                if (scrollY > scrollLimit) {
                    arrowSprite.setFrame(0, 0);
                    arrowSprite.draw(g,
                            ScreenConfig.screenWidth - arrowSprite.width >> 1,
                            50 + ScreenConfig.textHeight + (smallFont.lineHeight >> 3));
                }
                return;

            case 9:
                // Title layer, where param is a string id. It sits below the logo, or below half
                // of it when compactHeader is set.
                topY = 2 + (logoImage != null ? logoImage.getHeight() + 3 : 0);
                if (compactHeader && logoImage != null) {
                    topY >>= 1;
                }
                titleFont.drawShifted(g, strings[param],
                        ScreenConfig.screenWidth - titleFont.measure(strings[param]) >> 1,
                        topY);
                return;

            case 10:
                // Class records page for slot param.
                int detailLineHeight = smallFont.lineHeight;
                topY = (logoImage != null ? logoImage.getHeight() : 0) + 10;
                centerX = ScreenConfig.screenWidth - smallFont.measure(strings[classStringIds[classIndices[param]]]) >> 1;
                smallFont.drawText(g, strings[classStringIds[classIndices[param]]], centerX, topY);
                drawSelector(g, centerX, topY, false);
                topY += smallFont.lineHeight;
                int statsStartY = topY + (ScreenConfig.screenHeight - topY
                        - iconSprite.height - 3
                        - characterIds.length * detailLineHeight >> 1);
                // Shows up to four charRank rows for the slot and stops at the empty marker 15.
                // The block is centred in the space between the class name and the soft keys.
                for (int i = 0; i < 4 && charRank[i + param * 4] >> 24 != 15; i++) {
                    smallFont.drawText(g, strings[characterNameIds[charRank[i + param * 4] >> 24]],
                            10, statsStartY);
                    int statVal = charRank[i + param * 4] & 0xFFFFFF;
                    smallFont.drawAligned(g, String.valueOf(statVal),
                            ScreenConfig.screenWidth - 10, statsStartY, 2);
                    statsStartY += detailLineHeight;
                }
                return;

            case 11:
                lineHeight = smallFont.lineHeight;
                switch (param) {
                    case 0:
                        // Panel used at tier 2, as chosen in changeScreen(13): the wrapped
                        // message, then the names and scores of the three targets.
                        panelHeight = ScreenConfig.limitX;
                        centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                        topY = ScreenConfig.screenHeight - iconSprite.height - panelHeight >> 1;
                        // Holds the panel's bottom edge.
                        int row = topY + panelHeight;
                        bottomY = topY + lineHeight * 2 + (panelHeight - lineHeight * 2 >> 1);
                        arrowX = centerX + panelWidth - 10;
                        y = drawHeader(g, centerX, topY, lineHeight);
                        y += 16;
                        for (int i = 0; i < menuItems.length; i++) {
                            smallFont.drawRangePlain(g, menuItems[i], menuTitleKey,
                                    centerX + 10, y);
                            y += lineHeight;
                        }
                        // Targets start halfway down the area below the header, unless the message
                        // already reaches there or three rows would pass the panel bottom; in that
                        // case they follow the message directly.
                        if (bottomY < y || bottomY + lineHeight * 3 > row) {
                            bottomY = y;
                        }
                        for (int i = 0; i < 3; i++) {
                            smallFont.drawText(g, strings[medalNameIds[i]], centerX + 10, bottomY);
                            int statVal2 = characterStats[i + selectedSlot * 4] & 0xFFFFFF;
                            smallFont.drawAligned(g, String.valueOf(statVal2),
                                    arrowX, bottomY, 2);
                            bottomY += lineHeight;
                        }
                        return;

                    case 1:
                        // Panel for the other tiers: the message, then only target 2, labelled
                        // with strings[40].
                        panelHeight = ScreenConfig.limitY;
                        centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                        topY = ScreenConfig.screenHeight - iconSprite.height - panelHeight >> 1;
                        bottomY = topY + lineHeight * 2 + (panelHeight - lineHeight * 2 >> 1);
                        arrowX = centerX + panelWidth - 10;
                        y = drawHeader(g, centerX, topY, lineHeight) + (lineHeight >> 1);
                        for (int i = 0; i < menuItems.length; i++) {
                            smallFont.drawRangePlain(g, menuItems[i], menuTitleKey,
                                    centerX + 10, y);
                            y += lineHeight;
                        }
                        if (bottomY < y) {
                            bottomY = y;
                        }
                        smallFont.drawText(g, strings[40], centerX + 10, bottomY);
                        int statValShot = characterStats[2 + selectedSlot * 4] & 0xFFFFFF;
                        smallFont.drawAligned(g, String.valueOf(statValShot),
                                arrowX, bottomY, 2);
                        return;
                }
                return;

            case 12:
                g.drawImage(hubImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;

            case 13:
                // Class chooser on the map: the highlighted class name, with bobbing arrows above
                // and below it.
                centerX = ScreenConfig.screenWidth - titleFont.measure(menuLabels[selectedItem]) >> 1;
                titleFont.drawShifted(g, menuLabels[selectedItem], centerX, 5);
                blinkOffset = (int) System.currentTimeMillis();
                blinkFrame = (blinkOffset >> 6 & 7) - 4;
                if (blinkFrame < 0) {
                    blinkFrame = -blinkFrame;
                }
                arrowX = centerX + (titleFont.measure(menuLabels[selectedItem]) - arrowSprite.width >> 1);
                int lineOffset = 5 + titleFont.lineHeight / 4;
                arrowSprite.setFrame(0, 1);
                arrowSprite.draw(g, arrowX, lineOffset - arrowSprite.height - blinkFrame);
                arrowSprite.setFrame(0, 0);
                arrowSprite.draw(g, arrowX,
                        lineOffset + (titleFont.lineHeight * 7 / 10) + blinkFrame);
                // Emblem frame per class index; classes 1 and 3 share frame 1.
                switch (classIndices[selectedItem]) {
                    case 0:
                        emblemSprite.setFrame(2, 0);
                        break;
                    case 1:
                        emblemSprite.setFrame(1, 0);
                        break;
                    case 2:
                        emblemSprite.setFrame(0, 0);
                        break;
                    case 3:
                        emblemSprite.setFrame(1, 0);
                        break;
                    case 4:
                        emblemSprite.setFrame(3, 0);
                        break;
                }
                // The emblem shows for 800 ms and then hides for 200 ms: each expiry flips blinkOn
                // and sets the next deadline from its new state.
                if (System.currentTimeMillis() > blinkUntil) {
                    blinkOn = !blinkOn;
                    blinkUntil = System.currentTimeMillis() + (blinkOn ? 800L : 200L);
                }
                if (blinkOn) {
                    emblemSprite.draw(g,
                            emblemPositions[classIndices[selectedItem]][0],
                            emblemPositions[classIndices[selectedItem]][1]);
                }
                return;

            case 14:
                // After unloadAssets, the first frame only reloads the logo, and it is drawn from
                // the next frame on.
                if (logoImage == null) {
                    logoImage = ResourceLoader.loadImage("Logo");
                } else {
                    g.drawImage(logoImage,
                            ScreenConfig.screenWidth - logoImage.getWidth() >> 1, 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                return;

            case 15:
                // Character picker panel: a prompt, the character's sprite frame with a cursor on
                // each side, and its name.
                panelHeight = ScreenConfig.limitX;
                lineHeight = smallFont.lineHeight;
                centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                topY = ScreenConfig.screenHeight - iconSprite.height - panelHeight >> 1;
                y = drawHeader(g, centerX, topY, lineHeight);
                int textX = panelWidth - smallFont.measure(strings[48]) >> 1;
                int selectY = y + (lineHeight >> 1);
                smallFont.drawText(g, strings[48], centerX + textX, selectY);
                selectY += lineHeight + (lineHeight >> 1);
                characterSprite.setFrame(selectedCharacter, 0);
                int spriteX = panelWidth - characterSprite.width >> 1;
                characterSprite.draw(g, centerX + spriteX, selectY);
                blinkOffset = (int) System.currentTimeMillis();
                blinkFrame = (blinkOffset >> 6 & 7) - 4;
                if (blinkFrame < 0) {
                    blinkFrame = -blinkFrame;
                }
                // The cursors sit halfway into the margins beside the sprite and bob outward.
                cursorSprite.setFrame(1, 0);
                cursorSprite.draw(g,
                        centerX + (spriteX >> 1) - blinkFrame,
                        selectY + (characterSprite.height >> 1));
                cursorSprite.setFrame(0, 0);
                cursorSprite.draw(g,
                        centerX + spriteX + characterSprite.width + (spriteX >> 1)
                                - cursorSprite.width + blinkFrame,
                        selectY + (characterSprite.height >> 1));
                selectY += characterSprite.height;
                smallFont.drawText(g,
                        strings[characterNameIds[characterIds[selectedCharacter]]],
                        centerX + (panelWidth - smallFont.measure(strings[characterNameIds[characterIds[selectedCharacter]]]) >> 1),
                        selectY);
                return;

            case 16:
                // Panel with the three GameState.recordScores rows. Only param 0 draws them.
                panelHeight = ScreenConfig.limitY;
                lineHeight = smallFont.lineHeight;
                centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                topY = ScreenConfig.screenHeight - panelHeight >> 1;
                y = drawHeader(g, centerX, topY, lineHeight);
                arrowX = centerX + panelWidth - 10;
                // Splits the height that the two-line header and three rows leave into four equal
                // gaps.
                int spacing = (panelHeight - lineHeight * 2 - lineHeight * 3) / 4;
                switch (param) {
                    case 0:
                        y += spacing;
                        smallFont.drawText(g, new StringBuffer()
                                        .append(strings[47]).append(" 1:").toString(),
                                centerX + 10, y);
                        smallFont.drawAligned(g, GameState.recordScores[0],
                                arrowX, y, 2);
                        y += lineHeight + spacing;
                        smallFont.drawText(g, new StringBuffer()
                                        .append(strings[47]).append(" 2:").toString(),
                                centerX + 10, y);
                        smallFont.drawAligned(g, GameState.recordScores[1],
                                arrowX, y, 2);
                        y += lineHeight + spacing;
                        smallFont.drawText(g, new StringBuffer()
                                        .append(strings[47]).append(" 3:").toString(),
                                centerX + 10, y);
                        smallFont.drawAligned(g, GameState.recordScores[2],
                                arrowX, y, 2);
                        break;
                }
                return;

            case 17:
                panelHeight = ScreenConfig.limitY;
                lineHeight = smallFont.lineHeight;
                // With over 99 rings the margins and the gap before the count shrink, and the x
                // loses its spaces so the wider number fits. Example: 120 rings of value 10 show
                // "120x10" and 1200 points.
                int padding = ringCount > 99 ? 5 : 10;
                centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                topY = ScreenConfig.screenHeight - panelHeight >> 1;
                y = drawHeader(g, centerX, topY, lineHeight);
                arrowX = centerX + panelWidth - padding;
                int gap = (panelHeight - lineHeight * 2 - lineHeight * 3) / 4;
                y += gap;
                smallFont.drawText(g, strings[56], centerX + padding, y);
                smallFont.drawText(g,
                        new StringBuffer()
                                .append(String.valueOf(ringCount))
                                .append(ringCount > 99 ? "x" : " x ")
                                .append(String.valueOf(ringValue))
                                .toString(),
                        centerX + padding + smallFont.measure(strings[56])
                                + (ringCount > 99 ? smallFont.spaceWidth >> 1 : smallFont.spaceWidth),
                        y);
                ringPoints = ringCount * ringValue;
                smallFont.drawAligned(g, String.valueOf(ringPoints),
                        arrowX, y, 2);
                y += lineHeight + gap;
                int charType = classIndices[selectedSlot];
                // Classes 0, 2 and 4 report distance and its points. The others report time and its
                // points.
                if (charType == 4
                        || charType == 0
                        || charType == 2) {
                    smallFont.drawText(g, strings[53], centerX + padding, y);
                    smallFont.drawText(g,
                            new StringBuffer().append(String.valueOf(meters)).append("m").toString(),
                            centerX + padding + smallFont.measure(strings[53]) + smallFont.spaceWidth,
                            y);
                    smallFont.drawAligned(g, String.valueOf(distancePoints),
                            arrowX, y, 2);
                } else {
                    smallFont.drawText(g, strings[52], centerX + padding, y);
                    // Seconds are shown as m:ss. Example: 65 becomes "1:05".
                    String secText = String.valueOf(seconds % 60);
                    if (secText.length() == 1) {
                        secText = new StringBuffer().append("0").append(secText).toString();
                    }
                    String timeStr = new StringBuffer()
                            .append(String.valueOf(seconds / 60))
                            .append(":")
                            .append(secText)
                            .toString();
                    smallFont.drawText(g, timeStr,
                            centerX + padding + smallFont.measure(strings[52]) + smallFont.spaceWidth,
                            y);
                    smallFont.drawAligned(g, String.valueOf(timePoints),
                            arrowX, y, 2);
                }
                y += lineHeight + gap;
                smallFont.drawText(g, strings[57], centerX + padding, y);
                smallFont.drawAligned(g, String.valueOf(totalScore),
                        arrowX, y, 2);
                return;

            case 18:
                // Results table: a title, four rows from characterStats, the wrapped message, and
                // an optional hint.
                int entryHeight = smallFont.lineHeight + 3;
                int nameX = Math.max(2 + smallFont.measure("*"), 10);
                titleFont.drawShifted(g, strings[66],
                        ScreenConfig.screenWidth - titleFont.measure(strings[66]) >> 1, 1);
                bottomY = titleFont.lineHeight;
                switch (param) {
                    case 0:
                        int nameW = smallFont.measure(strings[31]);
                        int medalW = smallFont.measure(strings[34]);
                        int scoreW = smallFont.measure("00000");
                        // Places the medal column midway in the space left after the width of
                        // strings[31], the width of strings[34] and the width of 00000.
                        int medalX = nameX + nameW + (ScreenConfig.screenWidth - 10 - nameX
                                - nameW - scoreW - medalW >> 1);
                        for (int i = 0; i < 4; i++) {
                            // A star in the margin marks the row the new score took.
                            if (i == placing) {
                                smallFont.drawText(g, "*", 1, bottomY);
                            }
                            smallFont.drawText(g,
                                    strings[characterNameIds[characterStats[i + selectedSlot * 4] >> 24]],
                                    nameX, bottomY);
                            if (medalNameIds[i] == -1) {
                                smallFont.drawText(g, "", medalX, bottomY);
                            } else {
                                smallFont.drawText(g, strings[medalNameIds[i]], medalX, bottomY);
                            }
                            smallFont.drawAligned(g,
                                    String.valueOf(characterStats[i + selectedSlot * 4] & 0xFFFFFF),
                                    ScreenConfig.screenWidth - 10, bottomY, 2);
                            bottomY += entryHeight;
                        }
                        // placing 3 means no target was beaten, so no medal is shown. The medal
                        // is also skipped when its sprite did not load.
                        if (placing < 3 && medalSprite.width != 0) {
                            medalSprite.setFrame(placing, 0);
                            centerX = ScreenConfig.screenWidth - medalSprite.width >> 1;
                            medalSprite.draw(g, centerX, bottomY);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < 4; i++) {
                            if (i == placing) {
                                smallFont.drawText(g, "*", 1, bottomY);
                            }
                            smallFont.drawText(g,
                                    strings[characterNameIds[characterStats[i + selectedSlot * 4] >> 24]],
                                    nameX, bottomY);
                            smallFont.drawAligned(g,
                                    String.valueOf(characterStats[i + selectedSlot * 4] & 0xFFFFFF),
                                    ScreenConfig.screenWidth - 10, bottomY, 2);
                            bottomY += entryHeight;
                        }
                        break;
                }
                // Adds a half-row gap before the message for every language except 6.
                if (language != 6) {
                    bottomY += entryHeight >> 1;
                }
                for (int i = 0; i < menuItems.length; i++) {
                    smallFont.drawAlignedRange(g, menuItems[i], menuTitleKey,
                            10, bottomY, 4);
                    bottomY += entryHeight;
                }
                if (showingHint) {
                    smallFont.drawText(g, strings[73],
                            ScreenConfig.screenWidth - smallFont.measure(strings[73]) >> 1,
                            ScreenConfig.screenHeight - iconSprite.height - entryHeight);
                }
                return;

            case 19:
                // Confirmation panel: the header, then the wrapped message.
                lineHeight = smallFont.lineHeight;
                panelHeight = ScreenConfig.limitX;
                centerX = ScreenConfig.screenWidth - panelWidth >> 1;
                topY = ScreenConfig.screenHeight - iconSprite.height - panelHeight >> 1;
                y = drawHeader(g, centerX, topY, lineHeight);
                y += lineHeight >> 1;
                for (int i = 0; i < menuItems.length; i++) {
                    smallFont.drawRangePlain(g, menuItems[i], menuTitleKey,
                            centerX + 10, y);
                    y += lineHeight;
                }
                return;
        }
    }

    /**
     * Draws a cursor on each side of a centred text that starts at x. The left cursor sits a
     * letter's width before x, and the right one mirrors it at screenWidth - x plus that width;
     * both are pushed outward by the bounce. selected swaps which frame each side uses.
     */
    private void drawSelector(Graphics g, int x, int y, boolean selected) {
        int blink = (int) System.currentTimeMillis();
        int stepDelta = (blink >> 6 & 7) - 4;
        if (stepDelta < 0) {
            stepDelta = -stepDelta;
        }

        int charW = smallFont.measure("a");
        if (selected) {
            cursorSprite.setFrame(0, 0);
        } else {
            cursorSprite.setFrame(1, 0);
        }
        cursorSprite.draw(g,
                x - cursorSprite.width - charW - stepDelta,
                y + (smallFont.lineHeight - cursorSprite.height >> 1));

        if (selected) {
            cursorSprite.setFrame(1, 0);
        } else {
            cursorSprite.setFrame(0, 0);
        }
        cursorSprite.draw(g, ScreenConfig.screenWidth - x + charW + stepDelta,
                y + (smallFont.lineHeight - cursorSprite.height >> 1));
    }

    /**
     * Tiles edge sprites around the rectangle, one edge thickness outside it, then draws the four
     * corners last so they cover the edge ends.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        int left = x - verticalEdge.width + cornerSprite.width;
        int right = x + width + verticalEdge.width - cornerSprite.width;

        // Top and bottom edges, the last tile is aligned to the right end
        horizontalEdge.setFrame(0, 0);
        for (int px = left; px < right; px += horizontalEdge.width) {
            // A tile that would overshoot is drawn flush with the end instead, overlapping the one
            // before it. Example: a 50-pixel span with 16-wide tiles draws at 0, 16 and 32, then a
            // fourth tile at 34.
            if (px + horizontalEdge.width <= right) {
                horizontalEdge.draw(g, px, y - horizontalEdge.height);
            } else {
                horizontalEdge.draw(g, right - horizontalEdge.width, y - horizontalEdge.height);
            }
        }
        horizontalEdge.setFrame(0, 1);
        for (int px = left; px < right; px += horizontalEdge.width) {
            if (px + horizontalEdge.width <= right) {
                horizontalEdge.draw(g, px, y + height);
            } else {
                horizontalEdge.draw(g, right - horizontalEdge.width, y + height);
            }
        }

        int top = y - horizontalEdge.height + cornerSprite.height;
        int bottom = y + height + horizontalEdge.height - cornerSprite.height;

        // Left and right edges, the last tile is aligned to the bottom end
        verticalEdge.setFrame(0, 0);
        for (int py = top; py < bottom; py += verticalEdge.height) {
            if (py + verticalEdge.height <= bottom) {
                verticalEdge.draw(g, x - verticalEdge.width, py);
            } else {
                verticalEdge.draw(g, x - verticalEdge.width, bottom - verticalEdge.height);
            }
        }
        verticalEdge.setFrame(1, 0);
        for (int py = top; py < bottom; py += verticalEdge.height) {
            if (py + verticalEdge.height <= bottom) {
                verticalEdge.draw(g, x + width, py);
            } else {
                verticalEdge.draw(g, x + width, bottom - verticalEdge.height);
            }
        }

        cornerSprite.setFrame(0, 0);
        cornerSprite.draw(g, x - verticalEdge.width, y - horizontalEdge.height);
        cornerSprite.setFrame(1, 0);
        cornerSprite.draw(g, x + width + verticalEdge.width - cornerSprite.width, y - horizontalEdge.height);
        cornerSprite.setFrame(0, 1);
        cornerSprite.draw(g, x - verticalEdge.width, y + height + horizontalEdge.height - cornerSprite.height);
        cornerSprite.setFrame(1, 1);
        cornerSprite.draw(g, x + width + verticalEdge.width - cornerSprite.width,
                y + height + horizontalEdge.height - cornerSprite.height);
    }

    /**
     * Fills the panel, with the top two lines in topColors and the rest in bottomColors for
     * GameState.tier, then frames it and writes the tier title and the slot's class name. It
     * returns the y below those two lines. panelHeight must be set before the call.
     */
    private int drawHeader(Graphics g, int originX, int originY, int lineHeight) {
        g.setColor(topColors[GameState.tier]);
        g.fillRect(originX, originY, panelWidth, lineHeight * 2);

        g.setColor(bottomColors[GameState.tier]);
        g.fillRect(originX, originY + lineHeight * 2, panelWidth, panelHeight - lineHeight * 2);

        drawFrame(g, originX, originY, panelWidth, panelHeight);

        int centerX = originX + (panelWidth >> 1);
        String title = strings[tierTitleIds[GameState.tier]];
        smallFont.drawText(g, title, centerX - (smallFont.measure(title) >> 1), originY);

        int subY = originY + lineHeight;
        String subtitle = strings[classStringIds[classIndices[selectedSlot]]];
        smallFont.drawText(g, subtitle, centerX - (smallFont.measure(subtitle) >> 1), subY);

        return subY + lineHeight;
    }

    /**
     * Appends at itemCount. menuLabels and menuActions hold eight entries, and callers reset
     * itemCount to 0 before building a menu.
     */
    private void addMenuItem(String label, int screen, int param) {
        this.menuLabels[this.itemCount] = label;
        this.menuActions[this.itemCount] = screen << 16 | (param & 0xFFFF);
        ++this.itemCount;
    }

    /**
     * One case per handler type, where param is the handler's low 16 bits. Every case that reads
     * keys drains the whole queue in one call.
     */
    private void processInput(int action, int param) {
        ++frameCount;
        switch (action) {

            case 1:
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 0x3;
                    switch (key) {
                        case -11:
                        case -6:
                            // Remembers the cursor at the current depth so that coming back to
                            // this menu restores it.
                            savedCursor[stackDepth] = selectedItem;
                            if (softLeftCmd != -1) {
                                changeScreen(softLeftCmd >> 16, (short) (softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -7:
                            savedCursor[stackDepth] = selectedItem;
                            if (softRightCmd != -1) {
                                changeScreen(softRightCmd >> 16, (short) (softRightCmd & 0xFFFF));
                            }
                            continue;
                        case -5:
                        case 53:
                            savedCursor[stackDepth] = selectedItem;
                            if (selectedItem != -1) {
                                changeScreen(menuActions[selectedItem] >> 16,
                                        (short) (menuActions[selectedItem] & 0xFFFF));
                            }
                            continue;
                        case -2:
                        case 2:
                        case 56:
                            // Up and down wrap around. Example: with 3 items, down from item 2
                            // goes to 0, and up from 0 goes to 2.
                            if (selectedItem < itemCount - 1) {
                                ++selectedItem;
                                continue;
                            }
                            selectedItem = 0;
                            continue;
                        case -1:
                        case 1:
                        case 50:
                            if (selectedItem > 0) {
                                --selectedItem;
                                continue;
                            }
                            selectedItem = itemCount - 1;
                            continue;
                        default:
                            continue;
                    }
                }
                // Param 32 marks the storage-full dialog's handler, which is pushed ahead of the
                // screen's own handlers; stopping here keeps the handlers of the screen beneath
                // from running while the dialog is up.
                if (param == 32) {
                    this.repaintNeeded = true;
                }
                return;

            case 2:
                // Each step waits for splashUntil, then frees its image, loads the next one and
                // re-arms the two-second timer. Steps run in the order 1, 5, 2, 3, 6, and step 6
                // opens the main menu.
                if (System.currentTimeMillis() >= splashUntil) {
                    switch (param) {
                        case 6:
                            splashImage = null;
                            System.gc();
                            ResourceLoader.sleep(16);
                            clearArray(this.screenSlots);
                            clearArray(this.commandSlots);
                            this.repaintNeeded = true;
                            this.changeScreen(1, 1);
                            return;

                        case 1:
                            splashImage = null;
                            System.gc();
                            ResourceLoader.sleep(16);
                            splashImage = ResourceLoader.loadImage("Tectoy");
                            // If this image is missing, control falls through to step 5 at once.
                            if (splashImage != null) {
                                this.splashUntil = System.currentTimeMillis() + 2000L;
                                this.repaintNeeded = true;
                                replaceSlot(this.commandSlots, 2, 5);
                                return;
                            }
                            // Without this logo the developer logo follows at once

                        case 5:
                            splashImage = null;
                            System.gc();
                            ResourceLoader.sleep(16);
                            splashImage = ResourceLoader.loadImage("Dev");
                            subImage = ResourceLoader.loadImage("Dev-ESP");
                            splashUntil = System.currentTimeMillis() + 2000L;
                            repaintNeeded = true;
                            replaceSlot(commandSlots, 2, 2);
                            return;

                        case 2:
                            splashImage = null;
                            subImage = null;
                            System.gc();
                            ResourceLoader.sleep(16);
                            titleImage = ResourceLoader.loadImage("Title");
                            repaintNeeded = true;
                            splashUntil = System.currentTimeMillis() + 2000L;
                            replaceSlot(commandSlots, 2, 3);
                            return;

                        case 3:
                            titleImage = null;
                            System.gc();
                            ResourceLoader.sleep(16);
                            repaintNeeded = true;
                            splashUntil = System.currentTimeMillis() + 2000L;
                            replaceSlot(commandSlots, 2, 6);
                            return;
                    }
                    return;
                }

                // While step 6 waits, initModule 1 to 3 are called on every frame. Each returns at
                // once after its sprite has a width, so they spread the loading over the wait.
                switch (param) {
                    case 6:
                        initModule(1);
                        initModule(2);
                        initModule(3);
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        return;
                    default:
                        return;
                }

            case 3: {
                // Any interruption opens the pause menu instead of running the frame, unless
                // GameState.forceTick is set.
                if (interrupted || paused || hidden || stalled) {
                    if (!GameState.forceTick) {
                        changeScreen(17, 0);
                        return;
                    }
                }

                long now = System.currentTimeMillis();
                int updateCount = 1;

                // frameDelta is the time since the last frame, capped at 200 ms, and 0 right after
                // a start or resume. Example: a 350 ms gap gives 200.
                if (resetRequested) {
                    GameState.frameDelta = 0;
                    resetRequested = false;
                } else {
                    GameState.frameDelta = (int) (now - lastFrameTime);
                    if (GameState.frameDelta > 200) {
                        GameState.frameDelta = 200;
                    }
                }
                lastFrameTime = now;

                while (keyReadIndex != keyWriteIndex) {
                    int key = keyQueue[keyReadIndex];
                    keyReadIndex = keyReadIndex + 1 & 3;

                    // Queued presses set keysDown and keysUsed at index 0 for up, 1 for down and 2
                    // for select. The key that fires softRightCmd elsewhere only sets keysUsed[3].
                    // The left soft key opens the pause menu and skips the update.
                    switch (key) {
                        case -1:
                        case 1:
                        case 50:
                            GameState.keysDown[0] = true;
                            GameState.keysUsed[0] = true;
                            break;
                        case -2:
                        case 2:
                        case 56:
                            GameState.keysDown[1] = true;
                            GameState.keysUsed[1] = true;
                            break;
                        case -5:
                        case 53:
                            GameState.keysDown[2] = true;
                            GameState.keysUsed[2] = true;
                            break;
                        case -7:
                            GameState.keysUsed[3] = true;
                            break;
                        case -11:
                        case -6:
                            if (!GameState.forceTick) {
                                updateCount = 0;
                                changeScreen(17, 0);
                            }
                            break;
                    }
                }

                // A key that is down but no longer held was released since its press, so it is
                // marked tapped; the update sees it once and the loop below clears it. A held key
                // keeps keysDown set until one frame after its release.
                if (GameState.keysDown[2] && !keyHeld[4]) {
                    GameState.keysTapped[2] = true;
                }
                if (GameState.keysDown[0] && !keyHeld[0]) {
                    GameState.keysTapped[0] = true;
                }
                if (GameState.keysDown[1] && !keyHeld[1]) {
                    GameState.keysTapped[1] = true;
                }

                if (updateCount != 0) {
                    stateView.update();
                }

                // keysUsed is cleared every frame, so it marks only the presses that arrived in
                // this frame.
                for (int i = 0; i < 4; i++) {
                    if (GameState.keysTapped[i]) {
                        GameState.keysTapped[i] = false;
                        GameState.keysDown[i] = false;
                    }
                    GameState.keysUsed[i] = false;
                }
                return;
            }

            case 4:
                // Text page: each up or down press scrolls one row through changeScreen(10) and
                // restarts the repeat timer.
                while (keyReadIndex != keyWriteIndex) {
                    int key = keyQueue[keyReadIndex];
                    keyReadIndex = keyReadIndex + 1 & 3;
                    switch (key) {
                        case -1:
                        case 1:
                        case 50:
                            changeScreen(10, 0);
                            lastKeyRepeat = System.currentTimeMillis();
                            continue;
                        case -2:
                        case 2:
                        case 56:
                            changeScreen(10, 1);
                            lastKeyRepeat = System.currentTimeMillis();
                            continue;
                        case -11:
                        case -6:
                            if (softLeftCmd != -1) {
                                changeScreen(softLeftCmd >> 16, (short) (softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -7:
                            if (softRightCmd != -1) {
                                changeScreen(softRightCmd >> 16, (short) (softRightCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        default:
                            continue;
                    }
                }

                // Held up/down keys keep scrolling
                if (keyHeld[1] || keyHeld[0]) {
                    long now = System.currentTimeMillis();
                    // A held key repeats a scroll step every 250 ms.
                    if (now - lastKeyRepeat > 250L) {
                        lastKeyRepeat = now;
                        if (keyHeld[1]) {
                            changeScreen(10, 1);
                        }
                        if (keyHeld[0]) {
                            changeScreen(10, 0);
                        }
                    }
                    return;
                }
                return;

            case 5:
                // Character picker: left and right wrap through characterIds, and select goes to
                // screen param.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 0x3;
                    switch (key) {
                        case -3:
                        case 3:
                        case 52:
                            if (selectedCharacter > 0) {
                                --selectedCharacter;
                                continue;
                            }
                            selectedCharacter = characterIds.length - 1;
                            continue;
                        case -4:
                        case 4:
                        case 54:
                            if (selectedCharacter < characterIds.length - 1) {
                                ++selectedCharacter;
                                continue;
                            }
                            selectedCharacter = 0;
                            continue;
                        case -5:
                        case 53:
                            this.changeScreen(param, 0);
                            continue;
                        case -7:
                            if (this.softRightCmd != -1) {
                                this.changeScreen(this.softRightCmd >> 16, (short) (this.softRightCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -11:
                        case -6:
                            if (this.softLeftCmd != -1) {
                                this.changeScreen(this.softLeftCmd >> 16, (short) (this.softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                return;

            case 6:
                // Confirmation: select goes to screen param, and the soft keys run their commands.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 0x3;
                    switch (key) {
                        case -11:
                        case -6:
                            if (this.softLeftCmd != -1) {
                                this.changeScreen(this.softLeftCmd >> 16, (short) (this.softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -7:
                            if (this.softRightCmd != -1) {
                                this.changeScreen(this.softRightCmd >> 16, (short) (this.softRightCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -5:
                        case 53:
                            this.changeScreen(param, 0);
                            continue;
                        default:
                            continue;
                    }
                }
                return;

            case 7:
                // Class records: left and right move to the neighbouring class and open its page
                // at once through its menu action. The back key saves the cursor one level down,
                // in the list that opened this page.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 0x3;
                    switch (key) {
                        case -11:
                        case -6:
                            this.savedCursor[this.stackDepth - 1] = this.selectedItem;
                            if (this.softLeftCmd != -1) {
                                this.changeScreen(this.softLeftCmd >> 16, (short) (this.softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -4:
                        case 4:
                        case 54:
                            if (this.selectedItem < this.itemCount - 1) {
                                ++this.selectedItem;
                            } else {
                                this.selectedItem = 0;
                            }
                            if (this.selectedItem != -1) {
                                this.changeScreen(this.menuActions[this.selectedItem] >> 16, (short) (this.menuActions[this.selectedItem] & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -3:
                        case 3:
                        case 52:
                            if (this.selectedItem > 0) {
                                --this.selectedItem;
                            } else {
                                this.selectedItem = this.itemCount - 1;
                            }
                            if (this.selectedItem != -1) {
                                this.changeScreen(this.menuActions[this.selectedItem] >> 16, (short) (this.menuActions[this.selectedItem] & 0xFFFF));
                                continue;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
                return;

            case 8:
                // Results: select also fires softRightCmd.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 0x3;
                    switch (key) {
                        case -11:
                        case -6:
                            if (this.softLeftCmd != -1) {
                                this.changeScreen(this.softLeftCmd >> 16, (short) (this.softLeftCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        case -7:
                        case -5:
                        case 53:
                            if (this.softRightCmd != -1) {
                                this.changeScreen(this.softRightCmd >> 16, (short) (this.softRightCmd & 0xFFFF));
                                continue;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
        }
    }

    /**
     * Screen 1 builds a menu chosen by param. The other ids perform actions or build single
     * screens, most of them resetting input, rebuilding the slot arrays and setting repaintNeeded.
     */
    public final void changeScreen(int screen, int param) {
        int i;
        switch (screen) {

            case 1:
                this.resetInput();
                clearArray(this.screenSlots);

                // Param 2 leaves out the plain background because the class menu adds its own
                // layers; param 1 keeps the music running.
                if (param != 2) {
                    addSlot(this.screenSlots, 1, 0);
                }
                if (param != 1) {
                    this.soundPlayer.stop();
                }

                clearArray(this.commandSlots);
                this.repaintNeeded = true;

                this.itemCount = 0;
                this.scrollOffset = 0;
                addSlot(this.commandSlots, 1, param);

                switch (param) {

                    case 7:
                        this.selectedItem = 0;
                        // Language 1 always comes first. The loop then adds each other language
                        // whose bit is set in 0x22; with language 1 skipped, that leaves language
                        // 5 as the only other item. The current language gets the cursor.
                        this.addMenuItem(this.strings[this.languageNameIds[0]], 2, 1);
                        if (1 == this.language) {
                            this.selectedItem = 0;
                        }
                        for (i = 0; i < this.languageNameIds.length; i++) {
                            // Only languages whose bit is set in the mask are offered
                            if (i + 1 == 1) continue;
                            if ((0x22 & (1 << (i + 1))) == 0) continue;
                            this.addMenuItem(this.strings[this.languageNameIds[i]], 2, i + 1);
                            if (i + 1 == this.language) {
                                this.selectedItem = this.itemCount - 1;
                            }
                        }
                        if (this.selectedItem < 0 || this.selectedItem >= this.itemCount) {
                            this.selectedItem = 0;
                        }
                        // A depth above 1 means the menu was opened from settings, so it gets a
                        // back key and the logo. At first launch there is no back key and the
                        // header is compact.
                        ++this.stackDepth;
                        this.screenStack[this.stackDepth] = 7;
                        if (this.stackDepth > 1) {
                            this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                            addSlot(this.screenSlots, 14, 0);
                        } else {
                            this.setCommands(-1, -1, 0, packSlot(5, 0));
                            this.compactHeader = true;
                        }
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 9, 58);
                        break;

                    case 1:
                        this.addMenuItem(this.strings[8], 1, 2);
                        this.addMenuItem(this.strings[14], 1, 4);
                        this.addMenuItem(this.strings[9], 1, 3);
                        this.addMenuItem(this.strings[10], 1, 5);
                        this.addMenuItem(this.strings[11], 11, 16);
                        this.addMenuItem(this.strings[7], 1, 6);
                        this.setCommands(3,
                                packSlot(1, 6), 0, packSlot(5, 0));
                        // The main menu is a root, so the depth resets to 0.
                        this.stackDepth = 0;
                        this.screenStack[this.stackDepth] = 1;
                        this.selectedItem = this.savedCursor[this.stackDepth];
                        if (this.selectedItem < 0 || this.selectedItem >= this.itemCount) {
                            this.selectedItem = 0;
                        }
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 14, 0);
                        if (!this.musicStarted) {
                            this.playSound(0);
                            this.musicStarted = true;
                        }
                        break;

                    case 2:
                        firstRun = true;
                        GameState.reset();
                        for (i = 0; i < this.classIndices.length; i++) {
                            this.addMenuItem(this.strings[classStringIds[classIndices[i]]], 14, i);
                        }
                        this.selectedItem = this.selectedSlot;
                        // Pushes onto the stack only if this menu is not already on top, so
                        // rebuilding it after a back step does not add a level.
                        if (this.screenStack[this.stackDepth] != 2) {
                            ++this.stackDepth;
                            this.screenStack[this.stackDepth] = 2;
                        }
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        // Full-screen devices get a plain list; others get the hub map with a
                        // blinking emblem.
                        if (ScreenConfig.fullScreen) {
                            addSlot(this.screenSlots, 1, 0);
                            addSlot(this.screenSlots, 3, 0);
                            addSlot(this.screenSlots, 14, 0);
                            addSlot(this.screenSlots, 9, 8);
                        } else {
                            if (this.hubImage == null) {
                                this.hubImage = ResourceLoader.loadImage("Hub");
                            }
                            addSlot(this.screenSlots, 12, 0);
                            addSlot(this.screenSlots, 13, 0);
                            this.blinkOn = true;
                            this.blinkUntil = System.currentTimeMillis() + 800L;
                        }
                        // Makes the next pre-game screen roll new targets.
                        this.dirtyFlag = true;
                        break;

                    // The sound and vibration labels show the current state. Settings are saved
                    // when this menu is left through screen 8, its back action.
                    case 3:
                        this.addMenuItem(new StringBuffer()
                                        .append(this.strings[19]).append(this.soundOn ? this.strings[4] : this.strings[5])
                                        .toString(),
                                9, 30);
                        this.addMenuItem(new StringBuffer()
                                        .append(this.strings[20]).append(this.vibrationOn ? this.strings[4] : this.strings[5])
                                        .toString(),
                                9, 31);
                        this.addMenuItem(this.strings[58], 1, 7);
                        this.addMenuItem(this.strings[21], 1, 27);
                        if (this.screenStack[this.stackDepth] != 3) {
                            ++this.stackDepth;
                            this.screenStack[this.stackDepth] = 3;
                        }
                        this.selectedItem = this.savedCursor[this.stackDepth];
                        this.setCommands(1, packSlot(8, 0), 0, packSlot(5, 0));
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 9, 9);
                        break;

                    case 4:
                        for (i = 0; i < this.classIndices.length; i++) {
                            this.addMenuItem(this.strings[classStringIds[classIndices[i]]], 12, i);
                        }
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        if (this.screenStack[this.stackDepth] != 4) {
                            ++this.stackDepth;
                            this.screenStack[this.stackDepth] = 4;
                        }
                        this.selectedItem = this.savedCursor[this.stackDepth];
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 9, 14);
                        break;

                    // Exit confirmation: strings[1] goes to screen 3 and exits, strings[2] goes
                    // back. The cursor starts on going back.
                    case 6:
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        this.addMenuItem(this.strings[1], 3, 0);
                        this.addMenuItem(this.strings[2], 4, 0);
                        this.selectedItem = 1;
                        ++this.stackDepth;
                        this.screenStack[this.stackDepth] = 6;
                        this.menuTitleKey = this.strings[0];
                        this.menuItems = ResourceLoader.wrapText(this.menuTitleKey, ScreenConfig.screenWidth - 20,
                                100, this.smallFont)[0];
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 7, 0);
                        break;

                    case 5:
                        for (i = 0; i < this.classIndices.length; i++) {
                            this.addMenuItem(this.strings[classStringIds[classIndices[i]]], 11, this.classHelpPages[classIndices[i]]);
                        }
                        this.addMenuItem(this.strings[15], 11, 14);
                        this.addMenuItem(this.strings[16], 11, 15);
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        if (this.screenStack[this.stackDepth] != 5) {
                            ++this.stackDepth;
                            this.screenStack[this.stackDepth] = 5;
                        }
                        this.selectedItem = this.savedCursor[this.stackDepth];
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 9, 10);
                        break;

                    // Sound prompt after the first language choice. Both items go to
                    // changeScreen(7), with 1 or 0, which saves the choice and starts the splash
                    // chain.
                    case 8:
                        this.addMenuItem(this.strings[4], 7, 1);
                        this.addMenuItem(this.strings[5], 7, 0);
                        this.selectedItem = 1;
                        this.setCommands(-1, -1, 0, packSlot(5, 0));
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 9, 18);
                        break;

                    // Confirmation for clearing the best scores, which is done by screen 16.
                    case 27:
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        this.addMenuItem(this.strings[1], 16, 0);
                        this.addMenuItem(this.strings[2], 4, 0);
                        this.selectedItem = 1;
                        ++this.stackDepth;
                        this.screenStack[this.stackDepth] = 27;
                        this.menuTitleKey = this.strings[49];
                        this.menuItems = ResourceLoader.wrapText(this.menuTitleKey, ScreenConfig.screenWidth - 20,
                                100, this.smallFont)[0];
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 7, 0);
                        break;

                    // Pause menu root. The first item and the left soft key resume through screen
                    // 19, and the last item asks to quit through 29.
                    case 28:
                        this.addMenuItem(this.strings[13], 19, 0);
                        this.addMenuItem(this.strings[14], 1, 4);
                        this.addMenuItem(this.strings[9], 1, 3);
                        this.addMenuItem(this.strings[10], 1, 5);
                        this.addMenuItem(this.strings[11], 11, 16);
                        this.addMenuItem(this.strings[17], 1, 29);
                        this.setCommands(1, packSlot(19, 0), 0, packSlot(5, 0));
                        this.stackDepth = 0;
                        this.screenStack[this.stackDepth] = 28;
                        this.selectedItem = this.savedCursor[this.stackDepth];
                        addSlot(this.screenSlots, 3, 0);
                        addSlot(this.screenSlots, 14, 0);
                        break;

                    // Quit confirmation; screen 18 returns to the main menu.
                    case 29:
                        this.setCommands(1, packSlot(4, 0), 0, packSlot(5, 0));
                        this.addMenuItem(this.strings[1], 18, 0);
                        this.addMenuItem(this.strings[2], 4, 0);
                        this.selectedItem = 1;
                        ++this.stackDepth;
                        this.screenStack[this.stackDepth] = 29;
                        this.menuTitleKey = this.strings[50];
                        this.menuItems = ResourceLoader.wrapText(this.menuTitleKey, ScreenConfig.screenWidth - 20,
                                100, this.smallFont)[0];
                        addSlot(this.screenSlots, 14, 0);
                        addSlot(this.screenSlots, 7, 0);
                        break;
                }

                // The soft-key layer is added last so it draws over the menu.
                addSlot(this.screenSlots, 6, 0);
                break;

            case 2:
                // Strings reload only for a different language. At depth 1 or less this is the
                // first-launch menu, so settings are saved and the sound prompt follows; otherwise
                // screen 8 saves and goes back.
                if (this.language != param) {
                    this.loadStrings(param);
                    this.language = param;
                }
                if (this.stackDepth <= 1) {
                    this.saveSettings();
                    this.changeScreen(1, 8);
                } else {
                    this.changeScreen(8, 0);
                }
                break;

            case 3:
                this.soundPlayer.halt();
                this.finished = true;
                break;

            case 4:
                // Back: forgets the cursor of the level being left, pops the stack and rebuilds
                // the parent menu.
                this.savedCursor[this.stackDepth] = 0;
                --this.stackDepth;
                this.changeScreen(1, this.screenStack[this.stackDepth]);
                break;

            case 5:
                // Runs the selected item's action; most menus bind this to a soft key.
                this.changeScreen(this.menuActions[this.selectedItem] >> 16,
                        (short) (this.menuActions[this.selectedItem] & 0xFFFF));
                break;

            case 6:
            default:
                break;

            case 7:
                // A (byte) param of 1 comes from the on item of the sound prompt. The steps that
                // follow start the same splash chain as run.
                if ((byte) param == 1) {
                    this.soundOn = true;
                } else {
                    this.soundOn = false;
                }
                this.saveSettings();
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                this.splashImage = ResourceLoader.loadImage("Pub");
                addSlot(this.commandSlots, 2, 1);
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 4, 0);
                this.splashUntil = System.currentTimeMillis() + 2000L;
                this.compactHeader = false;
                break;

            case 8:
                this.saveSettings();
                this.savedCursor[this.stackDepth] = 0;
                --this.stackDepth;
                this.changeScreen(1, this.screenStack[this.stackDepth]);
                break;

            case 9:
                // Toggles the setting in place, editing only the selected label so the menu need
                // not be rebuilt. Enabling vibration gives a 100 ms pulse.
                switch (param) {
                    case 30:
                        if (this.soundOn) {
                            this.menuLabels[this.selectedItem] = new StringBuffer()
                                    .append(this.strings[19]).append(this.strings[5])
                                    .toString();
                            this.soundOn = false;
                            this.soundPlayer.stop();
                        } else {
                            this.menuLabels[this.selectedItem] = new StringBuffer()
                                    .append(this.strings[19]).append(this.strings[4])
                                    .toString();
                            this.soundOn = true;
                            this.playSound(0);
                        }
                        break;

                    case 31:
                        if (this.vibrationOn) {
                            this.menuLabels[this.selectedItem] = new StringBuffer()
                                    .append(this.strings[20]).append(this.strings[5])
                                    .toString();
                            this.vibrationOn = false;
                        } else {
                            this.menuLabels[this.selectedItem] = new StringBuffer()
                                    .append(this.strings[20]).append(this.strings[4])
                                    .toString();
                            this.vibrationOn = true;
                            this.vibrate(100);
                        }
                        break;
                }
                break;

            case 10:
                // The step matches layer 8's row height, and scrollY is clamped between
                // scrollLimit and the unscrolled 50.
                int lineHeight = this.smallFont.lineHeight - 3;
                if (param == 0) {
                    this.scrollY += lineHeight;
                    if (this.scrollY > 50) {
                        this.scrollY = 50;
                    }
                }
                if (param == 1) {
                    this.scrollY -= lineHeight;
                    if (this.scrollY < this.scrollLimit) {
                        this.scrollY = this.scrollLimit;
                    }
                }
                break;

            case 11:
                this.resetInput();
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 1, 0);
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                // Handler 4 serves the text page; param is the page id.
                addSlot(this.commandSlots, 4, param);
                this.setCommands(1, packSlot(4, 0), -1, -1);
                ++this.stackDepth;
                this.screenStack[this.stackDepth] = 11;
                // scrollLimit starts at -screenHeight, far enough that early down presses are not
                // held back before layer 8 first computes the real limit.
                this.scrollY = 50;
                this.scrollLimit = -ScreenConfig.screenHeight;
                switch (param) {
                    case 11:
                        this.menuTitle = this.strings[24];
                        this.menuItems = this.scoreMenuLayout;
                        this.menuTitleKey = this.strings[76];
                        break;
                    case 16:
                        this.soundPlayer.stop();
                        this.menuTitle = this.strings[11];
                        this.menuItems = this.aboutMenuLayout;
                        this.menuTitleKey = this.strings[81];
                        break;
                    case 14:
                        this.menuTitle = this.strings[15];
                        this.menuItems = this.characterMenuLayout;
                        this.menuTitleKey = this.strings[79];
                        break;
                    case 13:
                        this.menuTitle = this.strings[27];
                        this.menuItems = this.creditsMenuLayout;
                        this.menuTitleKey = this.strings[78];
                        break;
                    case 12:
                        this.menuTitle = this.strings[26];
                        this.menuItems = this.helpMenuLayout;
                        this.menuTitleKey = this.strings[77];
                        break;
                    case 9:
                        this.menuTitle = this.strings[22];
                        this.menuItems = this.playMenuLayout;
                        this.menuTitleKey = this.strings[74];
                        break;
                    case 10:
                        this.menuTitle = this.strings[25];
                        this.menuItems = this.settingsMenuLayout;
                        this.menuTitleKey = this.strings[75];
                        break;
                    case 15:
                        this.menuTitle = this.strings[16];
                        this.menuItems = this.extraMenuLayout;
                        this.menuTitleKey = this.strings[80];
                        this.scrollLimit = 0;
                        break;
                }
                addSlot(this.screenSlots, 8, 0);
                addSlot(this.screenSlots, 6, 0);
                break;

            case 12:
                this.resetInput();
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 1, 0);
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                addSlot(this.commandSlots, 7, param);
                this.setCommands(1, packSlot(4, 0), -1, -1);
                // Paging between classes through handler 7 calls this repeatedly, so the depth
                // grows only on the first entry.
                if (this.screenStack[this.stackDepth] != 12) {
                    ++this.stackDepth;
                }
                this.screenStack[this.stackDepth] = 12;
                addSlot(this.screenSlots, 10, param);
                addSlot(this.screenSlots, 6, 0);
                addSlot(this.screenSlots, 14, 0);
                break;

            // Pre-game screen: fixes the player, settles the tier and targets, shows the panel,
            // and picks the game state to run.
            case 13:
                this.soundPlayer.stop();
                this.previousPlayer = GameState.currentPlayer;
                GameState.currentPlayer = this.characterIds[this.selectedCharacter];
                // Saves the character choice only when it changed.
                if (this.selectedCharacter != this.lastSelected[this.selectedSlot]) {
                    this.lastSelected[this.selectedSlot] = this.selectedCharacter;
                    this.saveLevels();
                }
                this.resetInput();
                clearArray(this.screenSlots);
                if (ScreenConfig.fullScreen) {
                    addSlot(this.screenSlots, 1, 0);
                } else {
                    if (this.hubImage == null) {
                        this.hubImage = ResourceLoader.loadImage("Hub");
                    }
                    addSlot(this.screenSlots, 12, 0);
                }
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                addSlot(this.commandSlots, 6, 15);
                this.setCommands(1, packSlot(14, this.selectedSlot), 0, packSlot(15, 0));
                // An unlocked slot moves up one tier, wrapping from 2 to 0, rolls new targets and
                // saves. Otherwise the targets are rolled again if they were never rolled (cell 0
                // still 0), the player changed, or dirtyFlag is set.
                GameState.tier = this.tierLevels[this.selectedSlot];
                if (this.unlockedFlags[this.selectedSlot]) {
                    if (GameState.tier < 2) {
                        ++GameState.tier;
                    } else {
                        GameState.tier = 0;
                    }
                    this.tierLevels[this.selectedSlot] = (short) GameState.tier;
                    this.rollCharacterStats();
                    this.unlockedFlags[this.selectedSlot] = false;
                    this.dirtyFlag = false;
                    this.saveLevels();
                } else if (this.characterStats[0 + this.selectedSlot * 4] == 0
                        || this.previousPlayer != GameState.currentPlayer
                        || this.dirtyFlag) {
                    this.rollCharacterStats();
                    this.dirtyFlag = false;
                }
                // Tier 2 uses strings[42] and panel 11 with param 0, which lists three targets;
                // other tiers use strings[41] and param 1.
                if (GameState.tier == 2) {
                    this.menuItems = ResourceLoader.wrapText(this.strings[42],
                            this.panelWidth - 20, 100, this.smallFont)[0];
                    this.menuTitleKey = this.strings[42];
                    addSlot(this.screenSlots, 11, 0);
                } else {
                    this.menuItems = ResourceLoader.wrapText(this.strings[41],
                            this.panelWidth - 20, 100, this.smallFont)[0];
                    this.menuTitleKey = this.strings[41];
                    addSlot(this.screenSlots, 11, 1);
                }
                addSlot(this.screenSlots, 6, 0);
                // The class index picks GameState.stateIndex: 1 gives 0, 2 gives 2, 3 gives 1, 4
                // gives 4 and 0 gives 3.
                switch (this.classIndices[this.selectedSlot]) {
                    case 1:
                        GameState.stateIndex = 0;
                        break;
                    case 2:
                        GameState.stateIndex = 2;
                        break;
                    case 3:
                        GameState.stateIndex = 1;
                        break;
                    case 4:
                        GameState.stateIndex = 4;
                        break;
                    case 0:
                        GameState.stateIndex = 3;
                        break;
                }
                break;

            case 14:
                // Character picker for slot param. An unlocked slot advances its tier here too, as
                // in changeScreen(13).
                this.selectedSlot = param;
                this.selectedCharacter = this.lastSelected[this.selectedSlot];
                GameState.tier = this.tierLevels[this.selectedSlot];
                if (this.unlockedFlags[this.selectedSlot]) {
                    if (GameState.tier < 2) {
                        ++GameState.tier;
                    } else {
                        GameState.tier = 0;
                    }
                    this.tierLevels[this.selectedSlot] = (short) GameState.tier;
                    this.rollCharacterStats();
                    this.unlockedFlags[this.selectedSlot] = false;
                    this.saveLevels();
                }
                this.resetInput();
                // The left soft key goes back to the class menu, and the right one goes to screen
                // 22 for this slot.
                this.setCommands(1, packSlot(1, 2), 0, packSlot(22, this.selectedSlot));
                clearArray(this.screenSlots);
                if (ScreenConfig.fullScreen) {
                    addSlot(this.screenSlots, 1, 0);
                } else {
                    if (this.hubImage == null) {
                        this.hubImage = ResourceLoader.loadImage("Hub");
                    }
                    addSlot(this.screenSlots, 12, 0);
                }
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                addSlot(this.commandSlots, 5, 22);
                addSlot(this.screenSlots, 15, 0);
                addSlot(this.screenSlots, 6, 0);
                break;

            // Start of a run: clears the result fields, frees the hub image, starts the game and
            // switches to the game layer and handler.
            case 15:
                this.timePoints = 0;
                this.distancePoints = 0;
                this.ringCount = 0;
                this.ringPoints = 0;
                this.seconds = 0;
                this.meters = 0;
                this.totalScore = 0;
                this.hubImage = null;
                this.resetInput();
                resetGameKeys();
                this.stateView.startGame();
                // Makes the first game frame use a frameDelta of 0.
                resetRequested = true;
                this.setCommands(2, packSlot(17, 0), -1, -1);
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                addSlot(this.commandSlots, 3, 0);
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 5, 0);
                addSlot(this.screenSlots, 6, 0);
                for (i = 0; i < this.savedCursor.length; i++) {
                    this.savedCursor[i] = 0;
                }
                // The first start after the class menu refreshes lastActivity, so the time spent
                // setting up this start is not counted by the next stall check.
                if (firstRun) {
                    lastActivity = System.currentTimeMillis();
                }
                firstRun = false;
                break;

            case 16:
                // Clearing the best scores was confirmed: clears and saves them, then rebuilds the
                // menu below.
                --this.stackDepth;
                this.resetRecords();
                this.saveRecords();
                this.changeScreen(1, this.screenStack[this.stackDepth]);
                break;

            case 17:
                // Pause: the next resume gets a frameDelta of 0.
                resetRequested = true;
                resetGameKeys();
                this.changeScreen(1, 28);
                break;

            case 18:
                // Quit to the main menu with all saved cursors reset.
                GameState.reset();
                for (i = 0; i < this.savedCursor.length; i++) {
                    this.savedCursor[i] = 0;
                }
                this.changeScreen(1, 1);
                break;

            case 19:
                // Resume from the pause menu, with the stack reset to depth 0.
                this.resetInput();
                resetGameKeys();
                resetRequested = true;
                this.setCommands(2, packSlot(17, 0), -1, -1);
                clearArray(this.commandSlots);
                this.repaintNeeded = true;
                addSlot(this.commandSlots, 3, 0);
                this.stackDepth = 0;
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 5, 0);
                addSlot(this.screenSlots, 6, 0);
                this.stateView.enter();
                break;

            case 21:
                // End of a run: ranks the score against the targets, unlocks the next tier if one
                // was beaten, and builds the results screen.
                this.placing = this.insertRank(this.totalScore);
                this.unlockedFlags[this.selectedSlot] = this.placing < 3;
                this.saveLevels();
                this.resetInput();
                this.screenStack[0] = 1;
                clearArray(this.screenSlots);
                addSlot(this.screenSlots, 1, 0);
                clearArray(this.commandSlots);
                addSlot(this.commandSlots, 8, 0);
                this.repaintNeeded = true;
                this.showingHint = false;
                // insertRank has already put the score among the targets, so cell 2 holds a score
                // no higher than it whenever placing is below 3. Example: targets 300, 200, 100
                // and score 150 give placing 2 and cells 300, 200, 150. A score of 50 gives
                // placing 3 and leaves 100 in cell 2, so this test fails.
                int bestAt = this.characterStats[2 + this.selectedSlot * 4] & 0xFFFFFF;
                if (this.totalScore >= bestAt) {
                    // Tier 2 shows the medal layout, and its right soft key returns to the class
                    // menu. Other tiers offer the pre-game screen again.
                    if (GameState.tier == 2) {
                        // A true result means a new best for this character, which is saved and
                        // gets its own message.
                        if (this.insertBestScore(this.totalScore)) {
                            this.menuItems = ResourceLoader.wrapText(this.strings[68],
                                    ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                            this.menuTitleKey = this.strings[68];
                            this.saveRecords();
                        } else {
                            this.menuItems = ResourceLoader.wrapText(this.strings[67],
                                    ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                            this.menuTitleKey = this.strings[67];
                        }
                        addSlot(this.screenSlots, 18, 0);
                        this.setCommands(-1, -1, 0, packSlot(1, 2));
                    } else {
                        if (this.insertBestScore(this.totalScore)) {
                            this.menuItems = ResourceLoader.wrapText(this.strings[69],
                                    ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                            this.menuTitleKey = this.strings[69];
                            this.saveRecords();
                        } else {
                            this.menuItems = ResourceLoader.wrapText(this.strings[70],
                                    ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                            this.menuTitleKey = this.strings[70];
                        }
                        addSlot(this.screenSlots, 18, 1);
                        this.setCommands(-1, -1, 0, packSlot(13, this.selectedSlot));
                    }
                    // Sound 3 follows a beaten target and sound 4 a missed one.
                    this.playSound(3);
                } else {
                    if (GameState.tier == 2) {
                        this.menuItems = ResourceLoader.wrapText(this.strings[71],
                                ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                        this.menuTitleKey = this.strings[71];
                    } else {
                        this.menuItems = ResourceLoader.wrapText(this.strings[72],
                                ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                        this.menuTitleKey = this.strings[72];
                    }
                    // Missed: shows the hint; the left soft key goes to the class menu and the
                    // right one retries.
                    this.showingHint = true;
                    this.setCommands(3, packSlot(1, 2), 0, packSlot(13, this.selectedSlot));
                    addSlot(this.screenSlots, 18, 1);
                    this.playSound(4);
                }
                addSlot(this.screenSlots, 6, 0);
                break;

            case 22:
                // Going on with the same character, or at tier 0, starts directly. A different
                // character at a higher tier first asks, with the previous character's name in
                // place of the '@' in strings[88]; confirming through screen 23 drops the slot
                // back to tier 0.
                if (this.selectedCharacter == this.lastSelected[this.selectedSlot]
                        || GameState.tier == 0) {
                    this.changeScreen(13, this.selectedSlot);
                } else {
                    this.resetInput();
                    this.setCommands(1, packSlot(14, this.selectedSlot), 0,
                            packSlot(23, 0));
                    clearArray(this.screenSlots);
                    if (ScreenConfig.fullScreen) {
                        addSlot(this.screenSlots, 1, 0);
                    } else {
                        if (this.hubImage == null) {
                            this.hubImage = ResourceLoader.loadImage("Hub");
                        }
                        addSlot(this.screenSlots, 12, 0);
                    }
                    clearArray(this.commandSlots);
                    this.repaintNeeded = true;
                    String nameStr = this.strings[88];
                    int at = nameStr.indexOf('@');
                    if (at > 0) {
                        String previousName = this.strings[characterNameIds[this.characterIds[this.lastSelected[this.selectedSlot]]]];
                        nameStr = new StringBuffer()
                                .append(nameStr.substring(0, at))
                                .append(previousName)
                                .append(nameStr.substring(at + 1))
                                .toString();
                        this.menuItems = ResourceLoader.wrapText(nameStr,
                                this.panelWidth - 20, 100, this.smallFont)[0];
                        this.menuTitleKey = nameStr;
                    } else {
                        this.menuItems = ResourceLoader.wrapText(this.strings[88],
                                this.panelWidth - 20, 100, this.smallFont)[0];
                        this.menuTitleKey = this.strings[88];
                    }
                    // Select on this confirmation goes to screen 13, which keeps the tier.
                    addSlot(this.commandSlots, 6, 13);
                    addSlot(this.screenSlots, 19, 0);
                    addSlot(this.screenSlots, 6, 0);
                }
                break;

            case 23:
                // Drops the slot to tier 0 and forces new targets before the pre-game screen.
                this.tierLevels[this.selectedSlot] = 0;
                this.unlockedFlags[this.selectedSlot] = false;
                this.dirtyFlag = true;
                this.saveLevels();
                this.changeScreen(13, this.selectedSlot);
                break;

            case 24: {
                // Storage full: show a dialog over the current screen and keep its state
                this.resetInput();
                // Saves the soft keys, the first two items and the message, since the dialog
                // reuses those fields; changeScreen(25) puts them back.
                this.savedLeftCmd = this.softLeftCmd;
                this.savedRightCmd = this.softRightCmd;
                this.savedSoftKey1 = this.softKeyIds[1];
                this.savedSoftKey0 = this.softKeyIds[0];
                // A left action of 0 reaches the default case of changeScreen and does nothing.
                this.setCommands(-1, 0, 0, packSlot(5, 0));
                this.savedItemCount = this.itemCount;
                this.savedLabel0 = this.menuLabels[0];
                this.savedLabel1 = this.menuLabels[1];
                this.savedAction0 = this.menuActions[0];
                this.savedAction1 = this.menuActions[1];
                this.itemCount = 0;
                // The dialog's items exit the program (screen 3) or continue (screen 25).
                this.addMenuItem(this.strings[7], 3, 0);
                this.addMenuItem(this.strings[13], 25, 0);
                this.savedMenuTitle = this.menuTitleKey;
                this.savedMenuItems = this.menuItems;
                this.selectedItem = 1;
                this.menuTitleKey = this.strings[89];
                this.menuItems = ResourceLoader.wrapText(this.menuTitleKey,
                        ScreenConfig.screenWidth - 20, 100, this.smallFont)[0];
                // Pushed to the front so the dialog's handler and layers come first; handler param
                // 32 and layer 7 param 1 then stop the rest from running.
                pushSlot(this.commandSlots, 1, 32);
                pushSlot(this.screenSlots, 7, 1);
                pushSlot(this.screenSlots, 6, 0);
                pushSlot(this.screenSlots, 1, 0);
                break;
            }

            case 25:
                this.itemCount = this.savedItemCount;
                this.menuLabels[0] = this.savedLabel0;
                this.menuLabels[1] = this.savedLabel1;
                this.menuActions[0] = this.savedAction0;
                this.menuActions[1] = this.savedAction1;
                this.setCommands(this.savedSoftKey0, this.savedLeftCmd,
                        this.savedSoftKey1, this.savedRightCmd);
                this.menuTitleKey = this.savedMenuTitle;
                this.menuItems = this.savedMenuItems;
                this.savedMenuItems = null;
                // Each removal hits the cell pushSlot placed at the front, since pushed cells come
                // before the screen's own.
                removeSlot(this.commandSlots, 1);
                removeSlot(this.screenSlots, 1);
                removeSlot(this.screenSlots, 7);
                removeSlot(this.screenSlots, 6);
                break;
        }
    }

    /**
     * Loading is split into stages: 0 at startup, and 1 to 3 during the splash chain. Stage 3
     * reads records into arrays that stage 2 allocates, so they must run in that order.
     */
    private void initModule(int module) {
        switch (module) {

            case 0:
                loadSettings();
                loadAssets();
                // The version goes into the about text when initFonts loads the strings.
                if (!ResourceLoader.loadAppProperty("MIDlet-Version")) {
                    appVersion = "1.0.0";
                }
                initFonts();
                break;

            case 1:
                // The sprite's width doubles as the loaded-once check for the stage.
                if (this.horizontalEdge.width == 0) {
                    this.horizontalEdge.load("h", 1, 2);
                    this.stateView = new GameState(this);
                }
                break;

            case 2:
                if (this.cornerSprite.width == 0) {
                    this.cornerSprite.load("c", 2, 2);
                    this.initClassSlots();
                    this.initCharacters();
                    this.characterSprite.load("Characters", this.characterIds.length, 1);
                    this.medalSprite.load("medals", 3, 1);
                    this.soundPlayer.reset();
                }
                break;

            case 3:
                if (this.verticalEdge.width == 0) {
                    this.verticalEdge.load("v", 2, 1);
                    // Level numbers and scores for GameState come from fixed bytes, with scores
                    // stored divided by 10.
                    this.recordData = ResourceLoader.readResourceBytes("records.bin");
                    GameState.levelNumbers[3] = this.recordData[1] & 0xFF;
                    GameState.levelScores[0] = (this.recordData[11] & 0xFF) * 10;
                    GameState.levelNumbers[0] = this.recordData[12] & 0xFF;
                    GameState.levelNumbers[2] = this.recordData[23] & 0xFF;
                    GameState.levelScores[1] = (this.recordData[33] & 0xFF) * 10;
                    GameState.levelNumbers[1] = this.recordData[34] & 0xFF;
                    GameState.levelNumbers[4] = this.recordData[45] & 0xFF;

                    // Emblems are needed only on the map screen.
                    if (!ScreenConfig.fullScreen) {
                        this.emblemSprite.load("events", 4, 1);
                    }

                    // Runs after initClassSlots, whose arrays it fills.
                    this.loadRecords();
                    this.loadLevels();
                }
                break;
        }
    }

    /**
     * Mask 0x1F has bits 0 to 4 set, so every class 0 to 4 gets a slot and classIndices is {0, 1,
     * 2, 3, 4}. All per-slot arrays are sized from that count.
     */
    private void initClassSlots() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if ((0x1F & (1 << i)) != 0) count++;
        }
        this.classIndices = new int[count];
        int idx = 0;
        for (int i = 0; i < 5; i++) {
            if ((0x1F & (1 << i)) != 0) {
                this.classIndices[idx++] = i;
            }
        }
        this.unlockedFlags = new boolean[count];
        this.tierLevels = new short[count];
        this.characterStats = new int[4 * count];
        this.lastSelected = new int[count];

        for (int i = 0; i < this.classIndices.length; i++) {
            for (int j = 0; j < 4; j++) {
                // Cell j starts as character j with score 0, so cell 0 stays 0 until targets are
                // rolled.
                this.characterStats[j + i * 4] = j << 24;
            }
            this.tierLevels[i] = 0;
            this.unlockedFlags[i] = false;
            this.lastSelected[i] = 0;
        }
        this.charRank = new int[4 * count];
        for (int i = 0; i < this.classIndices.length * 4; i++) {
            // A 15 in the top byte marks an empty row.
            this.charRank[i] = 15 << 24;
        }
        this.selectedSlot = 0;
    }

    /**
     * Four characters with ids 0 to 3. Each id also indexes characterNameIds for its name.
     */
    private void initCharacters() {
        this.characterIds = new int[4];
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            this.characterIds[idx++] = i;
        }
    }

    /**
     * Marks every best-score row of every slot empty; the caller saves the result.
     */
    private void resetRecords() {
        for (int i = 0; i < this.classIndices.length * 4; i++) {
            this.charRank[i] = 15 << 24;
        }
    }

    /**
     * Picks the three character ids other than GameState.currentPlayer, shuffles them with three
     * random swaps, and gives them the slot's target scores for the current tier. Example: player
     * 1 gives 0, 2 and 3; player 3 gives 0, 1 and 2.
     */
    private void rollCharacterStats() {
        int p1, p2, p3, tmp, roll, baseVal;
        p1 = (GameState.currentPlayer > 0) ? 0 : 1;
        p2 = (GameState.currentPlayer > 1) ? 1 : 2;
        p3 = (GameState.currentPlayer > 2) ? 2 : 3;
        roll = random.nextInt();

        // Each of the low three bits of one random int decides one swap.
        if ((roll & 1) != 0) {
            tmp = p1;
            p1 = p3;
            p3 = tmp;
        }
        if ((roll & 2) != 0) {
            tmp = p1;
            p1 = p2;
            p2 = tmp;
        }
        if ((roll & 4) != 0) {
            tmp = p2;
            p2 = p3;
            p3 = tmp;
        }

        // The score is the byte at 2 + class * 11 + tier * 3 + k, times 100. Example: class 2,
        // tier 1 and k 0 read byte 27, and a value of 15 gives 1500.
        baseVal = (recordData[2 + classIndices[selectedSlot] * 11 + GameState.tier * 3 + 0] & 0xFF) * 100;
        characterStats[0 + selectedSlot * 4] = p1 << 24 | baseVal;

        baseVal = (recordData[2 + classIndices[selectedSlot] * 11 + GameState.tier * 3 + 1] & 0xFF) * 100;
        characterStats[1 + selectedSlot * 4] = p2 << 24 | baseVal;

        baseVal = (recordData[2 + classIndices[selectedSlot] * 11 + GameState.tier * 3 + 2] & 0xFF) * 100;
        characterStats[2 + selectedSlot * 4] = p3 << 24 | baseVal;

        // The player's row starts with a score of 0.
        characterStats[3 + selectedSlot * 4] = GameState.currentPlayer << 24;
    }

    /**
     * Finds the first of the three targets that the score equals or beats, shifts that row and
     * those below it down one cell (cell 3 is overwritten), and writes the player there. It
     * returns the row, or 3 with the score in cell 3 when nothing was beaten. Example: targets
     * 300, 200, 100 with a score of 200 return 1 and leave 300, 200 (player), 200, 100.
     */
    private int insertRank(int score) {
        int i;
        for (i = 0; i < 3; i++) {
            if (score >= (this.characterStats[i + this.selectedSlot * 4] & 0xFFFFFF)) {
                for (int j = 3; j > i; j--) {
                    this.characterStats[j + this.selectedSlot * 4] =
                            this.characterStats[j - 1 + this.selectedSlot * 4];
                }
                this.characterStats[i + this.selectedSlot * 4] =
                        GameState.currentPlayer << 24 | score;
                return i;
            }
        }
        this.characterStats[3 + this.selectedSlot * 4] =
                GameState.currentPlayer << 24 | score;
        return 3;
    }

    /**
     * The slot's charRank rows stay sorted highest first and end at the first cell marked 15. A
     * character already listed is updated only by a strictly higher score, moving up past lower
     * rows; otherwise the method returns false. A new character is inserted before the first lower
     * row or appended, and the method returns true. Example: rows 500 (A) and 300 (B) with player
     * C scoring 400 give 500 (A), 400 (C), 300 (B).
     */
    private boolean insertBestScore(int score) {
        int j;
        for (j = 0; this.charRank[j + this.selectedSlot * 4] >> 24 != 15; j++) {
            if (this.charRank[j + this.selectedSlot * 4] >> 24
                    == GameState.currentPlayer) {
                if (score > (this.charRank[j + this.selectedSlot * 4] & 0xFFFFFF)) {
                    this.charRank[j + this.selectedSlot * 4] =
                            GameState.currentPlayer << 24 | score;
                    for (int k = j - 1; k >= 0; k--) {
                        if (score > (this.charRank[k + this.selectedSlot * 4] & 0xFFFFFF)) {
                            this.charRank[k + 1 + this.selectedSlot * 4] =
                                    this.charRank[k + this.selectedSlot * 4];
                            this.charRank[k + this.selectedSlot * 4] =
                                    GameState.currentPlayer << 24 | score;
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        for (int k = 0; k < j; k++) {
            if (score > (this.charRank[k + this.selectedSlot * 4] & 0xFFFFFF)) {
                for (int m = j; m > k; m--) {
                    this.charRank[m + this.selectedSlot * 4] =
                            this.charRank[m - 1 + this.selectedSlot * 4];
                }
                this.charRank[k + this.selectedSlot * 4] =
                        GameState.currentPlayer << 24 | score;
                return true;
            }
        }

        this.charRank[j + this.selectedSlot * 4] =
                GameState.currentPlayer << 24 | score;
        return true;
    }

    /**
     * Both fonts must exist before loadStrings, which wraps the long texts with smallFont.
     */
    private void initFonts() {
        this.titleFont = new BitmapFont("F1",
                " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff",
                null, null);
        this.smallFont = new BitmapFont("F2",
                " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff",
                null, null);
        this.smallFont.adjustSpacing(48, 57);
        this.titleFont.spacing = -11;
        // Before any language is chosen (language 0), strings load from language 1.
        int lang = (language != 0) ? language : 1;
        this.loadStrings(lang);
    }

    /**
     * Layout: byte language, boolean sound, boolean vibration, long. It must match saveSettings. A
     * short record leaves later fields at their defaults and still returns true.
     */
    private boolean loadSettings() {
        // Settings are record 1 of store sog.
        byte[] data = readRecord("sog", 1);
        if (data == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            this.language = dis.readByte();
            this.soundOn = dis.readBoolean();
            this.vibrationOn = dis.readBoolean();
            this.savedTime = dis.readLong();
        } catch (Exception ex) { }

        try { dis.close(); } catch (Exception ex) { }
        return true;
    }

    /**
     * One int per record row, classIndices.length * 4 in all, matching saveRecords.
     */
    private void loadRecords() {
        byte[] data = readRecord("sog2", 1);
        // Without a store, charRank keeps the empty markers set by initClassSlots. A short record
        // leaves the later cells as they were.
        if (data == null) {
            return;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < this.classIndices.length * 4; i++) {
                this.charRank[i] = dis.readInt();
            }
        } catch (Exception ex) { }

        try { dis.close(); } catch (Exception ex) { }
    }

    /**
     * Layout: one short tier per slot, then one int last character per slot, then one boolean
     * unlock flag per slot, matching saveLevels. It returns true whenever the record existed, even
     * if it is short.
     */
    private boolean loadLevels() {
        byte[] data = readRecord("sog3", 1);
        if (data == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int i;
            for (i = 0; i < this.classIndices.length; i++) {
                this.tierLevels[i] = dis.readShort();
            }
            for (i = 0; i < this.classIndices.length; i++) {
                this.lastSelected[i] = dis.readInt();
            }
            for (i = 0; i < this.classIndices.length; i++) {
                this.unlockedFlags[i] = dis.readBoolean();
            }
        } catch (Exception ex) { }

        try { dis.close(); } catch (Exception ex) { }
        return true;
    }

    /**
     * Uses the same field order as loadSettings. Errors other than a full store are dropped inside
     * writeRecord.
     */
    private void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(this.language);
            dos.writeBoolean(this.soundOn);
            dos.writeBoolean(this.vibrationOn);
            dos.writeLong(this.savedTime);
            writeRecord("sog", baos.toByteArray(), 1);
        } catch (Exception ex) { }
    }

    /**
     * Writes every slot's four charRank cells in order, matching loadRecords.
     */
    private void saveRecords() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < this.classIndices.length * 4; i++) {
                dos.writeInt(this.charRank[i]);
            }
            writeRecord("sog2", baos.toByteArray(), 1);
        } catch (Exception ex) { }
    }

    private void saveLevels() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            int i;
            for (i = 0; i < this.classIndices.length; i++) {
                dos.writeShort(this.tierLevels[i]);
            }
            for (i = 0; i < this.classIndices.length; i++) {
                dos.writeInt(this.lastSelected[i]);
            }
            for (i = 0; i < this.classIndices.length; i++) {
                dos.writeBoolean(this.unlockedFlags[i]);
            }
            writeRecord("sog3", baos.toByteArray(), 1);
        } catch (Exception ex) { }
    }

    /**
     * Returns null if the store does not exist, since it is opened without create, or if the
     * record cannot be read.
     */
    private static byte[] readRecord(String storeName, int recordId) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(recordId);
        } catch (Exception ex1) {
            // data stays null, and a store that did open is still closed below.
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex2) { }

        return data;
    }

    /**
     * Creates the store if needed. A store holding fewer records than recordId gets the data
     * added, which in a new store receives id 1; otherwise record recordId is overwritten.
     */
    private void writeRecord(String storeName, byte[] data, int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() < recordId) {
                store.addRecord(data, 0, data.length);
            } else {
                try {
                    store.setRecord(recordId, data, 0, data.length);
                } catch (InvalidRecordIDException ex) { }
            }
        } catch (RecordStoreFullException ex) {
            // Only the first full-storage error in a session raises the dialog.
            if (!this.storeFullReported) {
                this.storeFullPending = true;
                this.storeFullReported = true;
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) { }
        }
    }

    public final void playSound(int soundId) {
        // Only sound ids 0, 3 and 4 are played, and only with sound on. Id 0 is the menu music; 3
        // and 4 follow a beaten and a missed target.
        if (this.soundOn && (soundId == 0 || soundId == 3 || soundId == 4)) {
            this.soundPlayer.play(soundId);
        }
    }

    public final void vibrate(int duration) {
        if (vibrationOn) {
            // Vibrates through the Display of MIDletBasic.me, and only with vibration on.
            Display.getDisplay(MIDletBasic.me).vibrate(duration);
        }
    }

    /**
     * Set by loadAssets and cleared by unloadAssets.
     */
    public static boolean assetsLoaded = false;

    /**
     * Loads the logo and background through ResourceLoader, then tries Image.createImage on the
     * PNG paths. Each image that succeeds replaces the first one; a throw leaves the remaining
     * images as ResourceLoader gave them.
     */
    private static void loadAssets() {
        if (!assetsLoaded) {
            logoImage = ResourceLoader.loadImage("Logo");
            menuBackground = ResourceLoader.loadImage("MenuBG");
            try {
                logoImage = Image.createImage("/Logo.png");
                menuBackground = Image.createImage("/MenuBG.png");
            } catch (Throwable t) {
            }

            iconSprite.load("Icons", 4, 1);
            cursorSprite.load("Cursor", 2, 1);
            arrowSprite.load("arrows", 1, 2);
            assetsLoaded = true;
        }
    }

    /**
     * Sprites stay loaded; only the two images are dropped, and layers 1 and 14 reload them
     * lazily.
     */
    private static void unloadAssets() {
        menuBackground = null;
        logoImage = null;
        System.gc();
        assetsLoaded = false;
    }

    /**
     * Makes the next game frame use a frameDelta of 0; set on start, pause and resume.
     */
    private static boolean resetRequested;
    /**
     * Time of the previous game frame, used to compute frameDelta.
     */
    private static long lastFrameTime;
}
