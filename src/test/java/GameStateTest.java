/*
 * Plays the events by key presses through Phone and checks GameState and GameScreen fields against
 * the rules GameState keeps: which rings count, time points against par, best of three attempts,
 * the foul mark and the hold before a panel takes fire. start() puts each test at the main menu.
 * end() quits the MIDlet only while it is still the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The events played by real key presses from the briefing to the results, and the rules they rest
 * on.
 */
public class GameStateTest {
    Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.atMainMenu();
    }

    @After
    public void end() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.quit();
        }
    }

    /**
     * GameState.endRun sets forceTick when the tally opens, and it is cleared when a key moves on
     * from the tally.
     */
    boolean forced() throws Exception {
        return (Boolean) phone.field("GameState", "forceTick");
    }

    /**
     * The entries are the marks GameState.endAttempt writes for each attempt: 345 centimetres
     * becomes "3.45m", and a run past the line gets the foul string.
     */
    String[] attempts() throws Exception {
        return (String[]) phone.field("GameState", "recordScores");
    }

    @Test
    public void timeEventRunsToTheTallyAndTheResults() throws Exception {
        phone.play(1);
        phone.tapUntil("the tally", () -> phone.shows(17, 0), 30000);
        assertTrue(forced());
        assertEquals("the OK icon over the key that goes on", 0, phone.ints("softKeyIds")[1]);
        // Only fire is tapped, so height() stays 0 and only the rings highRing calls low are
        // taken. A 100 m line gives 100000000 / 5000000 - 1 = 19 rings, and the even indices 0, 2,
        // ..., 18 make 10.
        assertEquals("the low rings, never the high ones", 10, phone.integer("ringCount"));
        int seconds = phone.integer("seconds");
        assertTrue("" + seconds, seconds >= 8 && seconds <= 11);
        assertEquals(10 * 10 + phone.integer("timePoints"), phone.integer("totalScore"));
        // Par is 100 m at 200 ms a metre. seconds drops up to 999 ms of runMs, which is worth up
        // to 499 points, hence the delta of 500. For example, runMs 9400 gives 5300 while seconds
        // 9 gives 5500.
        assertEquals((100 * 200 - seconds * 1000) / 2, phone.integer("timePoints"), 500);

        // This wait is longer than HOLD_MS, so the tally's timer has run out and the next key
        // press is not ignored.
        Thread.sleep(1100);
        phone.press(Phone.BACK);
        Thread.sleep(100);
        assertTrue("the pause key is ignored during the tally", phone.shows(17, 0) && forced());
        phone.press(Phone.OK);
        phone.await("the results", () -> phone.runs(8, 0));
        assertEquals(0, phone.integer("placing"));
        assertEquals(phone.integer("totalScore"), phone.ints("charRank")[4]);
        assertEquals(phone.integer("totalScore"), phone.ints("characterStats")[4]);
    }

    /** Taps fire from the end of the countdown, and up after the given time unless it is 0. */
    void attempt(int index, long takeOff) throws Exception {
        // Waits out COUNTDOWN_MS, because update ignores taps until the phase is RUNNING.
        Thread.sleep(1800);
        long start = System.currentTimeMillis();
        phone.tapUntil("attempt " + index + " ends", () -> {
            if (takeOff > 0 && System.currentTimeMillis() - start >= takeOff) {
                phone.press(Phone.UP);
            }
            // endAttempt adds slot 16 whether the attempt ends by landing or by crossing the line.
            return phone.shows(16, 0);
        }, 10000);
        Thread.sleep(1100);
        phone.press(Phone.FIRE);
    }

    @Test
    public void distanceEventKeepsTheBestOfThreeAttemptsAndMarksAFoul() throws Exception {
        phone.play(2);
        attempt(0, 2400);
        // The FIRE after the hold removes slot 16, and startAttempt starts the next countdown.
        phone.await("attempt 2", () -> !phone.shows(16, 0));
        attempt(1, 2650);
        phone.await("attempt 3", () -> !phone.shows(16, 0));
        // With no take-off the athlete runs onto the line with jumpLength 0, which endAttempt
        // records as -1 with the foul mark.
        attempt(2, 0);
        phone.await("the tally", () -> phone.shows(17, 0));
        String[] marks = attempts();
        assertEquals("Foul", marks[2]);
        int best = 0;
        for (int i = 0; i < 2; i++) {
            assertTrue(marks[i], marks[i].matches("\\d+\\.\\d\\dm") && !marks[i].equals("0.00m"));
            // Stripping the non-digits turns "3.45m" into 345, the centimetres that bestLength
            // holds.
            best = Math.max(best, Integer.parseInt(marks[i].replaceAll("\\D", "")));
        }
        assertEquals(best / 100, phone.integer("meters"));
        assertEquals(best / 100 * 400, phone.integer("distancePoints"));
        // Each attempt passes the low rings on the run-up before the line, so three attempts add
        // at least 15.
        assertTrue("the run-up's rings of all three attempts", phone.integer("ringCount") >= 15);
        int totalScore = phone.integer("totalScore");
        assertEquals(phone.integer("ringCount") * 10 + phone.integer("distancePoints"), totalScore);
        int[] targets = phone.ints("characterStats").clone();
        int rank = 0;
        // Counts the targets that the total falls strictly below, stopping at 3.
        while (rank < 3 && totalScore < (targets[8 + rank] & 0xFFFFFF)) {
            rank++;
        }
        Thread.sleep(1100);
        phone.press(Phone.FIRE);
        phone.await("the results", () -> phone.runs(8, 0));
        assertEquals(rank, phone.integer("placing"));
        assertEquals("the record list takes a run that qualifies", rank < 3 ? totalScore : 15 << 24, phone.ints("charRank")[8]);
    }

    @Test
    public void pauseAndResumeKeepTheRun() throws Exception {
        phone.play(1);
        Thread.sleep(1800);
        long start = System.currentTimeMillis();
        phone.tapUntil("half way", () -> System.currentTimeMillis() - start > 4000, 5000);
        phone.press(Phone.BACK);
        phone.await("the pause menu", () -> phone.runs(1, 28));
        Thread.sleep(500);
        phone.press(Phone.FIRE);
        phone.await("the game again", () -> phone.runs(3, 0));
        long resumed = System.currentTimeMillis();
        phone.tapUntil("the tally", () -> phone.shows(17, 0), 30000);
        // enter() put the run back into the 1800 ms countdown but kept position, runMs and the
        // taken rings, so the rest ends well inside 9 s.
        assertTrue("the run went on", System.currentTimeMillis() - resumed < 9000);
        // A ring counts only when a frame moves from before it to on or past it while its taken
        // flag is clear, so the pause cannot count one twice.
        assertEquals("each ring counted once", 10, phone.integer("ringCount"));
        assertTrue(phone.integer("seconds") <= 10);
    }
}
