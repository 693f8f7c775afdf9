/*
 * Keeps the skill catalogue in private static parallel arrays and builds Skill items from it.
 * loadTable must run before getAttribute: it fills the arrays from a 21-column table, and
 * getAttribute copies one row into a new instance, or logs and returns null for an unknown id.
 * Instances answer the Item getters with skill-specific values: category 1, empty text, no count
 * or price, and a cooldown that tickCooldown counts down.
 */
package game.item;

import app.cache.Table;
import app.core.TextScroller;

public final class Skill extends Item {
    private static int count;
    private static String[] names;
    private static String[] descriptions;
    private static short[] powers;
    private static short[] ranges;
    private static int[] baseDamages;
    private static int[] durations;
    private static byte[] levels;
    private static short[] mpCosts;
    private static byte[] targets;
    private static short[] reqLevels;
    private static short[][] subEffects;
    private static short[][] extraEffects;
    private static byte[] targetTypes;
    private static byte[] flags2;
    private static byte[][] iconData;
    private static byte[][] soundData;
    private static byte[][] extraData;
    private static boolean[] passives;
    private static byte[][] animTable;
    private static byte[] maxLevels;
    private static byte[][] extraTable;
    private short index;
    public String name;
    public String description;
    public short power;
    public short range;
    public int damage;
    public int duration;
    public short level;
    public short sellPrice;
    public byte target;
    public short reqLevel;
    public byte flag;
    public byte[] iconBytes;
    public byte[] animData;
    public byte[] auxData;
    public boolean passive;
    private byte[] effectData;
    public short cooldown;
    public byte maxLevel;
    public byte[] extraBytes;

    /**
     * Columns are read in the order 0, 1, 2, 3, 12, 8, 5, 4, 6, 11, 10, 9, 7, 14 to 16, 13, 17 to
     * 20. A failing row is logged and loading moves on to the next. Arrays assigned before the
     * failure keep their values and the rest keep null or 0, so getAttribute on that id returns a
     * partly empty skill.
     */
    public static void loadTable(Table skillTable) {
        // A null table only logs; count and the arrays keep their previous values.
        if (skillTable == null) {
            TextScroller.logInfo("ERROR:Skill.initSkillData() - table is null!");
            return;
        }
        // count is set and the arrays are reallocated before any row is read, so even if every row
        // fails, every id below count is still accepted, with default values.
        count = skillTable.getRowCount();
        names = new String[count];
        descriptions = new String[count];
        powers = new short[count];
        ranges = new short[count];
        baseDamages = new int[count];
        extraEffects = new short[count][];
        subEffects = new short[count][];
        durations = new int[count];
        iconData = new byte[count][];
        extraData = new byte[count][];
        soundData = new byte[count][];
        levels = new byte[count];
        targets = new byte[count];
        targetTypes = new byte[count];
        flags2 = new byte[count];
        mpCosts = new short[count];
        reqLevels = new short[count];
        passives = new boolean[count];
        animTable = new byte[count][];
        maxLevels = new byte[count];
        extraTable = new byte[count][];
        for (int i = 0; i < count; i++) {
            try {
                Object obj = null;
                obj = skillTable.getValue(i, 0);
                names[i] = (String) obj;
                obj = skillTable.getValue(i, 1);
                descriptions[i] = (String) obj;
                obj = skillTable.getValue(i, 2);
                powers[i] = ((short[]) obj)[0];
                obj = skillTable.getValue(i, 3);
                ranges[i] = ((short[]) obj)[0];
                obj = skillTable.getValue(i, 12);
                targetTypes[i] = ((byte[]) obj)[0];
                obj = skillTable.getValue(i, 8);
                targets[i] = ((byte[]) obj)[0];
                obj = skillTable.getValue(i, 5);
                durations[i] = ((int[]) obj)[0];
                obj = skillTable.getValue(i, 4);
                baseDamages[i] = ((int[]) obj)[0];
                obj = skillTable.getValue(i, 6);
                levels[i] = ((byte[]) obj)[0];
                obj = skillTable.getValue(i, 11);
                // Columns 10 and 11 keep the whole short array, unlike the scalar columns, which
                // keep element 0.
                extraEffects[i] = (short[]) obj;
                obj = skillTable.getValue(i, 10);
                subEffects[i] = (short[]) obj;
                obj = skillTable.getValue(i, 9);
                reqLevels[i] = ((short[]) obj)[0];
                obj = skillTable.getValue(i, 7);
                mpCosts[i] = ((short[]) obj)[0];
                obj = skillTable.getValue(i, 14);
                iconData[i] = (byte[]) obj;
                obj = skillTable.getValue(i, 15);
                soundData[i] = (byte[]) obj;
                obj = skillTable.getValue(i, 16);
                extraData[i] = (byte[]) obj;
                obj = skillTable.getValue(i, 13);
                flags2[i] = ((byte[]) obj)[0];
                obj = skillTable.getValue(i, 17);
                passives[i] = ((boolean[]) obj)[0];
                obj = skillTable.getValue(i, 18);
                animTable[i] = (byte[]) obj;
                obj = skillTable.getValue(i, 19);
                maxLevels[i] = ((byte[]) obj)[0];
                obj = skillTable.getValue(i, 20);
                extraTable[i] = (byte[]) obj;
            } catch (Exception e) {
                TextScroller.logInfo("ERROR：Skill.initSkillData() - 载入数据过程中出错！");
            }
        }
    }

    /**
     * Valid ids run from 0 to count - 1. The array fields are shared with the table by reference,
     * so changing the contents of an instance's effectData or animData changes the catalogue row
     * too.
     */
    public static Skill getAttribute(short skillId) {
        if (skillId >= 0 && skillId < count) {
            Skill sk = new Skill();
            sk.index = skillId;
            sk.target = targets[skillId];
            sk.power = powers[skillId];
            sk.range = ranges[skillId];
            sk.duration = durations[skillId];
            sk.name = names[skillId];
            sk.description = descriptions[skillId];
            sk.damage = baseDamages[skillId];
            // The byte from column 6 is widened to short.
            sk.level = levels[skillId];
            // sellPrice holds the MP-cost column, which getMaxCooldown returns.
            sk.sellPrice = mpCosts[skillId];
            sk.reqLevel = reqLevels[skillId];
            // animData takes the sound column. effectData, read by getIcon and so by
            // draw, takes the anim table.
            sk.animData = soundData[skillId];
            sk.iconBytes = iconData[skillId];
            sk.auxData = extraData[skillId];
            sk.flag = flags2[skillId];
            sk.passive = passives[skillId];
            // Column 18; it stays null for a row whose load failed before reaching it.
            sk.effectData = animTable[skillId];
            sk.maxLevel = maxLevels[skillId];
            sk.extraBytes = extraTable[skillId];
            return sk;
        }
        TextScroller.logInfo(new StringBuffer().append("Skill.createSkill()-技能编号无效；skillID=").append(skillId).toString());
        return null;
    }

    private Skill() {
    }

    public final short getIndex() {
        return index;
    }

    public final int getMaxCooldown() {
        return sellPrice;
    }

    /**
     * Skills have no count or price: getCount and getPrice both return 0.
     */
    public final int getCount() {
        return 0;
    }

    /**
     * Skills return empty strings here and in getName, even though name and description are filled.
     */
    public final String getDescription() {
        return "";
    }

    public final byte[] getIcon() {
        return effectData;
    }

    public final String getName() {
        return "";
    }

    /**
     * Category 1 marks skills, between goods (0) and equipment (2).
     */
    public final byte getCategory() {
        return 1;
    }

    /**
     * Counts cooldown down by one per call and stops at 0, so it never goes negative; getCooldown
     * reports what remains.
     */
    public final void tickCooldown() {
        if (cooldown > 0) {
            cooldown--;
        }
    }

    /**
     * getAttribute leaves cooldown at 0, so tickCooldown changes nothing until the public field is
     * set.
     */
    public final int getCooldown() {
        return cooldown;
    }

    public final int getPrice() {
        return 0;
    }
}
