/*
 * Drives each menu job of the suite by keys through Phone, reading fields, labels and record
 * stores, then asserts the rules behind them: the settings bytes saved in "sog", the splash order,
 * the cursor kept at each menu depth, confirm questions that open on No, and a storage-full dialog
 * that shows once. Each test makes its own Phone, either a fresh start on a named record store or
 * one already at the main menu. end() quits it only if that MIDlet is still current, because the
 * exit test ends it itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Each menu job of the suite driven by keys from the start, then the rules they rest on.
 */
public class MenuJobsTest {
    /**
     * Main menu labels in order, so choose(0) is Play, choose(2) Settings, choose(3) Help,
     * choose(4) About and choose(5) Exit in the tests below.
     */
    static final String[] MAIN = {"Play", "Records", "Settings", "Help", "About", "Exit"};

    Phone phone;

    @After
    public void end() throws Exception {
        // JUnit makes a new instance for each test, so phone is null when a test failed before
        // creating one.
        if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.quit();
        }
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenRunsTheSplashChain() throws Exception {
        phone = Phone.start("memory");
        phone.await("the language menu", () -> phone.runs(1, 7));
        assertArrayEquals(new String[] {"English", "Español"}, phone.labels());
        // Nothing is stored until the first questions are answered.
        assertNull(Phone.record("sog"));
        phone.press(Phone.FIRE);
        phone.await("the sound question", () -> phone.runs(1, 8));
        assertTrue(phone.shows(9, 18));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // The first three bytes of "sog" follow language, sound and vibration. The other tests
        // show byte 0 as 1 for English and 5 for Español, and byte 2 as 0 after vibration is
        // turned off.
        assertArrayEquals(new byte[] {1, 1, 1}, Arrays.copyOf(Phone.record("sog"), 3));
        List<Integer> stages = new ArrayList<>();
        // Polls the first command slot while the splash screens run. A handler with 2 in its top
        // 16 bits is recorded once by its low 16 bits, so 2 << 16 | 5 = 131077 adds stage 5.
        Phone.await("the main menu", () -> {
            int handler = phone.ints("commandSlots")[0];
            if (handler >> 16 == 2 && !stages.contains(handler & 0xFFFF)) {
                stages.add(handler & 0xFFFF);
            }
            return phone.runs(1, 1);
        }, 20000);
        assertEquals(Arrays.asList(1, 5, 2, 3, 6), stages);
        assertArrayEquals(MAIN, phone.labels());
        assertNotNull(phone.get("stateView"));
        // Sound was switched on at the question, so the title music plays.
        assertEquals("Title.mid", locator());
    }

    String locator() throws Exception {
        Object player = phone.get("soundPlayer");
        // The test sees the player only as an Object, so it reads the public locator field by
        // reflection; the field is null when no music plays.
        return (String) player.getClass().getField("locator").get(player);
    }

    @Test
    public void languageSwitchReloadsEveryTextAndGoesBack() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(2);
        phone.await("settings", () -> phone.runs(1, 3));
        phone.choose(2);
        phone.await("the language menu", () -> phone.runs(1, 7));
        // Reached from settings, the language menu carries the back command 4 << 16 = 262144 on
        // the left soft key.
        assertTrue("a back key below the first start", phone.integer("softLeftCmd") == 4 << 16);
        phone.choose(1);
        phone.await("settings again", () -> phone.runs(1, 3));
        // Choosing Español reloads the texts at once: the settings label and text 8 now read in
        // Spanish, and byte 0 of "sog" becomes 5.
        assertEquals("Idioma", phone.labels()[2]);
        assertEquals("Jugar", phone.text(8));
        assertEquals(5, Phone.record("sog")[0]);
        phone.choose(2);
        phone.await("the language menu", () -> phone.runs(1, 7));
        phone.choose(0);
        phone.await("settings in English", () -> phone.runs(1, 3) && phone.labels()[2].equals("Language"));
        // Going back to English stores 1 again.
        assertEquals(1, Phone.record("sog")[0]);
    }

    static byte[] recordsBin() throws Exception {
        // Reads the first 56 bytes of records.bin from the jar named by the suite.jar property;
        // readFully throws if the entry is shorter.
        try (JarFile jar = new JarFile(new File(System.getProperty("suite.jar")));
             InputStream in = jar.getInputStream(jar.getEntry("records.bin"))) {
            byte[] data = new byte[56];
            new DataInputStream(in).readFully(data);
            return data;
        }
    }

    @Test
    public void playGoesThroughEventListAndCharacterSelectToTheBriefing() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(0);
        phone.await("the event list", () -> phone.runs(1, 2));
        assertTrue("hub image and event name", phone.shows(12, 0) && phone.shows(13, 0));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.integer("selectedItem"));
        phone.press(Phone.FIRE);
        phone.await("character select", () -> phone.runs(5, 22) && phone.shows(15, 0));
        phone.press(Phone.LEFT);
        // LEFT from the first of the four characters wraps to index 3.
        assertEquals("wraps to the last", 3, phone.integer("selectedCharacter"));
        phone.press(Phone.FIRE);
        phone.await("the briefing", () -> phone.runs(6, 15));
        assertTrue("one target below the final", phone.shows(11, 1));
        assertEquals(3, phone.field("GameState", "currentPlayer"));
        // The event list's item 1 sets stateIndex 0.
        assertEquals(0, phone.field("GameState", "stateIndex"));
        byte[] records = recordsBin();
        int[] stats = phone.ints("characterStats");
        for (int row = 0; row < 3; row++) {
            // Each of the three targets holds the records byte at 13 + row, times 100, in its low
            // 24 bits, so a byte of 80 gives 8000; its top byte is never 3.
            assertEquals((records[13 + row] & 0xFF) * 100, stats[4 + row] & 0xFFFFFF);
            assertTrue(stats[4 + row] >> 24 != 3);
        }
        // The fourth entry has 3 in its top byte and 0 below it.
        assertEquals(3 << 24, stats[7]);
        assertEquals(3, phone.ints("lastSelected")[1]);
        // The chosen character is saved at once under "sog3".
        assertNotNull("the new character is saved", Phone.record("sog3"));
        phone.press(Phone.BACK);
        phone.await("character select", () -> phone.runs(5, 22));
        phone.press(Phone.BACK);
        // Backing out twice returns to the event list with the cursor still on item 1.
        phone.await("the event list", () -> phone.runs(1, 2) && phone.integer("selectedItem") == 1);
    }

    @Test
    public void pauseByKeyAndByHidingThenResumeAndQuitWithConfirm() throws Exception {
        phone = Phone.atMainMenu();
        phone.play(0);
        phone.press(Phone.BACK);
        phone.await("the pause menu", () -> phone.runs(1, 28));
        assertArrayEquals(new String[] {"Continue", "Records", "Settings", "Help", "About", "Quit"}, phone.labels());
        phone.choose(0);
        phone.await("the game again", () -> phone.runs(3, 0));
        // Hiding the canvas and showing it again returns to the pause menu rather than to the
        // game.
        phone.call("hideNotify");
        Thread.sleep(3200);
        phone.call("showNotify");
        phone.await("the pause menu after hiding", () -> phone.runs(1, 28));
        phone.choose(5);
        // The quit question opens on item 1, so FIRE answers No and goes back to the pause menu.
        phone.await("the quit question", () -> phone.runs(1, 29) && phone.integer("selectedItem") == 1);
        phone.press(Phone.FIRE);
        phone.await("the pause menu after No", () -> phone.runs(1, 28));
        phone.choose(5);
        phone.await("the quit question", () -> phone.runs(1, 29));
        phone.choose(0);
        phone.await("the main menu", () -> phone.runs(1, 1));
    }

    @Test
    public void recordsShowOneEventAndStepToItsNeighbours() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(1);
        phone.await("the records menu", () -> phone.runs(1, 4));
        assertArrayEquals(new String[] {"Triple Jump", "100 Metres", "Long Jump", "Hurdles", "Javelin"}, phone.labels());
        phone.choose(0);
        phone.await("the first event's records", () -> phone.runs(7, 0) && phone.shows(10, 0));
        phone.press(Phone.RIGHT);
        phone.await("the next event", () -> phone.shows(10, 1));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // Two presses of LEFT from event 1 go to 0 and then wrap to 4.
        phone.await("the last event", () -> phone.shows(10, 4) && !phone.shows(10, 0));
        // The records menu and the records page make two levels.
        assertEquals(2, phone.integer("stackDepth"));
        phone.press(Phone.BACK);
        // Back lands on the item of the event last viewed, not on the one first chosen.
        phone.await("the records menu on the last event", () -> phone.runs(1, 4) && phone.integer("selectedItem") == 4);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndResetRecordsAfterAConfirm() throws Exception {
        phone = Phone.atMainMenu();
        // atMainMenu leaves sound off, so no music plays.
        assertNull("no music with sound off", locator());
        phone.choose(2);
        phone.await("settings", () -> phone.runs(1, 3));
        assertEquals("Sound: Off", phone.labels()[0]);
        phone.choose(0);
        // Each toggle changes its label at once, and sound on starts the title music.
        assertEquals("Sound: On", phone.labels()[0]);
        assertEquals("Title.mid", locator());
        phone.choose(1);
        assertEquals("Vibration: Off", phone.labels()[1]);
        phone.press(Phone.BACK);
        phone.await("the main menu", () -> phone.runs(1, 1));
        // Leaving settings saves sound on in byte 1 and vibration off in byte 2.
        assertArrayEquals(new byte[] {1, 1, 0}, Arrays.copyOf(Phone.record("sog"), 3));
        phone.choose(2);
        phone.await("settings", () -> phone.runs(1, 3));
        phone.choose(3);
        // The reset question opens on No, so FIRE keeps the records.
        phone.await("the reset question", () -> phone.runs(1, 27) && phone.integer("selectedItem") == 1);
        phone.press(Phone.FIRE);
        phone.await("settings after No", () -> phone.runs(1, 3));
        // After No, no "sog2" record exists.
        assertNull(Phone.record("sog2"));
        phone.choose(3);
        phone.await("the reset question", () -> phone.runs(1, 27));
        phone.choose(0);
        phone.await("settings after Yes", () -> phone.runs(1, 3));
        // Yes writes an 80-byte "sog2".
        assertEquals(80, Phone.record("sog2").length);
    }

    @Test
    public void helpPageScrollsWithHeldKeysAndStopsAtItsEnds() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(3);
        phone.await("the help menu", () -> phone.runs(1, 5));
        assertEquals(7, phone.labels().length);
        phone.choose(5);
        phone.await("the controls page", () -> phone.runs(4, 14));
        assertEquals("Controls", phone.get("menuTitle"));
        phone.press(Phone.UP);
        // scrollY starts at 50, the top, and UP leaves it there.
        assertEquals("the top stops", 50, phone.integer("scrollY"));
        // Key code 2 also scrolls down; the size of one step is measured here.
        phone.press(2);
        int step = 50 - phone.integer("scrollY");
        assertTrue("down by its other code", step > 0);
        Thread.sleep(700);
        // 700 ms after a single press, scrollY has not moved again.
        assertEquals("a released key does not repeat", 50 - step, phone.integer("scrollY"));
        phone.hold(Phone.DOWN, 1100);
        int held = phone.integer("scrollY");
        // A 1.1 s hold moves at least four steps in all.
        assertTrue("held keys repeat", held <= 50 - 4 * step);
        phone.hold(Phone.DOWN, 8000);
        // scrollY falls as the page goes down, and a long hold stops at scrollLimit, below the
        // earlier value.
        assertEquals("the bottom stops", phone.integer("scrollLimit"), phone.integer("scrollY"));
        assertTrue(phone.integer("scrollY") < held);
        phone.press(Phone.BACK);
        // Back returns to the help menu on item 5.
        phone.await("the help menu", () -> phone.runs(1, 5) && phone.integer("selectedItem") == 5);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(4);
        phone.await("the about page", () -> phone.runs(4, 16));
        assertEquals("About", phone.get("menuTitle"));
        String text = (String) phone.get("menuTitleKey");
        // The about text must carry the version and no '@' characters.
        assertTrue(text, text.contains("Version 1.0.0") && text.indexOf('@') < 0);
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(5);
        // The exit question opens on No, so FIRE goes back to the main menu.
        phone.await("the exit question", () -> phone.runs(1, 6) && phone.integer("selectedItem") == 1);
        phone.press(Phone.FIRE);
        phone.await("the main menu after No", () -> phone.runs(1, 1));
        phone.choose(5);
        phone.await("the exit question", () -> phone.runs(1, 6));
        phone.choose(0);
        Phone.await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
        assertTrue(phone.flag("finished"));
    }

    @Test
    public void storageFullDialogShowsOnceOverTheScreenAndGivesItBack() throws Exception {
        phone = Phone.atMainMenu();
        int[] screen = phone.ints("screenSlots").clone();
        int[] handlers = phone.ints("commandSlots").clone();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        phone.choose(2);
        phone.await("settings", () -> phone.runs(1, 3));
        phone.press(Phone.BACK);
        // The dialog shows while the main menu still runs beneath it.
        phone.await("the storage-full dialog", () -> phone.runs(1, 32) && phone.shows(7, 1));
        assertTrue("over the main menu", phone.runs(1, 1));
        assertArrayEquals(new String[] {"Exit", "Continue"}, phone.labels());
        phone.choose(1);
        phone.await("the dialog closes", () -> !phone.runs(1, 32));
        assertArrayEquals(MAIN, phone.labels());
        // Comparing only the non-zero slots shows that the dialog's entries are gone and the main
        // menu's entries are back in order.
        assertArrayEquals(nonZero(screen), nonZero(phone.ints("screenSlots")));
        assertArrayEquals(nonZero(handlers), nonZero(phone.ints("commandSlots")));
        // The left soft key holds 1 << 16 | 6 = 65542 again.
        assertEquals(1 << 16 | 6, phone.integer("softLeftCmd"));
        phone.choose(2);
        phone.await("settings", () -> phone.runs(1, 3));
        phone.press(Phone.BACK);
        phone.await("the main menu", () -> phone.runs(1, 1));
        Thread.sleep(200);
        // A second save with the store still full brings no dialog; the 200 ms gives one time to
        // appear.
        assertFalse("only once", phone.runs(1, 32));
    }

    static int[] nonZero(int[] slots) {
        // Keeps the order and drops the zero entries.
        return Arrays.stream(slots).filter(s -> s != 0).toArray();
    }

    @Test
    public void savedStateSurvivesARestart() throws Exception {
        // Deletes the emulator's stored data for the suite, so start runs as a first start on file
        // storage, which outlives quit.
        deleteTree(new File(Config.getConfigPath(), "suite-MIDletBasic"));
        phone = Phone.start("file");
        phone.await("the language menu", () -> phone.runs(1, 7));
        // Chooses Español, then item 0 at the sound question, which leaves sound on.
        phone.choose(1);
        phone.await("the sound question", () -> phone.runs(1, 8));
        phone.choose(0);
        phone.await("the main menu", () -> phone.runs(1, 1), 20000);
        phone.play(1);
        phone.tapUntil("the tally", () -> phone.shows(17, 0), 30000);
        int totalScore = phone.integer("totalScore");
        Thread.sleep(1100);
        phone.press(Phone.FIRE);
        phone.await("the results", () -> phone.runs(8, 0));
        phone.quit();

        phone = Phone.start("file");
        // After the restart, the language menu is skipped and the first command slot goes straight
        // to splash stage 1.
        phone.await("the splash chain", () -> phone.ints("commandSlots")[0] == (2 << 16 | 1));
        phone.await("the main menu", () -> phone.runs(1, 1), 20000);
        assertEquals("Jugar", phone.labels()[0]);
        assertTrue(phone.flag("soundOn"));
        // The record list keeps the total with 0 in the top byte.
        assertEquals(0 << 24 | totalScore, phone.ints("charRank")[4]);
        phone.choose(0);
        phone.await("the event list", () -> phone.runs(1, 2));
        phone.choose(1);
        phone.await("character select", () -> phone.runs(5, 22));
        // Winning the round left tier 1 for character select.
        assertEquals("the earned round", 1, phone.field("GameState", "tier"));
    }

    static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their directory because File.delete does not remove a
        // directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void menuStackRestoresTheCursorOfEachDepth() throws Exception {
        phone = Phone.atMainMenu();
        phone.choose(3);
        phone.await("the help menu", () -> phone.runs(1, 5));
        // stackDepth is 1 in the help menu and 2 on a help page.
        assertEquals(1, phone.integer("stackDepth"));
        phone.choose(2);
        phone.await("a help page", () -> phone.runs(4, 10));
        assertEquals(2, phone.integer("stackDepth"));
        phone.press(Phone.BACK);
        phone.await("the help menu on its item", () -> phone.runs(1, 5) && phone.integer("selectedItem") == 2);
        phone.press(Phone.BACK);
        phone.await("the main menu on Help", () -> phone.runs(1, 1) && phone.integer("selectedItem") == 3);
        phone.press(Phone.FIRE);
        // Entering help again starts at item 0; the saved cursor is restored only on the way back.
        phone.await("the help menu from the top", () -> phone.runs(1, 5) && phone.integer("selectedItem") == 0);
    }

    @Test
    public void resultsRankTheTotalAgainstTheTargetsAndKeepTheRecordList() throws Exception {
        phone = Phone.atMainMenu();
        phone.brief(0);
        int[] targets = phone.ints("characterStats").clone();

        // Sets the total 500 above the first target.
        phone.set("totalScore", (targets[0] & 0xFFFFFF) + 500);
        phone.call("changeScreen", 21, 0);
        assertEquals("above every target", 0, phone.integer("placing"));
        assertEquals(0 << 24 | (targets[0] & 0xFFFFFF) + 500, phone.ints("charRank")[0]);
        // A first place shows text 69 as the title.
        assertEquals(phone.text(69), phone.get("menuTitleKey"));

        phone.set("totalScore", targets[0] & 0xFFFFFF);
        phone.call("changeScreen", 21, 0);
        // A total equal to the first target places 1 here and shows text 70.
        assertEquals("a tie goes above", 1, phone.integer("placing"));
        assertEquals(targets[0], phone.ints("characterStats")[2]);
        // The lower total does not replace the +500 entry, and entry 1 keeps 15 in its top byte.
        assertEquals("a lower score is kept out", 0 << 24 | (targets[0] & 0xFFFFFF) + 500, phone.ints("charRank")[0]);
        assertEquals(15, phone.ints("charRank")[1] >> 24);
        assertEquals(phone.text(70), phone.get("menuTitleKey"));

        phone.press(Phone.FIRE);
        // FIRE on the results goes to the next round's briefing with tier 1.
        phone.await("the next round's briefing", () -> phone.runs(6, 15) && (int) phone.field("GameState", "tier") == 1);
        phone.press(Phone.BACK);
        phone.await("character select", () -> phone.runs(5, 22));
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.await("the change-of-character question", () -> phone.runs(6, 13) && phone.shows(19, 0));
        // Picking another character first asks a question that names the new character.
        assertTrue(((String) phone.get("menuTitleKey")).contains("Alex"));
        phone.press(Phone.OK);
        phone.await("the heats' briefing", () -> phone.runs(6, 15));
        // Changing character puts tier back to 0.
        assertEquals(0, phone.field("GameState", "tier"));
        phone.set("totalScore", (targets[0] & 0xFFFFFF) + 100);
        phone.call("changeScreen", 21, 0);
        int[] list = phone.ints("charRank");
        // The new character's total of target + 100 goes second, below the +500 entry, with 1 in
        // its top byte, and entry 2 still has 15 in its top byte.
        assertEquals("a new character below a higher one", 1 << 24 | (targets[0] & 0xFFFFFF) + 100, list[1]);
        assertEquals(15, list[2] >> 24);
    }
}
