/*
 * Holds the equipment catalogue in parallel static arrays, one slot per table row, and builds
 * Equipment items from it. loadTable must run first: until it does, count is 0 and every create
 * call logs and returns null. create copies one row into a new instance. That instance answers the
 * Item getters, including getIcon, which Item.draw reads.
 */
package game.item;

import app.cache.Table;
import app.core.TextScroller;

public final class Equipment extends Item {
    private static short count;
    private static String[] names;
    private static String[] descriptions;
    private static short[] reqLevels;
    private static short[] attackPowers;
    private static short[] defensePowers;
    private static byte[] slotTypes;
    private static short[] weights;
    private static byte[] qualities;
    private static short[] forgeRecipes;
    private static byte[] levels;
    private static boolean[] sellables;
    private static byte[][] effectTables;
    /**
     * Filled by loadTable from columns 12 and 13, but create does not copy them into instances.
     */
    public static byte[][] iconData;
    public static byte[][] soundData;
    private static int[] extraValues;
    private short index = -1;
    public String name;
    public String description;
    public short reqLevel;
    public short attack;
    public short defense;
    public byte slot;
    public short weight;
    public byte quality;
    public short forgeRecipe;
    public short stackLimit;
    private byte[] effectData;
    private int value;
    public byte level;
    public boolean sellable;
    public static short[][] extraAttrs;

    /**
     * Reads columns 0 to 14 of row i into slot i of each array. Scalar columns arrive as
     * one-element arrays, of which only element 0 is kept, while columns 11 to 13 keep the whole
     * byte array. A cell of another type makes its cast throw ClassCastException, which is not
     * caught here, so the remaining rows stay unread. A null table only logs, leaving the previous
     * arrays and count in place.
     */
    public static void loadTable(Table table) {
        if (table == null) {
            TextScroller.logInfo("ERROR:Equip.initEquipData() - table is null!");
        } else {
            // Every array is reallocated on each call, so a second load replaces the whole
            // catalogue.
            count = (short)table.getRowCount();
            names = new String[count];
            descriptions = new String[count];
            reqLevels = new short[count];
            attackPowers = new short[count];
            defensePowers = new short[count];
            slotTypes = new byte[count];
            weights = new short[count];
            qualities = new byte[count];
            forgeRecipes = new short[count];
            levels = new byte[count];
            sellables = new boolean[count];
            effectTables = new byte[count][];
            iconData = new byte[count][];
            soundData = new byte[count][];
            extraValues = new int[count];

            for(int i = 0; i < count; ++i) {
                Object cell = table.getValue(i, 0);
                names[i] = (String)cell;
                cell = table.getValue(i, 1);
                descriptions[i] = (String)cell;
                cell = table.getValue(i, 2);
                reqLevels[i] = ((short[])cell)[0];
                cell = table.getValue(i, 3);
                attackPowers[i] = ((short[])cell)[0];
                cell = table.getValue(i, 4);
                defensePowers[i] = ((short[])cell)[0];
                cell = table.getValue(i, 5);
                slotTypes[i] = ((byte[])cell)[0];
                cell = table.getValue(i, 6);
                weights[i] = ((short[])cell)[0];
                cell = table.getValue(i, 7);
                qualities[i] = ((byte[])cell)[0];
                cell = table.getValue(i, 8);
                forgeRecipes[i] = ((short[])cell)[0];
                cell = table.getValue(i, 9);
                levels[i] = ((byte[])cell)[0];
                cell = table.getValue(i, 10);
                sellables[i] = ((boolean[])cell)[0];
                cell = table.getValue(i, 11);
                effectTables[i] = (byte[])cell;
                cell = table.getValue(i, 12);
                iconData[i] = (byte[])cell;
                cell = table.getValue(i, 13);
                soundData[i] = (byte[])cell;
                cell = table.getValue(i, 14);
                extraValues[i] = ((int[])cell)[0];
            }

        }
    }

    /**
     * Valid ids run from 0 to count - 1; any other id, including every id before loadTable has
     * run, is logged and gives null. effectData is the table's own array, shared by reference
     * rather than copied.
     */
    public static Equipment create(short equipId) {
        if (equipId >= 0 && equipId < count) {
            Equipment equip = new Equipment();
            equip.index = equipId;
            equip.name = names[equipId];
            equip.description = descriptions[equipId];
            equip.reqLevel = reqLevels[equipId];
            equip.attack = attackPowers[equipId];
            equip.defense = defensePowers[equipId];
            equip.slot = slotTypes[equipId];
            equip.weight = weights[equipId];
            equip.quality = qualities[equipId];
            equip.forgeRecipe = forgeRecipes[equipId];
            equip.sellable = sellables[equipId];
            equip.effectData = effectTables[equipId];
            equip.level = levels[equipId];
            // value comes from column 14 and is what getPrice returns.
            equip.value = extraValues[equipId];
            // Equipment never stacks, so getCount returns 1 for every instance built here.
            equip.stackLimit = 1;
            return equip;
        } else {
            TextScroller.logInfo(new StringBuffer().append("Goods.createEquip()-装备编号无效；equipID=").append(equipId).toString());
            return null;
        }
    }

    private Equipment() {
    }

    public final short getIndex() {
        return this.index;
    }

    /**
     * Equipment has no cooldown: both cooldown getters return 0 and tickCooldown does nothing.
     */
    public final int getMaxCooldown() {
        return 0;
    }

    public final int getCount() {
        return this.stackLimit;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Returns column 11, whose bytes 0 and 1 Item.draw uses as the sprite-table index and the
     * action.
     */
    public final byte[] getIcon() {
        return this.effectData;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Category 2 marks equipment; Goods return 0 and Skills 1.
     */
    public final byte getCategory() {
        return 2;
    }

    public final void tickCooldown() {
    }

    public final int getCooldown() {
        return 0;
    }

    public final int getPrice() {
        return this.value;
    }
}
