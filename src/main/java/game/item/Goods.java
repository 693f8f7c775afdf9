/*
 * Builds Goods items from catalogue data held in public static parallel arrays, one slot per id.
 * Nothing in this class fills the arrays or count. create copies one slot into a new instance and
 * returns null for an id outside 0 to count - 1, and the instance answers the Item getters.
 */
package game.item;

import app.core.TextScroller;

public final class Goods extends Item {
    /**
     * A byte, so create can accept at most ids 0 to 126.
     */
    public static byte count;
    public static String[] names;
    public static String[] descriptions;
    public static boolean[] bindables;
    public static boolean[] usables;
    public static byte[] types;
    public static short[] levels;
    public static short[] strengths;
    public static short[] durations;
    public static short[] ranges;
    public static short[] costs;
    public static short[] sellPrices;
    public static byte[][] effectTables;
    public static byte[][] iconData;
    public static byte[][] soundData;
    public static int[] values;
    public static short[] groups;
    public static byte[] kinds;
    private short index;
    public String name;
    public String description;
    public boolean bindable;
    public boolean usable;
    public byte type;
    public short level;
    public short strength;
    public short duration;
    public short range;
    public short cost;
    public short sellPrice;
    public short maxStack;
    private byte[] effectData;
    public int value;
    public short group;
    public short cooldown;
    public byte kind;
    public static short[][] extraAttrs;

    /**
     * Fields with no catalogue array here, cooldown among them, keep their defaults, so
     * getCooldown returns 0 unless the public field is set later. maxStack is fixed at 1, which is
     * what getCount reports.
     */
    public static Goods create(short goodsId) {
        if (goodsId >= 0 && goodsId < count) {
            Goods goods = new Goods(goodsId);
            goods.name = names[goodsId];
            goods.description = descriptions[goodsId];
            goods.bindable = bindables[goodsId];
            goods.usable = usables[goodsId];
            goods.type = types[goodsId];
            goods.level = levels[goodsId];
            goods.strength = strengths[goodsId];
            goods.duration = durations[goodsId];
            goods.range = ranges[goodsId];
            goods.cost = costs[goodsId];
            goods.sellPrice = sellPrices[goodsId];
            goods.value = values[goodsId];
            goods.effectData = effectTables[goodsId];
            goods.group = groups[goodsId];
            goods.kind = kinds[goodsId];
            goods.maxStack = 1;
            return goods;
        } else {
            TextScroller.logInfo(new StringBuffer().append("Goods.createGoods()-物品编号无效；goodsID=").append(goodsId).toString());
            return null;
        }
    }

    private Goods(short goodsId) {
        this.index = goodsId;
    }

    public final short getIndex() {
        return this.index;
    }

    /**
     * Returns sellPrice, so for Goods the maximum-cooldown getter reports the sell-price column.
     */
    public final int getMaxCooldown() {
        return this.sellPrice;
    }

    public final int getCount() {
        return this.maxStack;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Bytes 0 and 1 of this array select the sprite and the action in Item.draw.
     */
    public final byte[] getIcon() {
        return this.effectData;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Category 0 marks goods; Skill returns 1 and Equipment 2.
     */
    public final byte getCategory() {
        return 0;
    }

    public final void tickCooldown() {
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    public final int getPrice() {
        return this.value;
    }
}
