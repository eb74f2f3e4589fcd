/*
 * Interprets the event scripts of the current map. loadScripts unpacks the map's event pack into
 * one byte array per script and restores where each script left off. runScripts then steps every
 * loaded script through its commands, changing GameCore and screen data as it goes. Positions live
 * in the shared mapProgress row, and finished scripts are recorded as bits in game.mapFlags, so
 * both survive a map change, and scripts on other maps can test or clear them. A command that
 * completes calls advance(), which lets the next command run in the same call; a command that must
 * wait returns to the loop with looping at 0 and is tried again on the next runScripts call.
 * Multi-call commands keep their progress in the single phase field and mostly wait for game.mode
 * to return to 0; loadScripts must run for a map before runScripts, and opcode 3 uses levelUpParty
 * to turn points into levels.
 */
package unnamed;

import main.GameConfig;

/**
 * Runs the event scripts of the current map. Each script is a byte stream of commands: byte 0 is
 * the opcode, the operands follow, and byte 1 carries a size (case 7 and case 8 read it). The
 * position of each script is kept in scriptPos, which is the same array as
 * mapProgress[game.mapId]. That way progress made on a map survives leaving it and coming back.
 */
public final class ScriptRunner {

    	/**
    	 * Owner of all the state the scripts read and change; every command works through this
    	 * reference.
    	 */
    	private GameCore game;
	/**
	 * 1 while the current script may run another command in the same runScripts call. It is reset
	 * to 0 at the top of each do-while pass and set back to 1 by advance() or by the skip paths of
	 * opcodes 2 and 4.
	 */
	private byte looping = 0;

	/**
	 * Script count read from byte 0 of the event pack; set to 0 for a map without scripts.
	 */
	private int scriptCount;
	
	/**
	 * One byte array per script of the current map. An entry is null when the script was already
	 * past its end at load time or has just finished in runScripts, and the whole array is null
	 * for a map with no scripts.
	 */
	private byte[][] scripts;
	/**
	 * Current command offset of each script, indexed like scripts. It is the same array object as
	 * mapProgress[game.mapId], so each write here is also the stored progress for that map.
	 */
	private short[] scriptPos;
	
	/**
	 * Per-map rows of script positions, indexed by map id; loadScripts creates a row when a map is
	 * loaded without its visited flag. The outer array must be set before loadScripts runs, since
	 * that method indexes it directly.
	 */
	public short[][] mapProgress;

	/**
	 * Scratch unit or map index used by many commands. advance() resets it and tmpByte2 to 0 so a
	 * value does not carry into the next command.
	 */
	private byte tmpByte;
	private byte tmpByte2;
	/**
	 * Byte length of the option strings of an opcode 8 menu. It is measured in phase 0 and reused
	 * in the later phase to find the jump table, so it must survive between calls; being a byte,
	 * the block it measures has to stay within 127 bytes.
	 */
	private byte strOffset;
	/**
	 * Option count of the open opcode 8 menu, kept from phase 0 for the jump-table step.
	 */
	private byte stringCount;
	/**
	 * Target tile of the camera commands 25 and 64; opcode 41 also borrows targetX to hold the
	 * command's start offset after the position has moved on.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Step within a multi-call command, shared by all scripts: 0 means the command has not
	 * started, and higher values mark a dialog shown or a check done. advance() puts it back to 0.
	 */
	byte phase;

	/**
	 * Keeps only the GameCore reference; scripts exist only once loadScripts has run.
	 */
	public ScriptRunner(GameCore game) {
		
            this.game = game;
            
	}

	/**
	 * Raises each party member whose experience has passed the threshold, queues GameCore's
	 * level-up panel and rebuilds the member's stats. Opcode 3 and a won battle use it.
	 */
	final void levelUpParty() {
            // Each member is handled through its unitType, which indexes the per-type arrays of
            // screen.data (points, counters, remainingPoints); a second copy of counters and
            // remainingPoints sits 4 entries further on.
            int count = game.party.length;
            for (int j = 0; j < count; j++) {

                // Level L needs 2L² + 40L + 108 points, so level 1 needs 150 and level 2 needs
                // 196. The loop repeats while the points cover the current need, so one call can
                // grant several levels; zero or negative points never level up.
                while ((0 < game.screen.data.points[game.party[j].unitType])
                                && ((2 * game.screen.data.counters[game.party[j].unitType]
                                        * game.screen.data.counters[game.party[j].unitType] + 40
                                        * game.screen.data.counters[game.party[j].unitType] + 108) <= game.screen.data.points[game.party[j].unitType])) {

                    // Records each levelled unit's pre-level stats in the
                    // first free levelUpIds slot (-1 means free), unless the
                    // unit is already listed there. The stats are
                    // read before recalc() runs below.
                    for (int k = 0; k < game.levelUpIds.length; k++) {
                        boolean flag = false;
                        for (int l = 0; l < game.levelUpIds.length; l++) {
                            if (game.levelUpIds[l] == game.party[j].unitType) {
                                flag = true;
                                break;
                            }
                        }

                        if (flag || game.levelUpIds[k] != -1) {
                            continue;
                        }

                        game.levelUpIds[k] = game.party[j].unitType;
                        game.levelUpStats[k][0] = game.party[j].maxHp;
                        game.levelUpStats[k][1] = game.party[j].atk;
                        game.levelUpStats[k][2] = game.party[j].def;
                        game.levelUpStats[k][3] = game.party[j].mag;
                        game.levelUpStats[k][4] = game.party[j].mdef;
                        game.levelUpStats[k][5] = game.party[j].level;
                    }

                    // Set on each level gained, so several levels in one call still leave it at
                    // 10.
                    game.levelUpTimer = 10;

                    // Both counter copies rise together; opcode 72 later copies counters[4 + type]
                    // back into counters[type] for members it does not raise.
                    game.screen.data.counters[game.party[j].unitType]++;
                    game.screen.data.counters[4 + game.party[j].unitType]++;
                    game.screen.data.remainingPoints[game.party[j].unitType]++;
                    game.screen.data.remainingPoints[game.party[j].unitType + 4]++;

                    // remainingPoints is a byte array. An increment past 127 wraps to
                    // negative, and this resets both copies back to 127.
                    if (game.screen.data.remainingPoints[game.party[j].unitType] < 0) {
                        game.screen.data.remainingPoints[game.party[j].unitType] = 127;
                        game.screen.data.remainingPoints[game.party[j].unitType + 4] = 127;
                    }

                    game.screen.data.points[game.party[j].unitType + 4] = -1;

                    // Removes the cost of the level just passed. counters was already incremented
                    // above, so subtracting 1 recovers the old level. Example: 170 points at level
                    // 1 pay 150, leaving 20 at level 2, and the loop ends because 20 is below 196.
                    game.screen.data.points[game.party[j].unitType] -= (2 * (game.screen.data.counters[game.party[j].unitType] - 1)
                                    * (game.screen.data.counters[game.party[j].unitType] - 1)
                                    + 40
                                    * (game.screen.data.counters[game.party[j].unitType] - 1) + 108);
                }

                // Runs after the while loop even when no level was gained, so exp, level and the
                // stats rebuilt by recalc match the stored points and counters after every call.
                game.party[j].exp = game.screen.data.points[game.party[j].unitType];
                game.party[j].level = game.screen.data.counters[game.party[j].unitType];
                game.party[j]
                                .recalc(game.screen.data.baseStats,
                                                game.screen.data.points,
                                                game.screen.data.equipSlots);
            }
	}

	/**
	 * Loads the scripts for game.mapId and decides where each one resumes. Layout: byte 0
	 * holds the script count, then each script is a big-endian 16-bit length followed by that many
	 * bytes. Example: bytes 00 05 followed by five bytes give a script of length 5.
	 */
	public final void loadScripts() {
            // Reads this map's packed event data through the engine; its layout is described
            // above.
            byte[] data = game.canvas.gameEngine.readPack("event", game.mapId);

            // i is the read cursor into data; it moves past the count byte and then past each
            // length and body in turn.
            int i = 0;

            // A one-byte file means the map has no scripts, so none of the previous map's run.
            if (data.length == 1) {
                    this.scriptCount = 0;
                    this.scripts = null;
                    return;
            }

            i++;

            // The count sets both the size of a fresh position row and how many length-prefixed
            // blocks are read below.
            scriptCount = data[0];
            
            // mapFlags[2*map] > 0 marks the map as visited before, and mapFlags[2*map+1] holds one
            // "finished" bit per script. The old positions are reused only when both the flag is
            // set and a position array exists.
            boolean flag = game.mapFlags[game.mapId << 1] > 0 && mapProgress[game.mapId] != null;

            if (flag) {

                // Every script whose finished bit is set gets position 24224, which is at or past
                // the end of any script shorter than that, so the copy loop below leaves it null
                // and it does not run on this map.
                int xx = mapProgress[game.mapId].length;
                for (int x_ = 0; x_ < xx; x_++) {
                    if ((game.mapFlags[(game.mapId << 1) + 1] & 1 << (x_))!= 0) {
                        mapProgress[game.mapId][x_] = 24224;
                    }
                }
                
                // The row itself is reused, not a copy, which is what lets later writes to
                // scriptPos update mapProgress too.
                scriptPos = mapProgress[game.mapId];
                
            } else {
                // First visit or no stored row: every script starts at offset 0, and the new row
                // is shared with mapProgress as above.
                scriptPos = new short[scriptCount];
                mapProgress[game.mapId] = scriptPos;
                // Cleared so that no script of a fresh row counts as finished; otherwise an opcode
                // 4 test on this map could pass before its script has run.
                game.mapFlags[(game.mapId << 1) + 1] = 0;
            }

            scripts = new byte[scriptCount][];
            
            int j = scriptCount;
          
            for (int k = 0; k < j; k++) {
                    
                // Big-endian 16-bit length: the high byte is shifted left and the low byte masked
                // with 0xff so a byte such as 0x80 is not sign-extended. Example: 01 2C gives 300.
                short scriptLength = (short) ((data[i++] << 8) | (data[i++] & 0xff));
                    
                // Only scripts whose saved position still lies inside them are copied; a finished
                // one stays null and runScripts skips it.
                if (scriptPos[k] < scriptLength) {
                    scripts[k] = new byte[scriptLength];
                    System.arraycopy(data, i, scripts[k], 0, scripts[k].length);
                }
                // The cursor moves past every script body, copied or not, so the next length is
                // read from the right place.
                i += scriptLength;
            }

            // Second pass: a script resting on an opcode 66 is not replayed from its first phase
            // when the map is entered again.
            for (int k = 0; scripts != null && k < scripts.length; k++) {
                	
                if (null == scripts[k])continue;
                
                // Skips scripts that are not loaded, are already at their end, or rest on any
                // command other than 66.
                if (scriptPos[k] >= scripts[k].length
                                || scripts[k][scriptPos[k]] != 66) {
                        continue;
                }

                // Operand 1 is stepped over at once: its 3 bytes are skipped and advance() clears
                // phase and mode.
                if (scripts[k][scriptPos[k] + 2] == 1) {
                        scriptPos[k] += 3;

                        advance();
                } else if (scripts[k][scriptPos[k] + 2] == 0) {
                        game.mode = 0;
                        phase = 1;
                }

            }

	}

	/**
	 * Runs each loaded script as far as it can in this call. Inside the do-while, a case that ends
	 * with continue re-tests looping: after advance() it is 1 and the next command runs at once,
	 * otherwise the script stops until the next call. A case that ends with break falls to the
	 * shared tail, which steps over a 3-byte command and advances. The return in opcode 7 ends the
	 * call for all remaining scripts.
	 */
	public final void runScripts() {

            // The scripts != null check covers a map loaded with no scripts.
            for (int i = 0; scripts != null && i < scripts.length; i++) {
                   
                // Null entries are scripts finished at load time or earlier in runScripts.
                if (null == scripts[i])continue;             
                // A position moved past the end from outside the loop, as opcode 10 does for the
                // current map, is skipped here without running anything.
                if (scriptPos[i] >= scripts[i].length)continue;
                
                do {
                    // Cleared on each pass so that only advance() or an explicit skip keeps the
                    // loop going.
                    looping = 0;
                    // Reaching the end marks script i finished in this map's bit mask, which
                    // opcode 4 tests and loadScripts uses to keep the script unloaded on later
                    // visits.
                    if (scriptPos[i] >= scripts[i].length) {
                        scripts[i] = null;
                        game.mapFlags[(game.mapId << 1) + 1] |= 1 << (i);
                        break;
                    }

                // Byte 0 of the command is the opcode; operands mostly start at +2, and each case
                // moves scriptPos[i] by its own command size when done.
                switch (scripts[i][scriptPos[i]]) {
                        // Opcode -1 (stored as 0xFF): +2 is the effect type, where 0 turns the
                        // effect off, and +3 the effect timer. Size 4; it completes in one pass.
                        case -1:
                            //设置事件参数
                            tmpByte = scripts[i][scriptPos[i] + 2];
                            game.effectTimer = scripts[i][scriptPos[i] + 3];

                            if (tmpByte == 0) {
                                    game.effectActive = false;
                            } else {
                                    game.effectActive = true;
                            }

                            game.effectType = tmpByte;

                            scriptPos[i] += 4;
                            advance();
                            continue;

                        // Opcode 2 waits until game.mode is 4 and game.targetIndex equals the unit
                        // from +2. The unit operand is 1-based: 0 gives -1, which is compared
                        // without a slotMap lookup, and other values are mapped through the low 6
                        // bits of slotMap.
                        case 2:
                                tmpByte = (byte) (scripts[i][scriptPos[i] + 2] - 1);

                                if (tmpByte >= 0) {
                                        tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);
                                }

                                // On a match the 3 bytes are skipped and looping is set by hand
                                // instead of calling advance(), so phase and game.mode are left as
                                // they are for the next command.
                                if (game.mode == 4 && game.targetIndex == tmpByte) {
                                        scriptPos[i] += 3;
                                        looping = 1;
                                }
                                continue;
                        // Opcode 3 grants experience over two calls: phase 0 shows the amount and
                        // marks the dialog dismissed, and the next call adds it and levels the
                        // party. The amount is +2 times +3, so 5 and 20 give 100 points to each
                        // member.
                        case 3:
                            //经验值
                            if (phase == 0) {
                                // 提示给予经验值
                                game.screen.spriteManager = new DialogBox(
                                                game.screen,
                                                "获得了 <2"
                                                                + scripts[i][scriptPos[i] + 2]
                                                                * (scripts[i][scriptPos[i] + 3])
                                                                + "> 点经验,不要白不要", true);

                                game.screen.spriteManager.dismissed = true;

                                phase = 1;
                            } else {

                                int count = game.party.length;
                                for (int j = 0; j < count; j++) {
                                    // Members whose level counter has reached 99 receive no
                                    // points.
                                    if (game.screen.data.counters[game.party[j].unitType] < 99) {
                                        game.screen.data.points[game.party[j].unitType] += (scripts[i][scriptPos[i] + 2]
                                                        * scripts[i][scriptPos[i] + 3]);
                                    }
                                }

                                // Levels and stats are applied before the 4-byte step, so the next
                                // command already sees the new values.
                                levelUpParty();
                                scriptPos[i] += 4;
                                advance();
                            }
                            continue;
                        // Opcode 4 waits until script +3 of map +2 has its finished bit set, then
                        // skips 4 bytes and keeps running; until then the script stays on this
                        // command. Example: +2 = 3, +3 = 1 tests bit 1 of mapFlags[7].
                        case 4:
                                if ((game.mapFlags[(scripts[i][scriptPos[i] + 2] << 1) + 1] & 1 << (scripts[i][scriptPos[i] + 3])) != 0) {
                                        scriptPos[i] += 4;
                                        looping = 1;
                                }
                                continue;
                        // Opcode 6 waits for the leader to reach tile (+3, +4); +2 is not read.
                        // The tile is taken in the direction of the current step: a non-negative
                        // step rounds up, so x = 40 with stepX = 4 gives (40 + 19 + 4) / 20 = 3,
                        // while stepX = -4 gives (40 - 4) / 20 = 1.
                        case 6:
                                tmpByte = (byte) (game.stepX >= 0 ? (game.positions[0][0] + 19 + game.stepX)
                                                / 20
                                                : (game.positions[0][0] + game.stepX) / 20);
                                tmpByte2 = (byte) (game.stepY >= 0 ? (game.positions[0][1] + 19 + game.stepY)
                                                / 20
                                                : (game.positions[0][1] + game.stepY) / 20);

                                if (tmpByte == scripts[i][scriptPos[i] + 3]
                                                && tmpByte2 == scripts[i][scriptPos[i] + 4]) {
                                        // On arrival held keys are cleared, the 5 bytes are
                                        // skipped, and the advance lets the following commands run
                                        // in this call.
                                        game.clearKey();
                                        scriptPos[i] += 5;

                                        advance();

                                        // When partyState is 2, arrival also restores the normal
                                        // leader sprite and speed mode 0, as opcode 63 with
                                        // operand 2 does.
                                        if (GameCore.partyState == 2) {
                                                GameCore.partyState = 0;
                                                game.screen.data.loadCharacter(0, "npc");
                                                game.setHeroSprite(0, 0);
                                                game.speedMode = 0;
                                        }
                                }
                                continue;
                        // Opcode 7 starts a scripted battle. Byte 1 counts the operand bytes from
                        // +2; +2 itself is not read, and each enemy is an (id, value) pair
                        // starting at +3.
                        case 7:
                            	// Returning here ends the whole call, so scripts after i also wait
                            	// while rightEffectVisible is true.
                            	if (game.rightEffectVisible == true) {
                                        return;
                                }
                                //分支
                                game.addPartyToBattle();

                                // Example: byte 1 = 5 gives (5 - 1) / 2 = 2 enemies, read from +3
                                // to +6.
                                game.enemyCount = (byte) ((scripts[i][scriptPos[i] + 1] - 1) / 2);
                                game.mode = 0;

                                if (game.enemyCount == 1) {
                                        // Each enemy record is {id, 1, 2, value, 4}; only counts 1
                                        // to 3 have cases here and below.
                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 3], 1,
                                                                        2, scripts[i][scriptPos[i] + 4], 4 });
                                }
                                
                                else if (game.enemyCount == 2) {

                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 3], 1,
                                                                        2, scripts[i][scriptPos[i] + 4], 4 });
                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 5], 1,
                                                                        2, scripts[i][scriptPos[i] + 6], 4 });
                                }
                                
                                else if (game.enemyCount == 3) {

                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 3], 1,
                                                                        2, scripts[i][scriptPos[i] + 4], 4 });
                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 5], 1,
                                                                        2, scripts[i][scriptPos[i] + 6], 4 });
                                        game.screen.data.enemies
                                                        .addElement(new int[] { scripts[i][scriptPos[i] + 7], 1,
                                                                        2, scripts[i][scriptPos[i] + 8], 4 });
                                }

                                // advance() below lets the following command of this script run in
                                // the same call, right after startBattle.
                                game.startBattle();
                                game.scriptedBattle = 1;

                                // Size is 2 + byte 1: 5, 7 or 9 bytes for one to three enemies.
                                if (game.enemyCount == 1) {
                                        scriptPos[i] += 5;
                                } else if (game.enemyCount == 2) {
                                        scriptPos[i] += 7;
                                } else if (game.enemyCount == 3) {
                                        scriptPos[i] += 9;
                                }

                                advance();
                                continue;

                        // Opcode 8 is a menu branch. Byte 1 is the option count, and from +2 each
                        // option is a length byte n followed by n two-byte characters; a table of
                        // one big-endian 16-bit jump offset per option follows the strings
                        // directly.
                        case 8:
                             //开始分支事件
                            if (phase == 0) {
                                    stringCount = scripts[i][scriptPos[i] + 1];
                                    strOffset = 0;

                                    String strings[] = new String[stringCount];

                                    for (int j = 0; j < stringCount; j++) {

                                            // readString gets the offset just past the length byte
                                            // and the character count taken from that length byte.
                                            strings[j] = Painter.readString(scripts[i],scriptPos[i] + 2 + strOffset + 1,scripts[i][(scriptPos[i] + 2 + strOffset)]);

                                            // Each option costs 1 + 2n bytes: with lengths 3 and
                                            // 2, strOffset goes 0, then 7, then 12.
                                            strOffset += 1 + (scripts[i][(scriptPos[i] + 2 + strOffset)]) * 2;
                                    }

                                    // Scroll and selection are reset before the menu opens, and
                                    // mode 5 holds the script until mode returns to 0;
                                    // selectedIndex then holds the chosen option.
                                    game.screen.data.listScroll = 0;
                                    game.screen.data.selectedIndex = 0;
                                    game.screen.spriteManager = new DialogBox(
                                                                    game.screen, strings, 3);

                                    phase = 1;
                                    game.mode = 5;
                            } else if (game.mode == 0) {

                                // Adding the opcode and count bytes turns strOffset into the
                                // offset of the jump table from the opcode.
                                strOffset += 2;

                                // Reads the chosen entry big-endian with both bytes masked; the
                                // short cast lets values above 0x7FFF act as negative, backward
                                // jumps.
                                short offset = (short) (((scripts[i][scriptPos[i]  + strOffset + (game.screen.data.selectedIndex << 1)] & 0xff) << 8) | (scripts[i][scriptPos[i]  + strOffset + (game.screen.data.selectedIndex << 1) + 1] & 0xff));

                                // The jump is measured from the end of the table. Example: 12
                                // string bytes give strOffset 14; with two options the table takes
                                // 4 bytes, so an entry of 10 moves the position by 14 + 4 + 10 =
                                // 28.
                                scriptPos[i] += strOffset + (stringCount << 1) + offset;

                                advance();
                            }
                            continue;

                        // Opcode 9 gives +3 of item +2. The id range picks container and index:
                        // below 7 goes to container 0 unchanged, 7 to 16 to container 1 minus 7,
                        // above 17 to container 2 minus 17; id 9, for example, becomes entry 2 of
                        // container 1.
                        case 9:
                            //获得物品
                            final String[][] remarks = {
                                            { "上哪说理去！", "真是天上掉馅饼啊！", "简直富可敌国了！" },
                                            { "这下法宝升级不愁了！", "您敢再多给一点不？",
                                                            "可以用来砸死怪物啦！" },
                                            { "这下与时俱进啦！", "真是好马配好鞍！", "终于不用被小怪虐了！" } };

                            if (phase == 0) {

                                // The random index picks the remark within the row of the chosen
                                // container.
                                byte rand = (byte) Painter.random(0, 2);

                                //添加进相应的容器
                                if (scripts[i][(scriptPos[i] + 2)] < 7) {

                                    game.screen.spriteManager = new DialogBox(
                                            game.screen,
                                            "您获得了" + "<2"
                                            + scripts[i][scriptPos[i] + 3] + ">"
                                            + main.GameConfig.itemGroupNames[0][scripts[i][(scriptPos[i] + 2)]] + remarks[0][rand], true);

                                    Painter.addItem(game.screen.data.containers[0],scripts[i][(scriptPos[i] + 2)],scripts[i][scriptPos[i] + 3]);
                                    
                                } else if (scripts[i][(scriptPos[i] + 2)] > 6 && scripts[i][(scriptPos[i] + 2)] < 17) {

                                    game.screen.spriteManager = new DialogBox(
                                                                    game.screen,
                                                                    "您获得了" + "<2"
                                                                                    + scripts[i][scriptPos[i] + 3] + ">"
                                                                                    + main.GameConfig.itemGroupNames[1][scripts[i][(scriptPos[i] + 2)] - 7] + remarks[1][rand],
                                                                                    true);

                                    Painter.addItem(
                                                    game.screen.data.containers[1],
                                                    scripts[i][(scriptPos[i] + 2)] - 7,
                                                    scripts[i][scriptPos[i] + 3]);
                                    
                                } else if (scripts[i][(scriptPos[i] + 2)] > 17) {

                                    game.screen.spriteManager = new DialogBox(
                                                                    game.screen,
                                                                    "您获得了" + "<2"
                                                                                    + scripts[i][scriptPos[i] + 3] + ">"
                                                                                    + main.GameConfig.itemGroupNames[2][scripts[i][(scriptPos[i] + 2)] - 17] + remarks[2][rand],
                                                                                    true);

                                    Painter.addItem(
                                                    game.screen.data.containers[2],
                                                    scripts[i][(scriptPos[i] + 2)] - 17,
                                                    scripts[i][scriptPos[i] + 3]);
                                    
                                }

                                // An id of 17 falls in none of the ranges, so no item is added and
                                // spriteManager keeps whatever it held; the null check guards the
                                // dismissed flag.
                                if (game.screen.spriteManager != null) {
                                    game.screen.spriteManager.dismissed = true;
                                }
                                // mode goes straight back to 0, so the next call finds phase 1 and
                                // mode 0 and takes the 4-byte step without waiting on the dialog.
                                game.mode = 0;
                                phase = 1;
                            } else if (game.mode == 0) {
                                scriptPos[i] += 4;
                                advance();
                            }
                            continue;

                        // Opcode 10 marks script +3 of map +2 finished, on any map. A stored row
                        // also gets position 24224 for that script; when +2 is the current map
                        // that row is scriptPos itself, so the script is treated as ended from
                        // then on.
                        case 10:
                            //记录通过的地图
                            tmpByte = scripts[i][scriptPos[i] + 2];
                            tmpByte2 = scripts[i][scriptPos[i] + 3];

                            if ((game.mapFlags[(tmpByte << 1) + 1] & 1 << (tmpByte2)) == 0) {
                                game.mapFlags[(tmpByte << 1) + 1] |= 1 << (tmpByte2);
                            }
                            if (mapProgress[tmpByte] != null) {
                                mapProgress[tmpByte][tmpByte2] = 24224;
                            }
                            scriptPos[i] += 4;
                            advance();
                            continue;

                        // Opcode 11 sets entry 5 of the unit's npcInfo row to +3 + 1. There is no
                        // leader branch, so +2 must be at least 1 for the slotMap index. Size 4.
                        case 11:
                            //更改队员等级
                            tmpByte2 = (byte) (scripts[i][scriptPos[i] + 3] + 1);
                            tmpByte = (byte) (game.slotMap[scripts[i][scriptPos[i] + 2] - 1] & 0x3f);

                            game.npcInfo[tmpByte][5] = tmpByte2;

                            scriptPos[i] += 4;

                            advance();
                            continue;

                        // Opcode 14 shows a two-line speech box with a portrait. +2 is the 1-based
                        // unit (0 for none), +3 the character count n, and the text starts at +4
                        // with 2 bytes per character.
                        case 14:
                            //显示对话框
                            byte slot;

                            if ((slot = (byte) (scripts[i][scriptPos[i] + 2] - 1)) >= 0) {
                                    slot = (byte) (game.slotMap[slot] & 0x3f);
                            }

                            final String portraitName;
                            // Slot -1 (operand 0) shows no name; any other slot takes its name
                            // from npcNames.
                            if (slot == -1) {
                                    portraitName = "";
                            } else {
                                    portraitName = game.npcNames[slot];
                            }

                            if (phase == 0) {

                                    game.screen.spriteManager = new DialogBox(
                                                    game.screen,
                                                    Painter.readString(scripts[i], scriptPos[i] + 4,
                                                                    scripts[i][scriptPos[i] + 3]),
                                                    false,
                                                    0,
                                                    271,
                                                    GameConfig.screenWidth - 8, 1, (byte) -1, slot, portraitName);

                                    game.screen.spriteManager.setVisibleLines(2);

                                    // mode 1 keeps the command open; the first later call that
                                    // sees mode 0 steps over the text.
                                    game.mode = 1;
                                    phase = 1;

                                    // As in opcode 6, partyState 2 is undone when the dialog
                                    // opens.
                                    if (GameCore.partyState == 2) {
                                            GameCore.partyState = 0;
                                            game.setHeroSprite(0, 0);
                                            game.screen.data.loadCharacter(0, "npc");
                                            game.setHeroSprite(0, 0);
                                            game.speedMode = 0;
                                    }
                                    
                            } else if (game.mode == 0) {
                                // Size is 4 + 2n: a 10-character line moves the position by 24.
                                scriptPos[i] += 4 + (scripts[i][scriptPos[i] + 3] << 1);
                                advance();
                            }
                            continue;

                        //切换至物品界面
                        case 16:
                            // Maps +2 in 0..4 to a menu index; values 0 and 3 both give 0. The
                            // command ends by break, taking the shared 3-byte step.
                            final byte[] mapping = { 0, 1, 2, 0, 3 };
                            game.screen.setState(39);
                            game.screen.data.selectedIndex = 0;
                            game.screen.helpScreen.menuIndex = mapping[scripts[i][scriptPos[i] + 2]];
                            break;

                        // Opcode 19 loops the script: position 0 and mode 0 but no advance(), so
                        // looping stays 0 and the script starts again from its first command on
                        // the next call. phase is not reset here.
                        case 19:
                            //重置事件索引
                            scriptPos[i] = 0;
                            game.mode = 0;
                            continue;

                        // Opcode 22 walks a unit along a fixed route. moveUnit gets +3, +4, +5, +7
                        // and +8 on each call and returns true once the unit is done; only then is
                        // +6 applied as the unit's animation set, sign dropped, and the 9 bytes
                        // skipped. The unit must be an NPC, since npcInfo and npcSprites are
                        // indexed by it.
                        case 22:
                            //静态移动路径
                            tmpByte = (byte) (scripts[i][scriptPos[i] + 2] - 1);
                            if (tmpByte >= 0) {
                                    tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);
                            }
                            // mode 2 stays set while the route is in progress.
                            game.mode = 2;

                            if (game.moveUnit(tmpByte, scripts[i][scriptPos[i] + 3],scripts[i][scriptPos[i] + 4], scripts[i][scriptPos[i] + 5],scripts[i][scriptPos[i] + 7], false,scripts[i][scriptPos[i] + 8])) {
                                    game.npcInfo[tmpByte][7] = scripts[i][scriptPos[i] + 6];
                                    game.npcSprites[tmpByte].setAnimSet(Math.abs(scripts[i][scriptPos[i] + 6]));
                                    game.npcSprites[tmpByte].refresh();

                                    scriptPos[i] += 9;
                                    advance();
                            }
                            continue;

                        case 23:
                            //随机移动路径
                            game.mode      = 2;
                            // followMode stays 1 while the random move is in progress and is cleared
                            // only when moveUnit finishes. The unit operand here is at +3, not +2.
                            // Size 7.
                            game.followMode = 1;
                            
                            tmpByte = (byte) (scripts[i][scriptPos[i] + 3]-1);

                            if (tmpByte >= 0)
                                tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);

                            // moveUnit gets +4 and +5 with fixed values for the rest; the script
                            // holds here until it reports completion.
                            if (game.moveUnit(tmpByte, scripts[i][scriptPos[i] + 4],scripts[i][scriptPos[i] + 5], (byte) 0, (byte) 1, true, (byte) 0)) {
                                game.followMode = 0;
                                scriptPos[i] += 7;
                                advance();
                            }
                            continue;

                        // Opcode 25 scrolls the camera toward a unit by up to spd pixels per call
                        // and ends once both axes are within spd. +2 is the 1-based unit, 0
                        // meaning the leader. Size 4.
                        case 25:
                            //镜头移向目标
                            game.mode = 2;
                            tmpByte  = (byte) (scripts[i][scriptPos[i] + 2] - 1);
                            tmpByte2 = scripts[i][scriptPos[i] + 3];

                            if (tmpByte >= 0) {
                                // The high 2 bits of the slotMap entry pick the table: 0 means
                                // npcInfo and 2 means trapInfo. For the leader (-1), tmpByte2
                                // keeps the raw operand +3.
                                tmpByte  = (byte) (game.slotMap[scripts[i][scriptPos[i] + 2] - 1] & 0x3f);
                                // An NPC (high bits 0) therefore scrolls at 10 pixels per call and
                                // a trap (2) at 40, since the same value indexes scrollSpeeds
                                // below.
                                tmpByte2 = (byte) ((game.slotMap[scripts[i][scriptPos[i] + 2] - 1] & 0xff) >> 6);
                            }

                            final byte[] scrollSpeeds = { 1, 2, 4 };
                            
                            targetX = 0;
                            targetY = 0;

                            // The leader's tile comes from its pixel position divided by 20; NPCs
                            // and traps store tiles directly in entries 0 and 1.
                            if (tmpByte == -1) {
                                targetX = game.positions[0][0] / 20;
                                targetY = game.positions[0][1] / 20;
                            } else if (tmpByte2 == 0) {
                                targetX = game.npcInfo[tmpByte][0];
                                targetY = game.npcInfo[tmpByte][1];
                            } else if (tmpByte2 == 2) {
                                targetX = game.trapInfo[tmpByte][0];
                                targetY = game.trapInfo[tmpByte][1];
                            }

                            // Scroll speed per tick: 10, 20 or 40 pixels for a side of 0, 1 or 2.
                            // tmpByte2 also indexes scrollSpeeds, so it must stay in 0..2.
                            int spd = scrollSpeeds[tmpByte2] * 10;

                            // computeOffset gives the wanted camera position for the target tile;
                            // the difference to the current camera is what is still left to
                            // scroll.
                            int offsetX = GameCore.computeOffset(targetX,
                                                            game.mapCols, GameConfig.cellWidth, GameConfig.centerX, GameConfig.viewWidth, 20)
                                                            - game.cameraX;
                            
                            int offsetY = GameCore.computeOffset(targetY,
                                                            game.mapRows, GameConfig.cellHeight, GameConfig.centerY, GameConfig.viewHeight, 20)
                                                            - game.cameraY;

                            // A gap smaller than one step on both axes counts as finished, so the
                            // last few pixels are not scrolled.
                            if (Math.abs(offsetY) < spd && Math.abs(offsetX) < spd) {
                                scriptPos[i] += 4;
                                advance();
                                continue;
                            }

                            // Moves by the sign of the gap times spd. Example: offsetX = -35 with
                            // spd 20 moves cameraX by -20; the next call sees -15, under spd, and
                            // that axis stops.
                            if (Math.abs(offsetX) >= spd) {
                                game.cameraX += (offsetX / Math.abs(offsetX)) * spd;

                                // cameraX is kept between screenWidth - mapWidth and 0 after each
                                // step.
                                if (game.cameraX > 0)
                                        game.cameraX = 0;
                                else if (game.cameraX < -game.mapWidth + GameConfig.screenWidth)
                                        game.cameraX = -game.mapWidth + GameConfig.screenWidth;
                            }

                            if (Math.abs(offsetY) >= spd) {
                                game.cameraY += (offsetY / Math.abs(offsetY)) * spd;

                                if (game.cameraY > 0) {
                                        game.cameraY = 0;
                                } else if (game.cameraY < -game.mapHeight + GameConfig.screenHeight) {
                                        game.cameraY = -game.mapHeight + GameConfig.screenHeight;
                                }
                            }
                            
                            continue;

                        // Opcode 27 lets the script go on only if entry 0 of container 6 has id
                        // +2; container 6 must hold at least one entry. A match ends by break with
                        // the 3-byte step.
                        case 27:
                            //检查是否是队长
                            if (((int[]) game.screen.data.containers[6].elementAt(0))[0] != scripts[i][scriptPos[i] + 2]) {

                                // On a mismatch a notice is shown once and mode is reset at once;
                                // the next call with mode 0 sends the script back to offset 0 with
                                // phase 0, so it restarts from its first command.
                                if (phase == 0) {
                                    game.screen.spriteManager = new DialogBox(game.screen, "当前队长无法打开此机关，按9键更换队长", true);
                                    if (game.screen.spriteManager != null) {
                                        game.screen.spriteManager.dismissed = true;
                                    }

                                    game.mode = 0;

                                    phase = 1;

                                } else if (game.mode == 0) {

                                    scriptPos[i] = 0;
                                    phase = 0;
                                }

                                continue;
                            }
                            break;

                        // Opcode 29 shows text: +2 = 0 a caption box, +2 = 1 a message box. Both
                        // read n = +5 characters from +6, so the size is 6 + 2n.
                        case 29:
                            //显示字幕
                            if (scripts[i][scriptPos[i] + 2] == 0) {

                                if (phase == 0) {
                                    if (scripts[i][scriptPos[i] + 3] == 1) {
                                            // Centered caption: its width is lineBase times +4 and
                                            // x = (screenWidth - width) / 2, so a width of 200 on
                                            // a 240-wide screen starts at 20. +4 also sets the
                                            // visible lines.
                                            short vis = (short) (DialogBox.lineBase * scripts[i][scriptPos[i] + 4]);

                                            game.screen.spriteManager = new DialogBox(
                                                game.screen, Painter.readString(scripts[i],scriptPos[i] + 6,scripts[i][(scriptPos[i] + 5)]), 
                                                false, (GameConfig.screenWidth - vis) / 2, GameConfig.screenHeight / 4 + 14, GameConfig.screenWidth, 0);

                                            game.screen.spriteManager.charsLeft = 0;
                                            game.screen.spriteManager.setVisibleLines(scripts[i][(scriptPos[i] + 4)]);
                                            
                                    } else if (scripts[i][scriptPos[i] + 3] == 0) {

                                        game.screen.spriteManager = new DialogBox(
                                                        game.screen, Painter.readString(scripts[i], scriptPos[i] + 6,scripts[i][(scriptPos[i] + 5)]), false,
                                                        0, (GameConfig.screenHeight / 4 + 14),
                                                        GameConfig.screenWidth - 8, 0);
                                    }

                                    // Any +3 other than 1 gets 6 visible lines.
                                    if (scripts[i][scriptPos[i] + 3] != 1) {
                                        game.screen.spriteManager.setVisibleLines(6);
                                    }
                                    // mode 3 holds the command; the step is taken on the first
                                    // later call with mode 0.
                                    game.mode = 3;
                                    phase = 1;
                                } else if (game.mode == 0) {

                                        scriptPos[i] += 6 + (scripts[i][(scriptPos[i] + 5)] << 1);

                                        advance();
                                }

                            } else if (scripts[i][scriptPos[i] + 2] == 1) {

                                if (phase == 0) {

                                    game.screen.spriteManager = null;

                                    String string = Painter.readString(scripts[i],scriptPos[i] + 6,scripts[i][(scriptPos[i] + 5)]);

                                    // Each occurrence of the first literal is replaced with the
                                    // second before display, through replaceAll below.
                                    string = replaceAll(string,"随身商店", "村中商店");

                                    game.screen.spriteManager = new DialogBox(game.screen, string, true);

                                    phase = 1;
                                    // mode 6 keeps the message open until mode returns to 0.
                                    game.mode = 6;
                                    
                                } else if (game.mode == 0) {
                                    scriptPos[i] += 6 + (scripts[i][(scriptPos[i] + 5)] << 1);
                                    advance();
                                }
                            }
                            continue;

                        // Opcode 31 runs one of six shake or curtain effects over several calls,
                        // chosen by +2 + 4, so 0..5 give 4..9. Each sets shakeOffset to its start
                        // value when it is 0, steps it toward 0 through GameCore.approach on every
                        // call, and takes the 3-byte step when it arrives.
                        case 31:
                            //震动效果
                            tmpByte = (byte) (scripts[i][scriptPos[i] + 2] + 4);

                            game.curtainType = tmpByte;

                            // The breaks in this inner switch leave only the inner switch; the
                            // outer continue then re-tests looping. An effect still running leaves
                            // looping at 0, and a +2 outside 0..5 matches nothing, so the script
                            // waits on this command.
                            switch (tmpByte) {
                                    // Type 4 starts from the negative of whatever amplitude an
                                    // earlier effect left, and at the end clears shaking and
                                    // curtainType.
                                    case 4:
                                            if (game.shakeOffset == 0) {

                                                    game.shakeOffset = -game.shakeAmp;

                                                    game.curtainY = 0;
                                            }

                                            game.shakeOffset = GameCore.approach(game.shakeOffset,
                                                            0, 12, false);

                                            if (game.shakeOffset == 0) {
                                                scriptPos[i] += 3;

                                                game.shaking = false;

                                                game.curtainType = 0;

                                                advance();
                                            }
                                            break;

                                    // Type 5 starts at +160 and sets curtainY to that start value;
                                    // shaking stays true at the end.
                                    case 5:
                                            game.shaking = true;
                                            game.shakeAmp = 160;

                                            if (game.shakeOffset == 0) {

                                                game.shakeOffset  = game.shakeAmp;
                                                game.curtainY = game.shakeOffset;
                                            }

                                            game.shakeOffset = GameCore.approach(game.shakeOffset,
                                                            0, 12, false);

                                            if (game.shakeOffset == 0) {
                                                scriptPos[i] += 3;

                                                advance();
                                            }
                                            break;

                                    // Types 6 and 7 start at +240 and type 8 at +120, each setting
                                    // curtainX to its start value.
                                    case 6:
                                    case 7:
                                            game.shaking = true;
                                            game.shakeAmp = 240;

                                            if (game.shakeOffset == 0) {

                                                game.shakeOffset  = game.shakeAmp;
                                                game.curtainX = game.shakeOffset;
                                            }

                                            game.shakeOffset = GameCore.approach(game.shakeOffset,0, 12, false);

                                            if (game.shakeOffset == 0) {
                                                scriptPos[i] += 3;

                                                advance();
                                            }
                                            break;

                                    case 8:
                                            game.shaking = true;
                                            game.shakeAmp = 120;

                                            if (game.shakeOffset == 0) {

                                                game.shakeOffset  = game.shakeAmp;
                                                game.curtainX = game.shakeOffset;
                                            }

                                            game.shakeOffset = GameCore.approach(game.shakeOffset,0, 12, false);

                                            if (game.shakeOffset == 0) {
                                                scriptPos[i] += 3;
                                                advance();
                                            }
                                            break;

                                    // Type 9 mirrors type 4 on the x axis: it starts from
                                    // -shakeAmp with curtainX 0 and clears shaking and curtainType
                                    // when done.
                                    case 9:
                                            if (game.shakeOffset == 0) {

                                                game.shakeOffset = -game.shakeAmp;
                                                game.curtainX  = 0;
                                            }

                                            game.shakeOffset = GameCore.approach(game.shakeOffset,
                                                                            0, 12, false);

                                            if (game.shakeOffset == 0) {
                                                scriptPos[i] += 3;

                                                game.shaking = false;

                                                game.curtainType = 0;

                                                advance();
                                            }
                                            break;
                            }
                            continue;

                        // Opcode 33 sets facing, state and animation of an NPC or trap. For +2 = 0
                        // (the leader) nothing is changed, yet the 6 bytes are still skipped.
                        case 33:
                                //设置状态及方向
                                tmpByte  = (byte) (scripts[i][scriptPos[i] + 2] - 1);
                                tmpByte2 = scripts[i][scriptPos[i] + 3];

                                byte sideSlot = 0;

                                // The high 2 bits select npcInfo (0) or trapInfo (2). Layout: +3
                                // is the facing, +4 the state value, +5 the animation id (negative
                                // runs as its absolute value; -2 also loops). Size 6.
                                if ((scripts[i][scriptPos[i] + 2] - 1) >= 0) {
                                    tmpByte  = (byte) (game.slotMap[scripts[i][scriptPos[i] + 2] - 1] & 0x3f);
                                    sideSlot = (byte) ((game.slotMap[scripts[i][scriptPos[i] + 2] - 1] & 0xff) >> 6);
                                }

                                if (tmpByte != -1) {
                                    
                                    if (sideSlot == 0) {
                                            game.npcInfo[tmpByte][8] = tmpByte2;
                                            game.npcSprites[tmpByte].animState[2] = tmpByte2;

                                            // Sprite work happens only when the set differs from
                                            // +5; refresh runs both before and after the change.
                                            if (game.npcSprites[tmpByte].animSet!= scripts[i][scriptPos[i] + 5]) {
                                                game.npcSprites[tmpByte].refresh();
                                                game.npcSprites[tmpByte].setAnimSet(Math.abs(scripts[i][scriptPos[i] + 5]));
                                                game.npcInfo[tmpByte][7] = (byte) Math.abs(scripts[i][scriptPos[i] + 5]);
                                                
                                                if ((byte) scripts[i][scriptPos[i] + 5] == -2) {
                                                    game.npcSprites[tmpByte].setLooping(1);
                                                }
                                                game.npcSprites[tmpByte].refresh();
                                            }
                                            // The state value at +4 is written even when the
                                            // animation is unchanged.
                                            game.npcInfo[tmpByte][4] = scripts[i][scriptPos[i] + 4];
                                    } else if (sideSlot == 2) {
                                            game.trapInfo[tmpByte][8] = tmpByte2;
                                            game.trapSprites[tmpByte].animState[2] = tmpByte2;

                                            if (game.trapSprites[tmpByte].animSet != scripts[i][scriptPos[i] + 5]) {
                                                game.trapSprites[tmpByte].refresh();

                                                game.trapInfo[tmpByte][7] = (byte) Math
                                                                                .abs(scripts[i][scriptPos[i] + 5]);

                                                game.trapSprites[tmpByte].setAnimSet(Math
                                                                .abs(scripts[i][scriptPos[i] + 5]));

                                                if ((byte) scripts[i][scriptPos[i] + 5] == -2) {
                                                        game.trapSprites[tmpByte].setLooping(1);
                                                }

                                                game.trapSprites[tmpByte].refresh();
                                            }

                                            game.trapInfo[tmpByte][4] = scripts[i][scriptPos[i] + 4];
                                    }
                                    
                                }

                                scriptPos[i] += 6;
                                advance();
                                continue;

                        // Opcode 34: +2 = 1 sets timeLeft to 5000, any other value sets 0. Size 3.
                        case 34:
                            //时间限制
                            if (scripts[i][scriptPos[i] + 2] == 1) {
                                    game.timeLeft = 5000;
                            } else {
                                    game.timeLeft = 0;
                            }
                            scriptPos[i] += 3;
                            advance();
                            continue;

                        // Opcode 36 changes money by +2 × +3; both are signed bytes, so a negative
                        // product is a cost. Example: -5 × 10 = -50, shown as a loss of 50.
                        case 36:
                            //获得金钱
                            final String[] moneyRemarks = {
                                    ">两银子,如果是欧元就好了。",
                                    ">两银子,还是硬通货保值啊。",
                                    ">两银子,只要不是日元就行啊。" };

                            if (phase == 0) {

                                    byte remarkIndex = (byte) Painter.random(0, 2);

                                    // A product of 0 fits neither branch below, so phase stays 0
                                    // and the command is checked again on each call.
                                    int result = scripts[i][(scriptPos[i] + 2)]* scripts[i][(scriptPos[i] + 3)];

                                    //获得金钱
                                    if (result > 0) {

                                        game.screen.spriteManager = new DialogBox(game.screen, "我居然得到了" + "<2" + result + moneyRemarks[remarkIndex], true);

                                        game.mode = 6;

                                        game.screen.data.money += result;
                                        phase = 1;
                                        //扣除金钱
                                    } else if (result < 0) {

                                        // Too little money: the refusal is shown and the position
                                        // returns to 0 with phase still 0, so the script restarts
                                        // from its first command instead of passing this one.
                                        if (game.screen.data.money < -result) {

                                            game.screen.spriteManager = new DialogBox(game.screen, "对不起,您的银子不足", true);

                                            game.mode = 6;
                                            scriptPos[i] = 0;

                                        } else {

                                            game.screen.spriteManager = new DialogBox(game.screen, "您失去了" + "<2" + -result + ">两银子", true);
                                            game.screen.data.money -= -result;
                                            phase = 1;
                                            game.mode = 6;
                                        }
                                    }
                                    
                            } else if (phase == 1 && game.mode == 0) {
                                    // Only the paying and receiving paths reach phase 1, so only
                                    // they take the 4-byte step.
                                    scriptPos[i] += 4;
                                    advance();
                            }

                            continue;

                            // Opcode 37 waits until the leader's tile lies in the box from (+2,
                            // +3) to (+4, +5), both corners included; pixels become tiles by
                            // dividing by 20. Example: x = 65 gives tile 3, inside a box from 2 to
                            // 4.
                            case 37:
                                //检查队长位置
                                if (game.positions[0][0] / 20 < scripts[i][(scriptPos[i] + 2)]
                                        || game.positions[0][0] / 20 > scripts[i][(scriptPos[i] + 4)]
                                        || game.positions[0][1] / 20 < scripts[i][(scriptPos[i] + 3)]
                                        || game.positions[0][1] / 20 > scripts[i][(scriptPos[i] + 5)])
                                        continue;

                                // Held keys are cleared before moving on, then the 6 bytes are
                                // skipped.
                                game.clearKey();

                                scriptPos[i] += 6;

                                advance();
                                continue;

                            // Opcode 38 walks the leader to tile (+2, +3) by steering the held key
                            // itself, and holds mode 2 meanwhile. Size 4.
                            case 38:
                                //检查队长是否处于此位置
                                game.mode = 2;

                                if (game.positions[0][0] / 20 == (byte) scripts[i][(scriptPos[i] + 2)]
                                        && game.positions[0][1] / 20 == (byte) scripts[i][(scriptPos[i] + 3)]) {
                                        // On the target tile it still waits until stepCounter
                                        // reaches stepFrames.
                                        if (game.stepCounter < game.stepFrames)
                                                continue;
                                        scriptPos[i] += 4;
                                        advance();

                                } else {
                                        game.mode = 2;

                                        // A new key is chosen only when the previous step has
                                        // finished, that is when stepCounter has reached
                                        // stepFrames.
                                        if (game.stepCounter >= game.stepFrames) {
                                                // relX and relY are current minus target, so a
                                                // positive value means the target lies toward the
                                                // smaller coordinate, which gives key 3 or 1.
                                                int relX = game.positions[0][0] / 20
                                                                - scripts[i][(scriptPos[i] + 2)];
                                                int relY = game.positions[0][1] / 20
                                                                - scripts[i][(scriptPos[i] + 3)];

                                                // The larger gap is closed first. Example: leader at
                                                // (5, 2), target (2, 3): relX = 3, relY = -1, so key
                                                // 3; if blockResult then reports a block, the y axis
                                                // is tried instead and relY < 0 gives key 2.
                                                if (Math.abs(relX) > Math.abs(relY)) {
                                                        game.heldKey = relX > 0 ? 3 : 4;
                                                } else {
                                                        game.heldKey = relY > 0 ? 1 : 2;
                                                }

                                                // When blockResult is not -1, the axis is swapped, so
                                                // movement takes the other axis first whenever that
                                                // axis has a distance left.
                                                if (game.blockResult != -1) {
                                                        if (game.heldKey == 3 || game.heldKey == 4) {
                                                                if (relY > 0) {
                                                                        game.heldKey = 1;
                                                                } else if (relY < 0) {
                                                                        game.heldKey = 2;
                                                                } else if (relX > 0) {
                                                                        game.heldKey = 3;
                                                                } else if (relX < 0) {
                                                                        game.heldKey = 4;
                                                                }
                                                        } else {
                                                                if (relX > 0) {
                                                                        game.heldKey = 3;
                                                                } else if (relX < 0) {
                                                                        game.heldKey = 4;
                                                                } else if (relY > 0) {
                                                                        game.heldKey = 1;
                                                                } else if (relY < 0) {
                                                                        game.heldKey = 2;
                                                                }
                                                        }
                                                }

                                                // The hero is turned only when followerDirs[0][0]
                                                // differs from the key; tryMove then gets the step
                                                // vector for the current speed mode.
                                                if (GameCore.followerDirs[0][0] != game.heldKey) {
                                                        game.setHeroDir(game.heldKey);
                                                }

                                                game.tryMove(game.stepVectors[game.speedMode][game.heldKey][0],
                                                                                game.stepVectors[game.speedMode][game.heldKey][1]);
                                        }
                                }
                                continue;

                            case 39:
                                //开始队长移动路径
                                if (phase == 0) {
                                    // Phase 0 keeps calling changeParty each tick. Nothing in this
                                    // method moves phase past 0, so this command finishes only
                                    // when phase is changed elsewhere.
                                    // GameCore's tick sets it to 1 once the party change is done.
                                    game.changeParty(scripts[i][scriptPos[i] + 2],scripts[i][scriptPos[i] + 3],scripts[i][scriptPos[i] + 4]);
                                } else {
                                    // Once phase is no longer 0, the 5-byte step is taken.
                                    scriptPos[i] += 5;
                                    advance();
                                }
                                continue;

                            // Opcode 41 sends the party to another map: +2 map, +3 x, +4 y, +5
                            // facing. +6 = 0 makes it a one-time warp by setting the script's
                            // finished bit; any other value sends the script back to offset 0 so
                            // it can fire again.
                            case 41:
                                //进入战斗界面
                                targetX = scriptPos[i];

                                // The position moves past the 7 bytes before the operands are
                                // read, which is why the old offset is kept in targetX.
                                scriptPos[i] += 7;

                                if (scripts[i][targetX + 6] == 0) {
                                        game.mapFlags[(game.mapId << 1) + 1] |= 1 << (i);
                               } 
                                else {
                                        scriptPos[i] = 0;
                                }

                                game.mode = 2;

                                game.warpMap   = scripts[i][targetX + 2];
                                game.warpX    = scripts[i][targetX + 3];
                                game.warpY  = scripts[i][targetX + 4];
                                game.warpDir = scripts[i][targetX + 5];

                                game.stepCounter = 100;
                                game.stepX = 0;
                                game.stepY = 0;

                                game.setWalkAnim(false, game.screen.data.containers[6].size());

                                game.screen.setState(19);
                            // continue without advance(): looping stays 0 and mode stays 2, so no
                            // later command of this script runs in this call.
                            continue;

                            // Opcode 43 is like opcode 14 but names the speaker by character id
                            // +2, used for both portrait indexes and as an index into itemNames.
                            // Text of n = +4 characters starts at +5, so the size is 5 + 2n.
                            case 43:
                                //显示角色对话
                                if (phase == 0) {

                                    game.screen.spriteManager = new DialogBox(
                                                                    game.screen,
                                                                    Painter.readString(scripts[i], scriptPos[i] + 5,scripts[i][(scriptPos[i] + 4)]), false,
                                                                    0,
                                                                    271,
                                                                    GameConfig.screenWidth - 8, 1, scripts[i][scriptPos[i] + 2], scripts[i][scriptPos[i] + 2], main.GameConfig.itemNames[scripts[i][scriptPos[i] + 2]]);

                                    game.screen.spriteManager.setVisibleLines(2);

                                    game.mode = 1;

                                    if (GameCore.partyState == 2) {
                                            GameCore.partyState = 0;
                                            game.setHeroSprite(0, 0);
                                            game.screen.data.loadCharacter(0, "npc");
                                            game.setHeroSprite(0, 0);
                                            game.speedMode = 0;
                                    }

                                    phase = 1;
                                    
                                } else if (game.mode == 0) {
                                        scriptPos[i] += 5 + (scripts[i][scriptPos[i] + 4] << 1);
                                        advance();
                                }

                                continue;
                        // Opcode 46 sets entry 4 of npcInfo row +2 - 1 to 1; this index skips
                        // slotMap, unlike the unit operands of other commands. Size 3 through
                        // break.
                        case 46:
                            //创建角色
                            game.npcInfo[scripts[i][(scriptPos[i] + 2)] - 1][4] = 1;
                            break;
                        case 47:
                            
                            // Phase 1 means member selectedIndex is in container 6 and phase 2 means it is
                            // not. If container 6 is empty, phase stays 0 and the command waits.
                            if (phase == 0) {

                                // The loop looks for selectedIndex among the ids of container 6;
                                // phase 2 is set only when the last entry is reached without a
                                // match.
                                for (int j = 0; j < game.screen.data.containers[6].size(); j++) {

                                    final byte index = (byte) ((int[])game.screen.data.containers[6].elementAt(j))[0];

                                    if (index == game.screen.data.selectedIndex) {
                                            phase = 1;
                                            break;
                                    } 
                                    else if (j == game.screen.data.containers[6]
                                                    .size() - 1 && phase == 0) {
                                            phase = 2;
                                    }
                                }
                            } else if (phase == 1) {

                                // Talent points are restored from their second copy, 4 entries
                                // further on.
                                game.screen.data.remainingPoints[game.screen.data.selectedIndex] = game.screen.data.remainingPoints[game.screen.data.selectedIndex + 4];

                                // Each member owns 15 skill slots starting at member × 15. All
                                // learned levels are cleared except the first, which is set to 1, and the
                                // caps are reset.
                                for (int j = 0; j < 15; j++) {
                                        game.screen.data.learnedLevels[game.screen.data.selectedIndex * 15 + j] = 0;
                                }

                                game.screen.data.learnedLevels[game.screen.data.selectedIndex * 15] = 1;

                                // One cap per skill slot, from 3 for slot 0 up to 55 for slot 14;
                                // opcode 72 uses the same table.
                                byte[] skillCaps = { 3, 6, 6, 11, 11, 18, 18,18, 25, 25, 31, 31, 39, 47, 55 };

                                int capCount = skillCaps.length;

                                for (int j = 0; j < capCount; j++) {
                                        game.screen.data.skillTotals[game.screen.data.selectedIndex * 15 + j] = skillCaps[j];
                                }

                                game.screen.spriteManager = new DialogBox(game.screen,"您的技能点已经全部重置", true);

                                game.mode = 6;

                                // Phase 3 waits for the dialog to close before the 3-byte step; +2
                                // is not read by this command.
                                phase = 3;

                            } else if (phase == 2) {

                                
                                game.screen.spriteManager = new DialogBox(game.screen,main.GameConfig.itemNames[game.screen.data.selectedIndex]+ "不在队伍中", true);

                                game.mode = 6;

                                phase = 3;

                            } else if (phase == 3 && game.mode == 0) {
                                scriptPos[i] += 3;

                                advance();
                            }
                            continue;

                        // Opcode 48 needs the leader at pixel position (+2, +3), not a tile, and
                        // facing +4; otherwise the script returns to offset 0 and stops for this
                        // call. Size 5.
                        case 48:
                            //验证队员是否处于指定位置
                            if (game.positions[0][0] != scripts[i][scriptPos[i] + 2]
                                            || game.positions[0][1] != scripts[i][scriptPos[i] + 3]
                                            || GameCore.followerDirs[0][0] != scripts[i][scriptPos[i] + 4]) {

                                // looping is already 0 here; the explicit reset keeps the restart
                                // from running in the same call.
                                scriptPos[i] = 0;
                                looping = 0;
                                continue;
                            }
                            
                            scriptPos[i] += 5;

                            advance();
                            continue;

                        // Opcode 49 undoes a finished mark by clearing bit +3 of map +2. The XOR
                        // runs only when the bit is set, so the bit ends up cleared either way.
                        // Size 4.
                        case 49:
                            //清除通过
                            tmpByte  = scripts[i][(scriptPos[i] + 2)];
                            tmpByte2 = scripts[i][scriptPos[i] + 3];

                            if ((game.mapFlags[(tmpByte << 1) + 1] & 1 << (tmpByte2)) != 0) {

                                game.mapFlags[(tmpByte << 1) + 1] ^= 1 << (tmpByte2);
                            }

                            // For the current map the position is rewound too. If that script was
                            // already nulled on finishing, runScripts keeps skipping it until
                            // loadScripts runs again, which then loads it because 0 is below its
                            // length.
                            if (tmpByte == game.mapId) {
                                scriptPos[tmpByte2] = 0;
                            }

                            scriptPos[i] += 4;

                            advance();
                            continue;

                        // Opcode 52 is a second family of shakes chosen by +2, holding mode 2: 0
                        // stops shaking, 1 shakes from +48 toward 0 with curtainY, 2 returns from
                        // -shakeAmp and clears the effect, and 3 only sets shaking. Each takes the
                        // 3-byte step when done.
                        case 52:
                            //多种不同震动
                            tmpByte = (byte) (scripts[i][scriptPos[i] + 2]);

                            game.curtainType = tmpByte;

                            game.mode = 2;

                            // continue in this inner switch goes straight to the do-while test; +2
                            // values above 3 reach the outer continue and wait.
                            switch (tmpByte) {
                                case 0:
                                    game.shaking = false;

                                    scriptPos[i] += 3;

                                    advance();
                                    continue;
                                case 1:
                                    game.shakeAmp = 48;
                                    game.shaking = true;

                                    if (game.shakeOffset == 0) {

                                            game.shakeOffset = game.shakeAmp;
                                            game.curtainY = game.shakeOffset;
                                    }

                                    game.shakeOffset = GameCore.approach(game.shakeOffset,
                                                                    0, 12, false);

                                    if (game.shakeOffset == 0) {

                                            scriptPos[i] += 3;

                                            advance();
                                    }

                                    continue;
                                // Type 2 reuses the amplitude of the previous shake, for example
                                // 48 after type 1.
                                case 2:
                                    if (game.shakeOffset == 0) {

                                            game.shakeOffset = -game.shakeAmp;
                                            game.curtainY = 0;
                                    }

                                    game.shakeOffset = GameCore.approach(game.shakeOffset,
                                                                    0, 12, false);

                                    if (game.shakeOffset == 0) {

                                            scriptPos[i] += 3;

                                            game.shaking = false;

                                            game.curtainType = 0;

                                            advance();
                                    }

                                    continue;
                                case 3:
                                    game.shaking = true;

                                    scriptPos[i] += 3;

                                    advance();

                                    continue;
                            }
                    
                            continue;

                        case 53:
                            if (scripts[i][scriptPos[i] + 2] == 0) {
                                    // Operand 0 clears showMonsters; any other value sets it. Size 3.
                                    game.showMonsters = false;
                            } else {
                                    game.showMonsters = true;
                            }

                            scriptPos[i] += 3;
                            advance();
                            continue;
                        //临时添加队员
                        case 54:
                            // Opcode 54 hides a unit (enabled = 0) after setting its facing from
                            // +3; +2 = 0 means the leader, whose facing goes to heroFace. The next
                            // call takes the 4-byte step without waiting for mode.
                            if (phase == 0) {
                                game.mode = 2;

                                tmpByte = (byte) (scripts[i][(scriptPos[i] + 2)] - 1);

                                if (tmpByte >= 0) {
                                        tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);
                                }

                                // For the leader, heroFace receives +3 and restartFace gets the
                                // length of npcInfo, one past the last NPC index. Otherwise the
                                // unit's slot is set directly.
                                if (tmpByte == -1) {
                                    game.heroFace = scripts[i][(scriptPos[i] + 3)];

                                    game.restartFace((byte) game.npcInfo.length);

                                    game.party[0].enabled = 0;
                                } else {
                                    game.npcDirs[tmpByte][0] = scripts[i][(scriptPos[i] + 3)];

                                    game.restartFace((byte) tmpByte);

                                    game.npcSprites[tmpByte].enabled = 0;
                                }

                                phase = 1;
                            } else {
                                scriptPos[i] += 4;

                                advance();
                            }
                            continue;

                        case 55:
                            // Opcode 55 changes the effect flags in one call and takes the 3-byte
                            // step on the next; a +2 outside 0..2 changes nothing but still steps.
                            if (phase == 0) {

                                // Operand 0 starts left effect animation 4, 1 sets both effect
                                // animations back to 0, and 2 blocks movement.
                                if (scripts[i][(scriptPos[i] + 2)] == 0) {
                                        game.leftEffectAnim[0] = 4;
                                        game.rightEffectVisible = true;
                                } else if (scripts[i][(scriptPos[i] + 2)] == 1) {
                                        game.leftEffectAnim[0] = 0;
                                        game.rightEffectAnim[0] = 0;
                                } else if (scripts[i][(scriptPos[i] + 2)] == 2) {
                                        game.leftEffectVisible = false;
                                }

                                phase = 1;

                            } else {
                                scriptPos[i] += 3;
                                advance();
                            }
                            continue;

                        case 57:
                            game.screen.setState(5);

                            // The warp (scene 18) applies only when a game has been saved before
                            // (hasSaved); a first run stays on the title of scene 5.
                            // The command advances either way.
                            if (game.screen.hasSaved) {
                                game.mode = 2;

                                game.warpMap = 14;
                                game.warpX = 3;
                                game.warpY = 7;
                                game.warpDir = 3;

                                game.screen.setState(18);

                                game.screen.data.images = null;
                            }

                            scriptPos[i] += 3;

                            advance();
                            continue;

                        // Opcode 58 raises member m = +2's item level counters[8 + m], capped at
                        // 9. The cost row is spawnTable[m][level - 1]: entry 0 is an item id in
                        // container 1, entry 1 the amount needed. Example: level 3 uses row 2.
                        case 58:
                            //提升修为
                            if (phase == 0) {

                                // At level 9 or above only the notice is shown, and phase 2 leads
                                // to the 3-byte step.
                                if (game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] >= 9) {

                                        game.screen.spriteManager = new DialogBox(game.screen,"法宝已是最高级,不能在提升了", true);

                                        game.mode = 6;

                                        phase = 2;

                                } else {

                                        game.screen.spriteManager = new DialogBox(
                                                        game.screen,
                                                        main.GameConfig.itemNames[scripts[i][(scriptPos[i] + 2)]]
                                                        + "本次法宝升级需要"
                                                        + "<2"
                                                        + main.GameConfig.itemGroupNames[1][main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][0]]
                                                        + ">"
                                                        + "共"
                                                        + "<2"
                                                        + main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][1]
                                                        + "个", true);

                                        game.mode = 6;
                                        phase = 1;
                                }

                            } else if (phase == 1) {

                                // The check runs only once the cost dialog has closed.
                                if (game.mode == 0) {

                                    // The first lookup only tells whether the material is there at
                                    // all; the amount is then compared with entry 1 of the row.
                                    int n = Painter.indexOfItem(game.screen.data.containers[1],main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][0]);

                                    // indexOfItem returns -1 when the material is absent.
                                    if (n == -1) {

                                        game.screen.spriteManager = new DialogBox(game.screen, "很遗憾您材料不足", true);

                                        game.mode = 6;
                                        phase = 3;

                                    } else {

                                        Painter.getItemAmount(game.screen.data.containers[1],main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][0]);

                                        n = Painter.getItemAmount(game.screen.data.containers[1],main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][0]);

                                        if (n < main.GameConfig.spawnTable[scripts[i][scriptPos[i] + 2]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][1]) {

                                            game.screen.spriteManager = new DialogBox(game.screen, "很遗憾您材料不足", true);

                                            game.mode = 6;
                                            phase = 3;

                                        } else {
                                            // Success sets phase 3 without opening a dialog, so
                                            // mode stays 0 and the next call steps on.
                                            phase = 3;

                                            Painter.removeItem(game.screen.data.containers[(1)],main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][0],(main.GameConfig.spawnTable[scripts[i][(scriptPos[i] + 2)]][(game.screen.data.counters[(8 + scripts[i][scriptPos[i] + 2])] - 1)][1]));

                                            // Both level copies rise; levelUpIds[0] gets 8 + m and
                                            // levelUpTimer -10, unlike the positive timer of
                                            // levelUpParty.
                                            game.screen.data.counters[8 + scripts[i][scriptPos[i] + 2]]++;
                                            game.screen.data.counters[12 + scripts[i][scriptPos[i] + 2]]++;

                                            game.levelUpIds[0] = 8 + scripts[i][(scriptPos[i] + 2)];

                                            game.levelUpTimer = -10;

                                            // Every party member's rank is refreshed from
                                            // counters[8 + unitType], not only member m.
                                            int unitsNum = game.party.length;
                                            for (int j = 0; j < unitsNum; j++) {
                                                game.party[j].rank = game.screen.data.counters[(game.party[j].unitType + 8)];
                                            }
                                        }
                                    }
                                }

                                continue;
                            } else {
                                // Phases 2 and 3 end the command once the last dialog has closed;
                                // a successful upgrade arrives here with mode already 0.
                                if (phase == 2 || phase == 3) {
                                        if (game.mode == 0) {
                                            scriptPos[i] += 3;

                                            advance();
                                    }
                                }
                            }
                            continue;

                        // Opcode 60 sets the unit's facing from +3, restarts its face and sets
                        // enabled = 1, the opposite of opcode 54. Operand 0 changes nothing and
                        // still takes the 4-byte step.
                        case 60:
                            //隐藏单位
                            game.mode = 2;

                            tmpByte = (byte) (scripts[i][(scriptPos[i] + 2)] - 1);

                            if (tmpByte >= 0) {
                                tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);
                            }

                            if (tmpByte != -1) {
                                    game.npcDirs[tmpByte][0] = scripts[i][(scriptPos[i] + 3)];

                                    game.restartFace((byte) tmpByte);

                                    game.npcSprites[tmpByte].enabled = 1;
                            }

                            // mode returns to 0 within the same call, so this command does not
                            // leave mode 2 set.
                            game.mode = 0;

                            scriptPos[i] += 4;

                            advance();
                            continue;

                        // Opcode 61 sets an animation from +3. For the leader it becomes
                        // followerDirs[0][0] = +3 + 1 and the walk animation is rebuilt; for an
                        // NPC, value 3 selects set 2 with looping, and any other value is used as
                        // the set without looping. Size 4.
                        case 61:
                            //更该单位状态动画
                            tmpByte = (byte) (scripts[i][(scriptPos[i] + 2)] - 1);
                            tmpByte2 = (byte) scripts[i][(scriptPos[i] + 3)];

                            if (tmpByte >= 0) {
                                tmpByte = (byte) (game.slotMap[tmpByte] & 0x3f);
                            }

                            if (tmpByte == -1) {
                                    GameCore.followerDirs[0][0] = (byte) (tmpByte2 + 1);
                                    game.setWalkAnim(false,game.screen.data.containers[6].size());
                            } 
                            
                            else if (tmpByte2 == 3) {
                                    game.npcSprites[tmpByte].setAnimSet(2);

                                    game.npcInfo[tmpByte][7] = 2;
                                    game.npcSprites[tmpByte].setLooping(1);
                            } else {
                                    game.npcSprites[tmpByte].setAnimSet(tmpByte2);

                                    game.npcInfo[tmpByte][7] = tmpByte2;
                                    game.npcSprites[tmpByte].setLooping(0);
                            }

                            scriptPos[i] += 4;

                            advance();

                            continue;

                        // Opcode 62 loads CG +2 and shows its text, n = +3 characters from +4,
                        // near the bottom of the screen; mode 3 holds it. Size 4 + 2n.
                        case 62:
                            //加载头像
                            if (phase == 0) {
                                    game.loadCg(scripts[i][scriptPos[i] + 2]);

                                    game.screen.spriteManager = new DialogBox(
                                                    game.screen,
                                                    Painter.readString( scripts[i],scriptPos[i] + 4,scripts[i][(scriptPos[i] + 3)]),
                                                    false, 0, GameConfig.screenHeight - 100, GameConfig.screenWidth - 8, 0);

                                    game.showCg = true;
                                    phase = 1;
                                    game.mode = 3;
                            } else if (game.mode == 0) {
                                    scriptPos[i] += 4 + (scripts[i][scriptPos[i] + 3] << 1);
                                    game.showCg = false;

                                    // The CG is hidden and its images dropped before moving on, so
                                    // they are not kept past this command.
                                    game.screen.data.cgImages = null;

                                    advance();
                            }
                            continue;

                        case 63:
                            //切换地图
                            if (phase == 0) {

                                // Operand 0 clears formLevel. Operand 1 sets partyState 2
                                // (the leader wears character 5, speed mode 1). Operand 2 returns to
                                // normal. The step is taken on the next tick.
                                if (scripts[i][scriptPos[i] + 2] == 0) {

                                        game.formLevel = 0;

                                } else if (scripts[i][scriptPos[i] + 2] == 1) {

                                        GameCore.partyState = 2;

                                        game.screen.data.loadCharacter(5, "npc");

                                        game.setHeroSprite(0, 5);
                                        game.speedMode = 1;
                                } else if (scripts[i][scriptPos[i] + 2] == 2) {
                                        GameCore.partyState = 0;
                                        game.screen.data.loadCharacter(0, "npc");

                                        game.setHeroSprite(0, 0);
                                        game.speedMode = 0;
                                }

                                phase = 1;

                            } else {

                                scriptPos[i] += 3;
                                advance();
                            }
                            continue;

                        // Opcode 64 puts a unit on tile (+3, +4). An NPC or trap is moved at once;
                        // the leader is placed at pixel tile × 20 with all followers stacked on
                        // it, and the camera then scrolls until it is within 5 pixels of the
                        // wanted position. Size 6.
                        case 64:
                             //单位移动
                            game.mode = 2;

                            tmpByte  = (byte) (scripts[i][(scriptPos[i] + 2)] - 1);

                            // tmpByte2 is set only for units; on the leader path it keeps its last
                            // value, which that path does not read.
                            if (tmpByte >= 0) {
                                    tmpByte = (byte) (game.slotMap[(scripts[i][(scriptPos[i] + 2)] - 1)] & 0x3f);
                                    tmpByte2 = (byte) ((game.slotMap[(scripts[i][(scriptPos[i] + 2)] - 1)] & 0xff) >> 6);
                            }

                            if (tmpByte >= 0) {

                                if (tmpByte2 == 0) {
                                    game.npcInfo[tmpByte][0] = scripts[i][(scriptPos[i] + 3)];
                                    game.npcInfo[tmpByte][1] = scripts[i][(scriptPos[i] + 4)];
                                }
                                else if (tmpByte2 == 2) {
                                    game.trapInfo[tmpByte][0] = scripts[i][(scriptPos[i] + 3)];
                                    game.trapInfo[tmpByte][1] = scripts[i][(scriptPos[i] + 4)];
                                }

                                scriptPos[i] += 6;
                                advance();
                                continue;
                            }

                            // The leader's position is written again on each call while the camera
                            // catches up.
                            game.positions[0][0] = scripts[i][(scriptPos[i] + 3)]* 20;
                            game.positions[0][1] = scripts[i][(scriptPos[i] + 4)]* 20;

                            int counter = game.positions.length;
                            for (int j = 1; j < counter; j++) {
                                game.positions[j][0] = game.positions[0][0];
                                game.positions[j][1] = game.positions[0][1];
                            }

                            targetX = 0;
                            targetY = 0;
         
                            targetX = game.positions[0][0] / 20;
                            targetY = game.positions[0][1] / 20;

                            int nx = GameCore.computeOffset(targetX,game.mapCols, GameConfig.cellWidth, GameConfig.centerX, GameConfig.viewWidth, 20)
                                            - game.cameraX;
                            int ny = GameCore.computeOffset(targetY,game.mapRows, GameConfig.cellHeight, GameConfig.centerY, GameConfig.viewHeight, 20)
                                            - game.cameraY;

                            // Scrolls 5 pixels per call on each axis that is still 5 or more away.
                            // Example: nx = 12 gives +5, then 7 gives +5, then 2 ends the command.
                            if (Math.abs(ny) >= 5 || Math.abs(nx) >= 5) {

                                if (Math.abs(nx) >= 5) {
                                        game.cameraX += (nx / Math.abs(nx))	* 5;
                                }

                                if (Math.abs(ny) >= 5) {
                                        game.cameraY += (ny / Math.abs(ny)) * 5;
                                }
                            } else {
                                scriptPos[i] += 6;
                                advance();
                            }

                            continue;

                        // Opcode 66: +2 = 0 saves the game and shows a notice, then ends by break
                        // once mode is 0. +2 = 1 opens a question dialog on screen state 12 and
                        // waits until saveDeclined becomes true. loadScripts handles both forms
                        // when the map is entered again.
                        case 66:
                            //游戏存档
                            if (scripts[i][(scriptPos[i] + 2)] == 0) {

                                if (phase == 0) {

                                    // saveGame runs once, in phase 0; the break at mode 0 supplies
                                    // the 3-byte step.
                                    game.saveGame();
                                    game.screen.spriteManager = new DialogBox(game.screen, "游戏保存成功", true);
                                    game.mode = 6;
                                    phase = 1;
                                } else if (game.mode == 0) {
                                    break;
                                }

                            } else if (scripts[i][(scriptPos[i] + 2)] == 1) {

                                if (phase == 0) {

                                    game.screen.spriteManager = new DialogBox(game.screen, "您是否要回复体力吗?", true);
                                    game.screen.state  = 12;
                                    game.saveDeclined = false;
                                    phase = 1;
                                    game.clearKey();
                                } else if (game.saveDeclined == true) {
                                    // The wait ends only when saveDeclined is true.
                                    break;
                                }
                            }
                            continue;
                        // Opcode 67 sets storyIndex to +2 and shows a notice; the break after mode
                        // 0 gives size 3.
                        case 67:
                            //任务
                            if (phase == 0) {
                                    game.screen.data.storyIndex = scripts[i][(scriptPos[i] + 2)];

                                    game.screen.spriteManager = new DialogBox(game.screen, "主线任务已经更新,请及时查看.", true);
                                    game.mode = 6;
                                    phase = 1;
                            } else {
                                    if (game.mode == 0) {
                                            break;
                                    }
                            }
                            continue;

                        // Opcode 68 waits, holding mode 2. waitFrames is tested before it is
                        // decremented, so with +2 = 3 the values seen are 3, 2, 1, 0, and the
                        // break comes on the fifth call counting the one that sets it.
                        case 68:
                            // 等待
                            game.mode = 2;
                            if (phase == 0) {
                                    game.waitFrames = scripts[i][(scriptPos[i] + 2)];
                                    phase = 1;
                            } else if (game.waitFrames-- == 0) {
                                    break;
                        }
                            continue;
                        // Opcode 70 adds entry +2 with value +3 to container 5, shows a notice and
                        // takes the 4-byte step once mode is 0.
                        case 70:
                            //获得分支任务
                            if (phase == 0) {

                                    Painter.addItem(game.screen.data.containers[5],scripts[i][(scriptPos[i] + 2)],(byte) scripts[i][(scriptPos[i] + 3)]);

                                    game.screen.spriteManager = new DialogBox(game.screen, "分支任务已经更新,请及时查看.", true);

                                    game.mode = 6;
                                    phase = 1;
                            } else if (game.mode == 0) {
                                    scriptPos[i] += 4;
                                    advance();
                            }
                            continue;

                        case 71:
                            game.mode  = 2;

                            if (scripts[i][(scriptPos[i] + 2)] == 1) {

                                // State 1 waits for stepFollowers(), then rebuilds the path, stacks
                                // the party on the leader and advances. Other states apply
                                // immediately via the 3-byte step.
                                if (game.stepFollowers()) {
                                        game.setWalkAnim(false,game.screen.data.containers[6].size());

                                        // Inside this branch the operand is 1, so partyState
                                        // becomes 1.
                                        GameCore.partyState = scripts[i][(scriptPos[i] + 2)];

                                        for (int j = 1; j < game.positions.length; j++) {
                                                game.positions[j][0] = game.positions[0][0];
                                                game.positions[j][1] = game.positions[0][1];
                                        }

                                        scriptPos[i] += 3;
                                        advance();
                                }
                            } else {
                                for (int j = 1; j < game.positions.length; j++) {
                                        game.positions[j][0] = game.positions[0][0];
                                        game.positions[j][1] = game.positions[0][1];
                                }

                                GameCore.partyState = scripts[i][(scriptPos[i] + 2)];
                            	break;
                            }
                            continue;
                        //同步角色等级
                        case 72:
                            // Opcode 72 syncs member m = +2 with the party by averaging counters
                            // over the ids in container 6, which must not be empty since the sum
                            // is divided by its size. +3 and +5 are not read. Size 6, taken on the
                            // next call.
                            if (phase == 0) {

                                int avgLevel = 0;
                                int sizeUnits = game.screen.data.containers[6].size();

                                for (int j = 0; j < sizeUnits; j++) {
                                    avgLevel += game.screen.data.counters[((int[])game.screen.data.containers[6].elementAt(j))[0]];
                                }

                                // Integer average: levels 10, 13 and 15 give 38 / 3 = 12.
                                avgLevel = (avgLevel / game.screen.data.containers[6].size());

                                // A member whose second counter is 1 is raised to the party
                                // average, with talent points set one below it and skills reset. Otherwise
                                // the first counter is copied from the second.
                                if (game.screen.data.counters[(scripts[i][(scriptPos[i] + 2)] + 4)] == 1) {

                                    // Both counter copies get the average and both talent copies
                                    // one less, for example 12 and 11; the skill slots are reset
                                    // as in opcode 47.
                                    game.screen.data.counters[scripts[i][(scriptPos[i] + 2)]] = (byte) avgLevel;
                                    game.screen.data.counters[4 + scripts[i][(scriptPos[i] + 2)]] = (byte) avgLevel;

                                    game.screen.data.remainingPoints[scripts[i][(scriptPos[i] + 2)]] = (byte) (avgLevel - 1);
                                    game.screen.data.remainingPoints[scripts[i][(scriptPos[i] + 2)]+ 4] = (byte) (avgLevel - 1);

                                    for (int j = 0; j < 15; j++) {
                                            game.screen.data.learnedLevels[scripts[i][(scriptPos[i] + 2)]* 15 + j] = 0;
                                    }

                                    game.screen.data.learnedLevels[scripts[i][(scriptPos[i] + 2)]* 15] = 1;

                                    final byte[] skillCaps = { 3, 6, 6, 11, 11, 18, 18,18, 25, 25, 31, 31, 39, 47, 55 };
                                    int sizeAll = skillCaps.length;

                                    for (int j = 0; j < sizeAll; j++) {
                                            game.screen.data.skillTotals[scripts[i][(scriptPos[i] + 2)]* 15 + j] = skillCaps[j];
                                    }
                                    
                                } else {
                                    game.screen.data.counters[(scripts[i][(scriptPos[i] + 2)])] = game.screen.data.counters[(4 + scripts[i][(scriptPos[i] + 2)])];

                                }

                                // counters[8 + m] and counters[12 + m] are raised to +4 only when
                                // the second copy is below it, so this never lowers them.
                                if (game.screen.data.counters[(12+ scripts[i][(scriptPos[i] + 2)])] < scripts[i][(scriptPos[i] + 4)]) {
                                    game.screen.data.counters[(8+ scripts[i][(scriptPos[i] + 2)])] = (byte) scripts[i][(scriptPos[i] + 4)];
                                    game.screen.data.counters[(12+ scripts[i][(scriptPos[i] + 2)])] = game.screen.data.counters[(8+ scripts[i][(scriptPos[i] + 2)])];
                                }

                                phase = 1;

                            } else {
                    	
                                scriptPos[i] += 6;
                                advance();
                            }
                            
                            continue;
                        // Opcode 73: +2 = 0 hides the party display, any other value shows it;
                        // break gives the 3-byte step.
                        case 73:
                            //隐藏HUD
                            System.out.println("aaaaa");
                            if (scripts[i][(scriptPos[i] + 2)] == 0) {

                                game.showParty = false;

                            } else {
                                game.showParty = true;
                            }
                        break;
                    // An opcode with no case keeps the position and stops the script for this
                    // call, so it is met again on the next call.
                    default:
                        continue;
                    }

                // Shared tail for cases that end with break: each such command is 3 bytes long.
                scriptPos[i] += 3;

                // advance() sets looping, so the do-while goes on to the next command.
                advance();
                //循环
            } while (looping == 1);
        }
	}

	/**
	 * Returns s1 with every non-overlapping occurrence of s2 replaced by s3, scanning left to
	 * right. Example: s1 = xAAyAA, s2 = AA, s3 = B gives xByB. s2 must not be empty, since the
	 * search would not move forward.
	 */
	private static String replaceAll(String s1, String s2, String s3) {
            StringBuffer sb = new StringBuffer();
            int k = s1.indexOf(s2);
            int j = 0;
            // j marks the end of the last match; the text from j to the next match k is copied,
            // then s3, and the search resumes at k plus the length of s2.
            for (int l = s2.length();k != -1;k = s1.indexOf(s2, j)) {
                    sb.append(s1.substring(j, k)).append(s3);
                    j = k + l;
            }

            // The tail after the last match, or all of s1 when nothing matched, is appended.
            sb.append(s1.substring(j, s1.length()));
            return sb.toString();
	}

	/**
	 * Ends the current command: scratch bytes and phase return to 0 so the next command starts
	 * fresh, looping = 1 lets the do-while run it in the same call, and mode returns to 0.
	 * monsterDelay and enterDelay are set to 40 and 38 each time.
	 */
	private void advance() {
            tmpByte = 0;
            tmpByte2 = 0;
            phase = 0;
            looping = 1;
            game.mode = 0;

            game.monsterDelay = 40;
            game.enterDelay = 38;
	}

}
