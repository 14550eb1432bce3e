import javax.microedition.lcdui.Graphics;

/**
 * Plays the five events on GameScreen's play screen: update runs as handler 3 and draw as painter
 * 5. Time events (stateIndex 0 and 1) are one race to the line; distance events (2, 3 and 4) are
 * three attempts at a jump from a take-off line. Positions are in micrometres, speeds in mm/s and
 * times in ms, so that frameDelta steps them in whole numbers.
 */
public final class GameState {
    public static int currentPlayer;
    public static int tier;
    public static int stateIndex;
    public static int frameDelta;
    public static boolean[] keysDown = new boolean[4];
    public static boolean[] keysUsed = new boolean[4];
    public static boolean[] keysTapped = new boolean[4];
    public static int[] levelNumbers = new int[5];
    public static int[] levelScores = new int[2];
    public static boolean forceTick;
    public static String[] recordScores = {"-", "-", "-"};

    // Phases of a run
    private static final int COUNTDOWN = 0;
    private static final int RUNNING = 1;
    private static final int ATTEMPT_DONE = 2;
    private static final int TALLY = 3;

    private static final int COUNTDOWN_MS = 1800;
    // A panel ignores fire for this long, so the taps of the run do not skip it.
    private static final int HOLD_MS = 1000;
    private static final int TAP_SPEED = 1000;
    private static final int MAX_SPEED = 12000;
    // Speed lost per second while fire is not tapped.
    private static final int SPEED_DECAY = 3000;
    // A hop in a time event and the flight of a jump: length of time in the air and top height
    // (mm).
    private static final int HOP_MS = 600;
    private static final int HOP_PEAK = 500;
    private static final int FLIGHT_MS = 800;
    private static final int FLIGHT_PEAK = 800;
    // Below this height (mm) the athlete is on the ground for rings and hurdles.
    private static final int HIGH = 250;
    private static final int RING_GAP = 5000000;
    private static final int RING_VALUE = 10;
    // Multiplies the jump length of each distance event, by stateIndex.
    private static final int[] reach = {0, 0, 1, 2, 8};

    private GameScreen screen;
    private int phase;
    private int timer;
    private int runMs;
    private int position;
    private int speed;
    private int airMs = -1;
    private int airSpan;
    private int airPeak;
    private int takeOff;
    private int jumpLength;
    private int line;
    private int attempt;
    private int bestLength;
    private int[] rings;
    private boolean[] ringTaken;
    private int[] hurdles;
    private boolean[] hurdleDown;

    public GameState(GameScreen screen) {
        this.screen = screen;
    }

    public static void reset() {
        for (int i = 0; i < 3; i++) {
            recordScores[i] = "-";
        }
        forceTick = false;
    }

    private static boolean distanceEvent() {
        return stateIndex >= 2;
    }

    public final void startGame() {
        reset();
        this.screen.ringValue = RING_VALUE;
        this.line = levelNumbers[stateIndex] * 10000000;
        this.attempt = 0;
        this.bestLength = 0;
        this.hurdles = new int[0];
        // Hurdles stand every 10 m from 12 m to 5 m before the line, between the rings.
        if (stateIndex == 1) {
            this.hurdles = new int[(this.line - 17000000) / 10000000 + 1];
            for (int i = 0; i < this.hurdles.length; i++) {
                this.hurdles[i] = 12000000 + i * 10000000;
            }
        }
        this.hurdleDown = new boolean[this.hurdles.length];
        startAttempt();
    }

    /**
     * Rings lie every 5 m: in a time event low and high in turn, in a distance event low on the
     * run-up and high over the pit.
     */
    private void startAttempt() {
        this.position = 0;
        this.speed = 0;
        this.airMs = -1;
        this.jumpLength = 0;
        this.runMs = 0;
        int end = distanceEvent() ? this.line + 15000000 : this.line;
        this.rings = new int[end / RING_GAP - 1];
        this.ringTaken = new boolean[this.rings.length];
        for (int i = 0; i < this.rings.length; i++) {
            this.rings[i] = (i + 1) * RING_GAP;
        }
        this.phase = COUNTDOWN;
        this.timer = COUNTDOWN_MS;
    }

    private boolean highRing(int i) {
        return distanceEvent() ? this.rings[i] > this.line : (i & 1) != 0;
    }

    public final void enter() {
        if (this.phase == RUNNING || this.phase == COUNTDOWN) {
            this.phase = COUNTDOWN;
            this.timer = COUNTDOWN_MS;
        } else if (this.phase == ATTEMPT_DONE) {
            GameScreen.addSlot(this.screen.screenSlots, 16, 0);
        }
    }

    /**
     * Height above the track in mm, 0 on the ground.
     */
    private int height() {
        if (this.airMs < 0) {
            return 0;
        }
        return 4 * this.airPeak * this.airMs / this.airSpan * (this.airSpan - this.airMs) / this.airSpan;
    }

    private void jump(int span, int peak) {
        this.airMs = 0;
        this.airSpan = span;
        this.airPeak = peak;
        this.takeOff = this.position;
    }

    public final void update() {
        int dt = frameDelta;
        if (this.phase == COUNTDOWN) {
            this.timer -= dt;
            if (this.timer <= 0) {
                this.phase = RUNNING;
            }
            return;
        }
        if (this.phase != RUNNING) {
            this.timer -= dt;
            if (this.timer <= 0 && (keysUsed[2] || this.phase == TALLY && keysUsed[3])) {
                if (this.phase == TALLY) {
                    forceTick = false;
                    this.screen.changeScreen(21, 0);
                } else {
                    GameScreen.removeSlot(this.screen.screenSlots, 16);
                    if (this.attempt < 2) {
                        ++this.attempt;
                        startAttempt();
                    } else {
                        endRun();
                    }
                }
            }
            return;
        }
        this.runMs += dt;
        int from = this.position;
        if (this.airMs >= 0) {
            this.airMs += dt;
            if (this.airMs >= this.airSpan) {
                this.airMs = -1;
            }
        }
        if (distanceEvent() && this.jumpLength > 0) {
            // In flight the jump's length is covered in FLIGHT_MS whatever the speed.
            if (this.airMs < 0) {
                this.position = this.takeOff + this.jumpLength * 1000;
                this.jumpLength = 0;
                int result = this.position - this.line;
                endAttempt(result < 0 ? 0 : result / 10000, null);
                return;
            }
            this.position = this.takeOff + this.jumpLength * (this.airMs / 10) / (FLIGHT_MS / 10) * 1000;
        } else {
            if (this.airMs < 0) {
                if (keysUsed[2]) {
                    this.speed += TAP_SPEED;
                    if (this.speed > MAX_SPEED) {
                        this.speed = MAX_SPEED;
                    }
                }
                this.speed -= SPEED_DECAY * dt / 1000;
                if (this.speed < 0) {
                    this.speed = 0;
                }
            }
            this.position += this.speed * dt;
            if (keysUsed[0] && this.airMs < 0) {
                if (!distanceEvent()) {
                    jump(HOP_MS, HOP_PEAK);
                } else if (this.position < this.line) {
                    takeOff();
                }
            }
        }
        int h = height();
        for (int i = 0; i < this.rings.length; i++) {
            if (!this.ringTaken[i] && from < this.rings[i] && this.position >= this.rings[i]
                    && (h >= HIGH) == highRing(i)) {
                this.ringTaken[i] = true;
                ++this.screen.ringCount;
            }
        }
        for (int i = 0; i < this.hurdles.length; i++) {
            if (!this.hurdleDown[i] && from < this.hurdles[i] && this.position >= this.hurdles[i] && h < HIGH) {
                this.hurdleDown[i] = true;
                this.speed >>= 1;
                this.screen.vibrate(200);
            }
        }
        if (distanceEvent()) {
            if (this.airMs < 0 && this.jumpLength == 0 && this.position >= this.line) {
                this.position = this.line;
                endAttempt(-1, GameScreen.strings[6]);
            }
        } else if (this.position >= this.line) {
            this.screen.seconds = this.runMs / 1000;
            // 200 ms a metre is the par; every 2 ms under it is a point.
            int bonus = levelNumbers[stateIndex] * 2000 - this.runMs;
            this.screen.timePoints = bonus > 0 ? bonus / 2 : 0;
            endRun();
        }
    }

    /**
     * The length comes from the speed at take-off, v * v / 16 metres times the event's reach, and
     * is measured from the line, so the gap before it is lost.
     */
    private void takeOff() {
        int v = FixedMath.div(FixedMath.fromInt(this.speed), FixedMath.fromInt(1000));
        int length = FixedMath.div(FixedMath.mul(v, v), FixedMath.fromInt(16)) * reach[stateIndex];
        this.jumpLength = FixedMath.toInt(FixedMath.mul(length, FixedMath.fromInt(1000)));
        if (this.jumpLength < 1) {
            this.jumpLength = 1;
        }
        jump(FLIGHT_MS, FLIGHT_PEAK);
    }

    /**
     * centimetres is the attempt's length, or -1 with the foul mark.
     */
    private void endAttempt(int centimetres, String mark) {
        this.speed = 0;
        if (mark == null) {
            String cm = String.valueOf(centimetres % 100 + 100).substring(1);
            mark = new StringBuffer().append(centimetres / 100).append('.').append(cm).append('m').toString();
            if (centimetres > this.bestLength) {
                this.bestLength = centimetres;
            }
        }
        recordScores[this.attempt] = mark;
        this.phase = ATTEMPT_DONE;
        this.timer = HOLD_MS;
        GameScreen.addSlot(this.screen.screenSlots, 16, 0);
    }

    private void endRun() {
        int score = this.screen.timePoints;
        if (distanceEvent()) {
            this.screen.meters = this.bestLength / 100;
            this.screen.distancePoints = this.screen.meters
                    * (stateIndex == 3 ? levelScores[0] : stateIndex == 2 ? levelScores[1] : 10);
            score = this.screen.distancePoints;
        }
        this.screen.totalScore = this.screen.ringCount * this.screen.ringValue + score;
        this.phase = TALLY;
        this.timer = HOLD_MS;
        forceTick = true;
        this.screen.setRightSoftKey(0);
        this.screen.setLeftSoftKey(-1);
        GameScreen.addSlot(this.screen.screenSlots, 17, 0);
    }

    /**
     * The camera keeps the athlete 60 pixels from the left edge at 20 pixels a metre.
     */
    private int screenX(int at) {
        return 60 + (at - this.position) / 50000;
    }

    public final void draw(Graphics g) {
        int width = ScreenConfig.screenWidth;
        int ground = 230;
        g.setColor(0x9AD0F5);
        g.fillRect(0, 0, width, ground);
        g.setColor(0xC0583A);
        g.fillRect(0, ground, width, ScreenConfig.screenHeight - ground);
        g.setColor(0xFFFFFF);
        for (int m = (this.position / 5000000 - 1) * 5000000; screenX(m) < width; m += 5000000) {
            g.drawLine(screenX(m), ground, screenX(m) - 20, ScreenConfig.screenHeight);
        }
        g.fillRect(screenX(this.line) - 2, ground, 4, ScreenConfig.screenHeight - ground);
        g.setColor(0xF2C300);
        for (int i = 0; i < this.rings.length; i++) {
            if (!this.ringTaken[i]) {
                g.drawArc(screenX(this.rings[i]) - 6, ground - (highRing(i) ? 60 : 24), 12, 16, 0, 360);
            }
        }
        for (int i = 0; i < this.hurdles.length; i++) {
            int x = screenX(this.hurdles[i]);
            g.setColor(this.hurdleDown[i] ? 0x808080 : 0xFFFFFF);
            g.fillRect(x, ground - (this.hurdleDown[i] ? 4 : 18), 12, 4);
            g.drawLine(x, ground - 18, x, ground);
        }
        Sprite athlete = this.screen.characterSprite;
        athlete.setFrame(currentPlayer, 0);
        athlete.draw(g, 60 - (athlete.width >> 1), ground - athlete.height - height() * 3 / 50);

        BitmapFont font = this.screen.smallFont;
        String status = distanceEvent()
                ? new StringBuffer().append(GameScreen.strings[47]).append(' ').append(this.attempt + 1).toString()
                : new StringBuffer().append(this.runMs / 1000).append('.').append(this.runMs / 100 % 10).toString();
        font.drawText(g, GameScreen.strings[GameScreen.classStringIds[this.screen.classIndices[this.screen.selectedSlot]]], 5, 5);
        font.drawAligned(g, status, width - 5, 5, 2);
        font.drawText(g, new StringBuffer().append(GameScreen.strings[56]).append(' ').append(this.screen.ringCount).toString(), 5, 5 + font.lineHeight);
        // Speed bar
        g.setColor(0x20A040);
        g.fillRect(width - 65, 8 + font.lineHeight, this.speed / 200, 6);

        String banner = null;
        if (this.phase == COUNTDOWN) {
            banner = String.valueOf((this.timer + COUNTDOWN_MS / 3 - 1) / (COUNTDOWN_MS / 3));
        } else if (this.phase == RUNNING && this.runMs < 600) {
            banner = GameScreen.strings[3];
        } else if (this.phase == RUNNING && this.runMs < 3000 && this.attempt == 0) {
            font.drawAligned(g, GameScreen.strings[distanceEvent() ? 28 : 12], width >> 1, 100, 1);
        }
        if (banner != null) {
            this.screen.titleFont.drawShifted(g, banner, width - this.screen.titleFont.measure(banner) >> 1, 100);
        }
    }
}
