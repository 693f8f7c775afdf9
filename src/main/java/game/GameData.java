/*
 * Holds the game's static data and the player's state. loadTables reads numbered resource tables
 * into parallel per-row arrays, some kept here and some in Goods, Equipment, Skill and Bullet, and
 * then releases the tables. fillRole copies one role row onto a Unit. The player's state is kept
 * in shared static fields: vectors of equipment, stacked goods and missions, plus money, a
 * mission-done array and six quick slots that are linked to items through each item's layer field.
 * save and load write and read that state in one fixed order, and load, clearAll and save all need
 * loadTables to have run first, because missionDone is sized from table 10.
 */
package game;

import app.core.KeyState;
import app.core.TextScroller;
import app.cache.ResourceTable;
import app.cache.Table;
import app.actor2.Hero;
import app.actor2.Unit;
import game.item.Equipment;
import game.item.Goods;
import game.item.Item;
import game.item.Skill;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every member is static and the private constructor blocks instances, so all callers share one
 * copy of this state.
 */
public final class GameData {
/**
 * Set by casting table 0's row count to a byte. fillRole accepts role ids from 0 up to this value,
 * exclusive.
 */
private static byte roleCount;
/**
 * The role arrays run in parallel and are indexed by role id, which is the row number in table 0.
 * Each array holds one table column.
 */
private static String[] roleNames;
private static String[] roleDescs;
private static byte[] roleTypes;
private static int[] roleHp;
private static int[] roleMp;
private static short[] roleStrength;
private static short[] roleDefense;
private static int[] roleAgility;
private static int[] roleIntellect;
private static int[] roleLuck;
private static byte[] roleGrowth;
private static short[] roleSpeed;
/**
 * These hold whole skill-id arrays from columns 12 and 13. A first element below zero marks the
 * role as having no skills of that kind.
 */
private static short[][] roleSkillsA;
private static short[][] roleSkillsB;
private static byte[] roleFlagsA;
private static byte[] roleFlagsB;
/**
 * Parallel arrays filled from table 4 and indexed by row. The byte count wraps in the same way as
 * roleCount.
 */
private static byte jjCount;
public static String[] jjNames;
private static String[] jjDescs;
public static int[] jjValues;
public static int[] jjCosts;
public static byte[] jjFlags;
public static short[][] jjData;
public static int dropGoodsCount;
/**
 * Columns 0 and 1 of table 5, one short array per row. dropGoodsCount holds the row count as an
 * int.
 */
public static short[][] dropGoods;
public static short[][] dropGoodsExtra;
/**
 * shopData[row][0] and shopData[row][1] are columns 0 and 1 of table 9.
 */
public static short[][][] shopData;
public static boolean[] wlbkFlags;
/**
 * wlbkTexts[row] holds columns 1 and 2 of table 10, in that order.
 */
public static String[][] wlbkTexts;
public static short[][] wlbkData;
/**
 * Has one flag per table-10 row. All flags start false and are written and read by length, with no
 * count prefix.
 */
public static boolean[] missionDone;
/**
 * Equipment entries in insertion order, with duplicates allowed. addEquip keeps entries that share
 * an index next to each other.
 */
private static Vector equips = new Vector();
public static int money;
/**
 * Holds at most one Goods per index when filled through addGoods. The quantity is kept in
 * maxStack.
 */
private static Vector goods = new Vector();
/**
 * Each element is an Object[2]: a byte[] {mission id, state} and a String[] {title, description}.
 */
private static Vector missions = new Vector();
/**
 * Six quick slots. An item sitting in slot i has layer i, and setSlot and clearSlots set layer to
 * -1 for items they take out.
 */
public static Item[] slots = new Item[6];
/**
 * Filled in the static block. Slot j is triggered by slotKeys[j].
 */
private static int[] slotKeys;

    private GameData() {
    }

    /**
     * Loads the file, then reads tables 0 to 10 in a fixed order. Each cell is an array: scalar
     * columns take element 0, and list columns keep the whole array. When a table handled here is
     * null, an error is logged and the matching arrays keep their earlier values, which are null
     * on the first call. Tables 1, 3 and 8 go to Skill, Equipment and Bullet without a null check.
     */
    public static void loadTables(String fileName)
    {
        ResourceTable.load(fileName);
        Table table = ResourceTable.get((byte)0);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:GameData.initRoleData() - \u6570\u636E\u8868\u4E3A\u7A7A\uFF01");
        } else
        {
            // The row count is cast to a byte once, and all sixteen role arrays are sized from it.
            roleNames = new String[roleCount = (byte)table.getRowCount()];
            roleDescs = new String[roleCount];
            roleTypes = new byte[roleCount];
            roleHp = new int[roleCount];
            roleMp = new int[roleCount];
            roleStrength = new short[roleCount];
            roleDefense = new short[roleCount];
            roleAgility = new int[roleCount];
            roleIntellect = new int[roleCount];
            roleLuck = new int[roleCount];
            roleGrowth = new byte[roleCount];
            roleSpeed = new short[roleCount];
            roleSkillsA = new short[roleCount][];
            roleSkillsB = new short[roleCount][];
            roleFlagsA = new byte[roleCount];
            roleFlagsB = new byte[roleCount];
            for(int index = 0; index < roleCount; index++)
            {
                // Column order for table 0: name, description, type, then the numeric stats. Each
                // cast must match the array type stored in that column, or a ClassCastException is
                // thrown.
                Object obj = table.getValue(index, 0);
                roleNames[index] = (String)obj;
                obj = table.getValue(index, 1);
                roleDescs[index] = (String)obj;
                obj = table.getValue(index, 2);
                roleTypes[index] = ((byte[])obj)[0];
                obj = table.getValue(index, 3);
                roleHp[index] = ((int[])obj)[0];
                obj = table.getValue(index, 4);
                roleMp[index] = ((int[])obj)[0];
                obj = table.getValue(index, 5);
                roleStrength[index] = ((short[])obj)[0];
                obj = table.getValue(index, 6);
                roleDefense[index] = ((short[])obj)[0];
                obj = table.getValue(index, 7);
                roleAgility[index] = ((int[])obj)[0];
                obj = table.getValue(index, 8);
                roleIntellect[index] = ((int[])obj)[0];
                obj = table.getValue(index, 9);
                roleLuck[index] = ((int[])obj)[0];
                obj = table.getValue(index, 10);
                roleGrowth[index] = ((byte[])obj)[0];
                obj = table.getValue(index, 11);
                roleSpeed[index] = ((short[])obj)[0];
                obj = table.getValue(index, 12);
                // Columns 12 and 13 keep their full arrays, because fillRole reads every entry of
                // them.
                roleSkillsA[index] = (short[])obj;
                obj = table.getValue(index, 13);
                roleSkillsB[index] = (short[])obj;
                obj = table.getValue(index, 14);
                roleFlagsA[index] = ((byte[])obj)[0];
                obj = table.getValue(index, 15);
                roleFlagsB[index] = ((byte[])obj)[0];
            }

        }
        table = ResourceTable.get((byte)1);
        // Table 1 is handed over as it is, so a null table is left to Skill.loadTable.
        Skill.loadTable(table);
        table = ResourceTable.get((byte)2);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:Goods.initGoodsData() - table is null!");
        } else
        {
            // Table 2 has seventeen columns, read into the Goods arrays in the same way as the
            // role rows.
            Goods.names = new String[Goods.count = (byte)table.getRowCount()];
            Goods.descriptions = new String[Goods.count];
            Goods.bindables = new boolean[Goods.count];
            Goods.usables = new boolean[Goods.count];
            Goods.types = new byte[Goods.count];
            Goods.levels = new short[Goods.count];
            Goods.strengths = new short[Goods.count];
            Goods.durations = new short[Goods.count];
            Goods.ranges = new short[Goods.count];
            Goods.costs = new short[Goods.count];
            Goods.sellPrices = new short[Goods.count];
            Goods.effectTables = new byte[Goods.count][];
            Goods.iconData = new byte[Goods.count][];
            Goods.soundData = new byte[Goods.count][];
            Goods.values = new int[Goods.count];
            Goods.groups = new short[Goods.count];
            Goods.kinds = new byte[Goods.count];
            for(int i = 0; i < Goods.count; i++)
            {
                Object cell = table.getValue(i, 0);
                Goods.names[i] = (String)cell;
                cell = table.getValue(i, 1);
                Goods.descriptions[i] = (String)cell;
                cell = table.getValue(i, 2);
                Goods.bindables[i] = ((boolean[])cell)[0];
                cell = table.getValue(i, 3);
                Goods.usables[i] = ((boolean[])cell)[0];
                cell = table.getValue(i, 4);
                Goods.types[i] = ((byte[])cell)[0];
                cell = table.getValue(i, 5);
                Goods.levels[i] = ((short[])cell)[0];
                cell = table.getValue(i, 6);
                Goods.strengths[i] = ((short[])cell)[0];
                cell = table.getValue(i, 7);
                Goods.durations[i] = ((short[])cell)[0];
                cell = table.getValue(i, 8);
                Goods.ranges[i] = ((short[])cell)[0];
                cell = table.getValue(i, 9);
                Goods.costs[i] = ((short[])cell)[0];
                cell = table.getValue(i, 10);
                Goods.sellPrices[i] = ((short[])cell)[0];
                cell = table.getValue(i, 11);
                // Columns 11 to 13 keep their whole byte arrays rather than a single element.
                Goods.effectTables[i] = (byte[])cell;
                cell = table.getValue(i, 12);
                Goods.iconData[i] = (byte[])cell;
                cell = table.getValue(i, 13);
                Goods.soundData[i] = (byte[])cell;
                cell = table.getValue(i, 14);
                Goods.values[i] = ((int[])cell)[0];
                cell = table.getValue(i, 15);
                Goods.groups[i] = ((short[])cell)[0];
                cell = table.getValue(i, 16);
                Goods.kinds[i] = ((byte[])cell)[0];
            }

        }
        table = ResourceTable.get((byte)3);
        // Table 3 is handed over to Equipment as it is, with no null check here.
        Equipment.loadTable(table);
        table = ResourceTable.get((byte)4);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:GameData.initJJData() - table is null!");
        } else
        {
            // Table 4 has six columns. Column 5 keeps its whole short array.
            jjNames = new String[jjCount = (byte)table.getRowCount()];
            jjDescs = new String[jjCount];
            jjValues = new int[jjCount];
            jjCosts = new int[jjCount];
            jjFlags = new byte[jjCount];
            jjData = new short[jjCount][];
            for(int j = 0; j < jjCount; j++)
            {
                Object cell = table.getValue(j, 0);
                jjNames[j] = (String)cell;
                cell = table.getValue(j, 1);
                jjDescs[j] = (String)cell;
                cell = table.getValue(j, 2);
                jjValues[j] = ((int[])cell)[0];
                cell = table.getValue(j, 3);
                jjCosts[j] = ((int[])cell)[0];
                cell = table.getValue(j, 4);
                jjFlags[j] = ((byte[])cell)[0];
                cell = table.getValue(j, 5);
                jjData[j] = (short[])cell;
            }

        }
        table = ResourceTable.get((byte)5);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:GameData.initDropGoodsData() - table is null!");
        } else
        {
            // Table 5 keeps both columns as whole arrays, and its row count is not narrowed to a
            // byte.
            dropGoods = new short[dropGoodsCount = table.getRowCount()][];
            dropGoodsExtra = new short[dropGoodsCount][];
            for(int row = 0; row < dropGoodsCount; row++)
            {
                Object cell = table.getValue(row, 0);
                dropGoods[row] = (short[])cell;
                cell = table.getValue(row, 1);
                dropGoodsExtra[row] = (short[])cell;
            }

        }
        table = ResourceTable.get((byte)6);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:Goods.initGoodFormulas() - table is null!");
        } else
        {
            int rows;
            // Each row of table 6 must have nine short-array columns. Element 0 of each column
            // fills a fixed nine-wide row of Goods.extraAttrs.
            Goods.extraAttrs = new short[rows = table.getRowCount()][9];
            short cell[] = null;
            for(int row = 0; row < rows; row++)
            {
                for(int column = 0; column < 9; column++)
                {
                    cell = (short[])table.getValue(row, column);
                    Goods.extraAttrs[row][column] = cell[0];
                }

            }

        }
        table = ResourceTable.get((byte)7);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:Goods.initEquipFormulas() - table is null!");
        } else
        {
            int rows;
            // Table 7 has the same nine-column layout as table 6 and fills Equipment.extraAttrs
            // instead.
            Equipment.extraAttrs = new short[rows = table.getRowCount()][9];
            short cell[] = null;
            for(int row = 0; row < rows; row++)
            {
                for(int column = 0; column < 9; column++)
                {
                    cell = (short[])table.getValue(row, column);
                    Equipment.extraAttrs[row][column] = cell[0];
                }

            }

        }
        table = ResourceTable.get((byte)8);
        // Table 8 is handed to Bullet as it is, with no null check here.
        Bullet.initBulletTable(table);
        table = ResourceTable.get((byte)9);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:GameData.initShopData() - table is null!");
        } else
        {
            int rows;
            // Every shop row is given two slots, and each slot takes the array from one column.
            shopData = new short[rows = table.getRowCount()][2][];
            for(int row = 0; row < rows; row++)
            {
                Object cell = table.getValue(row, 0);
                shopData[row][0] = (short[])cell;
                cell = table.getValue(row, 1);
                shopData[row][1] = (short[])cell;
            }

        }
        table = ResourceTable.get((byte)10);
        if(table == null)
        {
            TextScroller.logInfo("ERROR:GameData.initWLBK() - table is null!");
        } else
        {
            int rows;
            // missionDone is sized to this table's row count, so the save format depends on the
            // loaded table.
            wlbkFlags = new boolean[rows = table.getRowCount()];
            wlbkTexts = new String[rows][2];
            wlbkData = new short[rows][];
            missionDone = new boolean[rows];
            for(int row = 0; row < rows; row++)
            {
                Object cell = table.getValue(row, 0);
                wlbkFlags[row] = ((boolean[])cell)[0];
                cell = table.getValue(row, 1);
                wlbkTexts[row][0] = (String)cell;
                cell = table.getValue(row, 2);
                wlbkTexts[row][1] = (String)cell;
                cell = table.getValue(row, 3);
                wlbkData[row] = (short[])cell;
            }

        }
        // The tables are released only after every reader above has run. Arrays taken from cells
        // stay referenced by the fields.
        ResourceTable.releaseAll();
    }

    /**
     * Copies role row roleId onto role: stats go into numbered extras, and skill ids are resolved
     * to Skill objects for the tiles and skill lists. An id outside 0 to roleCount-1 logs an error
     * and leaves role unchanged.
     */
    public static void fillRole(Unit role, byte roleId)
    {
        if(roleId < 0 || roleId >= roleCount)
        {
            TextScroller.logInfo("ERROR:GameData.initRole() - RoleID\u8D8A\u754C\uFF01");
            return;
        }
        role.setExtra((short)14, roleTypes[roleId]);
        role.setExtra((short)2, roleHp[roleId]);
        // Extra 1 is read back from extra 2 after extra 2 is set, so both start at the role's HP.
        // Extras 3 and 4 are paired with MP in the same way.
        role.setExtra((short)1, role.getExtra((short)2));
        role.setExtra((short)4, roleMp[roleId]);
        role.setExtra((short)3, role.getExtra((short)4));
        role.setExtra((short)5, roleStrength[roleId]);
        role.setExtra((short)6, roleDefense[roleId]);
        role.setExtra((short)8, roleGrowth[roleId]);
        role.setExtra((short)9, roleAgility[roleId]);
        role.setExtra((short)10, roleIntellect[roleId]);
        role.setExtra((short)11, roleLuck[roleId]);
        role.setExtra((short)13, roleSpeed[roleId]);
        role.setExtra((short)15, roleFlagsB[roleId]);
        Skill skills[] = null;
        // When the first entry is below zero, the role gets an empty array rather than null. For
        // example, column {-1} gives setTiles(new Skill[0]), and {3, 7} gives two Skills from
        // Skill.getAttribute(3) and Skill.getAttribute(7).
        if(roleSkillsA[roleId][0] >= 0)
        {
            skills = new Skill[roleSkillsA[roleId].length];
            for(int k = 0; k < skills.length; k++)
                skills[k] = Skill.getAttribute(roleSkillsA[roleId][k]);

            role.setTiles(skills);
        } else
        {
            role.setTiles(new Skill[0]);
        }
        if(roleSkillsB[roleId][0] >= 0)
        {
            skills = new Skill[roleSkillsB[roleId].length];
            for(int j = 0; j < skills.length; j++)
                skills[j] = Skill.getAttribute(roleSkillsB[roleId][j]);

            role.setSkills(skills);
        } else
        {
            role.setSkills(new Skill[0]);
        }
        // Extra 17 is set only for Hero instances.
        if(role instanceof Hero)
            role.setExtra((short)17, roleFlagsA[roleId]);
    }

    /**
     * A null argument is ignored. New equipment goes in front of the first entry with the same
     * index, and goes at the end when there is no such entry. For example, [A(5), B(7)] plus C(7)
     * gives [A(5), C(7), B(7)].
     */
    public static void addEquip(Equipment equipment)
    {
        if(equipment == null)
            return;
        boolean flag = false;
        int i = 0;
        for(Enumeration e = equips.elements(); e.hasMoreElements(); i++)
        {
            Equipment eq = (Equipment)e.nextElement();
            if(eq.getIndex() == equipment.getIndex())
            {
                // The loop breaks right after the insert, so the enumeration never moves on over
                // the changed vector.
                equips.insertElementAt(equipment, i);
                flag = true;
                break;
            }
        }

        if(!flag)
            equips.addElement(equipment);
    }

    /**
     * Removes only the first entry whose index equals equipId, and does nothing when no entry
     * matches.
     */
    public static void removeEquipById(int equipId, int count)
    {
        for(Enumeration e = equips.elements(); e.hasMoreElements();)
        {
            Equipment equip = (Equipment)e.nextElement();
            if(equip.getIndex() == equipId)
            {
                equips.removeElement(equip);
                break;
            }
        }

    }

    /**
     * Vector.removeElement removes the first element equal to e, and does nothing when there is
     * none.
     */
    public static void removeEquip(Equipment e)
    {
        equips.removeElement(e);
    }

    /**
     * Returns a new array in vector order. Changing the array does not change the vector, but the
     * Equipment objects are shared.
     */
    public static Equipment[] getEquips()
    {
        Equipment result[] = new Equipment[equips.size()];
        for(int i = 0; i < result.length; i++)
            result[i] = (Equipment)equips.elementAt(i);

        return result;
    }

    /**
     * Counts every entry with the given index. The result is 0 when there are none.
     */
    public static int countEquip(int index)
    {
        int count = 0;
        for(int i = 0; i < equips.size(); i++)
        {
            Equipment e = (Equipment)equips.elementAt(i);
            if(e.getIndex() == index)
                count++;
        }

        return count;
    }

    /**
     * Filters on the quality field. A request for 3 is answered with quality-2 entries, so
     * quality-3 entries are never returned. Vector order is kept.
     */
    public static Equipment[] getEquipsByType(byte type)
    {
        if(type == 3)
            type = 2;
        Vector v = new Vector();
        for(Enumeration e = equips.elements(); e.hasMoreElements();)
        {
            Equipment eq = (Equipment)e.nextElement();
            if(eq.quality == type)
                v.addElement(eq);
        }

        Equipment result[] = new Equipment[v.size()];
        int i = 0;
        for(Enumeration x = v.elements(); x.hasMoreElements(); i++)
            result[i] = (Equipment)x.nextElement();

        return result;
    }

    /**
     * Empties the goods, equipment and mission lists, clears the slots and resets every
     * mission-done flag. money is left unchanged.
     */
    public static void clearAll()
    {
        goods.removeAllElements();
        equips.removeAllElements();
        missions.removeAllElements();
        clearSlots();
        for(int i = 0; i < missionDone.length; i++)
            missionDone[i] = false;

    }

    /**
     * A null argument is ignored. Type-3 goods become money: value 2 with maxStack 5 adds 2*5*1000
     * = 10000, and nothing is stored. Any other goods whose index is already listed add their
     * maxStack to that entry, and the argument object is not kept. Otherwise the object itself is
     * appended.
     */
    public static void addGoods(Goods g)
    {
        if(g == null)
            return;
        if(g.type == 3)
        {
            money += g.value * g.maxStack * 1000;
            return;
        }
        boolean flag = false;
        for(Enumeration e = goods.elements(); e.hasMoreElements();)
        {
            Goods goods2 = (Goods)e.nextElement();
            if(goods2.getIndex() == g.getIndex())
            {
                goods2.maxStack += g.maxStack;
                flag = true;
                break;
            }
        }

        if(!flag)
            goods.addElement(g);
    }

    /**
     * Takes count off the stack with index goodsId. For example, a stack of 5 with count 3 leaves
     * 2. With count 7 the stack is set to 0 and the entry is removed, and nothing more is taken
     * when, as addGoods keeps it, no other entry has that index.
     */
    public static void removeGoodsById(int goodsId, int count)
    {
        for(Enumeration e = goods.elements(); e.hasMoreElements();)
        {
            Goods g = (Goods)e.nextElement();
            if(g.getIndex() == goodsId)
            {
                // maxStack is set to 0 before removal, so any other holder of this object, such as
                // a quick slot, sees an empty stack.
                if(g.maxStack <= count)
                {
                    count -= g.maxStack;
                    g.maxStack = 0;
                    goods.removeElement(g);
                } else
                {
                    g.maxStack -= count;
                    count = 0;
                }
                if(count <= 0)
                    break;
            }
        }

    }

    /**
     * Zeroes the stack before removing it, for the same reason as removeGoodsById.
     */
    public static void removeGoods(Goods g)
    {
        g.maxStack = 0;
        goods.removeElement(g);
    }

    /**
     * Returns a new array in list order. The Goods objects are shared with the list.
     */
    public static Goods[] getGoods()
    {
        Goods result[] = new Goods[goods.size()];
        for(int i = 0; i < result.length; i++)
            result[i] = (Goods)goods.elementAt(i);

        return result;
    }

    /**
     * Matches on the type field. Type-3 goods never enter the list through addGoods, which turns
     * them into money.
     */
    public static Goods[] getGoodsByType(byte type)
    {
        Vector v = new Vector();
        for(Enumeration e = goods.elements(); e.hasMoreElements();)
        {
            Goods g = (Goods)e.nextElement();
            if(g.type == type)
                v.addElement(g);
        }

        Goods result[] = new Goods[v.size()];
        int i = 0;
        for(Enumeration x = v.elements(); x.hasMoreElements(); i++)
            result[i] = (Goods)x.nextElement();

        return result;
    }

    /**
     * Returns the first goods entry with this index, or null.
     */
    public static Goods findGoods(int index)
    {
        for(int i = 0; i < goods.size(); i++)
        {
            Goods g = (Goods)goods.elementAt(i);
            if(g.getIndex() == index)
                return g;
        }

        return null;
    }

    /**
     * New missions start in state 1. No check for an existing id is made, so a repeated id adds a
     * second entry, and setMissionState then changes only the first one.
     */
    public static void addMission(String title, String desc, byte index)
    {
        byte flags[] = new byte[2];
        flags[0] = index;
        flags[1] = 1;
        String texts[] = new String[2];
        texts[0] = title;
        texts[1] = desc;
        Object m[] = new Object[2];
        m[0] = flags;
        m[1] = texts;
        missions.addElement(m);
    }

    /**
     * Sets the state of the first mission with this id. Nothing happens when no mission has it.
     */
    public static void setMissionState(byte missionId, byte state)
    {
        for(Enumeration e = missions.elements(); e.hasMoreElements();)
        {
            Object m[] = (Object[])e.nextElement();
            byte flags[] = (byte[])m[0];
            if(flags[0] == missionId)
            {
                flags[1] = state;
                break;
            }
        }

    }

    /**
     * Titles come in insertion order, which is the same order used by getMissionDescs and
     * getMissionStates.
     */
    public static String[] getMissionTitles()
    {
        String all[] = new String[missions.size()];
        int i = 0;
        for(Enumeration e = missions.elements(); e.hasMoreElements(); i++)
        {
            Object m[] = (Object[])e.nextElement();
            String texts[] = (String[])m[1];
            all[i] = texts[0];
        }

        return all;
    }

    // A description may hold "//#n#//" markers; the part shown ends at the first marker whose n exceeds the mission state.
    public static String[] getMissionDescs()
    {
        // The shown part begins after the last marker whose n does not exceed the state. Example
        // "A//#2#//B//#5#//C": state 1 gives "A", state 3 gives "B" (between positions 8 and 9),
        // and state 5 gives "C".
        String all[] = new String[missions.size()];
        int i = 0;
        for(Enumeration e = missions.elements(); e.hasMoreElements(); i++)
        {
            Object m[] = (Object[])e.nextElement();
            String texts[] = (String[])m[1];
            String desc = texts[1];
            byte flags[] = (byte[])m[0];
            byte level = flags[1];
            if(desc.indexOf("//#") >= 0)
            {
                int markStart = 0;
                for(int start = 0; start < desc.length();)
                {
                    int left = desc.indexOf("//#", start);
                    int right = desc.indexOf("#//", left);
                    // An unclosed marker in any description makes the whole result null, not just
                    // that entry.
                    if(left < 0 || right < 0)
                    {
                        TextScroller.logInfo("GameData.getAllMissionDescs()-\u4EFB\u52A1\u8BF4\u660E\u683C\u5F0F\u9519\u8BEF");
                        return null;
                    }
                    // The text between the markers must parse as a byte. Otherwise Byte.parseByte
                    // throws NumberFormatException, which this method does not catch.
                    byte sLevel = Byte.parseByte(desc.substring(left + 3, right));
                    if(sLevel > level)
                    {
                        all[i] = desc.substring(markStart, left);
                        break;
                    }
                    // The next segment starts just past the closing "#//", which is three
                    // characters long.
                    markStart = right + 3;
                    if(desc.indexOf("//#", start = markStart) >= 0)
                        continue;
                    all[i] = desc.substring(markStart, desc.length());
                    break;
                }

            } else
            {
                all[i] = desc;
            }
        }

        return all;
    }

    /**
     * Returns each mission's state byte in list order.
     */
    public static byte[] getMissionStates()
    {
        byte all[] = new byte[missions.size()];
        int i = 0;
        for(Enumeration e = missions.elements(); e.hasMoreElements(); i++)
        {
            Object m[] = (Object[])e.nextElement();
            byte flags[] = (byte[])m[0];
            all[i] = flags[1];
        }

        return all;
    }

    /**
     * index must be 0 to 5 and item must not be null. The item that was there before gets layer
     * -1, so rebuildSlots will not bring it back, and the new item's layer records its slot.
     */
    public static void setSlot(byte index, Item item)
    {
        if(slots[index] != null)
            slots[index].layer = -1;
        slots[index] = item;
        item.layer = index;
    }

    /**
     * First ticks every slotted item's cooldown and empties spent slots. Then it checks the slot
     * keys in slot order: the first key found down clears the key state and, if its slot is
     * filled, asks Hero.instance to use that item. At most one slot key is handled per call,
     * whether or not an item is used.
     */
    public static void tickSlots()
    {
        for(int i = 0; i < slots.length; i++)
            if(slots[i] != null)
            {
                slots[i].tickCooldown();
                // A slot is emptied only when getCount() and getCategory() both return 0, and its
                // item's layer is reset with it.
                if((slots[i].getCount() == 0) && (slots[i].getCategory() == 0))
                {
                    slots[i].layer = -1;
                    slots[i] = null;
                }
            }

        for(int j = 0; j < slotKeys.length; j++)
            if(KeyState.isKeyDown(slotKeys[j]))
            {
                KeyState.clearState();
                if(slots[j] != null && Hero.instance.useItem(slots[j]))
                    return;
                break;
            }

    }

    /**
     * Resetting layers here as well as emptying the array keeps rebuildSlots from putting these
     * items back.
     */
    public static void clearSlots()
    {
        for(int i = 0; i < slots.length; i++)
        {
            if(slots[i] != null)
                slots[i].layer = -1;
            slots[i] = null;
        }

    }

    /**
     * Rebuilds the slot array from the layer field, first of the goods and then of
     * Hero.instance.items. When two items share a layer, the one scanned later wins. load restores
     * layers but not slots, so this rebuilds them.
     */
    public static void rebuildSlots()
    {
        for(int i = 0; i < slots.length; i++)
            slots[i] = null;

        for(Enumeration e = goods.elements(); e.hasMoreElements();)
        {
            Item item = (Item)e.nextElement();
            if(item.layer >= 0)
                slots[item.layer] = item;
        }

        for(Enumeration e = Hero.instance.items.elements(); e.hasMoreElements();)
        {
            Item item = (Item)e.nextElement();
            if(item.layer >= 0)
                slots[item.layer] = item;
        }

    }

    /**
     * Format: int money; int goods count, then for each goods a short index, short stack, short
     * cooldown and byte layer; int equipment count, then a short index each; int mission count,
     * then for each mission a byte id, byte state, UTF title and UTF description; then
     * missionDone.length booleans. Any exception is printed and logged rather than rethrown, so
     * the stream may end up partly written.
     */
    public static void save(DataOutputStream output)
    {
        try
        {
            output.writeInt(money);
            output.writeInt(goods.size());
            for(int i = 0; i < goods.size(); i++)
            {
                Goods g = (Goods)goods.elementAt(i);
                output.writeShort(g.getIndex());
                output.writeShort(g.maxStack);
                output.writeShort(g.cooldown);
                output.writeByte(g.layer);
            }

            output.writeInt(equips.size());
            for(int i = 0; i < equips.size(); i++)
                output.writeShort(((Equipment)equips.elementAt(i)).getIndex());

            output.writeInt(missions.size());
            for(int i = 0; i < missions.size(); i++)
            {
                Object m[] = (Object[])missions.elementAt(i);
                byte flags[] = (byte[])m[0];
                String texts[] = (String[])m[1];
                output.writeByte(flags[0]);
                output.writeByte(flags[1]);
                output.writeUTF(texts[0]);
                output.writeUTF(texts[1]);
            }

            for(int i = 0; i < missionDone.length; i++)
                output.writeBoolean(missionDone[i]);

        }
        catch(Exception e)
        {
            e.printStackTrace();
            TextScroller.logInfo("GameData.save()-" + e.toString());
        }
    }

    /**
     * Reads exactly the format save writes. Each list is cleared just before its section is read,
     * so an exception part way through leaves earlier sections replaced, the current one partly
     * filled and later ones as they were. It is logged, not rethrown.
     */
    public static void load(DataInputStream input)
    {
        try
        {
            money = input.readInt();
            goods.removeAllElements();
            int size = input.readInt();
            for(int i = 0; i < size; i++)
            {
                // Each goods item is rebuilt from its index, and the saved stack, cooldown and
                // layer are then written over it.
                Goods g = Goods.create(input.readShort());
                g.maxStack = input.readShort();
                g.cooldown = input.readShort();
                g.layer = input.readByte();
                goods.addElement(g);
            }

            equips.removeAllElements();
            size = input.readInt();
            for(int i = 0; i < size; i++)
            {
                // Only the index of each piece of equipment is saved, so Equipment.create rebuilds
                // each one from its index alone.
                Equipment eq = Equipment.create(input.readShort());
                equips.addElement(eq);
            }

            missions.removeAllElements();
            size = input.readInt();
            for(int i = 0; i < size; i++)
            {
                byte flags[] = new byte[2];
                String texts[] = new String[2];
                flags[0] = input.readByte();
                flags[1] = input.readByte();
                texts[0] = input.readUTF();
                texts[1] = input.readUTF();
                Object m[] = new Object[2];
                m[0] = flags;
                m[1] = texts;
                missions.addElement(m);
            }

            // Reads as many flags as table 10 has rows, and this must equal the count written by
            // save.
            for(int i = 0; i < missionDone.length; i++)
                missionDone[i] = input.readBoolean();

        }
        catch(Exception e)
        {
            e.printStackTrace();
            TextScroller.logInfo("GameData.load()-" + e.toString());
        }
    }

    // Key codes that trigger the six quick slots.
    static 
    {
        // Six codes, one for each slot. tickSlots uses the key's position in this array as the
        // slot index.
        slotKeys = new int[] {
            32, 64, 256, 512, 1024, 2048
        };
    }
}
