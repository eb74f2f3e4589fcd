/*
 * Models one battle unit: its position, hitbox, status and spell timers, stats, and a
 * frame-by-frame animation player. recalc fills hp, atk and the other stats from the static
 * tables, GameConfig and the caller's stats, partyState and equip arrays, so unitType, level, rank
 * and position must be set first. Each draw method renders the current frame, and the advancing
 * ones step the shared animState frame and delay counters. drawActing also moves the unit through
 * numbered action states and raises finished, friendly, attacked and retired for the caller to
 * poll. tickTimers runs status and spell timers down by one step per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.Draw;
import main.GameConfig;

// A single combatant: stats, status timers, current state and animation
public final class Actor {

    // --- Position / World State ---
    public int posX, posY;        // current screen position
    public int startX, startY;    // starting position before movement
    public int targetX, targetY;  // movement destination

    // --- Hitbox ---
    public int hitLeft, hitTop;
    public int hitRight, hitBottom;

    // --- Animation ---
    // animState[0] = current frame index
    // animState[1] = frame delay timer
    // animState[2] = direction flag
    private static byte zeroSlot  = 0;
    /**
     * Indices into animState for the frame and the delay timer; they are static and not final, so
     * every Actor shares them.
     */
    private static byte timerSlot = 1;
    public Image         sheet;       // sprite sheet image
    public short[][]     spriteTable; // sprite frame table
    public short[][][]   frameOffsets;// offsets for each frame
    /**
     * Indexed [set][step]; each step holds a frame id at [0] and a delay in draw calls at [1].
     * drawActing picks the set by actionState, while drawWalk, drawLooped and clampFrame pick it
     * by animSet.
     */
    public short[][][]   animations;  // animation sequences
    /**
     * Slot 2 is passed to Draw.drawFrame on every draw and is written by setFlip.
     */
    public short[]       animState;   // live animation state
    public int           animSet;     // current animation group
    /**
     * drawLooped reads it: at value 3, the next wrap of the current set moves to the following set
     * and sets phase to 2.
     */
    public int           phase;       // special FSM phase
    public byte          variant;     // variant index
    public int           damageBase;
    /**
     * Selects the row of animations that drawActing plays; that method's end-of-sequence switch
     * moves it 1 to 2, 3 to 4, 5 to 6 or 0, 6 to 7 and 8 to 0.
     */
    public int           actionState; // FSM state

    // --- Identity & Progression ---
    public int unitType;  // enemy type OR player class index
    public int level;
    /**
     * drawActing sets it to 1 at the end of state 6; while it is nonzero, an hp of 0 or less no
     * longer moves state 5 on.
     */
    public int retired;
    public int range;

    // --- Combat Stats ---
    public int speed;
    public int turns;
    public int moveCost;
    public int barrier;

    // --- Status Effects & Cooldowns ---
    public int stunValue, slowValue, poisonValue, burnValue;
    public int spell1Ready, spell2Ready, spell3Ready;
    public int globalCooldown;
    /**
     * tickTimers decrements these on every call; the paired value is cleared on the call where the
     * timer reads 0 before its decrement, after which the timer keeps going negative.
     */
    public int stunTime, slowTime, poisonTime, burnTime;
    public int spell1Timer, spell2Timer, spell3Timer;

    // --- Runtime Combat Values ---
    public int terrain;
    public int bonusMp;
    public int mode;
    public int critChance;
    public int attackStyle;
    public int shield;

    // --- Final Computed Combat Stats ---
    public int rageRegen;
    public int bonusAcc;
    public int rank;
    public int exp;
    public int enabled;

    // --- Per-unit stat modifiers (loaded from the stats array for player units) ---
    private int statSlot0  = 0;
    private int statSlot1  = 1;
    private int statSlot2  = 2;
    private int statSlot3  = 3;
    private int statSlot4  = 4;
    private int statSlot5  = 5;
    private int statSlot6  = 6;
    private int statSlot7  = 7;
    private int statSlot8  = 8;
    private int statSlot9  = 9;
    private int statSlot10 = 10;
    public  int statSlot11 = 11;
    public  int statSlot12 = 12;
    public  int statSlot13 = 13;
    public  int statSlot14 = 14;
    public  int statSlot15 = 15;
    public  int statSlot16 = 16;
    public  int statSlot17 = 17;
    public  int statSlot18 = 18;
    public  int statSlot19 = 19;
    public  int statSlot20 = 20;
    public  int statSlot21 = 21;
    public  int statSlot22 = 22;
    public  int statSlot23 = 23;
    public  int statSlot24 = 24;
    public  int statSlot25 = 25;
    public  int statSlot26 = 26;
    public  int statSlot27 = 27;

    // --- Misc State ---
    public int  initiative;
    public byte direction   = 0;
    /**
     * drawActing raises these flags, and within this class only recalc clears them.
     */
    public boolean finished = false;
    public boolean friendly   = false;
    public boolean attacked   = false;

    // ===== STAT INDICES =====
    public int hp      = 0;
    public int maxHp   = 1;
    public int mp      = 2;
    public int atk     = 4;
    public int def     = 5;
    public int mag     = 6;
    public int mdef    = 7;

    // ===== GROWTH TABLE =====
    private static byte growthBase[] = {
        120, 120, 0, 0, 35, 10, 35, 10
    };

    // ===== CLASS BASE STATS =====
    private static short unitStats[][] = new short[][] {
        {110, 110, 100, 100, 72,  66, 36,  48},
        {100, 100, 100, 100, 54,  60, 63,  66},
        {95,  95,  100, 100, 57,  57, 66,  78},
        {105, 105, 100, 100, 66,  57, 66,  54},

        {100, 100, 100, 100, 120, 70, 100, 80},
        {110, 110, 100, 100, 130, 80, 100, 90},
        {120, 120, 100, 100, 100,140, 80,  60},
        {140, 140, 100, 100, 90, 150, 80,  50},
        {105, 105, 100, 100, 105, 95, 95,  85},
        {115, 115, 100, 100, 125, 90, 105, 80},
        {120, 120, 100, 100, 120,100, 120,110},
        {125, 125, 100, 100, 125,100, 130,110},
        {100, 100, 100, 100, 105,85,  110, 90},
        {105, 105, 100, 100, 110,90,  115, 95},
        {80,  80,  100, 100, 70, 100, 110,120},
        {80,  80,  100, 100, 70, 110, 120,140},
        {80,  80,  100, 100, 80, 90, 125, 135},
        {85,  85,  100, 100, 80, 95, 135, 150},
        {110, 110, 100, 100, 125,100, 110,80},
        {120, 120, 100, 100, 135,100, 115,85},
        {90,  90,  100, 100, 90, 70, 120, 125},
        {110, 110, 100, 100, 90, 70, 125, 125},
        {90,  90,  100, 100, 75, 125,120, 110},
        {90,  90,  100, 100, 85, 135,125, 115},
        {130, 130, 100, 100, 110,105, 85,  70},
        {135, 135, 100, 100, 115,110, 85,  75},
        {150, 150, 100, 100, 125,85, 135, 110},
        {160, 160, 100, 100, 135,85, 145, 110},
        {250, 250, 100, 100, 120, 85, 90,  100},
        {350, 350, 100, 100, 160,120, 110, 85},
        {400, 400, 100, 100, 135,100, 105, 90},
        {500, 500, 100, 100, 150,110, 110,100},
        {750, 750, 100, 100, 180,120, 120,120}
    };

    /**
     * Used only for enemy maxHp: row 0 is the per-level growth and row 1 a flat addition, both
     * read at the maxHp column, so level 2 gives 100*3+100 = 400 before the unitStats percentage.
     */
    private static byte baseStats[][] = {
        {100, 100, 0, 0, 25, 10, 25, 10},
        {100, 100, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Hitbox corners for unitType 0 to 5, laid out as {{left, top}, {right, bottom}}; recalc uses
     * fixed values for higher types.
     */
    private static short hitBoxes[][][] = {
        {{93, 0},   {0, 0}},
        {{108, 28}, {0, 0}},
        {{70, 0},   {0, 0}},
        {{160, 0},  {0, 0}},
        {{-20, 0},  {-80, 0}},
        {{-40, 0},  {-80, 0}},
    };

    // ================= DRAW HELPERS =================

    // Draw the sheet image at the unit position
    public final void draw(Graphics g) {
        Draw.drawImage(g, sheet, posX, posY, 33);
    }

    // Play the current animation set, looping it
    public final void drawWalk(Graphics g) {
        // Draws first and advances after, so a step with delay d is drawn on d successive calls
        // (one call when d is 0). The timer is loaded with d and decremented at once, and the step
        // moves on at the call where the timer reads 0 or less.
        Draw.drawFrame(g, sheet, spriteTable, frameOffsets,
                animations[animSet][animState[zeroSlot]][0],
                posX, posY, animState[2]);

        if (animState[(int) timerSlot] <= 0) {
            animState[zeroSlot] = (short) (animState[zeroSlot] + 1);

            // Wraps to step 0, so the set loops with no end signal.
            if (animState[zeroSlot] >= animations[animSet].length)
                animState[zeroSlot] = 0;

            animState[(int) timerSlot] =
                    animations[animSet][animState[zeroSlot]][1];
        }

        // Runs on every call, including the one that just reloaded the timer.
        animState[(int) timerSlot] =
                (short) (animState[(int) timerSlot] - 1);
    }

    // Play looping animation (handles set switching)
    public final void drawLooped(Graphics g) {
        Draw.drawFrame(g, sheet, spriteTable, frameOffsets,
                animations[animSet][animState[zeroSlot]][0],
                posX, posY, animState[2]);

        // the frame delay is read from the set that was playing
        int set = animSet;
        if (animState[(int) timerSlot] <= 0) {
            animState[0] = (short) (animState[0] + 1);

            // On a wrap with phase 3, playback moves to the next set and phase becomes 2. The
            // lead-in set therefore plays once, and the following set loops.
            if (animState[zeroSlot] >= animations[animSet].length) {
                switch (phase) {
                    case 3:
                        animSet++;
                        phase = 2;
                        break;
                }
                animState[zeroSlot] = 0;
            }

            animState[(int) timerSlot] =
                    animations[set][animState[zeroSlot]][1];
        }

        animState[(int) timerSlot] =
                (short) (animState[(int) timerSlot] - 1);
    }

    // Main combat FSM / animation controller
    public final void drawActing(Graphics g) {
        // The guard skips drawing when the frame index is past the end of this state's sequence,
        // instead of reading out of bounds.
        if (animState[zeroSlot] < animations[actionState].length)
            Draw.drawFrame(g, sheet, spriteTable, frameOffsets,
                    animations[actionState][animState[zeroSlot]][0],
                    posX, posY, animState[2]);

        // the frame delay is read from the state that was playing
        int state = actionState;
        if (animState[(int) timerSlot] <= 0) {
            animState[zeroSlot]++;

            // Each block skips special animation frames
            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 4) {
                animState[zeroSlot]++;
            }

            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 5) {
                animState[zeroSlot]++;
            }

            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 6) {
                animState[zeroSlot]++;
            }

            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 7) {
                animState[zeroSlot]++;
            }

            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 3) {
                animState[zeroSlot]++;
            }

            // Passing marker 2 or 1 also raises attacked and records the style. The caller thus
            // learns of the hit on the tick the marker is passed.
            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 2) {
                animState[zeroSlot]++;
                attacked = true;
                attackStyle = 2;
            }

            if (animState[zeroSlot] < animations[actionState].length &&
                    animations[actionState][animState[zeroSlot]][0] == 1) {
                animState[zeroSlot]++;
                attacked = true;
                attackStyle = 1;
            }

            // Reached when the advance or the marker skips run past the last step; each case below
            // decides the next state.
            if (animState[zeroSlot] >= animations[actionState].length) {
                switch (actionState) {

                    case 8:
                        actionState = 0;
                        animState[zeroSlot] = 0;
                        break;

                    case 1: // arrive at target
                        // Snaps to the target so that state 2 starts exactly there.
                        posX = targetX;
                        posY = targetY;
                        actionState++;
                        animState[zeroSlot] = 0;
                        break;

                    case 2:
                        // Raises finished but keeps state 2; the frame is reset below, so the
                        // sequence repeats until the caller acts.
                        finished = true;
                        break;

                    case 3:
                        // Only types 6 and up that are not in this list jump to the target at the
                        // end of state 3; types 4 and 5 and the listed types stay where they are.
                        if (unitType > 5 &&
                                unitType != 14 && unitType != 15 &&
                                unitType != 16 && unitType != 17 &&
                                unitType != 20 && unitType != 21 &&
                                unitType != 22 && unitType != 23 &&
                                unitType != 30 && unitType != 32) {

                            posX = targetX;
                            posY = targetY;
                        }
                        // Types 0 to 3 mark themselves friendly here, and state 4 then reads the
                        // flag.
                        if (unitType <= 3)
                            friendly = true;

                        actionState++;
                        animState[zeroSlot] = 0;
                        break;

                    case 4:
                        // A type above 3 in mode 1 finishes. Any other unit finishes only when it
                        // is not friendly and terrain is not 4, so a friendly unit, or one on
                        // terrain 4, keeps replaying state 4.
                        if (unitType > 3 && mode == 1)
                            finished = true;
                        else {
                            if (!friendly && terrain != 4)
                                finished = true;
                        }
                        break;

                    case 5: // out of hp → next state, otherwise back to idle
                        // When hp is 0 or less and retired is already nonzero, neither branch runs
                        // and state 5 replays.
                        if (hp <= 0 && retired == 0) {
                            actionState++;
                            animState[zeroSlot] = 0;
                            clearStatus();
                            resetSpells();
                        } else if (hp > 0) {
                            actionState = 0;
                            animState[zeroSlot] = 0;
                        }
                        break;

                    // Moves to 7 and sets retired, so the hp test in state 5 cannot fire again for
                    // this unit until something resets retired.
                    case 6:
                        actionState++;
                        animState[zeroSlot] = 0;
                        clearStatus();
                        resetSpells();
                        retired = 1;
                        break;
                }

                // The frame resets after every ending, including states that did not change, such
                // as 2 and 4, which therefore loop.
                animState[zeroSlot] = 0;
            }

            animState[(int) timerSlot] =
                    animations[state][animState[(int) zeroSlot]][1];
        }

        animState[timerSlot]--;
    }

    // Draw a specific animation at custom coordinates
    public final void drawAt(Graphics g, int x, int y) {
        // Plays row 8 at the given point and never advances the frame or timer. The step shown is
        // whatever the last advancing call left.
        if (animState[zeroSlot] < animations[8].length)
            Draw.drawFrame(g, sheet, spriteTable, frameOffsets,
                    animations[8][animState[zeroSlot]][0],
                    x, y, animState[2]);
    }

    // Draw from external sprite set
    public final void drawFrame(Graphics g, Image sheet,
                                short[][][] spriteTable,
                                short[][][][] frameOffsets,
                                short[][][][] animations,
                                int section) {

        // The parameters shadow the fields: this unit's actionState and frame index are applied to
        // the passed arrays chosen by section, and nothing advances.
        if (animState[zeroSlot] < animations[section][actionState].length) {
            Draw.drawFrame(g, sheet,
                    spriteTable[section],
                    frameOffsets[section],
                    animations[section][actionState][animState[zeroSlot]][0],
                    posX, posY, animState[2]);
        }
    }

    // ================= Utility / Setup =================

    public final void setPosition(int x, int y) { posX = x; posY = y; }
    /**
     * Leaves the frame index as it is; call refresh or clampFrame when the new set is shorter, or
     * the next drawWalk or drawLooped reads past its end.
     */
    public final void setAnimSet(int set)        { animSet = set; }
    // 0 draws the sheet as one still image (draw), any other value plays the animation (drawLooped)
    public final void setLooping(int looping)    { phase = looping; }
    /**
     * The byte cast keeps values from -128 to 127, and the result is stored in the short array.
     */
    public final void setFlip(int dir)           { animState[2] = (byte) dir; }
    /**
     * Resets only the frame index; the delay timer keeps counting.
     */
    public final void refresh()                  { animState[0] = 0; }

    /**
     * Wraps an out-of-range frame to 0 and zeroes a timer above the step's delay minus 1, so the
     * next advancing draw moves on at once.
     */
    public final void clampFrame() {
        if (animState[0] >= animations[animSet].length)
            animState[0] = 0;
        if (animState[timerSlot] > animations[animSet][animState[0]][1] - 1)
            animState[timerSlot] = 0;
    }

    // ================= Stat Calculations =================

    public final int calcAccuracy(int level) {
        // Returns the same value recalc stores in atk: growth column 4 times (level+1), scaled by
        // the unit's column-4 percentage, plus the level-table, slot and score bonuses. For type 0
        // at level 4 that is 35*5*72/100 = 126 before the bonuses. rank must be at least 1.
        return ((growthBase[4] * (level + 1)) * unitStats[unitType][4] / 100)
                + GameConfig.levelStats[unitType][rank - 1][0] + statSlot6
                + GameConfig.scoreBoard[unitType][0];
    }

    public final int calcAttack(int level, byte equip[]) {
        // Returns the same value recalc stores in def, including the equipment bonuses from bytes
        // 1 and 3 of the unit's equip block.
        return ((growthBase[5] * (level + 1)) * unitStats[unitType][5] / 100)
                + GameConfig.bonusStats[equip[(unitType << 2) + 1]][2]
                + GameConfig.bonusStats[equip[(unitType << 2) + 3]][2]
                + statSlot7 + GameConfig.scoreBoard[unitType][1];
    }

    public final int calcDefense(int level) {
        // Returns the same value recalc stores in mag.
        return ((growthBase[6] * (level + 1)) * unitStats[unitType][6] / 100)
                + GameConfig.levelStats[unitType][rank - 1][1] + statSlot8
                + GameConfig.scoreBoard[unitType][2];
    }

    public final int calcSpeed(int level, byte equip[]) {
        // Returns the same value recalc stores in mdef, including the equipment bonuses from bytes
        // 2 and 3.
        return ((growthBase[7] * (level + 1)) * unitStats[unitType][7] / 100)
                + GameConfig.bonusStats[equip[(unitType << 2) + 2]][3]
                + GameConfig.bonusStats[equip[(unitType << 2) + 3]][3]
                + statSlot9 + GameConfig.scoreBoard[unitType][3];
    }

    public final int calcMaxHp(int level, byte equip[]) {
        // Returns the same value recalc stores in maxHp for a party unit; for type 0 at level 4
        // the growth part is 120*5*110/100 = 660.
        return ((growthBase[1] * (level + 1)) * unitStats[unitType][1] / 100)
                + GameConfig.bonusStats[equip[(unitType << 2) + 3]][0]
                + statSlot4;
    }

    /**
     * drawActing calls this when a unit enters states 6 and 7.
     */
    public final void clearStatus() {
        stunValue = stunTime = 0;
        slowValue = slowTime = 0;
        poisonValue = poisonTime = 0;
        burnValue = burnTime = 0;
    }

    /**
     * Zeroes the ready flags and the timers, so tickTimers next clears each ready flag only once
     * its timer has counted down to -1 again.
     */
    public final void resetSpells() {
        globalCooldown = 0;
        spell1Ready = spell1Timer = 0;
        spell2Ready = spell2Timer = 0;
        spell3Ready = spell3Timer = 0;
    }

    public final void tickTimers() {
        // With stunTime 2, two calls bring it to 0, and the third call clears stunValue and leaves
        // -1.
        if (stunTime-- == 0)  stunValue = 0;
        if (slowTime-- == 0)  slowValue = 0;
        if (poisonTime-- == 0) poisonValue = 0;
        if (burnTime-- == 0)  burnValue = 0;

        // Has no floor, so it keeps going negative.
        globalCooldown--;

        // Clears one step later than the status timers: with spell1Timer 1, the third call sees
        // -1, clears spell1Ready and leaves -2.
        if (spell1Timer-- == -1) spell1Ready = 0;
        if (spell2Timer-- == -1) spell2Ready = 0;
        if (spell3Timer-- == -1) spell3Ready = 0;
    }

    // Initialize animation data
    public final void setGraphics(Image sheet,
                                 short[][] spriteTable,
                                 short[][][] frameOffsets,
                                 short[][][] animations) {
        // All draw methods index these arrays, so this must run before any draw.
        this.sheet        = sheet;
        this.spriteTable  = spriteTable;
        this.frameOffsets = frameOffsets;
        this.animations   = animations;
    }

    // Load unit stats depending on unit side (player vs enemy)
    public final void recalc(short stats[],
                                short partyState[],
                                byte equip[]) {

        // hp, maxHp, mp, atk, def, mag and mdef start as indices into growthBase, unitStats and
        // baseStats, and are then overwritten with the computed values. This reset must come first
        // on every load, or a second load would use the last load's stat values as array indices.
        hp = 0;
        maxHp = 1;
        mp = 2;
        atk = 4;
        def = 5;
        mag = 6;
        mdef = 7;

        // Each slot is reset to its own index because the party load below uses it as an offset
        // into the unit's 28-entry block.
        statSlot0 = 0; statSlot1 = 1; statSlot2 = 2; statSlot3 = 3; statSlot4 = 4;
        statSlot5 = 5; statSlot6 = 6; statSlot7 = 7; statSlot8 = 8; statSlot9 = 9;
        statSlot10 = 10; statSlot11 = 11; statSlot12 = 12; statSlot13 = 13;
        statSlot14 = 14; statSlot15 = 15; statSlot16 = 16; statSlot17 = 17;
        statSlot18 = 18; statSlot19 = 19; statSlot20 = 20; statSlot21 = 21;
        statSlot22 = 22; statSlot23 = 23; statSlot24 = 24; statSlot25 = 25;
        statSlot26 = 26; statSlot27 = 27;

        // Party types 0 to 3 read 28 shorts each, so type 2 reads stats[56] to stats[83]; other
        // types keep the values 0 to 27 set above.
        if (unitType < 4) {
            int base = unitType * 28;
            statSlot0 = stats[base + statSlot0];
            statSlot1 = stats[base + statSlot1];
            statSlot2 = stats[base + statSlot2];
            statSlot3 = stats[base + statSlot3];
            statSlot4 = stats[base + statSlot4];
            statSlot5 = stats[base + statSlot5];
            statSlot6 = stats[base + statSlot6];
            statSlot7 = stats[base + statSlot7];
            statSlot8 = stats[base + statSlot8];
            statSlot9 = stats[base + statSlot9];
            statSlot10 = stats[base + statSlot10];
            statSlot11 = stats[base + statSlot11];
            statSlot12 = stats[base + statSlot12];
            statSlot13 = stats[base + statSlot13];
            statSlot14 = stats[base + statSlot14];
            statSlot15 = stats[base + statSlot15];
            statSlot16 = stats[base + statSlot16];
            statSlot17 = stats[base + statSlot17];
            statSlot18 = stats[base + statSlot18];
            statSlot19 = stats[base + statSlot19];
            statSlot20 = stats[base + statSlot20];
            statSlot21 = stats[base + statSlot21];
            statSlot22 = stats[base + statSlot22];
            statSlot23 = stats[base + statSlot23];
            statSlot24 = stats[base + statSlot24];
            statSlot25 = stats[base + statSlot25];
            statSlot26 = stats[base + statSlot26];
            statSlot27 = stats[base + statSlot27];
        }

        animSet      = 0;
        actionState  = 0;
        // The start point comes from posX and posY, so setPosition must come before recalc.
        startX       = posX;
        startY       = posY;
        finished     = false;
        friendly     = false;
        attacked     = false;
        terrain      = 0;

        // Assign hitbox
        if (unitType > 5) {
            hitLeft = -100; hitTop = 0;
            hitRight = -70; hitBottom = 0;
        } else {
            hitLeft   = hitBoxes[unitType][0][0];
            hitTop    = hitBoxes[unitType][0][1];
            hitRight  = hitBoxes[unitType][1][0];
            hitBottom = hitBoxes[unitType][1][1];
        }

        // ===== FRIENDLY UNITS =====
        if (unitType < 4) {

            // maxHp still holds 1 here, so this reads column 1: type 0 at level 4 gives 660, plus
            // the equip byte-3 bonus and statSlot4.
            maxHp = ((growthBase[maxHp] * (level + 1)) * unitStats[unitType][maxHp] / 100)
                  + GameConfig.bonusStats[equip[(unitType << 2) + 3]][0]
                  + statSlot4;

            // -1 means the unit starts at full hp
            hp = (partyState[unitType + 4] == -1) ? maxHp : partyState[unitType + 4];
            // A saved hp above the new maximum is clamped, so 700 against a maxHp of 660 loads as
            // 660.
            if (hp > maxHp) hp = maxHp;

            // mp is capped at 100, and moveCost copies the capped value.
            mp = GameConfig.levelStats[unitType][rank - 1][2] + statSlot5;
            if (mp > 100) mp = 100;

            moveCost = mp;

            atk = ((growthBase[4] * (level + 1)) * unitStats[unitType][4] / 100)
                + GameConfig.levelStats[unitType][rank - 1][0] + statSlot6
                + GameConfig.scoreBoard[unitType][0];

            // equip holds four bytes per unit type starting at unitType*4. Bytes 1 and 3 feed def,
            // bytes 2 and 3 feed mdef, and byte 3 also feeds maxHp and critChance.
            def = ((growthBase[5] * (level + 1)) * unitStats[unitType][5] / 100)
                + GameConfig.bonusStats[equip[(unitType << 2) + 1]][2]
                + GameConfig.bonusStats[equip[(unitType << 2) + 3]][2]
                + statSlot7 + GameConfig.scoreBoard[unitType][1];

            mag = ((growthBase[6] * (level + 1)) * unitStats[unitType][6] / 100)
                + GameConfig.levelStats[unitType][rank - 1][1] + statSlot8
                + GameConfig.scoreBoard[unitType][2];

            mdef = ((growthBase[7] * (level + 1)) * unitStats[unitType][7] / 100)
                + GameConfig.bonusStats[equip[(unitType << 2) + 2]][3]
                + GameConfig.bonusStats[equip[(unitType << 2) + 3]][3]
                + statSlot9 + GameConfig.scoreBoard[unitType][3];

            // Comes from the level table at the current rank plus statSlot12.
            rageRegen = GameConfig.levelStats[unitType][rank - 1][3] + statSlot12;
            // Assigned, not added, so a unit loaded again keeps the same bonus. Enemies are set
            // to 0 instead.
            critChance = partyState[unitType + 8]
                     + GameConfig.bonusStats[equip[(unitType << 2) + 3]][4]
                     + statSlot10;

            // partyState is read at unitType+4 for hp, +8 for the crit base and +12 for range, so
            // it needs at least 16 entries.
            range = partyState[unitType + 12];
            shield = 0;
        }

        // ===== ENEMIES =====
        else {
            // Enemies get no bonuses. For type 28 at level 2: (100*3+100)*250/100 = 1000, and hp
            // starts full at that value.
            maxHp = ((baseStats[0][maxHp] * (level + 1)) + baseStats[1][maxHp])
                    * unitStats[unitType][maxHp] / 100;
            hp = maxHp;

            // atk still holds 4 here, so enemies use growth column 4: type 28 at level 2 gives
            // 35*3*120/100 = 126.
            atk = ((growthBase[atk] * (level + 1)) * unitStats[unitType][atk]) / 100;
            def = ((growthBase[def] * (level + 1)) * unitStats[unitType][def]) / 100;
            mag = ((growthBase[mag] * (level + 1)) * unitStats[unitType][mag]) / 100;
            mdef = ((growthBase[mdef] * (level + 1)) * unitStats[unitType][mdef]) / 100;

            critChance = 0;
            range = 1;
            shield = 0;
        }
    }
}
