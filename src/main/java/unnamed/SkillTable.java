package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;
import main.GameConfig;
import main.GameScene;

/**
 * The battle scene, states 21 to 38. State 29 loads the units from gameEngine.enemies, the party
 * first (GameCore.battleSize of them), then the enemies. In a round each living hero picks a
 * command: 21 the command, 22 an enemy to attack, 23 a rage skill, 24 an item from the bag; 25
 * plays the hero's move, 26 the enemies' moves. 27 is the victory, 28 the defeat.
 */
public final class SkillTable extends GameScene {

    /**
     * The rage each talent slot costs per learned level, [hero][slot][level - 1]; the four active
     * skills (GameConfig.skillIds 0 to 3) have a row, a passive talent an empty one.
     */
    public static final short[][][] rageCosts = { { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, {}, {}, { 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {} },
            { { 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }, {}, { 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40 }, {}, {}, {}, { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 }, {}, {}, {}, {}, { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60 }, {}, {}, {} } };
    /** The round of the battle; a new battle starts at 0. */
    public static int round;
    /** False until the battle has loaded and takes keys. */
    public boolean enabled;
    /** The heroes, then the enemies. */
    Actor[] units;
    private int heroCount;
    /** The unit whose move it is. */
    int turn;
    private int cursor;
    private int target;
    /** Rows of the open list: the learned skill slots (23) or the item ids (24). */
    private int[] choices;
    /** The skill slot of the move being aimed or played, or -1 for the plain attack. */
    private int skill = -1;
    private Actor actor;
    /** The map's dialog box, kept through the battle: a scripted battle's script may go on to a line. */
    private DialogBox waiting;
    private int exp, money;
    private static final String[] commands = { "攻  击", "技  能", "物  品" };

    public SkillTable(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void paint(Graphics g) {
        g.setColor(0x304060);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.length; i++) {
            Actor u = units[i];
            u.drawActing(g);
            if (u.hp > 0) {
                Painter.drawBar(g, u.posX - 20, u.posY + 4, u.hp, u.maxHp, 0, 40, 4);
            }
            g.setColor(i == target && (canvas.state == 22) ? 0xFFFF00 : 0xFFFFFF);
            DialogBox.drawString(g, GameConfig.itemNames[u.unitType], u.posX, u.posY + 10, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < heroCount; i++) {
            DialogBox.drawString(g, units[i].hp + "/" + units[i].maxHp + "  怒 " + units[i].mp, 235, 4 + i * 18, Graphics.TOP | Graphics.RIGHT);
        }
        String[] rows = null;
        if (canvas.state == 21) {
            rows = commands;
        } else if (canvas.state == 23 || canvas.state == 24) {
            rows = new String[choices.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = canvas.state == 23 ? GameConfig.skillNames[units[turn].unitType][choices[i]] + " " + cost(choices[i])
                        : GameConfig.itemGroupNames[0][choices[i]] + " x" + Painter.getItemAmount(canvas.gameEngine.lists[0], choices[i]);
            }
        }
        for (int i = 0; rows != null && i < rows.length; i++) {
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            DialogBox.drawString(g, rows[i], 8, GameConfig.screenHeight - 30 - (rows.length - i) * 18, Graphics.TOP | Graphics.LEFT);
        }
        if (canvas.state >= 21 && canvas.state <= 24) {
            canvas.gameEngine.drawOverlay(g, 0);
        }
    }

    public final void update() {
        if (!enabled || units == null) {
            return;
        }
        int key = heldKey;
        heldKey = -100;
        if (canvas.spriteManager.text != null) {
            if (GameCanvas.isOkKey(key) || GameCanvas.isRightSoftKey(key)) {
                canvas.spriteManager.text = null;
                if (canvas.state == 27 || canvas.state == 28) {
                    finish();
                }
            }
            return;
        }
        switch (canvas.state) {
            case 21:
            case 23:
            case 24:
                int count = canvas.state == 21 ? commands.length : choices.length;
                if (GameCanvas.isUpKey(key)) {
                    cursor = (cursor + count - 1) % count;
                } else if (GameCanvas.isDownKey(key)) {
                    cursor = (cursor + 1) % count;
                } else if (GameCanvas.isRightSoftKey(key)) {
                    cursor = 0;
                    canvas.setState(21);
                } else if (GameCanvas.isOkKey(key)) {
                    choose();
                }
                break;
            case 22:
                if (GameCanvas.isUpKey(key) || GameCanvas.isLeftKey(key)) {
                    target = nextLiving(target, -1, heroCount, units.length);
                } else if (GameCanvas.isDownKey(key) || GameCanvas.isRightKey(key)) {
                    target = nextLiving(target, 1, heroCount, units.length);
                } else if (GameCanvas.isRightSoftKey(key)) {
                    cursor = 0;
                    canvas.setState(21);
                } else if (GameCanvas.isOkKey(key)) {
                    strike(units[turn], skill);
                }
                break;
            case 25:
            case 26:
                play();
                break;
        }
    }

    /** Loads the units when the battle begins. */
    public final void postUpdate() {
        if (canvas.currentScreen == this && !canvas.transitioning) {
            if (canvas.state == 29) {
                Vector rows = canvas.gameEngine.enemies;
                heroCount = canvas.gameScreen.battleSize;
                units = new Actor[rows.size()];
                for (int i = 0; i < units.length; i++) {
                    int[] row = (int[]) rows.elementAt(i);
                    Actor u = units[i] = new Actor();
                    canvas.gameEngine.loadCharacter(row[0], "mon");
                    u.setGraphics(canvas.gameEngine.charImages[row[0]], canvas.gameEngine.charFrames[row[0]],
                            canvas.gameEngine.charParts[row[0]], canvas.gameEngine.charAnims[row[0]]);
                    u.animState = new short[3];
                    u.unitType = row[0];
                    u.level = row[3];
                    if (i < heroCount) {
                        u.rank = canvas.gameEngine.counters[8 + row[0]];
                        u.setPosition(190, 120 + i * 60);
                    } else {
                        u.setPosition(60, 120 + (i - heroCount) * 60);
                        u.setFlip(1);
                    }
                    u.targetX = u.posX;
                    u.targetY = u.posY;
                    u.recalc(canvas.gameEngine.baseStats, canvas.gameEngine.points, canvas.gameEngine.equipSlots);
                }
                rows.removeAllElements();
                waiting = canvas.spriteManager;
                canvas.spriteManager = new DialogBox(canvas);
                turn = -1;
                nextHero();
                enabled = true;
            }
            canvas.transitioning = true;
        }
    }

    private boolean alive(int i) {
        return units[i].hp > 0;
    }

    /** The next living unit from i in the given direction, within [from, to), wrapping round. */
    private int nextLiving(int i, int step, int from, int to) {
        for (int n = to - from; n > 0; n--) {
            i = i + step < from ? to - 1 : i + step >= to ? from : i + step;
            if (alive(i)) {
                return i;
            }
        }
        return i;
    }

    private int cost(int slot) {
        int m = units[turn].unitType;
        return rageCosts[m][slot][canvas.gameEngine.learnedLevels[m * 15 + slot] - 1];
    }

    /** The power of a skill slot of the acting hero at its learned level, in per cent or points. */
    private int value(int slot) {
        int m = units[turn].unitType;
        return GameConfig.skillValues[m][slot][canvas.gameEngine.learnedLevels[m * 15 + slot] - 1] * GameConfig.skillLevels[m * 15 + slot];
    }

    /** The talent text of a skill slot of the acting hero. */
    private String text(int slot) {
        String[] t = GameConfig.skillEffectTexts[units[turn].unitType][slot];
        return t[0] + t[1];
    }

    /** Fire in the command, skill or item list. */
    private void choose() {
        int m = units[turn].unitType;
        if (canvas.state == 21) {
            Vector rows = new Vector();
            for (int s = 0; cursor != 0 && s < (cursor == 1 ? 15 : 7); s++) {
                if (cursor == 1 ? GameConfig.skillIds[m * 15 + s] <= 3 && canvas.gameEngine.learnedLevels[m * 15 + s] > 0
                        && rageCosts[m][s].length > 0 : Painter.getItemAmount(canvas.gameEngine.lists[0], s) > 0) {
                    rows.addElement(new Integer(s));
                }
            }
            if (cursor == 0) {
                aim(-1);
            } else if (rows.size() == 0) {
                message(cursor == 1 ? "没有可用的技能" : "没有可用的物品");
            } else {
                choices = new int[rows.size()];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = ((Integer) rows.elementAt(i)).intValue();
                }
                canvas.setState(cursor == 1 ? 23 : 24);
                cursor = 0;
            }
        } else if (canvas.state == 23) {
            int slot = choices[cursor];
            if (units[turn].mp < cost(slot)) {
                message("怒气不足");
            } else if (text(slot).indexOf("伤害") >= 0 && text(slot).indexOf("群体") < 0) {
                aim(slot);
            } else {
                strike(units[turn], slot);
            }
        } else {
            useItem(choices[cursor]);
        }
    }

    /** Opens the choice of an enemy for the attack or for a single-target skill. */
    private void aim(int slot) {
        skill = slot;
        target = nextLiving(units.length - 1, 1, heroCount, units.length);
        canvas.setState(22);
    }

    private void message(String text) {
        canvas.spriteManager = new DialogBox(canvas, text, true);
    }

    /**
     * The move of unit a: a plain attack (slot -1) on the target, or the hero's rage skill in
     * that slot, doing what its talent text says with its skillValues.
     */
    private void strike(Actor a, int slot) {
        actor = a;
        skill = slot;
        cursor = 0;
        if (slot >= 0) {
            int value = value(slot);
            String t = text(slot);
            a.mp -= cost(slot);
            if (t.indexOf("伤害") < 0) {
                for (int i = 0; i < heroCount; i++) {
                    Actor h = units[i];
                    if (t.indexOf("复活") >= 0 && h.hp <= 0) {
                        revive(h, h.maxHp * value / 100);
                        break;
                    } else if (h.hp > 0 && t.indexOf("回复") >= 0) {
                        h.hp = Math.min(h.maxHp, h.hp + a.mag * value / 100);
                    } else if (h.hp > 0 && t.indexOf("攻增加") >= 0) {
                        h.spell1Ready = value;
                        h.spell1Timer = 3 + a.statSlot14;
                    } else if (h.hp > 0 && t.indexOf("防增加") >= 0) {
                        h.spell2Ready = value;
                        h.spell2Timer = 3 + a.statSlot14;
                    }
                }
                for (int i = heroCount; i < units.length && t.indexOf("降低敌人") >= 0; i++) {
                    units[i].spell3Ready = value;
                    units[i].spell3Timer = 3 + a.statSlot15;
                }
                if (t.indexOf("暴击率") >= 0) {
                    a.critChance += value;
                }
                a.actionState = 8;
                a.animState[0] = 0;
                canvas.setState(25);
                return;
            }
        }
        a.actionState = 3;
        a.animState[0] = 0;
        a.attacked = false;
        canvas.setState(a.unitType < 4 ? 25 : 26);
    }

    /** A hit lands: the damage of the move on its target, or on every enemy for a group skill. */
    private void land() {
        String t = skill >= 0 ? text(skill) : "";
        int value = skill < 0 ? 100 + actor.statSlot21 + actor.statSlot22 : value(skill);
        boolean group = t.indexOf("群体") >= 0;
        boolean magic = t.indexOf("法术") >= 0;
        for (int i = heroCount; i < units.length; i++) {
            if ((group || i == target) && alive(i)) {
                hurt(actor, units[i], magic, value);
                if (units[i].hp > 0 && Painter.random(1, 100) <= 30) {
                    if (t.indexOf("混乱") >= 0) {
                        units[i].stunValue = 1;
                        units[i].stunTime = 2;
                    } else if (t.indexOf("中毒") >= 0) {
                        units[i].poisonValue = 1;
                        units[i].poisonTime = 3;
                    } else if (t.indexOf("封技") >= 0) {
                        units[i].slowValue = 1;
                        units[i].slowTime = 2;
                    }
                }
            }
        }
        if (t.indexOf("偷走金钱") >= 0) {
            money += value;
        }
    }

    /**
     * Damage: attack against defence (magic against magic defence) at percent, 90 to 110 per cent
     * by chance, doubled by a crit (critChance per cent); a hero dodges by statSlot11 per cent.
     */
    private void hurt(Actor a, Actor d, boolean magic, int percent) {
        int power = (magic ? a.mag : a.atk) * (100 + a.spell1Ready - a.spell3Ready) / 100;
        int guard = (magic ? d.mdef : d.def) * (100 + d.spell2Ready) / 100;
        int damage = Math.max(1, (power - guard / 2) * percent / 100 * Painter.random(90, 110) / 100);
        if (Painter.random(1, 100) <= a.critChance) {
            damage *= 2;
        }
        if (d.unitType < 4 && Painter.random(1, 100) <= d.statSlot11) {
            return;
        }
        d.hp = Math.max(0, d.hp - damage);
        d.actionState = 5;
        d.animState[0] = 0;
    }

    private void revive(Actor h, int hp) {
        h.hp = Math.max(1, hp);
        h.retired = 0;
        h.actionState = 0;
        h.animState[0] = 0;
    }

    /** An item of the bag on the acting hero (the revive pill on the first fallen hero). */
    private void useItem(int id) {
        Actor h = units[turn];
        if (id == 6) {
            h = null;
            for (int i = 0; i < heroCount && h == null; i++) {
                h = alive(i) ? null : units[i];
            }
            if (h == null) {
                message("没有需要复活的队友");
                return;
            }
            revive(h, h.maxHp);
        } else if (id == 4) {
            h.mp = Math.min(100, h.mp + GameConfig.itemAmounts[id]);
        } else if (id == 5) {
            h.clearStatus();
        } else {
            h.hp = Math.min(h.maxHp, h.hp + GameConfig.itemAmounts[id]);
        }
        Painter.removeItem(canvas.gameEngine.lists[0], id, 1);
        actor = units[turn];
        actor.actionState = 8;
        actor.animState[0] = 0;
        cursor = 0;
        canvas.setState(25);
    }

    /** Plays the move until its hit has landed and every unit stands still again. */
    private void play() {
        if (actor.attacked) {
            actor.attacked = false;
            if (actor.unitType < 4) {
                land();
            } else {
                hurt(actor, units[target], false, 100);
            }
        }
        if (actor.actionState == 4) {
            actor.setPosition(actor.startX, actor.startY);
            actor.actionState = 0;
        }
        for (int i = 0; i < units.length; i++) {
            int s = units[i].actionState;
            if (s != 0 && s != 7) {
                return;
            }
        }
        if (!winOrLose()) {
            if (canvas.state == 25) {
                nextHero();
            } else {
                nextEnemy();
            }
        }
    }

    /** Ends the battle when one side has fallen; true when it has. */
    private boolean winOrLose() {
        boolean heroes = false, enemies = false;
        for (int i = 0; i < units.length; i++) {
            heroes |= i < heroCount && alive(i);
            enemies |= i >= heroCount && alive(i);
        }
        if (!enemies) {
            for (int i = heroCount; i < units.length; i++) {
                exp += 50 * units[i].level + 100;
                money += 10 * units[i].level + 20;
            }
            int bonus = 0;
            for (int i = 0; i < heroCount; i++) {
                bonus += alive(i) ? units[i].statSlot19 : 0;
            }
            money = money * (100 + bonus) / 100;
            canvas.setState(27);
            message("战斗胜利!获得经验<2" + exp + ">点,金钱<2" + money + ">");
        } else if (!heroes) {
            canvas.setState(28);
            message("战斗失败");
        }
        return !enemies || !heroes;
    }

    /** The next living hero that is not stunned takes the command; after the last, the enemies move. */
    private void nextHero() {
        while (++turn < heroCount) {
            if (alive(turn) && units[turn].stunValue == 0) {
                cursor = 0;
                canvas.setState(21);
                return;
            }
        }
        turn = heroCount - 1;
        nextEnemy();
    }

    /** The next living enemy attacks a living hero; after the last, a new round begins. */
    private void nextEnemy() {
        while (++turn < units.length) {
            if (alive(turn) && units[turn].stunValue == 0) {
                target = nextLiving(Painter.random(0, heroCount - 1), 1, 0, heroCount);
                strike(units[turn], -1);
                return;
            }
        }
        round++;
        for (int i = 0; i < units.length; i++) {
            Actor u = units[i];
            u.tickTimers();
            if (u.hp > 0) {
                u.mp = Math.min(100, u.mp + u.rageRegen);
                u.hp = Math.max(1, u.hp - u.poisonValue * u.maxHp / 10);
            }
        }
        turn = -1;
        nextHero();
    }

    /**
     * After the closing message: a victory gives each hero that stands the experience (raised by
     * its statSlot18 per cent) and the party the money, writes the HP back, runs the level-ups and
     * returns to the map; a defeat returns to the title, where continue loads the last save.
     */
    private void finish() {
        GameCore game = canvas.gameScreen;
        for (int i = 0; i < heroCount; i++) {
            Actor h = units[i];
            canvas.gameEngine.points[h.unitType + 4] = (short) (h.hp >= h.maxHp ? -1 : Math.max(1, h.hp));
            if (alive(i) && canvas.gameEngine.counters[h.unitType] < 99) {
                canvas.gameEngine.points[h.unitType] += exp * (100 + h.statSlot18) / 100;
            }
        }
        units = null;
        enabled = false;
        canvas.gameEngine.rebuild();
        if (canvas.state == 27) {
            canvas.gameEngine.money += money;
            canvas.spriteManager = waiting;
            game.script.levelUpParty();
            if (game.scriptedBattle == 1) {
                game.scriptedBattle = 0;
            } else {
                game.removeEncounterMonster();
            }
            canvas.setState(11);
            if (GameConfig.debugMode) {
                canvas.music.playMusic(GameCore.mapMusic[game.mapId]);
            }
        } else {
            game.party = null;
            game.trapSprites = null;
            game.itemSprites = null;
            game.npcSprites = null;
            canvas.gameEngine.subState = 0;
            canvas.setState(5);
        }
        exp = money = 0;
    }
}
