/*
 * Simulates a board of coloured particles in 16.16 fixed point, where 65536 is one cell and
 * particles of one spawned shape are joined by springs, and it removes chains of same-coloured
 * particles that touch. A caller sets the board up with configure and restart, then calls tick
 * once per frame. tick reads the input and advances a small state machine, and in the running
 * state runPhysics spawns pieces through stepFrame, steers the newest group, and runs three passes
 * of movement, springs, contacts, bounds and rotation. Each tick then schedules marked particles
 * for clearing and removes those whose time has come. Particles and springs live in doubly linked
 * lists whose newest entry is the head, and pooled ones take slots from two fixed arrays of 120.
 * The indexed getters walk a shared cursor that most list passes reset, so reading indices in
 * order stays cheap.
 */
import java.util.Random;

public final class PhysicsBoard {
    private int baseSeed;
    private int nodeIdCounter;
    private int initialMask;
    private int savedMask;
    /**
     * Static, so all PhysicsBoard instances share it. restart, spawnMany and decreaseSpeed lower
     * it by their deltas, and the change carries over between restarts. It is copied into
     * stepDuration for ordinary spawns.
     */
    private static int baseSpeed = 70;
    /**
     * Least number of simTime ticks between two spawn steps in stepFrame. It is baseSpeed for
     * ordinary shapes and 50 after an effect or a high shape number.
     */
    private int stepDuration;
    /**
     * Pixels per board cell, used by placeParticle to turn fixed-point positions into screen
     * coordinates.
     */
    private int cellSize;
    /**
     * Simulation ticks since a runPhysics call last scheduled a clear. Once it passes 30,
     * runPhysics treats the current chain as finished and publishes its score.
     */
    private int stallCounter;
    /**
     * Number of particles scheduled in the chain now running. When the chain stalls it moves to
     * lastScore.
     */
    private int accumulatedScore;
    private int lastScore;
    /**
     * Value of elapsedTicks after which lastScore counts as shown. updateState only advances the
     * level once this time has passed.
     */
    private long scoreTime;
    /**
     * Sprite frames in each colour row. A value of 1 turns off rotation tracking in
     * updateRotations.
     */
    private int framesPerColor;
    private int lockDelay;
    /**
     * Percentage threshold used by spawnRow, set to 96 by restart. A roll above it turns a basic
     * shape into an effect, and shape numbers above it use the shorter 50-tick step.
     */
    private int maxPressure;
    private int countdown;
    private int symbolCount;
    /**
     * Relative weights for the effect roll in createEffect. A roll from 0 to 99 is compared with
     * running sums scaled by 100/40, so the restart values 10,5,5,5,5,5 give thresholds 25, 37,
     * 50, 62, 75 and 87. weightG takes no part in the thresholds.
     */
    private int weightA;
    private int weightB;
    private int weightC;
    private int weightD;
    private int weightE;
    private int weightF;
    private int weightG;
    private boolean dirty;
    /**
     * Head of the particle list, which also holds effects. Every insertion goes at the front, so
     * index 0 is always the newest entry.
     */
    private Particle firstParticle;
    private Spring firstSpring;
    /**
     * Counts every entry in the particle list, effects included.
     */
    private int particleCount;
    /**
     * Particles still in the list whose clear start has been scheduled. spawnRow subtracts it from
     * particleCount to get the number of live particles.
     */
    private int deadCount;
    private int colorIndex;
    private Random random;
    /**
     * Incremented on every tick whatever the state. It drives key repeat, blinking and score
     * display times.
     */
    private long elapsedTicks;
    /**
     * elapsedTicks minus all paused time, updated only while state is 2. Clear scheduling and
     * spawn timing run on this clock.
     */
    private long simTime;
    /**
     * simTime at the end of the previous runPhysics call. The difference to the current simTime
     * feeds stallCounter.
     */
    private long lastSimTime;
    /**
     * simTime of the last spawn step in stepFrame.
     */
    private long prevSimTime;
    /**
     * elapsedTicks when the board left state 2, and the total of all such gaps. updateState uses
     * them to keep simTime continuous across pauses.
     */
    private long pauseStart;
    private long pausedTotal;
    /**
     * State machine value. Physics runs only in 2. 7 waits for setPaused(true), 8 waits for a
     * button to restart, 0 and 9 hold, and -1 and unknown values move on at once.
     */
    private int state;
    private int ticksInState;
    /**
     * Key-repeat timing in ticks, used by updateInput: repeatDelay before the first repeat and
     * repeatStep between later repeats.
     */
    private int repeatStep;
    private int repeatDelay;
    private long lastEventTime;
    private long repeatWait;
    /**
     * True only on ticks where a held input fires under the repeat rules. State 8 uses it to start
     * play again.
     */
    private boolean eventFlag;
    private boolean wasPaused;
    /**
     * Forces the next stepFrame to take a spawn step whatever the elapsed time. restart and the
     * constructor set it.
     */
    private boolean needsRefresh;
    /**
     * When set, generateBoard fills the bottom rows before the first spawn of a level. stepFrame
     * and generateBoard both clear it.
     */
    private boolean regenerate;
    private boolean extraMode;
    /**
     * Number of particles actually removed by activateParticles, added up across levels until
     * state 8 zeroes it or a caller sets it.
     */
    private int scoreAccum;
    /**
     * Enables level advance after a shown chain score, and event code 4 from level 6 up.
     */
    private boolean hasBonus;
    /**
     * 1000 after startLevel. updateState only restarts from level 1 when it is -1.
     */
    private int stepLimit;
    /**
     * When level and lastLevel differ, updateState calls startLevel instead of running physics for
     * that tick.
     */
    private int level;
    private int lastLevel;
    private boolean firstFrame;
    /**
     * Raw key code from tick. updateInput turns it into dirX, dirY and the three button flags.
     */
    private int input;
    private int dirX;
    private int dirY;
    private int buttonA;
    private int buttonB;
    private int buttonC;
    private int stepCounter;
    private int springCounter;
    private int particleCounter;
    /**
     * Next group id. Each spawn takes spawnCount++, so the player steers group spawnCount-1, the
     * most recent piece.
     */
    private int spawnCount;
    private int pendingCount;
    private int lastStepCounter;
    private int boardWidth;
    private int boardHeight;
    private int rowOffset;
    /**
     * Largest fixed-point coordinates, set by configure. maxY includes the three cells above the
     * visible board that placeParticle subtracts.
     */
    private long maxX;
    private long maxY;
    /**
     * Constant per-step pulls in fixed point. gravity 131072 is 2.0 before scaling by the speed,
     * and sideForce is 0 unless changed.
     */
    private long gravity;
    private long sideForce;
    /**
     * Speed factor from tick, computed as 65536*speed/10000 and capped at 2200.
     */
    private long speedScale;
    /**
     * Position of the shared list cursor. -1 with a null cursor means it has not been placed yet,
     * and nearly every list pass moves or resets it.
     */
    private int cursorIndex;
    private Particle cursor;
    /**
     * Colours for the next spawned shape, one for each of up to four particles.
     */
    private int[] slots;
    /**
     * Shape that advanceSpawn spawns next. 0 to 2 are particle shapes, and 3 or 101 go down
     * spawnRow's default effect path.
     */
    private int pattern;
    private int nextEffectColor;
    /**
     * Effect object now in the particle list, or null. It is always inserted at the head.
     */
    private Effect activeEffect;
    private long lastPoll;
    /**
     * Makes generateBoard run only once per level. startLevel clears it.
     */
    private boolean generated;
    /**
     * Set when a spawn went down the effect path, so advanceSpawn keeps the queued pattern and
     * colours instead of drawing new ones.
     */
    private boolean skipRandom;
    /**
     * True from a spawn until every particle of the newest group is below y 3.0. While it is set,
     * applyPull ignores input and clampBounds does not enforce the y 3.0 floor.
     */
    private boolean spawnFree;
    private boolean turnPending;
    private boolean pauseRequested;
    private int savedState;
    private int spawnDepth;
    private int startX;
    private int startY;
    private boolean demoMode;
    private int spacing;
    private int playerId;
    private int ownerId;
    private int pendingFlag;
    /**
     * While true, spawnRow never swaps a basic shape for an effect on the pressure roll. Each
     * basic spawn clears it and each effect spawn sets it.
     */
    private boolean forceSpawn;
    /**
     * 101 and 102 make createEffect build one fixed effect kind, and any other value leaves the
     * kind to the weighted roll.
     */
    private int forcedKind;
    /**
     * Kind of the last spawnRow spawn: 1, 2 or 3 for the particle shapes and 5 for an effect.
     */
    private int lastPattern;
    /**
     * Set by removeHead and cleared by consumePendingEvent, so each removal of the head is
     * reported once.
     */
    private int pendingEvent;
    private int lastSpawn;
    /**
     * Five on/off flags that setEnabledKinds fills. createEffect checks one flag per rolled branch
     * and falls back to the first enabled index.
     */
    private int[] enabledKinds;
    /**
     * False until initParticles has filled the pools once. From then on resetPools also empties
     * the pool arrays.
     */
    private boolean poolReady;
    /**
     * Slot i of each pool may be handed out only while its free flag is true. takeParticle and
     * takeSpring claim slots, and the release methods and clearBoard free them.
     */
    private boolean[] particleFree;
    private boolean[] springFree;
    private Particle[] particlePool;
    private Spring[] springPool;

    /**
     * Sets defaults only. The pool arrays stay full of nulls, and maxPressure and the weights stay
     * 0, until restart runs initParticles and sets them.
     */
    public PhysicsBoard() {
        this.baseSeed = 340656128;
        this.nodeIdCounter = 0;
        this.initialMask = 48896;
        this.savedMask = this.initialMask;
        this.stepDuration = baseSpeed;
        this.stallCounter = 0;
        this.accumulatedScore = 0;
        this.lastScore = 0;
        this.scoreTime = 0L;
        this.framesPerColor = 8;
        this.symbolCount = 10;
        this.colorIndex = 10;
        this.elapsedTicks = 0L;
        this.simTime = 0L;
        this.lastSimTime = 0L;
        this.prevSimTime = 0L;
        this.pauseStart = 0L;
        this.pausedTotal = 0L;
        this.state = -1;
        this.ticksInState = 0;
        this.repeatStep = 2;
        this.repeatDelay = 50;
        this.lastEventTime = 0L;
        this.repeatWait = 0L;
        this.eventFlag = false;
        this.wasPaused = false;
        this.needsRefresh = true;
        this.regenerate = false;
        this.extraMode = false;
        this.scoreAccum = 0;
        this.hasBonus = false;
        this.stepLimit = -1;
        this.level = 1;
        this.lastLevel = -1;
        // Unseeded, so colour and shape sequences differ from run to run.
        this.random = new Random();
        this.firstFrame = true;
        this.pattern = -1;
        this.spawnCount = 0;
        this.springCounter = 0;
        this.particleCounter = 0;
        this.pendingCount = 0;
        this.stepCounter = 0;
        this.lastStepCounter = 0;
        this.boardHeight = 8;
        this.boardWidth = 6;
        this.sideForce = 0L;
        this.gravity = 131072L;
        this.cursorIndex = -1;
        this.cursor = null;
        this.slots = new int[4];
        this.slots[0] = 0;
        this.slots[1] = 1;
        this.slots[2] = 2;
        this.slots[3] = 3;
        this.nextEffectColor = 0;
        this.activeEffect = null;
        this.lastPoll = 0L;
        this.skipRandom = false;
        this.spawnFree = true;
        this.startX = 2;
        this.startY = 2;
        this.forceSpawn = false;
        this.pendingEvent = 0;
        this.enabledKinds = new int[5];
        // Both pools hold exactly 120 entries, and every loop over them uses this fixed bound.
        this.particleFree = new boolean[120];
        this.springFree = new boolean[120];
        this.particlePool = new Particle[120];
        this.springPool = new Spring[120];
        this.poolReady = false;
    }

    /**
     * Resets scores, timers and counters, rebuilds the pools, then starts startLevelNumber.
     * demoFlag 1 turns on demo mode, and speedDelta lowers the shared baseSpeed.
     */
    public void restart(int startLevelNumber, int demoFlag, int speedDelta) {
        this.baseSeed = 340656128;
        this.nodeIdCounter = 0;
        this.initialMask = 48896;
        this.savedMask = this.initialMask;
        // Lowers the static baseSpeed, so the change builds up: two restarts with speedDelta 5
        // starting from 70 leave 60 for every instance.
        PhysicsBoard.baseSpeed -= speedDelta;
        this.stepDuration = PhysicsBoard.baseSpeed;
        this.stallCounter = 0;
        this.accumulatedScore = 0;
        this.lastScore = 0;
        this.scoreTime = 0L;
        this.framesPerColor = 8;
        this.colorIndex = 10;
        this.maxPressure = 96;
        this.weightA = 10;
        this.weightB = 5;
        this.weightC = 5;
        this.weightD = 5;
        this.weightE = 5;
        this.weightF = 5;
        this.weightG = 5;
        this.elapsedTicks = 0L;
        this.simTime = 0L;
        this.lastSimTime = 0L;
        this.prevSimTime = 0L;
        this.pauseStart = 0L;
        this.pausedTotal = 0L;
        this.ticksInState = 0;
        this.eventFlag = false;
        this.wasPaused = false;
        this.needsRefresh = true;
        this.scoreAccum = 0;
        this.random = new Random();
        this.spawnCount = 0;
        this.springCounter = 0;
        this.particleCounter = 0;
        this.pendingCount = 0;
        this.stepCounter = 0;
        this.lastStepCounter = 0;
        this.slots = new int[4];
        this.nextEffectColor = 0;
        if (demoFlag == 1) {
            this.demoMode = true;
        } else {
            this.demoMode = false;
        }

        this.countdown = -1;
        this.forcedKind = 0;
        this.lastSpawn = -1;
        // Order matters: resetPools marks all slots free, initParticles then fills the arrays with
        // fresh objects, and startLevel uses nextRandom and shuffleSlots on the rebuilt state.
        this.resetPools();
        this.initParticles();
        this.startLevel(startLevelNumber);
    }

    /**
     * Marks every pooled particle and spring free. After the first fill it also sets the arrays to
     * null, which initParticles refills straight away.
     */
    private void resetPools() {
        int i = 0;
        while (i < 120) {
            this.particleFree[i] = true;
            ++i;
        }

        i = 0;
        while (i < 120) {
            this.springFree[i] = true;
            ++i;
        }

        // On the first call the arrays have never been filled, so nothing needs emptying.
        if (!this.poolReady) {
            return;
        }

        i = 0;
        while (i < 120) {
            this.particlePool[i] = null;
            ++i;
        }

        i = 0;
        while (i < 120) {
            this.springPool[i] = null;
            ++i;
        }
    }

    /**
     * Creates all 120 pooled particles and 120 pooled springs. Particle colours come in runs of
     * four from pickDistinct, and a three-entry history swaps a colour when the last three tracked
     * colours match. It ends by loading placeholder slot colours that startLevel's shuffleSlots
     * replaces.
     */
    private void initParticles() {
        this.dirty = false;
        int[] colors = new int[4];
        int slot = 0;
        this.poolReady = true;
        // colours of the last three pooled particles, to avoid three equal in a row
        int[] history = new int[3];
        for (int i = 0; i < 3; i++) {
            history[i] = -1;
        }

        int historyIndex = 0;
        boolean first = true;
        for (int i = 0; i < 120; i++) {
            // A new group of four colours is drawn each time slot wraps to 0. A history entry of
            // -2 means the previous group ran out before its entry could be filled, so it is
            // filled from the new group.
            if (slot == 0) {
                this.pickDistinct(this.symbolCount, colors);
                if (history[historyIndex] == -2) {
                    history[historyIndex] = colors[slot];
                }
            }

            if (first) {
                history[historyIndex] = colors[slot];
            }

            if (!first) {
                first = true;
            }

            ++historyIndex;
            if (historyIndex >= 3) {
                historyIndex = 0;
            }
            // Every third particle, when historyIndex wraps to 0, the three tracked colours are
            // compared.
            if (historyIndex == 0) {
                if (history[0] == history[1] && history[1] == history[2]) {
                    int candidate;
                    // Draws until the colour differs from history[2]. This needs symbolCount of at
                    // least 2, or the loop never ends.
                    for (candidate = history[2]; candidate == history[2]; candidate = this.nextRandom(this.symbolCount)) {
                    }
                    colors[slot] = candidate;
                    // If the swapped colour was the last of its group, the next history entry is
                    // left as the -2 marker for the next group to fill.
                    if (slot + 1 >= 4) {
                        history[historyIndex] = -2;
                    } else {
                        history[historyIndex] = colors[slot + 1];
                        first = false;
                    }
                } else {
                    history[historyIndex] = colors[slot];
                    first = false;
                }
            }
            // Positions are 0 and group is -1, because spawnParticle resets each pooled particle
            // before use.
            this.particlePool[i] = new Particle(this, 0, 0, colors[slot], -1, -1);
            ++slot;
            if (slot >= 4) {
                slot = 0;
            }
        }

        for (int i = 0; i < 120; i++) {
            this.springPool[i] = new Spring(this, -1);
        }

        // Placeholders only. startLevel's shuffleSlots overwrites them before the first spawn.
        this.slots[0] = 0;
        this.slots[1] = 1;
        this.slots[2] = 0;
        this.slots[3] = 1;
    }

    /**
     * Prepares a level: empties the board unless in demo mode, queues a random shape from 0 to 2
     * with fresh slot colours, and moves to state 7, which waits for setPaused(true).
     */
    private void startLevel(int levelNumber) {
        this.stepLimit = 1000;
        this.level = levelNumber;
        // Because lastLevel becomes 2, any level other than 2 makes the first running tick in
        // updateState call startLevel once more, after which lastLevel equals level and physics
        // starts.
        this.lastLevel = 2;
        this.state = 7;
        this.firstFrame = true;
        // Lets the next stepFrame run generateBoard again for the new level.
        this.generated = false;
        if (!this.demoMode) {
            this.clearBoard();
        }

        this.needsRefresh = true;
        // The first shape of a level is 0, 1 or 2, so it is never an effect.
        this.pattern = this.nextRandom(3);
        this.nextEffectColor = this.nextRandom(this.symbolCount);
        this.accumulatedScore = 0;
        this.lastScore = 0;
        this.activeEffect = null;
        this.shuffleSlots();
    }

    /**
     * Advances one frame. key is the raw input code, speed scales forces, and delay sets how long
     * a finished chain's score stays pending before updateState may act on it.
     */
    public final void tick(int key, int speed, int delay) {
        this.lockDelay = delay;
        ++this.elapsedTicks;
        // Example: speed 100 gives 65536*100/10000 = 655. Speeds of 336 and up hit the 2200 cap.
        this.speedScale = 65536L * speed / 10000L;
        if (this.speedScale > 2200L) {
            this.speedScale = 2200L;
        }

        this.input = key;
        --this.countdown;
        // Input is decoded first, so updateState sees this tick's eventFlag and buttons.
        this.updateInput();
        this.updateState();
    }

    /**
     * Includes any active effect, which also sits in the particle list.
     */
    public final int getParticleCount() {
        return this.particleCount;
    }

    /**
     * Moves the shared cursor from its last index toward index one link at a time, so reading
     * indices 0,1,2,... in order costs one step each. Returns -100 when index is outside the list
     * or no cursor is set.
     */
    public int getScreenX(int index) {
        // After clearBoard the cursor is null with index -1, which this branch reports as -100.
        if (this.cursorIndex == index) {
            if (this.cursor == null) {
                return -100;
            }

            return this.cursor.screenX;
        }

        // The walk stops at the tail. If index is past the end the cursor stays there and -100 is
        // returned.
        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.screenX;
            }

            return -100;
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.screenX;
            }

            return -100;
        }

        return -100;
    }

    /**
     * Same cursor walk as getScreenX, returning the screen y of the particle at index, or -100 if
     * the walk cannot reach it.
     */
    public int getScreenY(int index) {
        if (this.cursorIndex == index) {
            return this.cursor.screenY;
        }

        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.screenY;
            }

            return -100;
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.screenY;
            }

            return -100;
        }

        return -100;
    }

    /**
     * Same cursor walk, returning the particle's averaged rotation from updateRotations, or -100
     * if the index cannot be reached.
     */
    public long getRotation(int index) {
        if (this.cursorIndex == index) {
            return this.cursor.rotation;
        }

        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.rotation;
            }

            return -100L;
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.rotation;
            }

            return -100L;
        }

        return -100L;
    }

    /**
     * Reports the clear progress of the particle at index. 0 means not marked, 1 means marked but
     * not yet scheduled, and any other value is simTime minus its clear start. -100 means the
     * index cannot be reached.
     */
    public int getStatus(int index) {
        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }
        }

        if (this.cursorIndex != index) {
            return -100;
        }

        // The value passes through int before the -1 and 0 tests.
        long clearTime = (int) this.cursor.clearTime;
        if (clearTime == -1L) {
            return 0;
        }

        if (clearTime == 0L) {
            return 1;
        }

        // Example: a clear start of 100 read at simTime 103 returns 3. Values from 2 to 4 fall in
        // the same range as the 1 meaning "marked", and a clear that has not started yet gives a
        // negative value.
        return (int) (this.simTime - Particle.getClearStart(this.cursor));
    }

    /**
     * Returns one code per call, in priority order: 4 when bonus is on and level is 6 or more, 3
     * in state 8, and in state 2 a 5 once per new spawn, otherwise 1 while any particle has a
     * clear time at or before elapsedTicks. It returns 0 in every other case.
     */
    public int getEventCode() {
        if (this.hasBonus && this.level >= 6) {
            return 4;
        }
        if (this.state == 8) {
            return 3;
        }
        if (this.state == 2) {
            // The spawnCount seen is stored, so each new spawn gives exactly one 5, and only on
            // the first call after it.
            if (this.lastStepCounter != this.spawnCount) {
                this.lastStepCounter = this.spawnCount;
                return 5;
            }
            int clearing = 0;
            this.cursorIndex = -1;
            for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
                ++this.cursorIndex;
                this.cursor = particle;
                // A clearTime of 0 means marked but unscheduled, and it also passes this test.
                if (particle.clearTime != -1L && particle.clearTime <= this.elapsedTicks) {
                    clearing++;
                }
            }
            if (clearing > 0) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Packs the queued pattern in the low bits and slot i in the four bits from bit 8+4i. Example:
     * pattern 2 with slots 3,1,4,0 gives 2 | 3<<8 | 1<<12 | 4<<16 = 267010. A pattern of -1 sets
     * every bit whatever the slots are.
     */
    public int packState() {
        int packed = this.pattern;
        for (int i = 0; i < 4; ++i) {
            packed |= this.slots[i] << 8 + 4 * i;
        }

        return packed;
    }

    public final int getScoreAccum() {
        return this.scoreAccum;
    }

    public final void setScoreAccum(int value) {
        this.scoreAccum = value;
    }

    /**
     * Only state 7 reads this flag, to start running. runPhysics clears it again.
     */
    public void setPaused(boolean value) {
        this.pauseRequested = value;
    }

    /**
     * Sets geometry and calls generateBoard, which does nothing if the level's board is already
     * generated. Example: width 6 and height 8 give maxX 5<<16 = 327680 and maxY 7<<16 + 3<<16 =
     * 655360.
     */
    public final void configure(int width, int height, int spacing, int cell, int frames) {
        this.framesPerColor = frames;
        this.spacing = spacing;
        this.cellSize = cell;
        this.boardWidth = width;
        this.boardHeight = height;
        this.maxX = width - 1;
        this.maxX <<= 16;
        this.maxY = height - 1;
        this.maxY <<= 16;
        // Adds the three hidden rows above the board (196608 is 3<<16), which placeParticle
        // subtracts again.
        this.maxY += 196608L;
        this.rowOffset = 0;
        this.generateBoard();
    }

    /**
     * Called by the renderer: fills in screen positions and sprite frames for every particle, and
     * the direction-dependent frame of the active effect. originX and originY are the board's
     * pixel origin. It always returns 0.
     */
    public final int updateParticles(int originX, int originY) {
        this.cursorIndex = -1;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            // 1 on ticks where elapsedTicks % 8 is 6 or 7, otherwise 0.
            int blink = (int) (this.elapsedTicks % 8L) > 5 ? 1 : 0;
            this.placeParticle(originX, originY, particle);
            // colour row plus a rotation step within that row
            int frame = particle.color * this.framesPerColor + (int) (particle.rotation * this.framesPerColor * 4L / 803500L) % this.framesPerColor;
            // The frame is refreshed when no clear start is set, or when a clear has started and
            // the blink phase is on. In all other cases the previous frame stays.
            if (Particle.getClearStart(particle) == -1L
                    || Particle.getClearStart(particle) > 0L && Particle.getClearStart(particle) <= this.elapsedTicks && blink != 0) {
                particle.frame = frame;
            }

            // Stores this frame's screen position in the prev fields, which only the renderer
            // reads.
            particle.prevScreenX = particle.screenX;
            particle.prevScreenY = particle.screenY;
        }

        // A flashUntil of 0 means the direction has just changed. It is turned into a five-tick
        // window in which the frame is shifted by direction, and after that the plain frame shows.
        if (this.activeEffect != null) {
            this.activeEffect.frame = this.activeEffect.baseFrame + this.activeEffect.color * 8;
            if (this.activeEffect.flashUntil == 0L) {
                this.activeEffect.flashUntil = this.elapsedTicks + 5L;
            } else if (this.activeEffect.flashUntil > this.elapsedTicks) {
                this.activeEffect.frame += this.activeEffect.direction;
            }
        }

        return 0;
    }

    public int getColor(int index) {
        if (this.cursorIndex == index) {
            return this.cursor.color;
        }

        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.color;
            }

            return -100;
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.color;
            }

            return -100;
        }

        return -100;
    }

    public int getFrame(int index) {
        if (this.cursorIndex == index) {
            return this.cursor.frame;
        }

        if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.frame;
            }

            return -100;
        }

        if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                return this.cursor.frame;
            }

            return -100;
        }

        return -100;
    }

    /**
     * Drops the list heads and returns every pooled particle and spring to the free arrays.
     */
    private final void clearBoard() {
        for (int i = 0; i < 120; i++) {
            this.particleFree[i] = true;
            this.springFree[i] = true;
        }

        this.cursorIndex = -1;
        this.cursor = null;
        this.firstParticle = null;
        this.firstSpring = null;
        // activeEffect is left as it is, and startLevel clears it.
        this.particleCount = 0;
        this.deadCount = 0;
    }

    /**
     * Steers the newest group (group id spawnCount-1) by the input direction, or turns it slightly
     * when rotate is set. It does nothing while spawnFree holds, and afterwards it runs the active
     * effect's update.
     */
    private final void applyPull(int group, int moveX, boolean rotate, int moveY) {
        // Turning and moving are exclusive in a tick, and turning wins.
        if (rotate) {
            moveY = 0;
            moveX = 0;
        }

        // Movement scales with the speed squared. Example: speedScale 655 gives 655*655>>16 = 6,
        // so dirX 1 moves each member 1*6*20 = 120 units, about 0.002 cells.
        long speedSq = this.speedScale * this.speedScale >> 16;
        int centreCount = 0;
        int allAbove = 1;
        // The array holds at most four members, the size of the largest shape, so groups must not
        // grow beyond four.
        Particle[] members = new Particle[4];
        int memberCount = 0;
        long sumY = 0L;
        long sumX = 0L;
        this.cursorIndex = -1;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            if (group == particle.group) {
                // allAbove stays 1 only if spawnFree is set and every member is below y 3.0
                // (larger y), meaning the piece has fully entered the board.
                if (particle.y > 196608L && allAbove == 1 && this.spawnFree) {
                    allAbove = 1;
                } else {
                    allAbove = 0;
                }
                members[memberCount++] = particle;
                // The turning centre counts only members below y 2.0.
                if (rotate && this.cursor.y > 131072L) {
                    sumX += particle.x;
                    sumY += particle.y;
                    centreCount++;
                }
            }
        }

        // Once the group is fully in, including when no member was found, control is handed to the
        // player for the rest of this spawn.
        if (allAbove == 1) {
            this.spawnFree = false;
        }

        if (this.spawnFree) {
            return;
        }

        for (int i = 0; i < memberCount; i++) {
            members[i].x += moveX * speedSq * 20L;
            members[i].y += moveY * speedSq * 20L;
        }

        if (rotate && centreCount > 0) {
            long centreX = sumX / centreCount;
            long centreY = sumY / centreCount;
            this.cursorIndex = -1;
            for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
                ++this.cursorIndex;
                this.cursor = particle;
                if (group == particle.group) {
                    // turn the group a small fixed angle about its centre, four times
                    for (int step = 0; step < 4; step++) {
                        long dx = particle.x - centreX;
                        long dy = particle.y - centreY;
                        // Applies a rotation matrix with cosine 65535/65536 and sine 343/65536,
                        // about 0.3 degrees a step, so the four steps turn roughly 1.2 degrees
                        // about the centre.
                        particle.x = centreX + (dx * 65535L - dy * 343L >> 16);
                        particle.y = centreY + (dx * 343L + dy * 65535L >> 16);
                    }
                }
            }
        }

        // The effect only gets its update on ticks where steering ran, so it is skipped while a
        // spawn is still entering.
        if (this.activeEffect != null) {
            this.activeEffect.update();
        }
    }

    /**
     * Position update for all particles. sideForce acts as a constant x force and gravity as a
     * constant y force, both scaled by twice the speed squared.
     */
    private final void applyVelocity() {
        // Example: speedScale 655 gives 6*2 = 12, so the gravity term is 131072*12>>16 = 24 units
        // per step, and forceY is 24.
        long speedSq = (this.speedScale * this.speedScale >> 16) * 2L;
        this.cursorIndex = -1;
        Particle particle = this.firstParticle;
        while (particle != null) {
            ++this.cursorIndex;
            this.cursor = particle;
            long forceX = this.sideForce * speedSq >> 16;
            long forceY = this.gravity * speedSq >> 16;
            long x = particle.x;
            long y = particle.y;
            long oldX = particle.prevX;
            long oldY = particle.prevY;
            // Verlet step: new = 2 * current - previous + force
            particle.prevX = x;
            particle.prevY = y;
            // The velocity is implicit as x minus prevX, so any code that moves x without prevX,
            // such as the push methods, adds velocity.
            particle.x += x + forceX - oldX;
            particle.y += y + forceY - oldY;
            particle = particle.next;
        }
    }

    /**
     * Pushes or pulls the two ends of each spring equally along their separation. The factor
     * stiffness/(length² + softening) - 0.5 is positive when the ends are close, which pushes them
     * apart, and negative when they are far apart, which pulls them together.
     */
    private final void relaxSprings() {
        for (Spring spring = this.firstSpring; spring != null; spring = spring.next) {
            // Springs with a missing end are skipped.
            if (spring.particleA == null || spring.particleB == null) {
                continue;
            }
            long dx = spring.particleA.x - spring.particleB.x;
            long dy = spring.particleA.y - spring.particleB.y;
            // Length squared is reduced to 16.16 before the divide, so factor is a 16.16 value
            // centred on 32768 (0.5).
            long factor = spring.stiffness / ((dx * dx + dy * dy >> 16) + spring.softening) - 32768L;
            long pushX = dx * factor >> 16;
            long pushY = dy * factor >> 16;
            // dx points from B to A, so a positive factor moves A away from B and B away from A by
            // the same amount.
            spring.particleB.x -= pushX;
            spring.particleB.y -= pushY;
            spring.particleA.x += pushX;
            spring.particleA.y += pushY;
        }
    }

    /**
     * Pairwise repulsion between particles of different bodies within spacing cells, O(n²). The
     * same pass records up to two same-colour linkable touching neighbours per particle.
     */
    private final void resolveCollisions() {
        // Reach is spacing cells. At distance 0 the force term is reachSq/reachUnit - 32768 = 0.5,
        // and at full reach it falls to 0.
        long reach = this.spacing << 16;
        long reachSq = reach * reach;
        long reachUnit = reachSq >> 16;
        this.cursorIndex = -1;
        // The effect's own pass runs first, against the particles behind the head.
        if (this.activeEffect != null) {
            this.activeEffect.interact(this.firstParticle, this.firstSpring);
        }

        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            long x = particle.x;
            long y = particle.y;
            int bodyId = particle.bodyId;
            int color = particle.color;
            // Starting at particle.next visits each pair once, and both sides get equal and
            // opposite pushes.
            for (Particle other = particle.next; other != null; other = other.next) {
                // Particles with the same bodyId do not push each other. linkNeighbours gives
                // every particle without springs a new negative id, so loose particles collide
                // with everything.
                if (other.bodyId != bodyId) {
                    long dx = other.x - x;
                    long dy = other.y - y;
                    long distSq = dx * dx + dy * dy;
                    if (distSq <= reachSq) {
                        long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                        long pushX = dx * force >> 16;
                        long pushY = dy * force >> 16;
                        if (pushX != 0L || pushY != 0L) {
                            // When one push component is small (within ±100), the push is scaled
                            // again and parts under 20 units are dropped, so nearly still contacts
                            // stop creeping.
                            if (pushX > -100L && pushX < 100L || pushY > -100L && pushY < 100L) {
                                long divisor = (distSq >> 16) + 32768L;
                                if (divisor == 0L) {
                                    divisor = (distSq >> 16) + reachUnit + 32768L;
                                }
                                long scale = reachSq / divisor;
                                long smallX = pushX * scale >> 16;
                                long smallY = pushY * scale >> 16;
                                if (smallX > -20L && smallX < 20L) {
                                    smallX = 0L;
                                }
                                if (smallY > -20L && smallY < 20L) {
                                    smallY = 0L;
                                }
                                particle.x -= smallX;
                                particle.y -= smallY;
                                other.x += smallX;
                                other.y += smallY;
                            } else {
                                particle.x -= pushX;
                                particle.y -= pushY;
                                other.x += pushX;
                                other.y += pushY;
                            }

                            // Only touching particles that are both linkable and the same colour
                            // become neighbours. Each particle keeps at most two distinct ones,
                            // and linkNeighbours turns two neighbours into a clear mark.
                            if (Particle.isLinkable(particle) && Particle.isLinkable(other) && color == other.color) {
                                if (particle.neighbourA == null) {
                                    particle.neighbourA = other;
                                } else if (particle.neighbourB == null && particle.neighbourA != other) {
                                    particle.neighbourB = other;
                                }

                                if (other.neighbourA == null) {
                                    other.neighbourA = particle;
                                } else if (other.neighbourB == null && other.neighbourA != particle) {
                                    other.neighbourB = particle;
                                }
                            }
                        }
                    }
                }
            }

            // A particle without springs that is moving up above y 3.0 is put back at 3.0 and
            // loses its vertical velocity. Effects, whose springCount is -1, also qualify.
            if (particle.y - particle.prevY < 0L && particle.y < 196608L && particle.springCount <= 0) {
                particle.y = 196608L;
                particle.prevY = particle.y;
            }
        }
    }

    /**
     * Rebuilds neighbour links in each pass and marks chains. Same-coloured particles joined by a
     * short spring count as neighbours, contacts from resolveCollisions add more, and a particle
     * with two neighbours gets clearTime 0. That mark then passes to its neighbours. Example:
     * three same-coloured particles in a row: the middle one has two neighbours, is marked, and
     * marks both ends.
     */
    private final void linkNeighbours() {
        this.cursorIndex = -1;
        Particle particle = this.firstParticle;
        while (particle != null) {
            ++this.cursorIndex;
            this.cursor = particle;
            particle.neighbourA = null;
            particle.neighbourB = null;
            // Particles held by springs keep their bodyId, and effects keep theirs because their
            // count is -1.
            if (particle.springCount == 0) {
                particle.bodyId = --this.nodeIdCounter;
            }
            particle = particle.next;
        }
        Spring spring = this.firstSpring;
        while (spring != null) {
            if (spring.particleA != null && spring.particleB != null) {
                Particle second = spring.particleB;
                Particle first = spring.particleA;
                // Spring-joined particles of the same colour count as neighbours only while the
                // spring length stays within spacing cells.
                if (second.color == first.color && spring.length <= this.spacing << 16) {
                    // Only neighbourA is set here, and a later spring for the same particle
                    // overwrites it.
                    second.neighbourA = first;
                    first.neighbourA = second;
                }
            }
            spring = spring.next;
        }

        // Contacts must be gathered after the spring links are reset and before marking, because
        // both fill the same neighbour fields.
        this.resolveCollisions();
        this.cursorIndex = -1;
        particle = this.firstParticle;
        while (particle != null) {
            ++this.cursorIndex;
            this.cursor = particle;
            // clearTime -1 means unmarked and 0 means marked and waiting for scheduleParticles.
            if (particle.neighbourA != null && particle.neighbourB != null && particle.clearTime == -1L) {
                particle.clearTime = 0L;
            }
            // a marked particle passes the mark on to its neighbours
            if (particle.clearTime != -1L && Particle.isLinkable(particle)) {
                // The mark spreads in list order during one pass, so a neighbour earlier in the
                // list takes the mark on but passes it on only in a later pass or tick.
                if (particle.neighbourA != null && particle.neighbourA.clearTime == -1L) {
                    particle.neighbourA.clearTime = 0L;
                }
                if (particle.neighbourB != null && particle.neighbourB.clearTime == -1L) {
                    particle.neighbourB.clearTime = 0L;
                }
            }
            particle = particle.next;
        }
    }

    /**
     * Keeps the active effect and all particles inside the board. The effect gets a facing
     * direction from which side it leaves at speed, and it bounces off walls. The effect is
     * removed from the list head once its phase is 7.
     */
    private final void clampBounds() {
        this.cursorIndex = -1;
        if (this.activeEffect != null) {
            long x = this.activeEffect.x;
            long y = this.activeEffect.y;
            ++this.cursorIndex;
            this.cursor = this.firstParticle;
            if (this.activeEffect.phase != 7) {
                long moveX = this.activeEffect.x - this.activeEffect.prevX;
                long moveY = this.activeEffect.y - this.activeEffect.prevY;
                // Facing only updates while the effect moves fast enough: more than 200 squared
                // units across or 500 down per step, after the >>16.
                if (moveX * moveX >> 16 > 200L || moveY * moveY >> 16 > 500L) {
                    // Diagonal corners give directions 3 and 1, top or bottom gives 2, and left or
                    // right gives 4. Resetting flashUntil starts a new flash window in
                    // updateParticles.
                    if (x < 0L && y < 0L || x > this.maxX && y > this.maxY) {
                        this.activeEffect.direction = 3;
                        this.activeEffect.flashUntil = 0L;
                    } else if (x > this.maxX && y < 0L || x < 0L && y > this.maxY) {
                        this.activeEffect.direction = 1;
                        this.activeEffect.flashUntil = 0L;
                    } else if (x >= 0L && x <= this.maxX) {
                        if (y < 0L || y > this.maxY) {
                            this.activeEffect.direction = 2;
                            this.activeEffect.flashUntil = 0L;
                        }
                    } else {
                        this.activeEffect.direction = 4;
                        this.activeEffect.flashUntil = 0L;
                    }
                }

                // bounce off the walls
                if (x < -100L) {
                    // Reflects the overshoot at half strength and moves prevX onto the wall, so
                    // the implied velocity now points back into the board.
                    this.activeEffect.x = this.activeEffect.prevX + -this.activeEffect.x / 2L;
                    this.activeEffect.prevX = 0L;
                } else if (x > this.maxX + 100L) {
                    this.activeEffect.x = this.activeEffect.prevX - (x - this.maxX) / 2L;
                    this.activeEffect.prevX = this.maxX;
                }

                if (y < -100L) {
                    this.activeEffect.y = this.activeEffect.prevY + -this.activeEffect.y / 2L;
                    this.activeEffect.prevY = 0L;
                } else if (y > this.maxY + 100L) {
                    this.activeEffect.y = this.activeEffect.prevY - (y - this.maxY) / 2L;
                    this.activeEffect.prevY = this.maxY;
                }
            } else {
                // removeHead drops the list head, which here is taken to be the active effect.
                this.removeHead();
            }
        }

        // Every particle, the effect included, is clamped to [0, maxX] and to maxY. The top floor
        // of 3.0 applies only once the newest spawn has fully entered.
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            long x = particle.x;
            long y = particle.y;
            if (x < 0L) {
                x = 0L;
            }
            if (y < 196608L && !this.spawnFree) {
                y = 196608L;
            }
            if (x > this.maxX) {
                x = this.maxX;
            }
            if (y > this.maxY) {
                y = this.maxY;
            }
            particle.x = x;
            particle.y = y;
        }
    }

    // polynomial approximation of the angle of (x, y), in fixed-point units
    private static final long computeAngle(long y, long x) {
        long absY = y;
        if (y < 0L) {
            absY = -y;
        }

        // Worked values: (y 0, x > 0) gives about 0, (y > 0, x 0) gives 200002, and (y 0, x < 0)
        // gives about 400002. A negative y negates the result.
        long bias = absY + 1L;
        long ratio;
        long base;
        if (x < 0L) {
            ratio = (x + bias << 16) / (bias - x);
            base = 300000L;
        } else {
            ratio = (x - bias << 16) / (x + bias);
            base = 100000L;
        }

        long angle = base + (((24998L * (ratio * ratio >> 16) >> 16) - 125000L) * ratio >> 16);
        if (y < 0L) {
            angle = -angle;
        }

        return angle;
    }

    /**
     * Gives each particle the average turn of its short springs compared with the rest pose.
     * updateParticles uses it to pick a rotation frame inside the colour's sprite row.
     */
    private final void updateRotations() {
        // With one frame per colour, rotation has no visible effect, so the work is skipped and
        // rotations keep their old values.
        if (this.framesPerColor == 1) {
            return;
        }

        this.cursorIndex = -1;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            particle.rotation = 0L;
            particle.rotationSamples = 0L;
        }

        // each short spring contributes its turn relative to the rest pose
        for (Spring spring = this.firstSpring; spring != null; spring = spring.next) {
            // Only springs no longer than spacing+1 cells count, and each one adds the same value
            // to both ends.
            if (spring.particleA != null && spring.particleB != null && spring.length >> 16 <= this.spacing + 1) {
                long turn = PhysicsBoard.computeAngle(spring.particleA.y - spring.particleB.y, spring.particleA.x - spring.particleB.x)
                        - PhysicsBoard.computeAngle(spring.particleA.restY - spring.particleB.restY, spring.particleA.restX - spring.particleB.restX);
                // A negative difference is wrapped up by one full turn in these units, which keeps
                // the sum non-negative.
                if (turn < 0L) {
                    turn += 1603000L;
                }
                long offset = turn + 7000L;
                spring.particleB.rotation += offset;
                spring.particleA.rotation += offset;
                spring.particleB.rotationSamples += 1L;
                spring.particleA.rotationSamples += 1L;
            }
        }

        this.cursorIndex = -1;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            ++this.cursorIndex;
            this.cursor = particle;
            // Particles without a qualifying spring keep rotation 0.
            if (particle.rotationSamples != 0L) {
                particle.rotation /= particle.rotationSamples;
            }
        }
    }

    /**
     * Puts a newly allocated particle, which does not come from the pool, at the head and points
     * the cursor at it. spawnPattern and generateBoard use it.
     */
    private final Particle addParticle(int x, int y, int color, int group) {
        Particle particle = new Particle(this, x, y, color, group, -1);
        particle.next = this.firstParticle;
        this.firstParticle = particle;
        if (particle.next != null) {
            particle.next.prev = particle;
        }

        ++this.particleCount;
        // The head is index 0, so the cursor stays valid after inserting at the front.
        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        return particle;
    }

    /**
     * Claims the first free pooled particle. It returns null when all 120 are in use, and
     * spawnParticle uses the result directly, so no more than 120 pooled particles may be in play
     * at once.
     */
    private final Particle takeParticle() {
        int i = 0;
        while (true) {
            if (i >= 120) {
                return null;
            }

            if (this.particleFree[i]) {
                this.particleFree[i] = false;
                return this.particlePool[i];
            }

            ++i;
        }
    }

    /**
     * Draws slot colours for the next shape so that slots 0, 1 and 2 all differ. Slot 3 differs
     * from them only when pattern is 2, the four-particle square, and otherwise equals slot 0.
     * This needs at least three colours, or four for pattern 2.
     */
    private final void shuffleSlots() {
        int color = this.nextRandom(this.symbolCount);
        this.slots[0] = color;
        this.slots[1] = color;
        this.slots[2] = color;
        this.slots[3] = color;
        // All four start equal, so each loop runs at least once and redraws until its slot differs
        // from the earlier ones.
        while (this.slots[1] == this.slots[0]) {
            this.slots[1] = this.nextRandom(this.symbolCount);
        }
        while (this.slots[2] == this.slots[1] || this.slots[2] == this.slots[0]) {
            this.slots[2] = this.nextRandom(this.symbolCount);
        }
        // pattern must already hold the next shape, which is why callers set it before calling
        // this method.
        if (this.pattern == 2) {
            while (this.slots[3] == this.slots[2] || this.slots[3] == this.slots[1] || this.slots[3] == this.slots[0]) {
                this.slots[3] = this.nextRandom(this.symbolCount);
            }
        }
    }

    /**
     * Claims the first free pooled spring, or returns null when all 120 are in use.
     * connectWithThird uses the result directly.
     */
    private final Spring takeSpring() {
        int i = 0;
        while (true) {
            if (i >= 120) {
                return null;
            }

            if (this.springFree[i]) {
                this.springFree[i] = false;
                return this.springPool[i];
            }

            ++i;
        }
    }

    /**
     * Pooled counterpart of addParticle. It takes a free slot, resets it to the cell and group
     * with a new running id, and puts it at the list head.
     */
    private final Particle spawnParticle(int x, int y, int group) {
        Particle particle = this.takeParticle();
        // releaseParticle finds a particle's slot by comparing poolId, so the running ids of
        // pooled objects must differ.
        particle.reset(x, y, group, this.particleCounter++);
        particle.next = this.firstParticle;
        this.firstParticle = particle;
        if (particle.next != null) {
            particle.next.prev = particle;
        }

        ++this.particleCount;
        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        return particle;
    }

    /**
     * Builds the effect for a spawn, inserts it at the list head and returns it, or returns null
     * if every kind is disabled. Effects are Particle subclasses whose interact pushes nearby
     * particles and may mark them, unlink them or cut springs.
     */
    private final Effect createEffect(int effectKind, int posX, int posY, int effectColor, int group) {
        Effect effect = null;
        // forcedKind 102 and 101 each choose one fixed kind (2 and 4), and in both cases the
        // enabledKinds flags are ignored.
        if (this.forcedKind == 102) {
            // Kind 2: every particle in reach is pushed away, with four times the recoil on the
            // effect. It is marked for clearing together with same-coloured particles within reach
            // of it.
            effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                private final PhysicsBoard board;

                {
                    this.board = PhysicsBoard.this;
                    this.baseFrame = 160;
                    this.recoil = 4;
                    this.kind = 2;
                }

                @Override
                public void interact(Particle head, Spring springs) {
                    long reach = PhysicsBoard.getSpacing(this.board) << 16;
                    long reachSq = reach * reach;
                    long reachUnit = reachSq >> 16;
                    // Starts after the head, which is where the effect itself sits.
                    for (Particle other = head.next; other != null; other = other.next) {
                        long dx = other.x - this.x;
                        long dy = other.y - this.y;
                        long distSq = dx * dx + dy * dy;
                        if (distSq <= reachSq) {
                            long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                            long pushX = dx * force >> 16;
                            long pushY = dy * force >> 16;
                            // The recoil multiplies the reaction on the effect alone, so it
                            // bounces back four times as hard as it pushes.
                            this.x -= this.recoil * pushX;
                            this.y -= this.recoil * pushY;
                            other.x += pushX;
                            other.y += pushY;
                            // For each particle hit, all particles are scanned again, so the cost
                            // grows with hits times list length.
                            for (Particle near = head.next; near != null; near = near.next) {
                                long nearX = near.x - other.x;
                                long nearY = near.y - other.y;
                                if (nearX * nearX + nearY * nearY <= reachSq && near.color == other.color) {
                                    near.clearTime = 0L;
                                }
                            }
                            other.clearTime = 0L;
                        }
                    }
                }
            };
        } else if (this.forcedKind == 101) {
            // Kind 4: uses the last particle in reach as the centre. Every particle within twice
            // reach of it is marked and pushed outward, then the effect removes itself from the
            // head.
            effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                private final PhysicsBoard board;

                {
                    this.board = PhysicsBoard.this;
                    this.baseFrame = 160;
                    this.kind = 4;
                }

                @Override
                public void interact(Particle head, Spring springs) {
                    long reach = PhysicsBoard.getSpacing(this.board) << 16;
                    long reachSq = reach * reach;
                    long reachUnit = reachSq >> 16;
                    Particle hit = null;
                    for (Particle other = head.next; other != null; other = other.next) {
                        long dx = other.x - this.x;
                        long dy = other.y - this.y;
                        if (dx * dx + dy * dy <= reachSq) {
                            hit = other;
                        }
                    }
                    if (hit != null) {
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - hit.x;
                            long dy = other.y - hit.y;
                            // reachSq*4 is the squared distance for two reaches.
                            if (dx * dx + dy * dy <= reachSq * 4L) {
                                other.clearTime = 0L;
                                PhysicsBoard.pushPoint(this.board, other.x, other.y, 1L);
                            }
                        }
                        // The effect is used up on its first hit.
                        PhysicsBoard.removeHeadParticle(this.board);
                    }
                }
            };
        }

        // Any other forcedKind, such as setMode's 1, 2, 4, 5 and 6, leaves the effect to the roll.
        if (effect != null) {
            effect.next = this.firstParticle;
            this.firstParticle = effect;
            if (effect.next != null) {
                effect.next.prev = effect;
            }

            ++this.particleCount;
            this.cursorIndex = 0;
            this.cursor = this.firstParticle;
            // Effects carry springCount -1, so linkNeighbours keeps their bodyId and they never
            // join a spring-held body.
            effect.springCount = -1;
            return effect;
        }

        // fallback becomes 1 when the rolled branch's enabledKinds flag is 0. The flags map as [4]
        // kind 7, [3] kinds 1 and 2, [2] kinds 3 and 5, [1] kind 4 and [0] kind 6.
        int fallback = 0;
        int roll = this.nextRandom(100);
        int divisor = 40;
        // roll is 0 to 99. Example with the restart weights: 0–25 takes this branch, 26–37 the
        // next, and anything above 87 takes the final else.
        if (roll <= this.weightA * 100 / divisor) {
            if (this.enabledKinds[4] == 0) {
                fallback = 1;
            } else {
                // Kind 7: pushes particles in reach with four times the recoil, turns to face the
                // push once it is moving, and links same-coloured touched particles as neighbours
                // so they can join a chain.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.baseFrame = 80;
                        this.recoil = 4;
                        this.kind = 7;
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= this.recoil * pushX;
                                this.y -= this.recoil * pushY;
                                other.x += pushX;
                                other.y += pushY;
                                // Drift is the effect's own step since its previous position,
                                // after this push.
                                long driftX = this.x - this.prevX;
                                long driftY = this.y - this.prevY;
                                // face the direction of the push once it moves noticeably
                                if (driftX * driftX >> 16 > 200L || driftY * driftY >> 16 > 200L) {
                                    if (pushX > 0L && pushY > 0L || pushX < 0L && pushY < 0L) {
                                        this.direction = 3;
                                        PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                    } else if (pushX > 0L && pushY < 0L || pushX < 0L && pushY > 0L) {
                                        this.direction = 1;
                                        PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                    } else if (pushX < 0L && pushY == 0L || pushX > 0L && pushY == 0L) {
                                        this.direction = 4;
                                        PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                    } else if (pushX == 0L && pushY > 0L || pushX == 0L && pushY < 0L) {
                                        this.direction = 2;
                                        PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                    }
                                }

                                // The touched particle's link points at head, which is the effect
                                // while it sits at the front.
                                if (this.color == other.color) {
                                    if (this.neighbourA == null) {
                                        this.neighbourA = other;
                                    } else if (this.neighbourB == null && this.neighbourA != other) {
                                        this.neighbourB = other;
                                    }

                                    if (other.neighbourA == null) {
                                        other.neighbourA = head;
                                    } else if (other.neighbourB == null && other.neighbourA != head) {
                                        other.neighbourB = head;
                                    }
                                }
                            }
                        }
                    }
                };
            }
        } else if (roll <= (this.weightA + this.weightB) * 100 / divisor) {
            // This branch and the next both fix effectColor, and a fallback keeps that changed
            // value.
            effectColor = 1;
            if (this.enabledKinds[3] == 0) {
                fallback = 1;
            } else {
                // Kind 1: pushes particles in reach, makes each one unlinkable so it can no longer
                // pass a chain mark on, and marks it for clearing.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.baseFrame = 160;
                        this.recoil = 4;
                        this.kind = 1;
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= this.recoil * pushX;
                                this.y -= this.recoil * pushY;
                                other.x += pushX;
                                other.y += pushY;
                                Particle.setLinkable(other, false);
                                other.clearTime = 0L;
                            }
                        }
                    }
                };
            }
        } else if (roll <= (this.weightA + this.weightB + this.weightC) * 100 / divisor) {
            effectColor = 0;
            if (this.enabledKinds[3] == 0) {
                fallback = 1;
            } else {
                // Kind 2 reached by the roll. It behaves like the forcedKind 102 version and
                // clears touched particles along with same-coloured particles near each one.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.baseFrame = 160;
                        this.recoil = 4;
                        this.kind = 2;
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= this.recoil * pushX;
                                this.y -= this.recoil * pushY;
                                other.x += pushX;
                                other.y += pushY;
                                for (Particle near = head.next; near != null; near = near.next) {
                                    long nearX = near.x - other.x;
                                    long nearY = near.y - other.y;
                                    if (nearX * nearX + nearY * nearY <= reachSq && near.color == other.color) {
                                        near.clearTime = 0L;
                                    }
                                }
                                other.clearTime = 0L;
                            }
                        }
                    }
                };
            }
        } else if (roll <= (this.weightA + this.weightB + this.weightC + this.weightD) * 100 / divisor) {
            if (this.enabledKinds[2] == 0) {
                fallback = 1;
            } else {
                // Kind 3: pushes and links same-coloured touched particles like kind 7, but
                // without facing, while its own colour cycles.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    int colorTimer;
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.colorTimer = 32;
                        this.baseFrame = 80;
                        this.recoil = 4;
                        this.kind = 3;
                    }

                    @Override
                    public void update() {
                        // The timer counts 32 down to 0, so the colour moves to the next of ten
                        // every 33 updates, and updates run only on ticks where applyPull ran.
                        if (this.colorTimer == 0) {
                            this.color = (this.color + 1) % 10;
                            this.colorTimer = 32;
                        } else {
                            this.colorTimer--;
                        }
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= this.recoil * pushX;
                                this.y -= this.recoil * pushY;
                                other.x += pushX;
                                other.y += pushY;
                                if (this.color == other.color) {
                                    if (this.neighbourA == null) {
                                        this.neighbourA = other;
                                    } else if (this.neighbourB == null && this.neighbourA != other) {
                                        this.neighbourB = other;
                                    }

                                    if (other.neighbourA == null) {
                                        other.neighbourA = head;
                                    } else if (other.neighbourB == null && other.neighbourA != head) {
                                        other.neighbourB = head;
                                    }
                                }
                            }
                        }
                    }
                };
            }
        } else if (roll <= (this.weightA + this.weightB + this.weightC + this.weightD + this.weightE) * 100 / divisor) {
            effectColor = 3;
            if (this.enabledKinds[1] == 0) {
                fallback = 1;
            } else {
                // Kind 4 reached by the roll, the same as the forcedKind 101 version: an area mark
                // around the last particle in reach, after which the effect removes itself.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.baseFrame = 160;
                        this.kind = 4;
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        Particle hit = null;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            if (dx * dx + dy * dy <= reachSq) {
                                hit = other;
                            }
                        }
                        if (hit != null) {
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - hit.x;
                                long dy = other.y - hit.y;
                                if (dx * dx + dy * dy <= reachSq * 4L) {
                                    other.clearTime = 0L;
                                    PhysicsBoard.pushPoint(this.board, other.x, other.y, 1L);
                                }
                            }
                            PhysicsBoard.removeHeadParticle(this.board);
                        }
                    }
                };
            }
        } else if (roll <= (this.weightA + this.weightB + this.weightC + this.weightD + this.weightE + this.weightF) * 100 / divisor) {
            effectColor = 0;
            if (this.enabledKinds[2] == 0) {
                fallback = 1;
            } else {
                // Kind 5: cycles colour every nine updates until it first touches a particle, then
                // keeps that particle's colour. It pushes with no recoil multiplier and links
                // same-coloured contacts.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    boolean waitingForColor;
                    int colorTimer;
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.waitingForColor = true;
                        this.colorTimer = 8;
                        this.baseFrame = 80;
                        this.kind = 5;
                    }

                    @Override
                    public void update() {
                        // Once a colour is taken, only the timer keeps counting down, and the
                        // colour stays fixed.
                        if (this.waitingForColor && this.colorTimer == 0) {
                            this.color = (this.color + 1) % 10;
                            this.colorTimer = 8;
                        } else {
                            this.colorTimer--;
                        }
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                // take the colour of the first particle touched
                                if (this.waitingForColor) {
                                    this.color = other.color;
                                    this.waitingForColor = false;
                                }

                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= pushX;
                                this.y -= pushY;
                                other.x += pushX;
                                other.y += pushY;
                                if (this.color == other.color) {
                                    if (this.neighbourA == null) {
                                        this.neighbourA = other;
                                    } else if (this.neighbourB == null && this.neighbourA != other) {
                                        this.neighbourB = other;
                                    }

                                    if (other.neighbourA == null) {
                                        other.neighbourA = head;
                                    } else if (other.neighbourB == null && other.neighbourA != head) {
                                        other.neighbourB = head;
                                    }
                                }
                            }
                        }
                    }
                };
            }
        } else {
            effectColor = 2;
            if (this.enabledKinds[0] == 0) {
                fallback = 1;
            } else {
                // Kind 6: pushes particles in reach and cuts every spring that holds a touched
                // particle, then pushes the area around each cut spring's B end.
                effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                    private final PhysicsBoard board;

                    {
                        this.board = PhysicsBoard.this;
                        this.baseFrame = 160;
                        this.recoil = 4;
                        this.kind = 6;
                    }

                    @Override
                    public void interact(Particle head, Spring springs) {
                        long reach = PhysicsBoard.getSpacing(this.board) << 16;
                        long reachSq = reach * reach;
                        long reachUnit = reachSq >> 16;
                        for (Particle other = head.next; other != null; other = other.next) {
                            long dx = other.x - this.x;
                            long dy = other.y - this.y;
                            long distSq = dx * dx + dy * dy;
                            if (distSq <= reachSq) {
                                long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                long pushX = dx * force >> 16;
                                long pushY = dy * force >> 16;
                                this.x -= this.recoil * pushX;
                                this.y -= this.recoil * pushY;
                                other.x += pushX;
                                other.y += pushY;
                                for (Spring spring = springs; spring != null; spring = spring.next) {
                                    if (spring.particleB == other || spring.particleA == other || spring.particleC == other) {
                                        // removeSpring leaves the removed spring's own next link
                                        // in place, so the loop can keep walking from it.
                                        this.board.removeSpring(spring);
                                        PhysicsBoard.pushPoint(this.board, spring.particleB.x, spring.particleB.y, 1L);
                                    }
                                }
                            }
                        }
                    }
                };
            }
        }

        if (fallback != 0) {
            // the rolled kind is disabled: use the first enabled one instead
            int kindIndex;
            // 40 % 5 is 0, so this checks enabledKinds[0] to [4] in order and stops at the first
            // enabled index. 0 gives kind 6, 1 kind 4, 2 kind 3, 3 kind 2 and 4 kind 7, and no
            // flag set leaves kindIndex at 5.
            for (kindIndex = 0; kindIndex < 5 && this.enabledKinds[(divisor + kindIndex) % 5] == 0; kindIndex++) {
            }

            switch (kindIndex) {
                case 0:
                    // Kind 6 fallback, the same spring-cutting behaviour as the rolled branch.
                    effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                        private final PhysicsBoard board;

                        {
                            this.board = PhysicsBoard.this;
                            this.baseFrame = 160;
                            this.recoil = 4;
                            this.kind = 6;
                        }

                        @Override
                        public void interact(Particle head, Spring springs) {
                            long reach = PhysicsBoard.getSpacing(this.board) << 16;
                            long reachSq = reach * reach;
                            long reachUnit = reachSq >> 16;
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - this.x;
                                long dy = other.y - this.y;
                                long distSq = dx * dx + dy * dy;
                                if (distSq <= reachSq) {
                                    long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                    long pushX = dx * force >> 16;
                                    long pushY = dy * force >> 16;
                                    this.x -= this.recoil * pushX;
                                    this.y -= this.recoil * pushY;
                                    other.x += pushX;
                                    other.y += pushY;
                                    for (Spring spring = springs; spring != null; spring = spring.next) {
                                        if (spring.particleB == other || spring.particleA == other || spring.particleC == other) {
                                            this.board.removeSpring(spring);
                                            PhysicsBoard.pushPoint(this.board, spring.particleB.x, spring.particleB.y, 1L);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                case 1:
                    // Kind 4 fallback: an area mark, then the effect removes itself.
                    effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                        private final PhysicsBoard board;

                        {
                            this.board = PhysicsBoard.this;
                            this.baseFrame = 160;
                            this.kind = 4;
                        }

                        @Override
                        public void interact(Particle head, Spring springs) {
                            long reach = PhysicsBoard.getSpacing(this.board) << 16;
                            long reachSq = reach * reach;
                            long reachUnit = reachSq >> 16;
                            Particle hit = null;
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - this.x;
                                long dy = other.y - this.y;
                                if (dx * dx + dy * dy <= reachSq) {
                                    hit = other;
                                }
                            }
                            if (hit != null) {
                                for (Particle other = head.next; other != null; other = other.next) {
                                    long dx = other.x - hit.x;
                                    long dy = other.y - hit.y;
                                    if (dx * dx + dy * dy <= reachSq * 4L) {
                                        other.clearTime = 0L;
                                        PhysicsBoard.pushPoint(this.board, other.x, other.y, 1L);
                                    }
                                }
                                PhysicsBoard.removeHeadParticle(this.board);
                            }
                        }
                    };
                    break;
                case 2:
                    // Kind 3 fallback, with the colour-cycling contact linker.
                    effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                        int colorTimer;
                        private final PhysicsBoard board;

                        {
                            this.board = PhysicsBoard.this;
                            this.colorTimer = 32;
                            this.baseFrame = 80;
                            this.recoil = 4;
                            this.kind = 3;
                        }

                        @Override
                        public void update() {
                            if (this.colorTimer == 0) {
                                this.color = (this.color + 1) % 10;
                                this.colorTimer = 32;
                            } else {
                                this.colorTimer--;
                            }
                        }

                        @Override
                        public void interact(Particle head, Spring springs) {
                            long reach = PhysicsBoard.getSpacing(this.board) << 16;
                            long reachSq = reach * reach;
                            long reachUnit = reachSq >> 16;
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - this.x;
                                long dy = other.y - this.y;
                                long distSq = dx * dx + dy * dy;
                                if (distSq <= reachSq) {
                                    long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                    long pushX = dx * force >> 16;
                                    long pushY = dy * force >> 16;
                                    this.x -= this.recoil * pushX;
                                    this.y -= this.recoil * pushY;
                                    other.x += pushX;
                                    other.y += pushY;
                                    if (this.color == other.color) {
                                        if (this.neighbourA == null) {
                                            this.neighbourA = other;
                                        } else if (this.neighbourB == null && this.neighbourA != other) {
                                            this.neighbourB = other;
                                        }

                                        if (other.neighbourA == null) {
                                            other.neighbourA = head;
                                        } else if (other.neighbourB == null && other.neighbourA != head) {
                                            other.neighbourB = head;
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                case 3:
                    // Kind 2 fallback, which marks touched particles and same-coloured particles
                    // near them.
                    effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                        private final PhysicsBoard board;

                        {
                            this.board = PhysicsBoard.this;
                            this.baseFrame = 160;
                            this.recoil = 4;
                            this.kind = 2;
                        }

                        @Override
                        public void interact(Particle head, Spring springs) {
                            long reach = PhysicsBoard.getSpacing(this.board) << 16;
                            long reachSq = reach * reach;
                            long reachUnit = reachSq >> 16;
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - this.x;
                                long dy = other.y - this.y;
                                long distSq = dx * dx + dy * dy;
                                if (distSq <= reachSq) {
                                    long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                    long pushX = dx * force >> 16;
                                    long pushY = dy * force >> 16;
                                    this.x -= this.recoil * pushX;
                                    this.y -= this.recoil * pushY;
                                    other.x += pushX;
                                    other.y += pushY;
                                    for (Particle near = head.next; near != null; near = near.next) {
                                        long nearX = near.x - other.x;
                                        long nearY = near.y - other.y;
                                        if (nearX * nearX + nearY * nearY <= reachSq && near.color == other.color) {
                                            near.clearTime = 0L;
                                        }
                                    }
                                    other.clearTime = 0L;
                                }
                            }
                        }
                    };
                    break;
                case 4:
                    // Kind 7 fallback, with the facing contact linker.
                    effect = new Effect(this, effectKind, posX, posY, effectColor, group) {
                        private final PhysicsBoard board;

                        {
                            this.board = PhysicsBoard.this;
                            this.baseFrame = 80;
                            this.recoil = 4;
                            this.kind = 7;
                        }

                        @Override
                        public void interact(Particle head, Spring springs) {
                            long reach = PhysicsBoard.getSpacing(this.board) << 16;
                            long reachSq = reach * reach;
                            long reachUnit = reachSq >> 16;
                            for (Particle other = head.next; other != null; other = other.next) {
                                long dx = other.x - this.x;
                                long dy = other.y - this.y;
                                long distSq = dx * dx + dy * dy;
                                if (distSq <= reachSq) {
                                    long force = reachSq / ((distSq >> 16) + reachUnit) - 32768L;
                                    long pushX = dx * force >> 16;
                                    long pushY = dy * force >> 16;
                                    this.x -= this.recoil * pushX;
                                    this.y -= this.recoil * pushY;
                                    other.x += pushX;
                                    other.y += pushY;
                                    long driftX = this.x - this.prevX;
                                    long driftY = this.y - this.prevY;
                                    // face the direction of the push once it moves noticeably
                                    if (driftX * driftX >> 16 > 200L || driftY * driftY >> 16 > 200L) {
                                        if (pushX > 0L && pushY > 0L || pushX < 0L && pushY < 0L) {
                                            this.direction = 3;
                                            PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                        } else if (pushX > 0L && pushY < 0L || pushX < 0L && pushY > 0L) {
                                            this.direction = 1;
                                            PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                        } else if (pushX < 0L && pushY == 0L || pushX > 0L && pushY == 0L) {
                                            this.direction = 4;
                                            PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                        } else if (pushX == 0L && pushY > 0L || pushX == 0L && pushY < 0L) {
                                            this.direction = 2;
                                            PhysicsBoard.getEffect(this.board).flashUntil = 0L;
                                        }
                                    }

                                    if (this.color == other.color) {
                                        if (this.neighbourA == null) {
                                            this.neighbourA = other;
                                        } else if (this.neighbourB == null && this.neighbourA != other) {
                                            this.neighbourB = other;
                                        }

                                        if (other.neighbourA == null) {
                                            other.neighbourA = head;
                                        } else if (other.neighbourB == null && other.neighbourA != head) {
                                            other.neighbourB = head;
                                        }
                                    }
                                }
                            }
                        }
                    };
                    break;
                // No kind enabled: null tells spawnRow to spawn a square instead.
                case 5:
                    return null;
                default:
                    return null;
            }
        }

        effect.next = this.firstParticle;
        this.firstParticle = effect;
        if (effect.next != null) {
            effect.next.prev = effect;
        }

        ++this.particleCount;
        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        effect.springCount = -1;
        return effect;
    }

    /**
     * Drops the list head, taken to be the active effect. It clears activeEffect, sets
     * pendingEvent, and points the cursor at the new head.
     */
    private final void removeHead() {
        Particle head = this.firstParticle;
        Particle next = head.next;
        --this.particleCount;
        // deadCount counts only particles that scheduleParticles gave a clear time.
        if (head.clearTime > 0L) {
            --this.deadCount;
        }
        this.firstParticle = next;
        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        // Callers reach this method only for the effect, so clearing activeEffect keeps the two in
        // step.
        this.activeEffect = null;
        this.pendingEvent = 1;
    }

    /**
     * Frees the pool slot whose entry has the same poolId. If none matches, nothing changes.
     */
    private final void releaseParticle(Particle particle) {
        for (int i = 0; i < 120; i++) {
            if (particle.poolId == this.particlePool[i].poolId) {
                this.particleFree[i] = true;
                return;
            }
        }
    }

    /**
     * Unlinks a particle, frees its pool slot, removes every spring attached to it, and updates
     * the counts. The particle's own next link stays, so callers walking the list can continue
     * from it.
     */
    private final void removeParticle(Particle particle) {
        Particle head = this.firstParticle;
        // The head moves on only when the head itself is removed, and it is stored after
        // unlinking.
        if (particle == head) {
            head = head.next;
        }

        if (particle.prev != null) {
            particle.prev.next = particle.next;
        }

        if (particle.next != null) {
            particle.next.prev = particle.prev;
        }

        this.releaseParticle(particle);
        this.firstParticle = head;
        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        // Springs that kept a reference to the removed particle would otherwise keep moving it.
        for (Spring spring = this.firstSpring; spring != null; spring = spring.next) {
            if (particle == spring.particleB || particle == spring.particleA || particle == spring.particleC) {
                this.removeSpring(spring);
            }
        }

        if (particle == this.activeEffect) {
            this.activeEffect = null;
        }

        --this.particleCount;
        // Only scheduled particles, with clearTime above 0, were counted in deadCount.
        if (particle.clearTime > 0L) {
            --this.deadCount;
        }
    }

    /**
     * Removes the particle at index through the cursor walk. It returns 0 without removing
     * anything when only one particle is left, and 1 in every other case, even when the index
     * could not be reached.
     */
    public final int removeAt(int index) {
        if (this.particleCount == 1) {
            return 0;
        }

        if (this.cursorIndex == index) {
            this.removeParticle(this.cursor);
        } else if (this.cursorIndex < index) {
            while (this.cursorIndex < index) {
                if (this.cursor.next == null) {
                    break;
                }

                this.cursor = this.cursor.next;
                ++this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                this.removeParticle(this.cursor);
            }
        } else if (this.cursorIndex > index) {
            while (this.cursorIndex > index) {
                if (this.cursor.prev == null) {
                    break;
                }

                this.cursor = this.cursor.prev;
                --this.cursorIndex;
            }

            if (this.cursorIndex == index) {
                this.removeParticle(this.cursor);
            }
        }

        return 1;
    }

    private final Spring addSpringPair(Particle first, Particle second) {
        return this.addSpringWithThird(first, second, null);
    }

    /**
     * Joins particles with a newly allocated spring, which does not come from the pool, and raises
     * springCount on each attached particle. removeSpring lowers the same set of counts.
     */
    private final Spring addSpringWithThird(Particle first, Particle second, Particle third) {
        Spring spring = new Spring(this, first, second, third, -1);
        spring.next = this.firstSpring;
        ++first.springCount;
        ++second.springCount;
        if (third != null) {
            ++third.springCount;
        }

        this.firstSpring = spring;
        if (spring.next != null) {
            spring.next.prev = spring;
        }

        return spring;
    }

    private final Spring connectPair(Particle first, Particle second) {
        return this.connectWithThird(first, second, null);
    }

    /**
     * Pooled counterpart of addSpringWithThird, used by spawnRow. The spring's running id comes
     * from springCounter.
     */
    private final Spring connectWithThird(Particle first, Particle second, Particle third) {
        Spring spring = this.takeSpring();
        spring.reset(first, second, third, this.springCounter++);
        spring.next = this.firstSpring;
        ++first.springCount;
        ++second.springCount;
        if (third != null) {
            ++third.springCount;
        }

        this.firstSpring = spring;
        if (spring.next != null) {
            spring.next.prev = spring;
        }

        return spring;
    }

    /**
     * Frees the spring pool slot whose entry has the same poolId.
     */
    private final void releaseSpring(Spring spring) {
        for (int i = 0; i < 120; i++) {
            if (spring.poolId == this.springPool[i].poolId) {
                this.springFree[i] = true;
                return;
            }
        }
    }

    /**
     * Unlinks a spring, lowers springCount on its particles and frees its pool slot. particleA and
     * particleB must be non-null.
     */
    public final void removeSpring(Spring spring) {
        Spring head = this.firstSpring;
        if (spring == head) {
            head = head.next;
        }

        if (spring.prev != null) {
            spring.prev.next = spring.next;
        }

        if (spring.next != null) {
            spring.next.prev = spring.prev;
        }

        --spring.particleB.springCount;
        --spring.particleA.springCount;
        if (spring.particleC != null) {
            --spring.particleC.springCount;
        }

        this.releaseSpring(spring);
        this.firstSpring = head;
    }

    /**
     * Maps fixed-point board coordinates to pixel centres, rounding by adding half a unit before
     * the shift. Example: cellSize 16 and x 2.0 (131072) give originX + 8 + 32.
     */
    private final void placeParticle(int originX, int originY, Particle particle) {
        int half = 32768;
        particle.screenX = originX + this.cellSize / 2 + (int) (particle.x * this.cellSize + half >> 16);
        // y is shifted up by the three hidden rows, so y 3.0 lands on the first visible row.
        particle.screenY = originY + this.cellSize / 2 + (int) ((particle.y - 196608L) * this.cellSize + half >> 16);
    }

    /**
     * Gives every marked particle (clearTime 0) a clear start at least two ticks from now,
     * stepping 5 ticks later until canSchedule allows it, and a clearTime 15 ticks after that
     * start. It returns how many were scheduled.
     */
    private final int scheduleParticles(long now, int delay) {
        int result = 0;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            if (particle.clearTime == 0L) {
                long start;
                // Example: now 100 tries 102, and if five clears already overlap it tries 107,
                // then 112, and so on. Particles scheduled earlier in this pass already count.
                for (start = now + 2L; !this.canSchedule(start); start += 5L) {
                }

                Particle.setClearStart(particle, start);
                particle.clearTime = start + 15L;
                ++this.deadCount;
                ++result;
            }
        }

        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        return result;
    }

    /**
     * True when at most four scheduled particles are clearing across time, so at most five clears
     * overlap.
     */
    private final boolean canSchedule(long time) {
        int busy = 0;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            // Unscheduled marks have clearTime 0 and never count here.
            if (particle.clearTime > time && Particle.getClearStart(particle) < time) {
                ++busy;
            }
        }

        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        return busy <= 4;
    }

    /**
     * Removes each particle whose clearTime equals now exactly and pushes its surroundings away
     * from where it was. It returns the number removed.
     */
    private final int activateParticles(long now, int delay) {
        int removed = 0;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            // The match is exact, which works because simTime rises by one on each tick that runs
            // physics.
            if (particle.clearTime != -1L && particle.clearTime == now) {
                ++removed;
                long x = particle.x;
                long y = particle.y;
                // removeParticle keeps the removed particle's next link, so the loop goes on from
                // it.
                this.removeParticle(particle);
                this.pushAway(x, y, 1L);
            }
        }

        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
        return removed;
    }

    /**
     * Pushes every particle below y 3.0 away from a point, weaker with distance. Example: a
     * particle one cell to the right gets falloff 50*65536/131072 = 25 and pushX 65536*25>>10 =
     * 1600.
     */
    private final void pushAway(long centreX, long centreY, long strength) {
        long unit = 65536L;
        for (Particle particle = this.firstParticle; particle != null; particle = particle.next) {
            long dx = particle.x - centreX;
            long dy = particle.y - centreY;
            long falloff = 50L * unit / ((dx * dx + dy * dy >> 16) + 65536L);
            long pushX = strength * dx * falloff >> 10;
            long pushY = strength * dy * falloff >> 10;
            // A push that would lift a particle above y 3.0 is cut at the floor, and the sideways
            // part is scaled by the same fraction. pushY is negative here, so the divide is
            // non-zero.
            if (particle.y > 196608L && particle.y + pushY < 196608L) {
                // stop at the floor, scaling the sideways push to match
                long limitY = 196608L - particle.y;
                long limitX = pushX * limitY / pushY;
                particle.x += limitX;
                particle.y += limitY;
            } else if (particle.y > 196608L) {
                particle.x += pushX;
                particle.y += pushY;
            }
        }

        this.cursorIndex = 0;
        this.cursor = this.firstParticle;
    }

    /**
     * Spawns a shape from newly allocated particles and springs with the given colours, unlike
     * spawnRow, which uses the pools and the slots. Shapes: 0 is an L of three, 1 a vertical line
     * of three, 2 a square of four, 4 a single particle and 5 an effect. 3 adds nothing.
     */
    public final void spawnPattern(int shape, int col, int row, int group, int[] colors) {
        int spacing = this.spacing;
        // row is moved up by two cells.
        row -= 2;
        int chosen = shape;
        int color0 = colors[0];
        int color1 = colors[1];
        int color2 = colors[2];
        int color3 = colors[3];
        // Shape 5 becomes an effect only while one is already active, and otherwise becomes a
        // random shape from 0 to 3.
        if (shape == 5) {
            if (this.activeEffect != null) {
                chosen = 5;
            } else {
                chosen = this.nextRandom(4);
            }
        }

        if (chosen != 5) {
            this.stepDuration = PhysicsBoard.baseSpeed;
        } else {
            this.stepDuration = 50;
        }

        if (chosen == 5) {
            this.skipRandom = true;
        } else {
            this.skipRandom = false;
        }

        this.spawnFree = true;
        switch (chosen) {
            case 0: {
                Particle first = this.addParticle(col, row, color0, group);
                Particle second = this.addParticle(col, row + spacing, color1, group);
                Particle third = this.addParticle(col + spacing, row + spacing, color2, group);
                this.addSpringPair(first, second);
                this.addSpringPair(second, third);
                // The third spring joins the ends of the L and also counts the corner particle as
                // its third member.
                this.addSpringWithThird(third, first, second);
                return;
            }
            case 1: {
                Particle first = this.addParticle(col, row - spacing, color0, group);
                Particle second = this.addParticle(col, row, color1, group);
                Particle third = this.addParticle(col, row + spacing, color2, group);
                this.addSpringPair(first, second);
                this.addSpringWithThird(third, first, second);
                this.addSpringPair(second, third);
                return;
            }
            case 2: {
                Particle topLeft = this.addParticle(col, row, color0, group);
                Particle topRight = this.addParticle(col + spacing, row, color1, group);
                Particle bottomLeft = this.addParticle(col, row + spacing, color2, group);
                Particle bottomRight = this.addParticle(col + spacing, row + spacing, color3, group);
                // The four cross springs each use a third corner, and the four edge springs join
                // only their two ends.
                this.addSpringWithThird(topRight, bottomLeft, topLeft);
                this.addSpringWithThird(topRight, bottomLeft, bottomRight);
                this.addSpringWithThird(topLeft, bottomRight, bottomLeft);
                this.addSpringWithThird(topLeft, bottomRight, topRight);
                this.addSpringPair(topLeft, topRight);
                this.addSpringPair(bottomRight, bottomLeft);
                this.addSpringPair(topRight, bottomRight);
                this.addSpringPair(bottomLeft, topLeft);
                break;
            }
            case 4: {
                this.addParticle(col, row, color0, group);
                return;
            }
            // Inserted through createEffect with effect kind 4, so its fixed or rolled kind
            // decides what it does.
            case 5: {
                this.activeEffect = this.createEffect(4, col, row, color0, group);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Spawns the next piece from the pools at the given cell for a group id. It may first remove
     * the active effect, and it may swap a basic shape for an effect on the pressure roll. In demo
     * mode it does nothing.
     */
    private final void spawnRow(int shape, int col, int row, int group) {
        if (this.demoMode) {
            return;
        }

        int spacing = this.spacing;
        row -= 2;
        // Scheduled particles still in the list do not count as live.
        int live = this.getParticleCount() - this.deadCount;
        // When an effect shape is requested while one is active and at least three particles are
        // live, the old effect is removed.
        if (shape > 2 && this.activeEffect != null && live >= 3) {
            this.skipRandom = true;
            this.removeHead();
        } else {
            this.skipRandom = false;
        }

        // Example with maxPressure 96: shapes 0 to 2 and 3 use baseSpeed, while 101 and 102 use
        // the 50-tick step.
        if (shape <= this.maxPressure) {
            this.stepDuration = PhysicsBoard.baseSpeed;
        } else {
            this.stepDuration = 50;
        }

        // Unless forceSpawn is set, a basic shape becomes an effect when the roll of 0 to 99
        // exceeds maxPressure, which is 3 rolls in 100 for 96, and at least three particles are
        // live.
        if (shape < 3 && this.nextRandom(100) > this.maxPressure && live >= 3 && !this.forceSpawn) {
            this.skipRandom = true;
            shape = 3;
            if (this.activeEffect != null) {
                this.removeHead();
            }
        } else {
            this.skipRandom = false;
        }

        // Any effect still active is removed before the new piece, so the new entries sit in front
        // of no effect.
        if (this.activeEffect != null) {
            this.removeHead();
        }

        this.spawnFree = true;
        switch (shape) {
            case 0: {
                Particle first = this.spawnParticle(col, row, group);
                Particle second = this.spawnParticle(col, row + spacing, group);
                Particle third = this.spawnParticle(col + spacing, row + spacing, group);
                // Pooled particles get their colours from slots after reset.
                first.setColor(this.slots[0]);
                second.setColor(this.slots[1]);
                third.setColor(this.slots[2]);
                this.connectPair(first, second);
                this.connectPair(second, third);
                this.connectWithThird(third, first, second);
                this.forceSpawn = false;
                this.lastPattern = 1;
                return;
            }
            case 1: {
                Particle first = this.spawnParticle(col, row - spacing, group);
                Particle second = this.spawnParticle(col, row, group);
                Particle third = this.spawnParticle(col, row + spacing, group);
                first.setColor(this.slots[0]);
                second.setColor(this.slots[1]);
                third.setColor(this.slots[2]);
                this.connectPair(first, second);
                this.connectWithThird(third, first, second);
                this.connectPair(second, third);
                this.forceSpawn = false;
                this.lastPattern = 2;
                return;
            }
            case 2: {
                Particle topLeft = this.spawnParticle(col, row, group);
                Particle topRight = this.spawnParticle(col + spacing, row, group);
                Particle bottomLeft = this.spawnParticle(col, row + spacing, group);
                Particle bottomRight = this.spawnParticle(col + spacing, row + spacing, group);
                // If the left column and the bottom right would all share one colour, the bottom
                // left takes the top right's colour instead.
                if (this.slots[0] == this.slots[2] && this.slots[2] == this.slots[3]) {
                    this.slots[2] = this.slots[1];
                }

                topLeft.setColor(this.slots[0]);
                topRight.setColor(this.slots[1]);
                bottomLeft.setColor(this.slots[2]);
                bottomRight.setColor(this.slots[3]);
                this.connectWithThird(topRight, bottomLeft, topLeft);
                this.connectWithThird(topRight, bottomLeft, bottomRight);
                this.connectWithThird(topLeft, bottomRight, bottomLeft);
                this.connectWithThird(topLeft, bottomRight, topRight);
                this.connectPair(topLeft, topRight);
                this.connectPair(bottomRight, bottomLeft);
                this.connectPair(topRight, bottomRight);
                this.connectPair(bottomLeft, topLeft);
                this.forceSpawn = false;
                this.lastPattern = 3;
                return;
            }
            case 101:
            case 102: {
                // Shapes 101 and 102 become effects with the queued effect colour.
                this.activeEffect = this.createEffect(shape, col, row, this.nextEffectColor, group);
                if (this.activeEffect == null) {
                    this.forceSpawn = true;
                    // No kind is enabled, so a square is spawned instead. Adding 2 to row cancels
                    // the earlier row -= 2, and forceSpawn stops the retry from rolling an effect
                    // again.
                    this.spawnRow(2, col, row + 2, group);
                    break;
                }

                this.forceSpawn = true;
                this.lastPattern = 5;
                return;
            }
            // Shape 3 and any other number also become effects, the same as 101 and 102.
            default: {
                this.activeEffect = this.createEffect(shape, col, row, this.nextEffectColor, group);
                if (this.activeEffect == null) {
                    this.forceSpawn = true;
                    this.spawnRow(2, col, row + 2, group);
                    break;
                }

                this.forceSpawn = true;
                this.lastPattern = 5;
                break;
            }
        }
    }

    /**
     * Draws one int, negates it if it is negative, and returns it modulo range. A range of 0
     * throws ArithmeticException.
     */
    private int nextRandom(int range) {
        int value = this.random.nextInt();
        if (value < 0) {
            value = -value;
        }

        return value % range;
    }

    /**
     * Fills out with four colours from 0 to range-1 so that no colour appears in three of the four
     * places. Pairs are allowed. range must be at least 2, or the loops never end.
     */
    private final void pickDistinct(int range, int[] out) {
        int first = this.nextRandom(range);
        int second = this.nextRandom(range);
        int third;
        // third is redrawn only when first and second are equal and it matches them.
        do {
            third = this.nextRandom(range);
        } while ((third == second || third == first) && first == second);

        int fourth;
        // fourth is redrawn while it would complete a triple with any equal pair among the first
        // three.
        do {
            fourth = this.nextRandom(range);
        } while (fourth == third && third == first || fourth == second && second == first || fourth == second && fourth == third);

        out[0] = first;
        out[1] = second;
        out[2] = third;
        out[3] = fourth;
    }

    /**
     * Spawns the queued pattern at the start cell, then queues a random shape from 0 to 3 with new
     * slots and effect colour. Shape 3 goes down the effect path.
     */
    private final void advanceSpawn() {
        this.spawnRow(this.pattern, this.startX, this.startY, this.spawnCount++);
        // After an effect spawn the old pattern and colours stay queued.
        if (!this.skipRandom) {
            this.pattern = this.nextRandom(4);
            this.shuffleSlots();
            this.nextEffectColor = this.nextRandom(this.symbolCount);
        }

        // A null cursor means the list is empty after the spawn, which spawnRow's early return in
        // demo mode can leave. The next piece is then a square.
        if (this.cursor == null) {
            this.pattern = 2;
        }
    }

    /**
     * Draws a new effect colour before spawning, in case the shape becomes an effect.
     */
    private final void spawnAt(int shape, int col, int row) {
        this.nextEffectColor = this.nextRandom(this.symbolCount);
        this.spawnRow(shape, col, row, this.spawnCount++);
    }

    /**
     * Public spawn of a random shape from 0 to 4 with four colours from pickDistinct, through
     * spawnPattern. Shape 3 adds nothing.
     */
    public void spawnRandom(int col, int row) {
        int[] colors = new int[4];
        this.pickDistinct(this.symbolCount, colors);
        this.spawnPattern(this.nextRandom(5), col, row, this.spawnCount++, colors);
    }

    /**
     * Takes one spawn step when a refresh is pending or stepDuration simTime ticks have passed
     * since the last step. Example: stepDuration 70 and prevSimTime 100 give the next step at
     * simTime 170. It holds the instance lock.
     */
    private synchronized void stepFrame() {
        // With bit 0x10 of initialMask set, simTime is held at the last step time and no spawning
        // happens.
        if ((this.initialMask & 0x10) != 0)
            this.simTime = this.prevSimTime;
        if (this.needsRefresh || this.simTime - this.stepDuration >= this.prevSimTime) {
            if ((this.initialMask & 0x10) == 0) {
                generateBoard();
                // Extra mode adds pieces at random columns on steps whose spawnCount is a multiple
                // of 5, 4 or 3, before the regular spawn.
                if (this.extraMode) {
                    if (this.spawnCount % 5 == 0)
                        spawnAt(0, nextRandom(this.boardWidth), 0);
                    if (this.spawnCount % 4 == 0)
                        spawnAt(1, nextRandom(this.boardWidth), 0);
                    if (this.spawnCount % 3 == 0)
                        spawnAt(2, nextRandom(this.boardWidth), 3);
                }
                // Runs after generateBoard, so a regenerated board is in place before the first
                // piece.
                advanceSpawn();
                this.regenerate = false;
            }
            this.prevSimTime = this.simTime;
        }
        this.needsRefresh = false;
    }

    /**
     * Decodes the raw key into one-tick flags. Codes 1, 4 and 7 give dirX -1, codes 3, 6 and 9
     * give dirX 1, codes 1, 2 and 3 give dirY -1, and codes 7, 8 and 9 give dirY 1. Code 42 sets
     * buttonB, 5 or -5 sets buttonA and requests a turn, and 35 sets buttonC.
     */
    private final void updateInput() {
        this.eventFlag = false;
        // key repeat: first repeat after repeatDelay ticks, then every repeatStep ticks
        if (this.input == 0 && this.buttonA == 0 && this.buttonB == 0 && this.buttonC == 0) {
            this.repeatWait = 0L;
            this.lastEventTime = this.elapsedTicks;
        } else if (this.elapsedTicks >= this.lastEventTime + this.repeatWait) {
            this.eventFlag = true;
            this.lastEventTime = this.elapsedTicks;
            if (this.repeatWait == 0L) {
                this.repeatWait = this.repeatDelay;
            } else {
                this.repeatWait = this.repeatStep;
            }
        }
        // All flags are rebuilt from scratch each tick, so a key counts only on the tick it is
        // reported.
        this.buttonC = 0;
        this.buttonB = 0;
        this.buttonA = 0;
        this.dirY = 0;
        this.dirX = 0;
        if (this.input == 42) {
            this.buttonB = 1;
            this.buttonA = 0;
        }
        if (this.input == 5 ||
                this.input == -5) {
            this.buttonA = 1;
            // turnPending outlives this tick's flags until runPhysics uses it.
            this.turnPending = true;
        }
        if (this.input == 35)
            this.buttonC = 1;
        if (this.input == 1 ||
                this.input == 4 ||
                this.input == 7)
            this.dirX = -1;
        if (this.input == 3 ||
                this.input == 6 ||
                this.input == 9)
            this.dirX = 1;
        if (this.input == 1 ||
                this.input == 2 ||
                this.input == 3)
            this.dirY = -1;
        if (this.input == 7 ||
                this.input == 8 ||
                this.input == 9)
            this.dirY = 1;
    }

    /**
     * Runs one simulation tick in state 2: spawn timing, steering, three relaxation passes, then
     * clear scheduling, removal and chain scoring.
     */
    private final void runPhysics(int key) {
        if (!this.demoMode) {
            this.stepFrame();
        }

        // Steers the group with the highest id, the last piece spawned.
        this.applyPull(this.spawnCount - 1, this.dirX, this.turnPending, this.dirY);
        this.turnPending = false;
        // Each pass integrates, applies springs, rebuilds contacts and marks, clamps, then updates
        // rotations. Three passes firm up contacts and let marks spread further along chains.
        for (int i = 0; i < 3; i++) {
            this.applyVelocity();
            this.relaxSprings();
            this.linkNeighbours();
            this.clampBounds();
            this.updateRotations();
        }

        // Marks from this tick become timed clears, and particles whose clear time has come are
        // removed. The removals add to scoreAccum and the newly scheduled particles to the chain
        // total.
        int scheduled = this.scheduleParticles(this.simTime, 30);
        this.scoreAccum += this.activateParticles(this.simTime, 5);
        this.accumulatedScore += scheduled;
        // Normally adds 1, because simTime rises by one per running tick.
        this.stallCounter = (int) (this.stallCounter + (this.simTime - this.lastSimTime));
        this.clampBounds();
        this.updateRotations();
        // Any new clear keeps the chain alive.
        if (scheduled != 0) {
            this.stallCounter = 0;
        }

        // After more than 30 quiet ticks, a non-zero chain total becomes lastScore, due to count
        // as shown at elapsedTicks + lockDelay.
        if (this.stallCounter > 30) {
            if (this.accumulatedScore != 0) {
                this.lastScore = this.accumulatedScore;
                this.scoreTime = this.elapsedTicks + this.lockDelay;
            }

            this.accumulatedScore = 0;
        }

        this.lastSimTime = this.simTime;
        // The request has already served state 7, so it is dropped here.
        if (this.pauseRequested) {
            this.pauseRequested = false;
        }
    }

    /**
     * Advances the state machine and then keeps simTime running only while state is 2. Time spent
     * in any other state is added to pausedTotal, so simTime continues where it stopped.
     */
    private final void updateState() {
        int previous = this.state;
        switch (this.state) {
            // The initial state moves to waiting for a start request.
            case -1:
                this.state = 7;
                break;
            case 0:
            case 9:
                break;
            case 2:
                // A level ends once a chain's score has been shown.
                if (this.hasBonus && this.lastScore != 0 && this.scoreTime <= this.elapsedTicks) {
                    ++this.level;
                    // Clears ahead of this check move level on once: startLevel then sets
                    // lastScore to 0. A restart to level 1 happens only when stepLimit is -1 and
                    // nothing has been removed.
                    if (this.stepLimit == -1 && this.scoreAccum == 0) {
                        this.restart(1, 0, 0);
                    }
                }

                // A new level is set up on this tick in place of a physics step.
                if (this.lastLevel != this.level) {
                    this.startLevel(this.level);
                    this.lastLevel = this.level;
                } else {
                    this.runPhysics(this.input);
                }

                // Sets state to 2, which the board is already in, so this has no visible result
                // here.
                if (this.eventFlag && this.buttonC != 0) {
                    this.state = 2;
                }
                break;
            // Waits for setPaused(true) before running.
            case 7:
                if (this.pauseRequested) {
                    this.state = 2;
                }
                break;
            // Starts over at level 1 with scoreAccum zeroed when a repeat-timed input carries
            // buttonA or buttonC.
            case 8:
                if (this.eventFlag && (this.buttonA != 0 || this.buttonC != 0)) {
                    this.clearBoard();
                    this.scoreAccum = 0;
                    this.startLevel(1);
                    this.state = 2;
                }
                break;
            // Any other state sets pausedTotal to elapsedTicks and switches to running.
            default:
                this.pausedTotal = this.elapsedTicks;
                this.state = 2;
                break;
        }

        if (this.state != previous) {
            this.firstFrame = true;
        }

        // simulation time only advances while running
        boolean paused = this.state != 2;
        // Example: running through tick 100, held from tick 101, resumed at tick 151. pausedTotal
        // grows by 151-101 = 50, so simTime becomes 101 and continues from 100.
        if (paused != this.wasPaused) {
            if (paused) {
                this.pauseStart = this.elapsedTicks;
            } else {
                this.pausedTotal += this.elapsedTicks - this.pauseStart;
            }
        }

        if (!paused) {
            this.simTime = this.elapsedTicks - this.pausedTotal;
        }

        this.wasPaused = paused;
    }

    /**
     * Integer square root rounded down, by Newton steps rounded up from a starting guess chosen by
     * magnitude. Examples: 10 goes through guesses 4 and 3 and returns 3, and 12 stops at 4, which
     * the final check lowers to 3.
     */
    private static long isqrt(long value) {
        long best = value;
        if (value <= 0L) {
            return 0L;
        }

        long guess;
        // Starting guesses: 16383 from 2^24 up, 1023 from 2^16 up, 63 from 2^8 up, then the value
        // itself up to 4, and 7 otherwise.
        if ((value & ~0xffffL) != 0L) {
            if ((value & ~0xffffffL) != 0L) {
                guess = 16383L;
            } else {
                guess = 1023L;
            }
        } else if ((value & 0xff00L) != 0L) {
            guess = 63L;
        } else {
            guess = value <= 4L ? value : 7L;
        }

        // Newton iteration, rounding each step up
        while (value != 0L) {
            long sum = value / guess + guess;
            guess = (sum >> 1) + (sum & 1L);
            // The loop runs while the rounded-up guess keeps falling, and best holds the smallest
            // guess so far.
            if (best > guess) {
                best = guess;
                continue;
            }

            // Rounding up can stop at b when value equals b*(b-1), as with 12 and 4, so best drops
            // by one.
            if (value / best == best - 1L && value % best == 0L) {
                best -= 1L;
            }

            return best;
        }

        return 0L;
    }

    /**
     * Requests a prefilled board of depth rows. It takes effect only when generateBoard next runs,
     * which is once per level.
     */
    public void setRegenerate(boolean b, int depth) {
        this.regenerate = b;
        this.spawnDepth = depth;
    }

    /**
     * Spawns count pieces side by side from column 2 through spawnRow, with new slot colours
     * between them. mode is the shape, and 0 becomes 100, which takes the effect path.
     */
    public void spawnMany(int count, int speedDelta, int mode) {
        int offset = 0;
        if (mode == 0) {
            mode = 100;
        }
        // The shared speed is lowered only while it is above 30.
        if (baseSpeed > 30) {
            baseSpeed -= speedDelta;
        }
        this.dirX = 0;
        this.dirY = 0;
        // Mode 2 places squares two cells up and down in turn, because offset changes sign after
        // each piece.
        if (mode == 2) {
            offset = 2;
        }
        for (int i = 0; i < count; i++) {
            spawnRow(mode, i + 2, this.startY + offset, this.spawnCount++);
            offset *= -1;
            shuffleSlots();
        }
        this.lastSpawn = -1;
    }

    /**
     * Spawns a chosen piece at the start cell, then queues the next shape. Demo mode is turned off
     * for the spawn so spawnRow runs, and restored afterwards.
     */
    public void setMode(int mode, int shape) {
        boolean wasDemo = this.demoMode;
        this.demoMode = false;
        switch (mode) {
            // Modes 1 to 3 spawn shapes 0 to 2 with forceSpawn set, so the pressure roll cannot
            // turn them into effects.
            case 1: {
                this.forceSpawn = true;
                spawnRow(0, this.startX, this.startY, this.spawnCount++);
                shuffleSlots();
                break;
            }

            case 2: {
                this.forceSpawn = true;
                spawnRow(1, this.startX, this.startY, this.spawnCount++);
                shuffleSlots();
                break;
            }

            // pattern is set to 2 first so that shuffleSlots afterwards draws four distinct
            // colours.
            case 3: {
                this.forceSpawn = true;
                this.pattern = 2;
                spawnRow(2, this.startX, this.startY, this.spawnCount++);
                shuffleSlots();
                break;
            }

            // Modes 4 to 8 set a forcedKind and spawn shape 101, which goes through createEffect.
            case 4: {
                this.forceSpawn = false;
                this.forcedKind = 6;
                spawnRow(101, this.startX, this.startY, this.spawnCount++);
                break;
            }

            case 5: {
                this.forceSpawn = false;
                this.forcedKind = 4;
                spawnRow(101, this.startX, this.startY, this.spawnCount++);
                break;
            }

            case 6: {
                this.forceSpawn = false;
                this.forcedKind = 1;
                spawnRow(101, this.startX, this.startY, this.spawnCount++);
                break;
            }

            case 7: {
                this.forceSpawn = false;
                this.forcedKind = 5;
                spawnRow(101, this.startX, this.startY, this.spawnCount++);
                break;
            }

            case 8: {
                this.forceSpawn = false;
                this.forcedKind = 2;
                spawnRow(101, this.startX, this.startY, this.spawnCount++);
                break;
            }

            // Mode 9 spawns four squares staggered up and down.
            case 9: {
                this.forceSpawn = false;
                spawnMany(4, 0, 2);
                break;
            }

            default: {
                shuffleSlots();
                break;
            }
        }

        // shape 1 to 3 queues shapes 0 to 2, and any other value queues 101, an effect.
        switch (shape) {
            case 1: {
                this.pattern = 0;
                break;
            }

            case 2: {
                this.pattern = 1;
                break;
            }

            case 3: {
                this.pattern = 2;
                break;
            }

            default: {
                this.pattern = 101;
            }
        }

        this.demoMode = wasDemo;
    }

    /**
     * With bonus enabled, a shown chain score advances the level, and level 6 and above reports
     * event code 4.
     */
    public void setBonusEnabled(boolean b) {
        this.hasBonus = b;
    }

    /**
     * Number of colours drawn from. shuffleSlots needs at least 3 and pickDistinct at least 2.
     */
    public void setSymbolCount(int n) {
        this.symbolCount = n;
        this.dirty = true;
    }

    /**
     * true saves the current state and holds in state 9, and false restores it. A second true
     * before a false saves 9, so the next false leaves the board in 9.
     */
    public void setPausedState(boolean b) {
        if (b) {
            this.savedState = this.state;
            this.state = 9;
        } else {
            this.state = this.savedState;
        }
    }

    /**
     * Kind of the active effect, or -1 when none is active.
     */
    public int getEffectKind() {
        return this.activeEffect == null ? -1 : this.activeEffect.kind;
    }

    /**
     * A non-zero turn makes the next physics tick turn the newest group.
     */
    public void setPlayer(int turn, int owner, int player) {
        this.playerId = player;
        this.turnPending = turn != 0;
        this.pendingFlag = 1;
        this.ownerId = owner;
    }

    public void setStart(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    /**
     * Lowers the shared baseSpeed only while it is above 20. The new value applies from the next
     * ordinary spawn.
     */
    public void decreaseSpeed(int delta) {
        if (baseSpeed > 20) {
            baseSpeed -= delta;
        }
    }

    /**
     * Returns 1 once for each pending removeHead, then 0 until the next one.
     */
    public int consumePendingEvent() {
        if (this.pendingEvent == 0) {
            return 0;
        }
        this.pendingEvent = 0;
        return 1;
    }

    public int getLastPattern() {
        return this.lastPattern;
    }

    /**
     * Clears all five effect flags, then enables the preset's set. Presets outside 1 to 9 leave
     * none enabled, so every effect spawn falls back to a square.
     */
    public void setEnabledKinds(int preset) {
        int i = 0;
        while (i < 5) {
            this.enabledKinds[i] = 0;
            ++i;
        }

        switch (preset) {
            case 1: {
                this.enabledKinds[0] = 1;
                break;
            }

            case 2: {
                this.enabledKinds[4] = 1;
                this.enabledKinds[1] = 1;
                break;
            }

            case 3: {
                this.enabledKinds[1] = 1;
                this.enabledKinds[0] = 1;
                this.enabledKinds[4] = 1;
                break;
            }

            case 4: {
                this.enabledKinds[1] = 1;
                this.enabledKinds[0] = 1;
                this.enabledKinds[2] = 1;
                break;
            }

            case 5: {
                this.enabledKinds[1] = 1;
                break;
            }

            case 6: {
                this.enabledKinds[0] = 1;
                this.enabledKinds[2] = 1;
                break;
            }

            case 7: {
                this.enabledKinds[0] = 1;
                this.enabledKinds[3] = 1;
                break;
            }

            case 8: {
                this.enabledKinds[0] = 1;
                this.enabledKinds[1] = 1;
                this.enabledKinds[3] = 1;
                this.enabledKinds[4] = 1;
                break;
            }

            case 9: {
                i = 0;
                while (i < 5) {
                    this.enabledKinds[i] = 1;
                    ++i;
                }
            }
        }
    }

    public void setDemoMode(boolean b) {
        this.demoMode = b;
    }

    /**
     * Runs once per level. When regenerate is set, it clears the board and stacks spawnDepth
     * particles in every column from row boardHeight-1 upward. Each colour comes from a running
     * counter modulo the colour count, and no colour equals the one placed just before it.
     */
    public void generateBoard() {
        if (this.generated) {
            return;
        }
        this.generated = true;
        int code = this.nextRandom(this.symbolCount);
        if (this.regenerate) {
            this.clearBoard();
            int previous = -1;
            int color = -1;
            // Depth is capped at one less than the board height.
            if (this.spawnDepth > this.boardHeight - 1) {
                this.spawnDepth = this.boardHeight - 1;
            }
            for (int col = 0; col < this.boardWidth; ++col) {
                for (int depth = 0; depth < this.spawnDepth; ++depth) {
                    // never two equal colours one after the other
                    while (color == previous) {
                        // When the colour count equals the depth, colours cycle through one fewer
                        // value. Example: 5 colours, depth 3, starting code 7: column 0 gets 2,3,4
                        // and column 1 gets 0,1,2.
                        if (this.symbolCount != this.spawnDepth) {
                            color = code++ % this.symbolCount;
                            continue;
                        }
                        color = code++ % (this.symbolCount - 1);
                    }
                    previous = color;
                    // previous carries over between columns, so the top of one column also differs
                    // from the bottom of the next.
                    this.addParticle(col, this.boardHeight - depth - 1, color, -1);
                }
            }
        }
        this.regenerate = false;
    }

    static long sqrt(long value) {
        return PhysicsBoard.isqrt(value);
    }

    /**
     * Static accessors that give the anonymous Effect subclasses in createEffect access to private
     * board state and methods.
     */
    static int getSpacing(PhysicsBoard board) {
        return board.spacing;
    }

    static Effect getEffect(PhysicsBoard board) {
        return board.activeEffect;
    }

    static void pushPoint(PhysicsBoard board, long x, long y, long strength) {
        board.pushAway(x, y, strength);
    }

    static void removeHeadParticle(PhysicsBoard board) {
        board.removeHead();
    }
}
