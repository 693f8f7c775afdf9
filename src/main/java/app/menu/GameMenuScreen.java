/*
 * Runs the in-game menu as seven tab panels: hero stats, a skill list with shortcut binding,
 * equipment slots with equip, discard and forge actions, goods by category with use, binding,
 * discard and refining, a mission list, a paged text journal, and sound and exit settings. The
 * constructor loads the main layout and acquires tile group 2. load() builds every panel,
 * handleInput() and render() then run each frame, and unload() drops references and releases the
 * group. handleInput() is a state machine keyed on tabCursor and flags such as menuOpen,
 * inItemMenu, inSlotPick, inForge and inRefine, and it checks the innermost active mode first.
 * render() draws the frame and the current panel, and it also sets selectedPill, selectedEquip,
 * hoveredEquip and previewEquip, which the next handleInput() call reads. A static animated cursor
 * trail and a shared static ListMenu serve every panel.
 */
package app.menu;

import app.core.GameEngine;
import app.core.KeyState;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.render.SpriteRenderer;
import app.render.TileMap;
import app.render.TileRenderer;
import game.sprite.SpriteSet;
import app.util.TrigUtil;
import game.GameCanvas;
import game.GameData;
import game.SoundPlayer;
import app.actor2.Hero;
import game.item.Equipment;
import game.item.Goods;
import game.item.Item;
import game.item.Skill;

import java.util.Vector;

/**
 * The SpriteRenderer fields frames and rect are reused as scratch. Each draw routine points frames
 * at one panel's layout entries and rect at the entry being drawn, and passes indices 1 to 4 of
 * that entry as x, y, width and height.
 */
public final class GameMenuScreen extends SpriteRenderer {
    /**
     * Tile keys are built with TileRenderer.packKey from group 2 and an entry number. The entries
     * of mainLayoutId give the shared rectangles: 0 is the background fill, 1 and 2 are animated
     * frames, 3 onward are tab slots, 9 is the area every panel centers on, and 10 is the hint
     * line.
     */
    private static final int mainLayoutId = TileRenderer.packKey(2, 1, 0);

    private static final int statusIconBase = TileRenderer.packKey(2, 2, 0);

    private static final int slotFrameBase = TileRenderer.packKey(2, 3, 0);
    private static final int emptySlotFrame = TileRenderer.packKey(2, 4, 0);
    private static final int tabFrameBase = TileRenderer.packKey(2, 5, 0);
    private static final int portraitFrame = TileRenderer.packKey(2, 6, 0);

    /**
     * Entries of mainLayoutId, loaded in the constructor and set to null in unload(). Every panel
     * init method reads entry 9 to find the center of the panel area.
     */
    private int[][] layouts;

    private static final int charPanelFrame = TileRenderer.packKey(2, 7, 0);
    private static final int skillPanelFrame = TileRenderer.packKey(2, 8, 0);
    private static final int equipPanelFrame = TileRenderer.packKey(2, 9, 0);
    private static final int pillPanelFrame = TileRenderer.packKey(2, 10, 0);
    private static final int taskPanelFrame = TileRenderer.packKey(2, 11, 0);
    private static final int bookPanelFrame = TileRenderer.packKey(2, 12, 0);

    private static final int settingsPanelFrame = TileRenderer.packKey(2, 14, 0);
    private static final int settingsHighlightFrame = TileRenderer.packKey(2, 14, 1);
    private static final int trailFrame = TileRenderer.packKey(2, 15, 0);
    private static final int selectFrame = TileRenderer.packKey(2, 16, 0);
    private static final int ringFrame = TileRenderer.packKey(2, 19, 0);

    private static final int forgePanelFrame = TileRenderer.packKey(2, 20, 0);
    private static final int refinePanelFrame = TileRenderer.packKey(2, 21, 0);
    private int[][] charLayouts;
    private int[][] skillLayouts;
    private int[][] equipLayouts;
    private int[][] pillLayouts;
    private int[][] taskLayouts;
    private int[][] bookLayouts;
    private int[][] settingsLayouts;

    /**
     * One frame per tab, in tab order. Only its length is read in this class, where it sizes
     * tabCursor to seven tabs.
     */
    private static final int[] panelFrames = {
            charPanelFrame, skillPanelFrame, equipPanelFrame, pillPanelFrame,
            taskPanelFrame, bookPanelFrame, settingsPanelFrame
    };

    /**
     * Tab labels indexed by tabCursor's current value. render() draws only the current tab's
     * label, over a translucent strip.
     */
    private static final String[] tabNames = {
            "\u5c5e\u6027", "\u6b66\u529f", "\u88c5\u5907", "\u7269\u54c1",
            "\u4efb\u52a1", "\u6c5f\u6e56\u5fd7", "\u8bbe\u7f6e"
    };

    private ScrollWindow tabCursor;
    private int[] hintRect;
    private boolean menuOpen;
    /**
     * Animation counters for the highlighted tab slot and the two status frames. render() reduces
     * each modulo the cell count of the animation it indexes before using it, then increments it,
     * so the byte never walks past a cell list.
     */
    private byte slotFrameIndex;
    private byte statusFrameIndex;

    /**
     * Index into statRows and statDescriptions. handleInput wraps it at both ends of the eight
     * stats.
     */
    private byte selectedStatRow;
    /**
     * Layout entry of each stat's label box in charLayouts. The value box is the entry right after
     * it.
     */
    private byte[] statRows;
    private String[] statDescriptions;

    private ScrollWindow skillCursor;
    private Skill selectedSkill;
    private Skill[] skills;
    /**
     * Layout entries of the five visible skill rows, matching skillCursor's window of 5. Each
     * row's name box is the following entry.
     */
    private byte[] slotRowIndices;
    /**
     * Handed to TileRenderer.setScrollBar each time the skill, equipment or book panel is built.
     */
    private int[] animSteps = {selectFrame, 6, 4, 6, 4, 6, 4, 8};
    private ScrollWindow pickCursor;

    private ScrollWindow equipSlotCursor;
    private Equipment[] equipChoices;
    private Equipment hoveredEquip;
    private Equipment selectedEquip;
    private Equipment previewEquip;
    private boolean inEquipPick;
    /**
     * Row 0 holds the stats of the item equipped in the highlighted slot, and row 1 holds those of
     * the picked item. Columns run reqLevel, attack, defense, slot, weight, and column i pairs
     * with hero stat id compareStatIds[i].
     */
    private int[][] compareStats;
    private byte[] compareStatIds;
    /**
     * Label drawn for each of the four equipment slots when nothing is equipped there, indexed by
     * slot number.
     */
    private static final String[] emptySlotLabels = {
            "\u6b66\u5668\uff1a\u65e0", "\u9632\u5177\uff1a\u65e0",
            "\u9970\u54c1\u4e00\uff1a\u65e0", "\u9970\u54c1\u4e8c\uff1a\u65e0"
    };
    private boolean inForge;
    /**
     * Goods of the category under pillTypeCursor, refreshed by loadPillItems after every change to
     * the inventory or category.
     */
    private Goods[] pillItems;
    /**
     * Set by drawPillPanel to the goods under pillCursor, or null when none is visible.
     * handleInput therefore acts on whatever was last drawn.
     */
    private Goods selectedPill;
    private ScrollWindow pillCursor;
    private ScrollWindow pillTypeCursor;

    private boolean inItemMenu;
    private boolean inPillPick;
    private boolean inSlotPick;
    /**
     * Labels of the three goods categories. The index equals pillTypeCursor's value and the type
     * passed to GameData.getGoodsByType.
     */
    private String[] pillCategories = {"\u836f\u54c1", "\u7279\u6b8a\u7269\u54c1", "\u6750\u6599"};

    private boolean inRefine;
    /**
     * Chooses one of the shortcut slots for both skills and goods. Only the skill path resets it
     * before picking; the goods path keeps its last position.
     */
    private ScrollWindow slotPicker = new ScrollWindow(6, 6, true);

    /**
     * Badges drawn at the description box's corner for the highlighted task: On for states 100 and
     * 101, Off for 102 and 103.
     */
    private static final int selectIconOn = taskPanelFrame + 1;
    private static final int selectIconOff = taskPanelFrame + 2;
    private ScrollWindow taskCursor;
    private String taskDescription;
    private String[] taskNames;
    /**
     * Stays parallel to taskNames and taskSummaries, because initTaskPanel reorders all three
     * arrays together.
     */
    private byte[] taskStates;
    private String[] taskSummaries;
    private static final int bookSelectIconOn = bookPanelFrame + 1;
    private static final int bookSelectIconOff = bookPanelFrame + 2;
    private ScrollWindow bookCursor;
    private ScrollWindow bookPageCursor;
    /**
     * Indices of journal entries whose wlbkFlags and missionDone entries are both set.
     */
    private short[] bookIds;
    /**
     * Page ids of the current book whose missionDone entry is set. Each indexes
     * GameData.wlbkTexts, whose element 0 is drawn as the title and whose element 1 is paginated
     * as the body.
     */
    private short[] pageIds;
    private String pageText = "";
    private boolean inPageScroll;
    /**
     * pageIndex is the screen of pageLines being shown, and pageCount is how many screens
     * paginatePage produced.
     */
    private byte pageIndex;
    private byte pageCount;
    private String[] pageLines;
    private ScrollWindow settingsCursor = new ScrollWindow(4, 4, true);
    /**
     * Entries 1 and 2 are blank because drawSettingsPanel replaces them each frame with labels
     * chosen from the live SoundPlayer state.
     */
    private static final String[] settingsLabels
            = {"\u5e2e\u52a9", "", "", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    private boolean showHelp;
    private boolean confirmExit;
    private Equipment forgeSource;
    private Equipment forgeResult;
    /**
     * One row per material: [goods id, amount needed per unit, amount held]. The forge and refine
     * panels share this array and each rebuilds it on entry.
     */
    private short[][] forgeMaterials;
    private ScrollWindow forgeCursor;
    private String[] forgeMaterialNames;
    /**
     * True when every material's held count covers its need. It is set by updateForgeAvailability
     * or updateRefineAvailability and checked before either process starts.
     */
    private boolean canForge;
    private int[][] forgeLayouts;

    /**
     * Indexed by Equipment.level in the forge panel, which also reads index level + 1 for the next
     * stage, and by the result's level in the success banner.
     */
    private static final String[] refineStageNames = {
            "\u7834\u788e", "\u4e00\u9636", "\u4e8c\u9636", "\u4e09\u9636"
    };
    private Goods refineTarget;
    private Goods refineResult;
    /**
     * Units to refine, kept between 1 and 9 by handleRefineInput. Every material need in the
     * refine panel is multiplied by it.
     */
    private int refineCount;
    private int[][] refineLayouts;

    /**
     * Counts handleInput calls while a forge or refine runs. Both finish once it reaches
     * dotFrames.length * 3, which is 9 calls, and the banner shows dotFrames[animFrame % 3].
     */
    private int animFrame;
    private boolean refineDone;
    private boolean refineRunning;

    private static final String[] dotFrames = {".", "..", "..."};

    /**
     * Loads the main layout and acquires tile group 2 here rather than in load(), so the layout
     * already exists when load() reads entries 3 and 10. unload() releases the same group.
     */
    public GameMenuScreen() {
        this.layouts = TileRenderer.getEntries(mainLayoutId);
        TileMap.acquire(2, -1, -1);
    }

    @Override
    public final void load() {
        // The hint line, entry 10, is used by the stats, equipment and book panels for their
        // bottom text.
        this.hintRect = this.layouts[10];
        // Seven tabs with a window of six, which matches the tab slots drawn from entry 3 onward.
        this.tabCursor = new ScrollWindow(panelFrames.length, 6, true);
        // Shows the trail and jumps it, without animation, to the bottom-right corner of the first
        // tab slot.
        trailActive = true;
        rect = this.layouts[3];
        moveTrail(rect[1] + rect[3], rect[2] + rect[4], true);
        // Every panel is built up front so render() can draw whichever tab is current. Later tab
        // switches rebuild only the newly selected panel.
        this.initCharPanel();
        this.initSkills();
        this.initEquipPanel();
        this.initPillPanel();
        this.initTaskPanel();
        this.initSettingsPanel();
        this.initBookPanel();
    }

    @Override
    public final void unload() {
        // Drops layout arrays and cursors. The static trail state and actionMenu keep their values
        // for the next instance, and clearing trailActive hides the trail.
        layouts = null;
        trailActive = false;
        charLayouts = null;
        statRows = null;
        skillLayouts = null;
        slotRowIndices = null;
        skillCursor = null;
        equipLayouts = null;
        pickCursor = null;
        equipSlotCursor = null;
        compareStats = null;
        compareStatIds = null;
        pillLayouts = null;
        taskLayouts = null;
        taskCursor = null;
        bookLayouts = null;
        pageLines = null;
        TileMap.release(2, -1, -1);
    }

    /**
     * Returns 0 to stay in the menu. It returns -1 after the secondary key on the collapsed tab
     * bar, or after a goods use that leaves Hero.instance.swapPending set. It returns -2 when
     * leaving is confirmed in settings. Each branch calls KeyState.clearState() after acting on a
     * key.
     */
    @Override
    public final byte handleInput() {
        GameCanvas game = (GameCanvas) GameEngine.getInstance();
        // While a panel is open the current tab takes all input; otherwise the code after this
        // block moves along the tab bar.
        if (menuOpen) {
            switch (tabCursor.getCurrent()) {
                // A current value of -2 responds only to the secondary key, which closes the
                // panel.
                case -2: {
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    return 0;
                }

                case 0: {
                    // Keys 2 and 1 step the stat row forward and back with wraparound. For
                    // example, from row 7, key 2 gives 8, which is not below statRows.length 8, so
                    // it becomes 0.
                    if (KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        ++selectedStatRow;
                        if (selectedStatRow >= statRows.length) {
                            selectedStatRow = 0;
                        }
                    }
                    if (KeyState.isKeyDown(1)) {
                        KeyState.clearState();
                        --selectedStatRow;
                        if (selectedStatRow < 0) {
                            selectedStatRow = (byte) (statRows.length - 1);
                        }
                    }
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    return 0;
                }

                case 1: {
                    // Skill slot assignment
                    if (inSlotPick) {
                        // Slot picking is checked before the action menu because menu value 0 sets
                        // inSlotPick. handleSlotPick returns true on confirm or cancel, which ends
                        // picking.
                        if (handleSlotPick(selectedSkill)) {
                            inSlotPick = false;
                        }
                        return 0;
                    }
                    if (inItemMenu) {
                        switch (actionMenu.handleInput()) {
                            case 2: {
                                inItemMenu = false;
                                break;
                            }
                            case 1: {
                                // The skill menu holds only value 0, which resets slotPicker,
                                // starts slot picking and closes the menu.
                                switch (actionMenu.selectedValue) {
                                    case 0: {
                                        inSlotPick = true;
                                        slotPicker.reset();
                                        inItemMenu = false;
                                        break;
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                    if (KeyState.isKeyDown(1)) {
                        KeyState.clearState();
                        skillCursor.previous();
                        // The guard stops an empty skill list from indexing skills; selectedSkill
                        // then keeps whatever value it had.
                        if (skills.length > 0) {
                            selectedSkill = skills[skillCursor.getCurrent()];
                        }
                    }
                    if (KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        skillCursor.next();
                        if (skills.length > 0) {
                            selectedSkill = skills[skillCursor.getCurrent()];
                        }
                    }
                    if (KeyState.isKeyDown(KeyState.combinedMask)) {
                        KeyState.clearState();
                        // Only a passive skill gets the menu, and it has a single entry of value
                        // 0.
                        if (selectedSkill != null && selectedSkill.passive) {
                            actionMenu.clearItems();
                            inItemMenu = true;
                            actionMenu.addItem("\u5feb\u6377\u952e", 0);
                        }
                    }
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    return 0;
                }

                case 2: {
                    // Forging has three stages. Idle lets the player browse materials and start.
                    // refineRunning counts calls, then consumes materials and swaps the equipment.
                    // refineDone waits for a confirm. action 1 means finished and 2 means
                    // cancelled, and either one closes the panel.
                    if (inForge) {
                        byte action = 0;
                        if (refineRunning) {
                            ++animFrame;
                            // After nine calls, each material loses its needed count by id, the
                            // source item is removed and the result added, all within this one
                            // call.
                            if (animFrame >= dotFrames.length * 3) {
                                for (int idx = 0; idx < forgeMaterials.length; ++idx) {
                                    GameData.removeGoodsById(
                                            forgeMaterials[idx][0], forgeMaterials[idx][1]);
                                }
                                GameData.removeEquip(forgeSource);
                                GameData.addEquip(forgeResult);
                                refineRunning = false;
                                refineDone = true;
                            }
                        } else if (refineDone) {
                            if (KeyState.isKeyDown(KeyState.combinedMask)) {
                                KeyState.clearState();
                                refineDone = false;
                                action = 1;
                            }
                        } else {
                            if (KeyState.isKeyDown(1)) {
                                KeyState.clearState();
                                forgeCursor.previous();
                            }
                            if (KeyState.isKeyDown(2)) {
                                KeyState.clearState();
                                forgeCursor.next();
                            }
                            if (KeyState.isKeyDown(KeyState.combinedMask)) {
                                KeyState.clearState();
                                // The combined key starts the run only when canForge holds,
                                // restarting animFrame at 0. Otherwise the press does nothing.
                                if (canForge) {
                                    refineRunning = true;
                                    animFrame = 0;
                                }
                            }
                            if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                                KeyState.clearState();
                                action = 2;
                            }
                        }
                        // Closing shows the trail again, since entering the forge hid it. It also
                        // reloads the choices, because a finished forge replaced an item in the
                        // inventory.
                        if (action > 0) {
                            inForge = false;
                            forgeLayouts = null;
                            forgeMaterials = null;
                            trailActive = true;
                            loadEquipChoices();
                        }
                        return 0;
                    }
                    if (inItemMenu) {
                        // The menu values match the entries added when it opened: 0 equips, 1
                        // discards and 2 opens the forge.
                        switch (actionMenu.handleInput()) {
                            case 2: {
                                inItemMenu = false;
                                break;
                            }

                            case 1: {
                                switch (actionMenu.selectedValue) {
                                    case 0: {
                                        // Equips the picked item into the slot under
                                        // equipSlotCursor. The same slot number is the type
                                        // loadEquipChoices filters on.
                                        Hero.instance.equip(selectedEquip, (byte) equipSlotCursor.getCurrent());
                                        loadEquipChoices();
                                        inItemMenu = false;
                                        inEquipPick = false;
                                        break;
                                    }
                                    case 1: {
                                        // Removes one of the selected item by its index. When the
                                        // slot's list becomes empty, the picker closes as well.
                                        GameData.removeEquipById(selectedEquip.getIndex(), 1);
                                        loadEquipChoices();
                                        inItemMenu = false;
                                        if (equipChoices.length == 0) {
                                            inEquipPick = false;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        inForge = true;
                                        inItemMenu = false;
                                        forgeSource = selectedEquip;
                                        // The forge panel is centered on the main panel area,
                                        // entry 9, like every other subpanel.
                                        int centerX = layouts[9][1] + layouts[9][3] / 2;
                                        int centerY = layouts[9][2] + layouts[9][4] / 2;
                                        forgeLayouts = TileRenderer.getEntriesCentered(forgePanelFrame, centerX, centerY);
                                        // extraAttrs is indexed by the equipment's forgeRecipe field.
                                        // Its last entry is the result id, and the entries before
                                        // it are (goods id, count) pairs. A pair is skipped if its
                                        // id is negative or its count is 0 or less. Example: {5,
                                        // 2, -1, 0, 7, 3, 40} gives materials 5x2 and 7x3 and
                                        // result 40.
                                        short[] extra = Equipment.extraAttrs[forgeSource.forgeRecipe];
                                        Vector<short[]> vector = new Vector<short[]>();
                                        // The result item is created before the materials are
                                        // collected. Materials keep their order from the recipe
                                        // array.
                                        forgeResult = Equipment.create(extra[extra.length - 1]);
                                        for (int idx = 0; idx < extra.length - 1; idx += 2) {
                                            if (extra[idx] >= 0 && extra[idx + 1] > 0) {
                                                vector.addElement(new short[]{extra[idx], extra[idx + 1]});
                                            }
                                        }
                                        // Column 2 stays 0 until updateForgeAvailability fills in
                                        // the held counts.
                                        forgeMaterials = new short[vector.size()][3];
                                        forgeMaterialNames = new String[forgeMaterials.length];
                                        for (int idx = 0; idx < forgeMaterials.length; ++idx) {
                                            forgeMaterials[idx][0] = vector.elementAt(idx)[0];
                                            forgeMaterials[idx][1] = vector.elementAt(idx)[1];
                                            forgeMaterialNames[idx] = Goods.names[forgeMaterials[idx][0]];
                                        }
                                        // Three material rows are visible at once, matching the
                                        // three row groups drawn from entry 15.
                                        forgeCursor = new ScrollWindow(forgeMaterials.length, 3, true);
                                        updateForgeAvailability();
                                        // The trail is hidden while the forge panel covers the
                                        // menu.
                                        trailActive = false;
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                    if (inEquipPick) {
                        // Navigate equipment picker
                        if (KeyState.isKeyDown(1)) {
                            KeyState.clearState();
                            pickCursor.previous();
                        }
                        if (KeyState.isKeyDown(2)) {
                            KeyState.clearState();
                            pickCursor.next();
                        }
                        if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                            KeyState.clearState();
                            inEquipPick = false;
                        }
                        // Opens the action menu for selectedEquip, which drawEquipPanel set to the
                        // highlighted choice while the picker was active.
                        if (KeyState.isKeyDown(KeyState.combinedMask)) {
                            KeyState.clearState();
                            inItemMenu = true;
                            actionMenu.clearItems();
                            actionMenu.addItem("\u88c5\u5907", 0);
                            // Forge is offered when forgeRecipe >= 0 and level < 3, or whenever sellable
                            // is set, since && binds before ||. Discard is always listed last.
                            if (selectedEquip.forgeRecipe >= 0 && selectedEquip.level < 3 || selectedEquip.sellable) {
                                actionMenu.addItem("\u953b\u70bc", 2);
                            }
                            actionMenu.addItem("\u4e22\u5f03", 1);
                        }
                        return 0;
                    }
                    // Main equipment panel — navigate slot row
                    if (KeyState.isKeyDown(1)) {
                        // Keys 1 and 2 move among the four slots, and each move reloads the choice
                        // list for the new slot's type.
                        KeyState.clearState();
                        equipSlotCursor.previous();
                        loadEquipChoices();
                    }
                    if (KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        equipSlotCursor.next();
                        loadEquipChoices();
                    }
                    if (KeyState.isKeyDown(KeyState.combinedMask)) {
                        KeyState.clearState();
                        // The picker opens only when the slot has something to choose.
                        if (equipChoices.length > 0) {
                            inEquipPick = true;
                        }
                    }
                    if (KeyState.isKeyDown(16)) {
                        KeyState.clearState();
                        // Unequip current slot
                        if (hoveredEquip != null) {
                            // hoveredEquip is what render() found equipped in the highlighted
                            // slot, so key 16 does nothing on an empty slot.
                            Hero.instance.unequip((byte) equipSlotCursor.getCurrent());
                            loadEquipChoices();
                        }
                    }
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        menuOpen = false;
                    }
                    return 0;
                }

                case 3: {
                    // handleRefineInput returns 1 when finished and 2 on cancel. Either way the
                    // panel closes, the shared forgeMaterials is cleared, the trail shows again,
                    // the action menu closes and the goods list reloads.
                    if (inRefine) {
                        if (handleRefineInput() > 0) {
                            inRefine = false;
                            refineLayouts = null;
                            forgeMaterials = null;
                            trailActive = true;
                            inItemMenu = false;
                            loadPillItems();
                        }
                        return 0;
                    }
                    // Checked before the action menu. Value 1 sets inSlotPick without clearing
                    // inItemMenu, so the action menu is still open once the slot choice ends.
                    if (inSlotPick) {
                        if (handleSlotPick(selectedPill)) {
                            inSlotPick = false;
                        }
                        return 0;
                    }
                    if (inItemMenu) {
                        switch (actionMenu.handleInput()) {
                            case 2: {
                                inItemMenu = false;
                                break;
                            }

                            case 1: {
                                switch (actionMenu.selectedValue) {
                                    case 0: {
                                        // After a use, goods are reloaded and the list is left if
                                        // it became empty.
                                        Hero.instance.useItem(selectedPill);
                                        loadPillItems();
                                        inItemMenu = false;
                                        if (pillItems.length <= 0) {
                                            inPillPick = false;
                                        }
                                        // For kinds 0 to 3, if the hero reports swapPending after
                                        // the use, the list is left and -1 goes back to the
                                        // caller.
                                        if (selectedPill.kind >= 0 && selectedPill.kind <= 3
                                                && Hero.instance.swapPending) {
                                            inPillPick = false;
                                            return -1;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        inSlotPick = true;
                                        break;
                                    }
                                    case 2: {
                                        // Discard passes the selected goods to
                                        // GameData.removeGoods, then reloads and leaves the list
                                        // if it is now empty.
                                        GameData.removeGoods(selectedPill);
                                        loadPillItems();
                                        inItemMenu = false;
                                        if (pillItems.length <= 0) {
                                            inPillPick = false;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        // The selected goods becomes refineTarget, and
                                        // initRefinePanel reads its group. inItemMenu stays set
                                        // until the refine panel closes and clears it.
                                        inRefine = true;
                                        refineTarget = selectedPill;
                                        initRefinePanel();
                                        break;
                                    }
                                }
                            }
                        }
                        return 0;
                    }
                    if (inPillPick) {
                        // Navigate pill item list
                        if (KeyState.isKeyDown(1)) {
                            KeyState.clearState();
                            // At index 0, key 1 returns to the category row instead of moving the
                            // cursor.
                            if (pillCursor.getCurrent() == 0) {
                                inPillPick = false;
                            } else {
                                pillCursor.previous();
                                if (pillItems.length > 0) {
                                    selectedPill = pillItems[pillCursor.getCurrent()];
                                }
                            }
                        }
                        if (KeyState.isKeyDown(2)) {
                            pillCursor.next();
                            KeyState.clearState();
                            if (pillItems.length > 0) {
                                selectedPill = pillItems[pillCursor.getCurrent()];
                            }
                        }
                        if (KeyState.isKeyDown(KeyState.combinedMask)) {
                            KeyState.clearState();
                            if (selectedPill != null) {
                                actionMenu.clearItems();
                                // Goods with group >= 0 index a recipe in Goods.extraAttrs and
                                // offer only the refine entry (3). Other goods offer use (0) if
                                // usable, shortcut (1) if bindable, and discard (2) unless type is
                                // 1.
                                if (selectedPill.group >= 0) {
                                    actionMenu.addItem("\u70bc\u5236", 3);
                                } else {
                                    if (selectedPill.usable) {
                                        actionMenu.addItem("\u4f7f\u7528", 0);
                                    }
                                    if (selectedPill.bindable) {
                                        actionMenu.addItem("\u5feb\u6377\u952e", 1);
                                    }
                                    if (selectedPill.type != 1) {
                                        actionMenu.addItem(" \u4e22\u5f03 ", 2);
                                    }
                                }
                                // The menu opens only if at least one entry was added.
                                if (actionMenu.getItemCount() > 0) {
                                    inItemMenu = true;
                                }
                            }
                        }
                        if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                            KeyState.clearState();
                            inPillPick = false;
                        }
                        return 0;
                    }
                    // Main pill category row
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    // Keys 4 and 8 switch category and reload the list. pillCursor is not
                    // recreated; setCount only updates its item count.
                    if (KeyState.isKeyDown(4)) {
                        pillTypeCursor.previous();
                        loadPillItems();
                        KeyState.clearState();
                    }
                    if (KeyState.isKeyDown(8)) {
                        pillTypeCursor.next();
                        loadPillItems();
                        KeyState.clearState();
                    }
                    // Either the combined key or key 2 enters the list, but only when it is not
                    // empty.
                    if (KeyState.isKeyDown(KeyState.combinedMask)
                            || KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        if (pillItems.length > 0) {
                            inPillPick = true;
                        }
                    }
                    return 0;
                }

                case 4: {
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    if (KeyState.isKeyDown(1)) {
                        KeyState.clearState();
                        taskCursor.previous();
                    }
                    if (KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        taskCursor.next();
                    }
                    return 0;
                }

                case 5: {
                    // Keys 1 and 2 change the page entry and repaginate, which resets pageIndex to
                    // 0. Keys 4 and 8 step through the screens of the current page, clamped to 0
                    // and pageCount - 1.
                    if (inPageScroll) {
                        if (KeyState.isKeyDown(1)) {
                            KeyState.clearState();
                            bookPageCursor.previous();
                            paginatePage();
                        }
                        if (KeyState.isKeyDown(2)) {
                            KeyState.clearState();
                            bookPageCursor.next();
                            paginatePage();
                        }
                        if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                            KeyState.clearState();
                            inPageScroll = false;
                        }
                        if (KeyState.isKeyDown(4)) {
                            KeyState.clearState();
                            --pageIndex;
                            if (pageIndex < 0) {
                                pageIndex = 0;
                            }
                        }
                        if (KeyState.isKeyDown(8)) {
                            KeyState.clearState();
                            ++pageIndex;
                            if (pageIndex >= pageCount) {
                                pageIndex = (byte) (pageCount - 1);
                            }
                        }
                        return 0;
                    }
                    if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        menuOpen = false;
                    }
                    // Changing book rebuilds pageIds and the page cursor through loadBookPage.
                    if (KeyState.isKeyDown(1)) {
                        KeyState.clearState();
                        bookCursor.previous();
                        loadBookPage();
                    }
                    if (KeyState.isKeyDown(2)) {
                        KeyState.clearState();
                        bookCursor.next();
                        loadBookPage();
                    }
                    if (KeyState.isKeyDown(KeyState.combinedMask)) {
                        KeyState.clearState();
                        // Page scrolling needs at least one unlocked page in the current book.
                        if (pageIds.length > 0) {
                            inPageScroll = true;
                        }
                    }
                    return 0;
                }

                case 6: {
                    // While help is shown all keys are ignored here. drawSettingsPanel clears
                    // showHelp once the help panel reports it closed.
                    if (showHelp) {
                        // no-op while help panel is open
                    } else {
                        if (confirmExit) {
                            // In the confirm dialog, key 4096 returns -2 and key 8192 cancels;
                            // other keys are ignored.
                            if (KeyState.isKeyDown(4096)) {
                                KeyState.clearState();
                                confirmExit = false;
                                return -2;
                            }
                            if (KeyState.isKeyDown(8192)) {
                                KeyState.clearState();
                                confirmExit = false;
                            }
                        } else {
                            if (KeyState.isKeyDown(1)) {
                                settingsCursor.previous();
                                KeyState.clearState();
                            }
                            if (KeyState.isKeyDown(2)) {
                                settingsCursor.next();
                                KeyState.clearState();
                            }
                            if (KeyState.isKeyDown(KeyState.combinedMask)) {
                                // The combined key acts on the cursor. 0 opens help, 1 switches
                                // SoundPlayer between stopAll and startAll by isEnabled, 2
                                // switches sound effects by isSfxOn, and 3 asks for exit
                                // confirmation.
                                switch (settingsCursor.getCurrent()) {
                                    case 0: {
                                        showHelp = true;
                                        MainMenuScreen.initHelp();
                                        break;
                                    }

                                    case 3: {
                                        confirmExit = true;
                                        break;
                                    }

                                    case 1: {
                                        if (SoundPlayer.isEnabled()) {
                                            SoundPlayer.stopAll();
                                        } else {
                                            SoundPlayer.startAll();
                                        }
                                        break;
                                    }

                                    case 2: {
                                        if (SoundPlayer.isSfxOn()) {
                                            SoundPlayer.turnSfxOff();
                                        } else {
                                            SoundPlayer.turnSfxOn();
                                        }
                                        break;
                                    }
                                }
                            }
                            if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                                KeyState.clearState();
                                menuOpen = false;
                            }
                        }
                        return 0;
                    }
                    return 0;
                }

                default:
                    break;
            }
            return 0;
        }

        // Collapsed tab bar
        boolean tabChanged = false;
        // Key 8 moves to the next tab and key 4 to the previous one. Both checks run, so one call
        // can apply each.
        if (KeyState.isKeyDown(8)) {
            KeyState.clearState();
            tabCursor.next();
            tabChanged = true;
        }
        if (KeyState.isKeyDown(4)) {
            KeyState.clearState();
            tabCursor.previous();
            tabChanged = true;
        }
        if (KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            menuOpen = true;
            // The task tab stays closed when taskCursor holds no missions. Sound 6 plays either
            // way.
            if (tabCursor.getCurrent() == 4 && taskCursor.getCount() <= 0) {
                menuOpen = false;
            }
            game.playSfx((byte) 6);
        }
        // Only the newly selected tab's panel is rebuilt, which picks up data that changed since
        // it was last built.
        if (tabChanged) {
            switch (tabCursor.getCurrent()) {
                case 0: initCharPanel(); break;
                case 1: initSkills(); break;
                case 2: initEquipPanel(); break;
                case 3: initPillPanel(); break;
                case 4: initTaskPanel(); break;
                case 5: initBookPanel(); break;
                case 6: initSettingsPanel(); break;
            }
        }
        // Leaving from the tab bar plays sound 7 and returns -1.
        if (KeyState.isKeyDown(KeyState.secondaryMask)) {
            KeyState.clearState();
            game.playSfx((byte) 7);
            return -1;
        }
        return 0;
    }

    /**
     * Draws the background and tab bar from layouts, then the current panel, and the trail last so
     * it sits on top. Panel drawing also updates the selection fields that handleInput relies on.
     */
    @Override
    public final void render(Canvas2 canvas) {
        short[] visibleTabIndices = tabCursor.getVisibleIndices();
        this.frames = this.layouts;
        rect = this.frames[0];
        canvas.setColor(0x9eb591);
        canvas.fillRect(rect[1], rect[2], rect[3], rect[4]);
        TileRenderer.drawFullFrame(canvas, mainLayoutId);
        rect = this.frames[1];
        // statusFrameIndex is reduced modulo each animation's cell count just before it is added
        // to that base, so it stays valid for both, and it advances once per frame.
        TileRenderer.drawFrame(canvas, tabFrameBase + (statusFrameIndex %= TileRenderer.cellLength(tabFrameBase)), rect);
        rect = this.frames[2];
        TileRenderer.drawFrame(canvas, portraitFrame + (statusFrameIndex %= TileRenderer.cellLength(portraitFrame)), rect);
        ++statusFrameIndex;
        for (int i = 0; i < visibleTabIndices.length; ++i) {
            rect = this.frames[i + 3];
            // Only the current tab gets the animated highlight, its label and, while the bar is
            // collapsed, the trail target; other slots get the empty frame. Every slot then gets
            // its tab icon, statusIconBase plus the tab index.
            if (visibleTabIndices[i] == tabCursor.getCurrent()) {
                TileRenderer.drawFrame(canvas, slotFrameBase + (slotFrameIndex %= TileRenderer.cellLength(slotFrameBase)), rect);
                ++slotFrameIndex;
                if (!menuOpen) {
                    moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                }
                canvas.setColor(0xff);
                canvas.fillAlphaRect(rect[1] + rect[3] / 2 - 18, rect[2] + rect[4] - 4, 36, 0xc, 0xa0);
                canvas.setColor(0xffffff);
                canvas.drawString(tabNames[tabCursor.getCurrent()], rect[1] + rect[3] / 2, rect[2] + rect[4] - 4, 0x11);
            } else {
                TileRenderer.drawFrame(canvas, emptySlotFrame, rect);
            }
            TileRenderer.drawFrame(canvas, statusIconBase + visibleTabIndices[i], rect);
        }
        switch (tabCursor.getCurrent()) {
            case 0: {
                // Frames 1 and 2 are the stat list box and the description box. Frame 3 shows one
                // of two images depending on whether engine variable 108 is 0.
                this.frames = this.charLayouts;
                rect = this.frames[1];
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa97c2b, 0, 0xcea254, -1);
                rect = this.frames[2];
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf1cb85, 0, 0xffffff, -1);
                TileRenderer.drawFrame(canvas, charPanelFrame, this.layouts[9]);
                rect = this.frames[3];
                if (GameEngine.getInstance().getVar((short) 108) == 0) {
                    TileRenderer.drawFrame(canvas, charPanelFrame + 1, rect);
                } else {
                    TileRenderer.drawFrame(canvas, charPanelFrame + 2, rect);
                }
                rect = this.frames[4];
                TileRenderer.drawLabel(canvas, "\u65b9\u5bd2\u8bed", rect, 3, 0x20fffa, 0, 0);
                // Each stat i takes a label from this switch and a value from
                // Hero.instance.getExtra. The first two show pairs, so getExtra(1)=80 and
                // getExtra(2)=120 give 80/120. Row 2 looks up GameData.jjNames by the id from
                // getExtra(17).
                for (int i = 0; i < this.statRows.length; ++i) {
                    int row = this.statRows[i];
                    String label = "";
                    String value = "";
                    switch (i) {
                        case 0: {
                            label = "\u751f\u547d";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 1)).append("/")
                                    .append(Hero.instance.getExtra((short) 2)).toString();
                            break;
                        }
                        case 1: {
                            label = "\u5185\u529b";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 3)).append("/")
                                    .append(Hero.instance.getExtra((short) 16)).toString();
                            break;
                        }
                        case 2: {
                            label = "\u5883\u754c";
                            value = GameData.jjNames[Hero.instance.getExtra((short) 17)];
                            break;
                        }
                        case 3: {
                            label = "\u5185\u529f\u5f3a\u5ea6";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 9)).append("").toString();
                            break;
                        }
                        case 4: {
                            label = "\u5185\u529b\u6062\u590d";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 15)).append("").toString();
                            break;
                        }
                        case 5: {
                            label = "\u62a4\u4f53\u771f\u6c14";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 12)).append("").toString();
                            break;
                        }
                        case 6: {
                            label = "\u653b\u51fb";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 5)).append("").toString();
                            break;
                        }
                        case 7: {
                            label = "\u9632\u5fa1";
                            value = new StringBuffer().append(Hero.instance.getExtra((short) 6)).append("").toString();
                            break;
                        }
                    }
                    rect = this.frames[row];
                    canvas.drawOutlinedString(label, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x11, 0xffff00, 0);
                    rect = this.frames[row + 1];
                    // The selected row gets the yellow box and, while the panel is open, the trail
                    // target.
                    if (i == this.selectedStatRow) {
                        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xffff00, 0, 0xffffff, -1);
                        if (menuOpen) {
                            moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                        }
                    } else {
                        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
                    }
                    canvas.drawOutlinedString(value, rect[1] + 3, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x14, 0xffffff, 0);
                }
                rect = this.frames[2];
                canvas.setColor(0);
                // The selected stat's description is wrapped into the description box with a 2 px
                // inset, and the hint line shows the player's money.
                canvas.drawWrappedText(this.statDescriptions[this.selectedStatRow], 0, rect[1] + 2, rect[2] + 2, rect[3] - 4, rect[4] - 4, 1);
                canvas.setColor(0);
                TileRenderer.drawLabel(canvas, new StringBuffer().append("\u94f6\u4e24:").append(GameData.money).toString(), this.hintRect, 3, 0, -1, 0);
                break;
            }
            case 1: {
                this.drawSkillPanel(canvas);
                break;
            }
            case 2: {
                this.drawEquipPanel(canvas);
                break;
            }
            case 3: {
                this.drawPillPanel(canvas);
                break;
            }
            case 4: {
                this.drawTaskPanel(canvas);
                break;
            }
            case 5: {
                this.drawBookPanel(canvas);
                break;
            }
            case 6: {
                this.drawSettingsPanel(canvas);
                break;
            }
        }
        drawTrail(canvas);
    }

    /**
     * Centers the character layout on entry 9 and fixes the eight stat rows. Display order does
     * not follow entry order: stat 5 sits at entry 21 while stat 6 uses 15.
     */
    private void initCharPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.charLayouts = TileRenderer.getEntriesCentered(charPanelFrame, centerX, centerY);
        this.statRows = new byte[]{5, 7, 9, 11, 13, 21, 15, 17};
        this.statDescriptions = new String[]{
                "\u4e3b\u89d2\u5f53\u524d\u8840\u503c\u3002\u53ef\u901a\u8fc7\u836f\u7269\u3001\u9632\u5177\u3001\u5883\u754c\u6765\u63d0\u5347\u4e3b\u89d2\u751f\u547d\u503c\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u5185\u529b\u3002\u6570\u503c\u7531\u5185\u529b\u5f3a\u5ea6\u51b3\u5b9a\u3002\u6570\u503c\u663e\u793a\u8bf4\u660e\uff1a\u5f53\u524d\u4f7f\u7528\u503c/\u53d8\u52a8\u4e0a\u9650\u503c/\u6700\u5927\u4e0a\u9650\u503c\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u6240\u5904\u5883\u754c\u3002\u603b\u5171\u5206\u4e3a\u4e94\u4e2a\u5883\u754c\uff0c\u6bcf\u63d0\u5347\u4e00\u5c42\u5883\u754c\uff0c\u4f1a\u83b7\u5f97\u751f\u547d\u503c\u3001\u5185\u529b\u5f3a\u5ea63\u500d\u589e\u957f\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u5185\u529b\u5f3a\u5ea6\u3002\u5f71\u54cd\u4eba\u7269\u7684\u5185\u529b\u503c\u3001\u5185\u529b\u6062\u590d\u901f\u5ea6\u3001\u653b\u51fb\u529b\u3001\u62a4\u4f53\u7f69\u3002\u5185\u529b\u5f3a\u5ea6\u6570\u503c\u8d8a\u9ad8\u5219\u4eba\u7269\u8d8a\u5f3a\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u5185\u529b\u6062\u590d\u901f\u5ea6\u3002\u7531\u5185\u529b\u5f3a\u5ea6\u51b3\u5b9a\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u62a4\u4f53\u7f69\u503c\u3002\u53ef\u4ee5\u5438\u6536\u654c\u4eba\u7684\u653b\u51fb\u3002\u5176\u6570\u503c\u591a\u5c11\u7531\u5185\u529b\u5f3a\u5ea6\u51b3\u5b9a\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u57fa\u7840\u653b\u51fb\u3002\u7531\u88c5\u5907\u589e\u52a0\u7684\u6570\u503c\u51b3\u5b9a\u3002\u65bd\u5c55\u6b66\u529f\u65f6\uff0c\u7528\u6765\u8ba1\u7b97\u6b66\u529f\u5a01\u529b\u3002",
                "\u4e3b\u89d2\u5f53\u524d\u9632\u5fa1\u529b\u3002\u80fd\u51cf\u5c11\u5bf9\u7b49\u6570\u503c\u7684\u4f24\u5bb3\u3002"
        };
    }

    /**
     * Copies Hero.instance.items into skills with a cast, so every element must be a Skill.
     * selectedSkill is refreshed only when the list is not empty.
     */
    private void initSkills() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.skillLayouts = TileRenderer.getEntriesCentered(skillPanelFrame, centerX, centerY);
        this.skills = new Skill[Hero.instance.items.size()];
        for (int i = 0; i < this.skills.length; ++i) {
            this.skills[i] = (Skill) Hero.instance.items.elementAt(i);
        }
        this.skillCursor = new ScrollWindow(this.skills.length, 5, false);
        this.slotRowIndices = new byte[]{7, 9, 11, 13, 15};
        TileRenderer.setScrollBar(this.animSteps);
        if (this.skills.length > 0) {
            this.selectedSkill = this.skills[this.skillCursor.getCurrent()];
        }
    }

    /**
     * Draws two fixed headers, whose text appears only when engine variable 108 is 0, then five
     * skill rows, a scroll bar, the description, and any popup or slot ring.
     */
    private void drawSkillPanel(Canvas2 canvas) {
        this.frames = this.skillLayouts;
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa97c2b, 0, 0xcea254, -1);
        rect = this.frames[2];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf1cb85, 0, 0xffffff, -1);

        // Draw header tab
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, skillPanelFrame, rect);

        // Draw inner energy techniques section
        rect = this.frames[3];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x877540, 0, -1, -1);
        canvas.drawOutlinedString("\u5185\u529f\u5fc3\u6cd5", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x11, 0xffffff, 0);

        rect = this.frames[4];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);

        if (GameEngine.getInstance().getVar((short) 108) == 0) {
            TileRenderer.drawLabel(canvas, "\u5c0f\u7d2b\u9633\u8bf8\u5929\u795e\u529f", rect, 3, 0xffffff, 0, 0);
        }

        // Draw weapon techniques section
        rect = this.frames[5];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x877540, 0, -1, -1);
        canvas.drawOutlinedString("\u6b66\u529f\u5251\u8bc0", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x11, 0xffffff, 0);
        rect = this.frames[6];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
        if (GameEngine.getInstance().getVar((short) 108) == 0) {
            TileRenderer.drawLabel(canvas, "\u4e07\u5343\u5927\u9053\u552f\u4e00\u5251\u8bc0", rect, 3, 0xffffff, 0, 0);
        }
        // Draw skill slots
        short[] visibleSkillIndices = this.skillCursor.getVisibleIndices();
        // A visible index below 0 marks an empty row, drawn with a dash placeholder. A filled row
        // draws the skill icon in the slot entry and its name in the next entry.
        for (int i = 0; i < visibleSkillIndices.length; ++i) {
            rect = this.frames[this.slotRowIndices[i]];
            TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0, -1, 0xfb0e61, -1);
            if (visibleSkillIndices[i] >= 0) {
                this.skills[visibleSkillIndices[i]].draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
                rect = this.frames[this.slotRowIndices[i] + 1];
                if (visibleSkillIndices[i] == this.skillCursor.getCurrent()) {
                    TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xffff00, 0, 0xffffff, -1);
                    if (menuOpen && !inSlotPick) {
                        moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                        // actionMenu is anchored at the highlighted row so the popup opens beside
                        // it.
                        actionMenu.originX = rect[1] + rect[3] - 36;
                        actionMenu.originY = rect[2] + rect[4] - 3;
                    }
                } else {
                    TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
                }
                canvas.drawOutlinedString(this.skills[visibleSkillIndices[i]].name, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x11, 0xffffff, 0);
                continue;
            }
            rect = this.frames[this.slotRowIndices[i] + 1];
            TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
            canvas.drawOutlinedString("------", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2 - Canvas2.getFontHeight() / 2, 0x11, 0xffffff, 0);
        }

        // Skill scroll bar
        rect = this.frames[17];
        // The scroll bar at entry 17 reflects skillCursor's count, current index and capacity.
        TileRenderer.drawScrollBar(canvas, this.skillCursor.getCount(), this.skillCursor.getCurrent(), this.skillCursor.getCapacity(), rect);

        // Preview description panel
        rect = this.frames[2];
        // The description is read straight from skills by the cursor index, guarded against an
        // empty list.
        if (this.skills.length > 0) {
            String description = this.skills[this.skillCursor.getCurrent()].description;
            canvas.setColor(0);
            canvas.drawWrappedText(description, 0, rect[1] + 3, rect[2] + 3, rect[3] - 7, rect[4] - 7, 1);
        }

        // The popup and then the slot ring are drawn last so they cover the list.
        if (inItemMenu) {
            actionMenu.paintMenu(canvas);
        }
        if (inSlotPick) {
            drawSlotInfo(canvas);
        }
    }

    /**
     * Sets up four slots numbered 0 to 3. compareStatIds lists the hero stat ids that line up with
     * compareStats columns.
     */
    private void initEquipPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.equipLayouts = TileRenderer.getEntriesCentered(equipPanelFrame, centerX, centerY);
        this.equipSlotCursor = new ScrollWindow(4, 4, true);
        this.compareStats = new int[2][5];
        this.compareStatIds = new byte[]{2, 5, 6, 15, 18};
        TileRenderer.setScrollBar(this.animSteps);
        this.loadEquipChoices();
    }

    /**
     * Fetches inventory equipment whose type equals the current slot number. pickCursor is created
     * once and only resized afterwards, so one object serves every slot.
     */
    private void loadEquipChoices() {
        this.equipChoices = GameData.getEquipsByType((byte) this.equipSlotCursor.getCurrent());
        if (this.pickCursor == null) {
            this.pickCursor = new ScrollWindow(this.equipChoices.length, 4, false);
        } else {
            this.pickCursor.setCount((short) this.equipChoices.length);
        }
    }

    private void drawEquipPanel(Canvas2 canvas) {
        // While inForge, the forge overlay replaces the whole equipment panel and the method
        // returns early.
        if (inForge) {
            this.frames = this.forgeLayouts;
            rect = this.frames[0];
            TileRenderer.drawFrame(canvas, forgePanelFrame, rect);
            rect = this.frames[1];
            TileRenderer.drawLabel(canvas, "\u953b\u70bc\u88c5\u5907", rect, 3, 0xffffff, 0, 0);
            rect = this.frames[2];
            this.forgeSource.draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
            rect = this.frames[3];
            TileRenderer.drawLabel(canvas, this.forgeSource.name, rect, 3, 0xffffff, 0, 0);
            rect = this.frames[4];
            TileRenderer.drawLabel(canvas, "\u63d0\u5347", rect, 3, 0xffffff, 0, 0);
            rect = this.frames[5];
            TileRenderer.drawLabel(canvas, refineStageNames[this.forgeSource.level], rect, 3, 0xffffff, 0, 0);
            rect = this.frames[6];
            // The next stage is level + 1, except a level 3 item with sellable set, which shows
            // stage 1.
            if (this.forgeSource.level == 3 && this.forgeSource.sellable) {
                TileRenderer.drawLabel(canvas, refineStageNames[1], rect, 3, 0xff0000, 0, 0);
            } else {
                TileRenderer.drawLabel(canvas, refineStageNames[this.forgeSource.level + 1], rect, 3, 0xff0000, 0, 0);
            }

            // Five rows compare source and result: reqLevel, attack, defense, slot and weight.
            // Attack 10 before and 14 after prints +4 in green; 12 to 9 prints -3 in red; equal
            // values print 0 in black.
            for (int i = 0; i < 5; ++i) {
                rect = this.frames[i + 7];
                short before = 0;
                short after = 0;
                switch (i) {
                    case 0: {
                        before = this.forgeSource.reqLevel;
                        after = this.forgeResult.reqLevel;
                        break;
                    }

                    case 1: {
                        before = this.forgeSource.attack;
                        after = this.forgeResult.attack;
                        break;
                    }

                    case 2: {
                        before = this.forgeSource.defense;
                        after = this.forgeResult.defense;
                        break;
                    }

                    case 3: {
                        before = this.forgeSource.slot;
                        after = this.forgeResult.slot;
                        break;
                    }

                    case 4: {
                        before = this.forgeSource.weight;
                        after = this.forgeResult.weight;
                        break;
                    }
                }
                int abs = Math.abs(after - before);
                if (before > after) {
                    TileRenderer.drawLabel(canvas, new StringBuffer().append("-").append(abs).toString(), rect, 3, 0xff0000, -1, 0);
                } else if (before < after) {
                    TileRenderer.drawLabel(canvas, new StringBuffer().append("+").append(abs).toString(), rect, 3, 0xff00, -1, 0);
                } else {
                    TileRenderer.drawLabel(canvas, new StringBuffer().append(abs).append("").toString(), rect, 3, 0, -1, 0);
                }
            }

            rect = this.frames[12];
            TileRenderer.drawLabel(canvas, "\u6240\u9700\u6750\u6599", rect, 6, 0x0fdfff, 0, 0);
            rect = this.frames[13];
            TileRenderer.drawLabel(canvas, "\u9700\u8981", rect, 6, 0x0fdfff, 0, 0);
            rect = this.frames[14];
            TileRenderer.drawLabel(canvas, "\u6301\u6709", rect, 6, 0x0fdfff, 0, 0);
            short[] visibleIndices = this.forgeCursor.getVisibleIndices();

            // Three visible material rows start at entries 15, 18 and 21, each with name, needed
            // and held boxes. A row turns red when needed exceeds held, for example need 3 while
            // holding 1.
            for (int i = 0; i < 3; ++i) {
                if (visibleIndices[i] < 0) {
                    continue;
                }
                rect = this.frames[15 + i * 3];
                int color = 0;
                if (this.forgeMaterials[visibleIndices[i]][1] > this.forgeMaterials[visibleIndices[i]][2]) {
                    color = 0xff0000;
                }
                TileRenderer.drawLabel(canvas, this.forgeMaterialNames[visibleIndices[i]], rect, 6, color, -1, 0);
                rect = this.frames[15 + i * 3 + 1];
                TileRenderer.drawLabel(canvas, new StringBuffer().append(this.forgeMaterials[visibleIndices[i]][1]).append("").toString(), rect, 10, color, -1, 0);
                rect = this.frames[15 + i * 3 + 2];
                TileRenderer.drawLabel(canvas, new StringBuffer().append(this.forgeMaterials[visibleIndices[i]][2]).append("").toString(), rect, 10, color, -1, 0);
            }

            rect = this.frames[24];
            TileRenderer.drawScrollBar(canvas, this.forgeCursor.getCount(), this.forgeCursor.getCurrent(), this.forgeCursor.getCapacity(), rect);
            rect = this.frames[25];
            TileRenderer.drawLabel(canvas, "\u6210\u529f\u7387:100%", rect, 6, 0xffffff, 0, 0);
            rect = this.frames[26];
            TileRenderer.drawLabel(canvas, "\u6240\u9700\u91d1\u94b1:0", rect, 6, 0xffffff, 0, 0);
            rect = this.frames[27];
            int color = 0xffffff;
            if (!this.canForge) {
                color = 0x908d8d;
            }
            TileRenderer.drawLabel(canvas, "\u953b\u70bc", rect, 3, color, 0, 0);
            // The result and progress banners sit at fixed screen coordinates over the panel. The
            // progress dots cycle with animFrame.
            if (this.refineDone) {
                canvas.setColor(0);
                canvas.fillAlphaRect(20, 150, 200, 20, 160);
                canvas.drawOutlinedString(new StringBuffer().append("\u953b\u70bc\u6210\u529f\uff01").append(this.forgeResult.name).append("\u63d0\u5347\u81f3").append(refineStageNames[this.forgeResult.level]).toString(), 120, 160, 3, 0xffffff, 0);
                canvas.setColor(0xffffff);
                canvas.drawRect(20, 150, 200, 20);
            }
            if (this.refineRunning) {
                canvas.setColor(0);
                canvas.fillAlphaRect(70, 150, 100, 20, 160);
                canvas.drawOutlinedString(new StringBuffer().append("\u953b\u70bc\u4e2d").append(dotFrames[this.animFrame % dotFrames.length]).toString(), 96, 160, 6, 0xffffff, 0);
                canvas.setColor(0xffffff);
                canvas.drawRect(70, 150, 100, 20);
            }
            return;
        }
        // The equipment hint on entry 10 shows only outside the picker.
        this.frames = this.equipLayouts;
        if (!inEquipPick) {
            TileRenderer.drawLabel(canvas, "\u63090\u952e\u5378\u4e0b\u5f53\u524d\u88c5\u5907", this.hintRect, 3, 0, -1, 0);
        }
        //  Left panel - equip slot row
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa97c2b, 0, 0xcea254, -1);
        rect = this.frames[2];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf1cb85, 0, 0xffffff, -1);
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, equipPanelFrame, rect);
        // For the highlighted slot, hoveredEquip always tracks what is equipped. While the panel
        // is open and not picking, previewEquip follows it and selectedEquip is cleared, so no
        // comparison is drawn.
        for (int i = 0; i < 4; ++i) {
            if (i == this.equipSlotCursor.getCurrent()) {
                canvas.setColor(0xffff00);
                if (menuOpen && !inEquipPick) {
                    this.previewEquip = Hero.instance.getEquipped((byte) i);
                    this.selectedEquip = null;
                }
                this.hoveredEquip = Hero.instance.getEquipped((byte) i);
            } else {
                canvas.setColor(0xffffff);
            }
            Equipment equippedItem;
            if ((equippedItem = Hero.instance.getEquipped((byte) i)) != null) {
                rect = this.frames[i + 3];
                TileRenderer.drawLabel(canvas, equippedItem.name, rect, 3, -1, 0, 0);
                rect = this.frames[i + 3 + 4];
                equippedItem.draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
            } else {
                rect = this.frames[i + 3];
                TileRenderer.drawLabel(canvas, emptySlotLabels[i], rect, 3, -1, 0, 0);
            }
            if (i == this.equipSlotCursor.getCurrent() && !inEquipPick && menuOpen) {
                rect = this.frames[i + 3];
                moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
            }
        }

        //  Comparison stats area
        int color = 0xffffff;
        // The comparison shows each hero stat with the equipped item swapped for the chosen one:
        // stat - current + chosen. Attack 50 with 10 equipped and 15 chosen shows 55 in green; a
        // drop is red and no change is black. A missing item counts as 0.
        if (this.selectedEquip != null) {
            Equipment current = this.hoveredEquip;
            Equipment chosen = this.selectedEquip;
            this.compareStats[0][0] = current != null ? current.reqLevel : 0;
            this.compareStats[0][1] = current != null ? current.attack : 0;
            this.compareStats[0][2] = current != null ? current.defense : 0;
            this.compareStats[0][3] = current != null ? current.slot : 0;
            this.compareStats[0][4] = current != null ? current.weight : 0;
            this.compareStats[1][0] = chosen != null ? chosen.reqLevel : 0;
            this.compareStats[1][1] = chosen != null ? chosen.attack : 0;
            this.compareStats[1][2] = chosen != null ? chosen.defense : 0;
            this.compareStats[1][3] = chosen != null ? chosen.slot : 0;
            this.compareStats[1][4] = chosen != null ? chosen.weight : 0;
            for (int idx = 0; idx < this.compareStatIds.length; ++idx) {
                if (this.compareStats[0][idx] > this.compareStats[1][idx]) {
                    color = 0xff0000;
                } else if (this.compareStats[0][idx] == this.compareStats[1][idx]) {
                    color = 0;
                } else if (this.compareStats[0][idx] < this.compareStats[1][idx]) {
                    color = 0xff00;
                }
                int val = Hero.instance.getExtra((short) this.compareStatIds[idx]) - this.compareStats[0][idx] + this.compareStats[1][idx];
                rect = this.frames[idx + 11];
                canvas.setColor(color);
                TileRenderer.drawLabel(canvas, new StringBuffer().append(val).append("").toString(), rect, 10, -1, -1, 0);
            }
        } else {
            for (int idx = 0; idx < this.compareStatIds.length; ++idx) {
                rect = this.frames[idx + 11];
                int val = Hero.instance.getExtra((short) this.compareStatIds[idx]);
                canvas.setColor(0);
                TileRenderer.drawLabel(canvas, new StringBuffer().append(val).append("").toString(), rect, 10, -1, -1, 0);
            }
        }

        // Equipment picker
        short[] visibleEquipIndices = this.pickCursor.getVisibleIndices();
        // Four picker rows start at entries 16, 19, 22 and 25. While picking, the highlighted row
        // sets previewEquip and selectedEquip, which handleInput then uses.
        for (int i = 0; i < 4; ++i) {
            rect = this.frames[16 + i * 3];
            TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0, -1, 0xff0000, -1);
            rect = this.frames[16 + i * 3 + 1];
            if (visibleEquipIndices[i] == this.pickCursor.getCurrent() && visibleEquipIndices[i] >= 0) {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xffff00, 0, 0xffffff, -1);
                if (inEquipPick && menuOpen) {
                    moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                    this.previewEquip = this.equipChoices[visibleEquipIndices[i]];
                    this.selectedEquip = this.previewEquip;
                }
                // actionMenu is re-anchored at the highlighted picker row on every frame, even
                // when not picking.
                actionMenu.originX = rect[1] + rect[3] - 24;
                actionMenu.originY = rect[2] + rect[4] - 3;
            } else {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
            }
            if (visibleEquipIndices[i] >= 0) {
                rect = this.frames[16 + i * 3];
                this.equipChoices[visibleEquipIndices[i]].draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
                rect = this.frames[16 + i * 3 + 1];
                TileRenderer.drawLabel(canvas, this.equipChoices[visibleEquipIndices[i]].name, rect, 6, 0xffffff, 0, 4);
                rect = this.frames[16 + i * 3 + 2];
                TileRenderer.drawLabel(canvas, new StringBuffer().append("x").append(this.equipChoices[visibleEquipIndices[i]].stackLimit).toString(), rect, 6, 0xffffff, 0, 0);
            }
        }
        rect = this.frames[28];
        TileRenderer.drawScrollBar(canvas, this.pickCursor.getCount(), this.pickCursor.getCurrent(), 4, rect);
        if (this.previewEquip != null) {
            rect = this.frames[2];
            canvas.setColor(0);
            canvas.drawWrappedText(this.previewEquip.description, 0, rect[1] + 3, rect[2] + 3, rect[3] - 6, rect[4] - 6, 1);
        }
        if (this.inItemMenu) {
            actionMenu.paintMenu(canvas);
        }
    }

    /**
     * Builds a three-category row. selectedPill is cleared here and set again by drawPillPanel on
     * the next frame.
     */
    private void initPillPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.pillLayouts = TileRenderer.getEntriesCentered(pillPanelFrame, centerX, centerY);
        this.pillTypeCursor = new ScrollWindow(3, 3, true);
        this.loadPillItems();
        this.selectedPill = null;
    }

    /**
     * Fetches goods of the current category. pillCursor is created once with a window of 5 and
     * only resized afterwards.
     */
    private void loadPillItems() {
        this.pillItems = GameData.getGoodsByType((byte) this.pillTypeCursor.getCurrent());
        if (this.pillCursor == null) {
            this.pillCursor = new ScrollWindow(this.pillItems.length, 5, false);
        } else {
            this.pillCursor.setCount((short) this.pillItems.length);
        }
    }

    private void drawPillPanel(Canvas2 canvas) {
        short[] visibleIndices;
        // The refine overlay mirrors the forge overlay but multiplies needs by refineCount. Need 2
        // per unit at count 3 shows 6, in red if fewer are held.
        if (inRefine) {
            this.frames = this.refineLayouts;
            rect = this.frames[0];
            TileRenderer.drawFrame(canvas, refinePanelFrame, rect);
            rect = this.frames[1];
            TileRenderer.drawLabel(canvas, "\u70bc\u5236\u4e39\u836f", rect, 3, 0xffffff, 0, 0);
            rect = this.frames[2];
            this.refineTarget.draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
            rect = this.frames[3];
            TileRenderer.drawLabel(canvas, this.refineTarget.name, rect, 3, 0xffffff, 0, 0);
            rect = this.frames[4];
            TileRenderer.drawLabel(canvas, "\u5408\u6210\u6570", rect, 3, 0xffffff, 0, 0);
            rect = this.frames[5];
            TileRenderer.drawLabel(canvas, new StringBuffer().append(this.refineCount).append("").toString(), rect, 3, 0xffffff, 0, 0);
            rect = this.frames[6];
            TileRenderer.drawLabel(canvas, "\u6240\u9700\u6750\u6599", rect, 6, 0x0fdfff, 0, 0);
            rect = this.frames[7];
            TileRenderer.drawLabel(canvas, "\u9700\u8981", rect, 6, 0x0fdfff, 0, 0);
            rect = this.frames[8];
            TileRenderer.drawLabel(canvas, "\u6301\u6709", rect, 6, 0x0fdfff, 0, 0);
            visibleIndices = this.forgeCursor.getVisibleIndices();

            for (int i = 0; i < 3; ++i) {
                if (visibleIndices[i] < 0) {
                    continue;
                }
                rect = this.frames[9 + i * 3];
                int color = 0;
                if (this.forgeMaterials[visibleIndices[i]][1] * this.refineCount > this.forgeMaterials[visibleIndices[i]][2]) {
                    color = 0xff0000;
                }
                TileRenderer.drawLabel(canvas, this.forgeMaterialNames[visibleIndices[i]], rect, 6, color, -1, 0);
                rect = this.frames[9 + i * 3 + 1];
                TileRenderer.drawLabel(canvas, new StringBuffer().append(this.forgeMaterials[visibleIndices[i]][1] * this.refineCount).append("").toString(), rect, 10, color, -1, 0);
                rect = this.frames[9 + i * 3 + 2];
                TileRenderer.drawLabel(canvas, new StringBuffer().append(this.forgeMaterials[visibleIndices[i]][2]).append("").toString(), rect, 10, color, -1, 0);
            }

            rect = this.frames[18];
            TileRenderer.drawScrollBar(canvas, this.forgeCursor.getCount(), this.forgeCursor.getCurrent(), this.forgeCursor.getCapacity(), rect);
            rect = this.frames[19];
            TileRenderer.drawLabel(canvas, "\u6210\u529f\u7387:100%", rect, 6, 0xffffff, 0, 0);
            rect = this.frames[20];
            TileRenderer.drawLabel(canvas, "\u6240\u9700\u91d1\u94b1:0", rect, 6, 0xffffff, 0, 0);
            rect = this.frames[21];
            int color = 0xffffff;
            if (!this.canForge) {
                color = 0x908d8d;
            }
            TileRenderer.drawLabel(canvas, "\u70bc\u5236", rect, 3, color, 0, 0);
            if (this.refineDone) {
                canvas.setColor(0);
                canvas.fillAlphaRect(20, 150, 200, 20, 160);
                canvas.drawOutlinedString(new StringBuffer().append("\u70bc\u5236\u6210\u529f\uff01\u83b7\u5f97").append(this.refineResult.name).append("x").append(this.refineCount).toString(), 120, 160, 3, 0xffffff, 0);
                canvas.setColor(0xffffff);
                canvas.drawRect(20, 150, 200, 20);
            }
            if (this.refineRunning) {
                canvas.setColor(0);
                canvas.fillAlphaRect(70, 150, 100, 20, 160);
                canvas.drawOutlinedString(new StringBuffer().append("\u70bc\u5236\u4e2d").append(dotFrames[this.animFrame % dotFrames.length]).toString(), 96, 160, 6, 0xffffff, 0);
                canvas.setColor(0xffffff);
                canvas.drawRect(70, 150, 100, 20);
            }
            return;
        }
        this.frames = this.pillLayouts;
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa97c2b, 0, 0xcea254, -1);
        rect = this.frames[2];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf1cb85, 0, 0xffffff, -1);
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, pillPanelFrame, rect);
        rect = this.frames[3];
        TileRenderer.drawLabel(canvas, new StringBuffer().append(Hero.instance.getExtra((short) 1)).append("/").append(Hero.instance.getExtra((short) 2)).toString(), rect, 6, 0xffffff, 0, 4);
        rect = this.frames[4];
        TileRenderer.drawLabel(canvas, new StringBuffer().append(Hero.instance.getExtra((short) 3)).append("/").append(Hero.instance.getExtra((short) 4)).toString(), rect, 6, 0xffffff, 0, 4);
        rect = this.frames[5];
        TileRenderer.drawLabel(canvas, new StringBuffer().append(Hero.instance.getExtra((short) 9)).append("").toString(), rect, 6, 0xffffff, 0, 4);
        for (int i = 0; i < 3; ++i) {
            rect = this.frames[i + 6];
            // The current category is highlighted. It holds the trail and popup anchor only when
            // neither the list nor the slot ring is active.
            if (i == pillTypeCursor.getCurrent()) {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xd3f0, 0, 0xffffff, -1);
                TileRenderer.drawLabel(canvas, this.pillCategories[i], rect, 3, 0xff8f00, 0, 0);
                if (menuOpen && !inPillPick && !inSlotPick) {
                    moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                    actionMenu.originX = rect[1] + rect[3] - 36;
                    actionMenu.originY = rect[2] + rect[4] - 3;
                }
            } else {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x3b2502, 0, 0xa97c2b, -1);
                TileRenderer.drawLabel(canvas, this.pillCategories[i], rect, 3, 0xffffff, 0, 0);
            }
        }

        // Pill item grid
        this.selectedPill = null;
        // selectedPill was just cleared and is set below only from a highlighted visible row, so
        // it stays null when the list is empty.
        visibleIndices = this.pillCursor.getVisibleIndices();
        for (int i = 0; i < visibleIndices.length; ++i) {
            rect = this.frames[i * 3 + 9];
            TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0, -1, 0xff0000, -1);
            if (visibleIndices[i] >= 0) {
                this.pillItems[visibleIndices[i]].draw(canvas, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
            }
            rect = this.frames[i * 3 + 9 + 1];
            if (visibleIndices[i] >= 0 && visibleIndices[i] == this.pillCursor.getCurrent()) {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xffff00, 0, 0xffffff, -1);
                this.selectedPill = this.pillItems[visibleIndices[i]];
                if (menuOpen && inPillPick && !inSlotPick) {
                    moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                    actionMenu.originX = rect[1] + rect[3] - 36;
                    actionMenu.originY = rect[2] + rect[4] - 3;
                }
            } else {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
            }
            if (visibleIndices[i] >= 0) {
                TileRenderer.drawLabel(canvas, this.pillItems[visibleIndices[i]].name, rect, 6, 0xffffff, 0, 4);
                rect = this.frames[i * 3 + 9 + 2];
                TileRenderer.drawLabel(canvas, new StringBuffer().append("x").append(this.pillItems[visibleIndices[i]].maxStack).toString(), rect, 6, 0xffffff, 0, 0);
            }
        }

        // Pill scroll bar
        rect = this.frames[24];
        // The scroll bar uses a fixed window of 5, matching pillCursor's capacity.
        TileRenderer.drawScrollBar(canvas, this.pillCursor.getCount(), this.pillCursor.getCurrent(), 5, rect);

        // Preview + action menu
        if (this.selectedPill != null) {
            rect = this.frames[2];
            canvas.setColor(0);
            canvas.drawWrappedText(this.selectedPill.description, 0, rect[1] + 3, rect[2] + 3, rect[3] - 6, rect[4] - 6, 1);
        }
        if (this.inItemMenu) {
            actionMenu.paintMenu(canvas);
        }
        if (this.inSlotPick) {
            this.drawSlotInfo(canvas);
        }
    }

    /**
     * Draws the shortcut ring over the panel and points frames at the ring entries, one per
     * GameData.slots index. Each filled slot draws sprite action icon[1] from the set found via
     * spriteIds[icon[0]], plus its count when the category is 0. The trail follows slotPicker.
     */
    private void drawSlotInfo(Canvas2 canvas) {
        TileRenderer.drawFullFrame(canvas, ringFrame);
        this.frames = TileRenderer.getEntries(ringFrame);
        for (int i = 0; i < GameData.slots.length; ++i) {
            if (GameData.slots[i] != null) {
                byte[] icon = GameData.slots[i].getIcon();
                short spriteId = GameEngine.getInstance().spriteIds[icon[0]];
                SpriteSet sprites;
                rect = this.frames[i];
                if ((sprites = GameEngine.getInstance().getSprite(spriteId)) != null) {
                    sprites.drawAction(canvas, icon[1], 0, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, false);
                }
                if (GameData.slots[i].getCategory() == 0) {
                    canvas.setColor(0);
                    canvas.drawString(new StringBuffer().append(GameData.slots[i].getCount()).append("").toString(), rect[1] + rect[3] - 12,
                            rect[2] + rect[4] - 12, 40);
                }
            }
            if (i == this.slotPicker.getCurrent()) {
                rect = this.frames[i];
                moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
            }
        }
    }

    // Returns true once the shortcut slot choice is confirmed or cancelled.
    private boolean handleSlotPick(Item item) {
        // Only one action happens per call. Keys 4 and 8 take precedence, and confirm or cancel
        // are checked only when neither is down.
        if (KeyState.isKeyDown(4)) {
            KeyState.clearState();
            slotPicker.previous();
        } else if (KeyState.isKeyDown(8)) {
            KeyState.clearState();
            slotPicker.next();
        } else {
            if (KeyState.isKeyDown(KeyState.combinedMask)) {
                KeyState.clearState();
                // Confirm stores the item in the chosen slot and rebuilds the slot data before
                // reporting the pick finished.
                GameData.setSlot((byte) slotPicker.getCurrent(), item);
                GameData.rebuildSlots();
                return true;
            }
            if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                KeyState.clearState();
                return true;
            }
        }
        return false;
    }

    /**
     * Puts missions with a state below 100 first, in reverse of their original order, then states
     * 100 and above in original order. States [5,100,7,101] become [7,5,100,101]. All three arrays
     * are rewritten in place, so they stay parallel.
     */
    private void initTaskPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.taskLayouts = TileRenderer.getEntriesCentered(taskPanelFrame, centerX, centerY);
        this.taskNames = GameData.getMissionTitles();
        this.taskStates = GameData.getMissionStates();
        this.taskSummaries = GameData.getMissionDescs();
        // The cursor is sized from taskNames before sorting; the sort keeps the length.
        this.taskCursor = new ScrollWindow(this.taskNames.length, 6, false);
        Vector<String[]> vector = new Vector<String[]>();
        for (int idx = 0; idx < this.taskStates.length; ++idx) {
            // The state travels as a string and is parsed back with Byte.parseByte. It always
            // fits, because it came from a byte.
            String[] parts = {this.taskNames[idx], this.taskSummaries[idx], String.valueOf(this.taskStates[idx])};
            if (this.taskStates[idx] >= 100) {
                vector.addElement(parts);
            } else {
                vector.insertElementAt(parts, 0);
            }
        }
        for (int idx = 0; idx < vector.size(); ++idx) {
            String[] parts = vector.elementAt(idx);
            this.taskNames[idx] = parts[0];
            this.taskSummaries[idx] = parts[1];
            this.taskStates[idx] = Byte.parseByte(parts[2]);
        }
    }

    /**
     * Draws six visible task rows from entry 3. Names with state 100 or above are grey.
     */
    private void drawTaskPanel(Canvas2 canvas) {
        this.frames = this.taskLayouts;
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa97c2b, 0, 0xcea254, -1);
        rect = this.frames[2];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf1cb85, 0, 0xffffff, -1);
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, taskPanelFrame, rect);
        short[] visibleIndices = this.taskCursor.getVisibleIndices();
        for (int i = 0; i < visibleIndices.length; ++i) {
            rect = this.frames[i + 3];
            if (visibleIndices[i] == this.taskCursor.getCurrent() && visibleIndices[i] >= 0) {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xffff00, 0, 0xffffff, -1);
                if (menuOpen) {
                    moveTrail(rect[1] + rect[3], rect[2] + rect[4], false);
                }
            } else {
                TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0x96976d, 0, 0xffffff, -1);
            }
            if (visibleIndices[i] >= 0) {
                if (this.taskStates[visibleIndices[i]] >= 100) {
                    TileRenderer.drawLabel(canvas, this.taskNames[visibleIndices[i]], rect, 3, 0xd4d0c8, 0, 0);
                } else {
                    TileRenderer.drawLabel(canvas, this.taskNames[visibleIndices[i]], rect, 3, 0xffffff, 0, 0);
                }
                // taskDescription keeps the summary of the last highlighted task and is drawn in
                // box 2.
                if (visibleIndices[i] == this.taskCursor.getCurrent()) {
                    this.taskDescription = this.taskSummaries[visibleIndices[i]];
                    if (this.taskStates[visibleIndices[i]] != 100 && this.taskStates[visibleIndices[i]] != 101) {
                        if (this.taskStates[visibleIndices[i]] == 102 || this.taskStates[visibleIndices[i]] == 103) {
                            rect = this.frames[2];
                            TileRenderer.drawTiles(canvas, selectIconOff, rect[1] + rect[3] - 40, rect[2] + rect[4] - 20);
                        }
                    } else {
                        rect = this.frames[2];
                        TileRenderer.drawTiles(canvas, selectIconOn, rect[1] + rect[3] - 40, rect[2] + rect[4] - 20);
                    }
                }
            }
        }
        rect = this.frames[9];
        TileRenderer.drawScrollBar(canvas, this.taskCursor.getCount(), this.taskCursor.getCurrent(), 6, rect);
        if (this.taskDescription != null) {
            rect = this.frames[2];
            canvas.setColor(0);
            canvas.drawWrappedText(this.taskDescription, 0, rect[1] + 3, rect[2] + 3, rect[3] - 6, rect[4] - 6, 1);
        }
    }

    /**
     * Lists journal entries enabled by both wlbkFlags and missionDone at the same index, with nine
     * rows visible, and loads the pages of the first one.
     */
    private void initBookPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.bookLayouts = TileRenderer.getEntriesCentered(bookPanelFrame, centerX, centerY);
        Vector<short[]> vector = new Vector<short[]>();
        for (int idx = 0; idx < GameData.wlbkFlags.length; ++idx) {
            if (GameData.wlbkFlags[idx] && GameData.missionDone[idx]) {
                vector.addElement(new short[]{(short) idx});
            }
        }
        this.bookIds = new short[vector.size()];
        for (int idx = 0; idx < this.bookIds.length; ++idx) {
            this.bookIds[idx] = vector.elementAt(idx)[0];
        }
        this.bookCursor = new ScrollWindow(this.bookIds.length, 9, false);
        this.loadBookPage();
        TileRenderer.setScrollBar(this.animSteps);
    }

    /**
     * Keeps only the current book's page ids whose mission is done, then paginates the page under
     * the new cursor. With no books, everything is set empty, so drawBookPanel skips the body
     * text.
     */
    private void loadBookPage() {
        this.pageIds = null;
        if (this.bookIds.length > 0) {
            short[] pageGroup = GameData.wlbkData[this.bookIds[this.bookCursor.getCurrent()]];
            Vector<short[]> vector = new Vector<short[]>();
            for (int idx = 0; idx < pageGroup.length; ++idx) {
                if (GameData.missionDone[pageGroup[idx]]) {
                    vector.addElement(new short[]{pageGroup[idx]});
                }
            }
            this.pageIds = new short[vector.size()];
            for (int idx = 0; idx < this.pageIds.length; ++idx) {
                this.pageIds[idx] = vector.elementAt(idx)[0];
            }
            this.bookPageCursor = new ScrollWindow(this.pageIds.length, 3, true);
            this.paginatePage();
        } else {
            this.pageIds = new short[0];
            this.bookPageCursor = new ScrollWindow(0, 3, true);
            this.pageText = "";
            this.pageLines = new String[0];
        }
    }

    // Splits the current page text into screens that fit the text area.
    private void paginatePage() {
        // Width and height come from entry 16, the text box. Characters are added while the line
        // fits. On overflow the line restarts: if another line of font height + 1 fits, the same
        // character is retried; otherwise a screen ends just before it. The final screen is added
        // when the last character fits. A box ten characters wide holding two lines turns 25
        // characters into screens of 20 and 5.
        int[] textRect = this.bookLayouts[16];
        this.pageText = this.pageIds.length == 0 ? "" : GameData.wlbkTexts[this.pageIds[this.bookPageCursor.getCurrent()]][1];
        Vector<String> vector = new Vector<String>();
        int start = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        for (int idx = 0; idx < this.pageText.length(); ++idx) {
            char ch = this.pageText.charAt(idx);
            if (lineWidth + Canvas2.charWidth(ch) <= textRect[3]) {
                lineWidth += Canvas2.charWidth(ch);
                if (idx == this.pageText.length() - 1) {
                    vector.addElement(this.pageText.substring(start, this.pageText.length()));
                }
            } else {
                lineWidth = 0;
                if (lineHeight + Canvas2.getFontHeight() <= textRect[4]) {
                    lineHeight += Canvas2.getFontHeight() + 1;
                } else {
                    vector.addElement(this.pageText.substring(start, idx));
                    start = idx;
                    lineHeight = 0;
                }
                --idx;
            }
        }
        // Empty text gives zero screens. pageIndex restarts at the first screen whenever a page is
        // paginated.
        this.pageCount = (byte) vector.size();
        this.pageIndex = 0;
        this.pageLines = new String[this.pageCount];
        for (int idx = 0; idx < this.pageLines.length; ++idx) {
            this.pageLines[idx] = vector.elementAt(idx);
        }
    }

    /**
     * Books are listed from entry 3 and page titles in entries 12 to 14, with a scroll bar at 15.
     * The current screen goes in 16 and its number, as index + 1 / count, in 17.
     */
    private void drawBookPanel(Canvas2 canvas) {
        this.frames = this.bookLayouts;
        rect = this.frames[0];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xc0a463, 0, 0xf1da7b, 0xa1672b);
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xa9702c, 0, 0xe8a8ef, -1);
        rect = this.frames[2];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xf2cc85, -1, 0, -1);
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, bookPanelFrame, rect);
        short[] visibleBookIndices = this.bookCursor.getVisibleIndices();
        for (int i = 0; i < visibleBookIndices.length; ++i) {
            rect = this.frames[i + 3];
            if (visibleBookIndices[i] < 0) {
                continue;
            }
            if (visibleBookIndices[i] == this.bookCursor.getCurrent()) {
                TileRenderer.drawFrame(canvas, bookSelectIconOn, rect);
                if (menuOpen && !inPageScroll) {
                    moveTrail(rect[1] + rect[3] - 5, rect[2] + rect[4] / 2, false);
                }
            }
            TileRenderer.drawLabel(canvas, GameData.wlbkTexts[this.bookIds[visibleBookIndices[i]]][0], rect, 3, 0xffffff, 0, 0);
        }
        short[] visiblePageIndices = this.bookPageCursor.getVisibleIndices();
        for (int i = 0; i < visiblePageIndices.length; ++i) {
            rect = this.frames[i + 12];
            if (visiblePageIndices[i] < 0) {
                continue;
            }
            if (visiblePageIndices[i] == this.bookPageCursor.getCurrent()) {
                TileRenderer.drawFrame(canvas, bookSelectIconOff, rect);
                if (menuOpen && inPageScroll) {
                    moveTrail(rect[1] + rect[3] - 5, rect[2] + rect[4] / 2, false);
                }
            }
            TileRenderer.drawLabel(canvas, GameData.wlbkTexts[this.pageIds[visiblePageIndices[i]]][0], rect, 3, 0xffffff, 0, 0);
        }
        rect = this.frames[15];
        TileRenderer.drawScrollBar(canvas, this.bookPageCursor.getCount(), this.bookPageCursor.getCurrent(), 3, rect);
        if (this.pageLines.length > 0) {
            rect = this.frames[16];
            canvas.drawWrappedText(this.pageLines[this.pageIndex], 0, rect[1], rect[2], rect[3], rect[4], 1);
            rect = this.frames[17];
            TileRenderer.drawLabel(canvas, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), rect, 3, 0xffffff, 0, 0);
            TileRenderer.drawLabel(canvas, "\u6309\u5de6\u53f3\u65b9\u5411\u952e\u7ffb\u9875", this.hintRect, 3, 0, -1, 0);
        }
    }

    /**
     * Resets the settings cursor each time the tab is rebuilt.
     */
    private void initSettingsPanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.settingsLayouts = TileRenderer.getEntriesCentered(settingsPanelFrame, centerX, centerY);
        this.settingsCursor.reset();
    }

    private void drawSettingsPanel(Canvas2 canvas) {
        this.frames = this.settingsLayouts;
        rect = this.frames[1];
        TileRenderer.drawBox(canvas, rect[1], rect[2], rect[3], rect[4], 0xbba061, 0, 0xe9d47b, 0x9d652b);
        rect = this.frames[0];
        TileRenderer.drawFrame(canvas, settingsPanelFrame, rect);
        short[] visibleIndices = this.settingsCursor.getVisibleIndices();
        for (int i = 0; i < visibleIndices.length; ++i) {
            rect = this.frames[i + 2];
            if (visibleIndices[i] == this.settingsCursor.getCurrent()) {
                TileRenderer.drawFrame(canvas, settingsHighlightFrame, rect);
                if (menuOpen) {
                    moveTrail(rect[1] + rect[3] - 5, rect[2] + rect[4] / 2, false);
                }
            }
            // Rows 1 and 2 read SoundPlayer on every frame, so their labels always match the
            // current setting.
            String label = settingsLabels[i];
            if (i == 1) {
                label = SoundPlayer.isEnabled() ? "\u97f3\u4e50 \u5f00" : "\u97f3\u4e50 \u5173";
            } else if (i == 2) {
                label = SoundPlayer.isSfxOn() ? "\u97f3\u6548 \u5f00" : "\u97f3\u6548 \u5173";
            }
            TileRenderer.drawLabel(canvas, label, rect, 3, 0x30e1f1, 0, 0);
        }

        // Exit confirmation
        if (this.confirmExit) {
            // The confirm screen covers a fixed 240 by 320 area, with the question centered and
            // the two key labels in the bottom corners.
            canvas.setColor(0);
            canvas.fillRect(0, 0, 240, 320);
            canvas.setColor(0xffffff);
            canvas.drawString("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, 3);
            canvas.drawString("\u786e\u8ba4", 0, 320, 36);
            canvas.drawString("\u53d6\u6d88", 240, 320, 40);
        }

        // Help panel
        if (this.showHelp) {
            // drawTextPanel draws the help text each frame. A return of 1 clears showHelp, which
            // ends help and lets settings input resume.
            this.showHelp = MainMenuScreen.drawTextPanel(canvas, "\u5e2e\u52a9",
                    "\u3010\u6218\u6597\u64cd\u4f5c\u3011&\u79fb\u52a8\u4eba\u7269\uff1a\u865a\u62df\u952e\u76d8\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u952e&\u653b\u51fb\uff1a&\u6280\u80fd\u5feb\u6377\u952e\uff1a\u6570\u5b571/3/7/9/*/#\u952e&\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355&\u5f00\u542f\u62a4\u4f53\uff1a0\u952e&\u51b2\u523a\uff1a\u5f00\u542f\u8f7b\u529f\u540e\uff0c\u53cc\u51fb\u65b9\u5411\u952e\u6216\u6570\u5b572/4/6/8\u952e&\u3010\u83dc\u5355\u64cd\u4f5c\u3011&\u79fb\u52a8\u5149\u6807\uff1a\u65b9\u5411\u952e&\u786e\u5b9a\u4e0e\u9009\u62e9\uff1a\u5bfc\u822a\u4e2d\u952e\u6216\u5de6\u8f6f\u952e&\u8fd4\u56de\u4e0e\u53d6\u6d88\uff1a\u53f3\u8f6f\u952e&\u3010\u88c5\u5907\u953b\u70bc\u64cd\u4f5c\u3011&\u70b9\u51fb\u201c\u5de6\u8f6f\u952e\u201d\uff0c\u8fdb\u5165\u201c\u4eba\u7269\u5c5e\u6027\u83dc\u5355\u201d\u3002\u70b9\u51fb\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e6\u952e\uff0c\u79fb\u52a8\u5230\u201c\u88c5\u5907\u201d\u754c \u9762\u30025\u952e\u70b9\u51fb\u60f3\u8981\u953b\u70bc\u7684\u201c\u88c5\u5907\u201d\uff0c\u518d\u70b9\u51fb\u201c\u953b\u70bc\u201d\uff0c\u4fbf\u4f1a\u8fdb\u5165\u5230\u201c\u953b\u70bc\u754c\u9762\u201d\u3002\u518d\u6b21\u70b9 \u51fb\u5bfc\u822a\u4e2d\u5065\u6216\u8005\u6570\u5b575\u952e\uff0c\u5373\u53ef\u8fdb\u884c\u88c5\u5907\u953b\u70bc\u3002&\u3010\u4e39\u836f\u70bc\u5236\u64cd\u4f5c\u3011&\u70b9\u51fb\u201c\u5de6\u8f6f\u952e\u201d\uff0c\u8fdb\u5165\u201c\u4eba\u7269\u5c5e\u6027\u83dc\u5355\u201d\u3002\u70b9\u51fb\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e6\u952e\uff0c\u79fb\u52a8\u5230\u201c\u7269\u54c1\u201d\u754c \u9762\u30025\u952e\u70b9\u51fb\u8981\u70bc\u5236\u7684\u201c\u914d\u65b9\u201d\uff0c\u518d\u70b9\u51fb\u201c\u70bc\u5236\u201d\uff0c\u4fbf\u4f1a\u8fdb\u5165\u5230\u201c\u70bc\u5236\u754c\u9762\u201d\u3002\u518d\u6b21\u70b9\u51fb\u5bfc\u822a\u4e2d\u5065\u6216\u8005\u6570\u5b575\u952e\uff0c\u5373\u53ef\u8fdb\u884c\u4e39\u836f\u70bc\u5236\u3002&",
                    1) != 1;
        }
    }

    /**
     * Fills column 2 with the held amount, using the inventory goods' maxStack or 0 when findGoods
     * returns null. canForge is cleared if any row holds less than its need, and an empty material
     * list leaves it true.
     */
    private void updateForgeAvailability() {
        canForge = true;
        for (int idx = 0; idx < forgeMaterials.length; ++idx) {
            Goods goods;
            if ((goods = GameData.findGoods(forgeMaterials[idx][0])) == null) {
                forgeMaterials[idx][2] = 0;
            } else {
                forgeMaterials[idx][2] = goods.maxStack;
            }
            if (forgeMaterials[idx][2] < forgeMaterials[idx][1]) {
                canForge = false;
            }
        }
    }

    /**
     * Uses the same recipe layout as forging, read from Goods.extraAttrs by refineTarget.group,
     * with the last entry as the result id. refineCount starts at 1 and the trail is hidden while
     * the panel shows.
     */
    private void initRefinePanel() {
        int centerX = this.layouts[9][1] + this.layouts[9][3] / 2;
        int centerY = this.layouts[9][2] + this.layouts[9][4] / 2;
        this.refineLayouts = TileRenderer.getEntriesCentered(refinePanelFrame, centerX, centerY);
        short[] extra = Goods.extraAttrs[this.refineTarget.group];
        Vector<short[]> vector = new Vector<short[]>();
        this.refineResult = Goods.create(extra[extra.length - 1]);
        for (int idx = 0; idx < extra.length - 1; idx += 2) {
            if (extra[idx] >= 0 && extra[idx + 1] > 0) {
                vector.addElement(new short[]{extra[idx], extra[idx + 1]});
            }
        }
        this.refineCount = 1;
        this.forgeMaterials = new short[vector.size()][3];
        this.forgeMaterialNames = new String[this.forgeMaterials.length];
        for (int idx = 0; idx < this.forgeMaterials.length; ++idx) {
            this.forgeMaterials[idx][0] = vector.elementAt(idx)[0];
            this.forgeMaterials[idx][1] = vector.elementAt(idx)[1];
            this.forgeMaterialNames[idx] = Goods.names[this.forgeMaterials[idx][0]];
        }
        this.forgeCursor = new ScrollWindow(this.forgeMaterials.length, 3, true);
        this.updateRefineAvailability();
        trailActive = false;
    }

    /**
     * Works like updateForgeAvailability but scales each need by refineCount. Need 2 per unit at
     * count 4 requires 8, so holding 7 clears canForge.
     */
    private void updateRefineAvailability() {
        canForge = true;
        for (int idx = 0; idx < forgeMaterials.length; ++idx) {
            Goods goods;
            if ((goods = GameData.findGoods(forgeMaterials[idx][0])) == null) {
                forgeMaterials[idx][2] = 0;
            } else {
                forgeMaterials[idx][2] = goods.maxStack;
            }
            if (forgeMaterials[idx][2] < forgeMaterials[idx][1] * refineCount) {
                canForge = false;
            }
        }
    }

    /**
     * Returns 0 while active, 1 after the finished result is confirmed and 2 on cancel. On
     * completion each material loses need × refineCount, and the result is added with maxStack set
     * to refineCount, the field this class reads as a held amount.
     */
    private byte handleRefineInput() {
        if (refineRunning) {
            ++animFrame;
            if (animFrame >= dotFrames.length * 3) {
                for (int idx = 0; idx < forgeMaterials.length; ++idx) {
                    GameData.removeGoodsById(forgeMaterials[idx][0], forgeMaterials[idx][1] * refineCount);
                }
                refineResult.maxStack = (short) refineCount;
                GameData.addGoods(refineResult);
                refineRunning = false;
                refineDone = true;
            }
            return 0;
        }
        if (refineDone) {
            if (KeyState.isKeyDown(KeyState.combinedMask)) {
                KeyState.clearState();
                refineDone = false;
                return 1;
            }
            return 0;
        }
        // Keys 4 and 8 adjust refineCount within 1 to 9 and recheck availability; 9 plus one is
        // clamped back to 9.
        if (KeyState.isKeyDown(4)) {
            KeyState.clearState();
            --refineCount;
            if (refineCount <= 0) {
                refineCount = 1;
            }
            this.updateRefineAvailability();
        }
        if (KeyState.isKeyDown(8)) {
            KeyState.clearState();
            ++refineCount;
            if (refineCount >= 10) {
                refineCount = 9;
            }
            this.updateRefineAvailability();
        }
        if (KeyState.isKeyDown(1)) {
            KeyState.clearState();
            forgeCursor.previous();
        }
        if (KeyState.isKeyDown(2)) {
            KeyState.clearState();
            forgeCursor.next();
        }
        // animFrame resets on every confirm press, but the run starts only when canForge holds.
        if (KeyState.isKeyDown(KeyState.combinedMask)) {
            KeyState.clearState();
            this.animFrame = 0;
            if (canForge) {
                refineRunning = true;
            }
        }
        if (KeyState.isKeyDown(KeyState.secondaryMask)) {
            KeyState.clearState();
            return 2;
        }
        return 0;
    }
    /**
     * Drawn cursor position. targetX and targetY hold the target it is moving toward.
     */
    private static int cursorX;
    private static int cursorY;
    private static int targetX;
    private static int targetY;
    /**
     * Per-frame step toward the target, set by moveTrail from the direction angle with a length of
     * 30.
     */
    private static int trailDx;
    private static int trailDy;
    private static int trailAngle;
    /**
     * Positions drawn as the trail, newest at index 0. This array has one entry, so only the
     * current cursor position is drawn.
     */
    private static int[][] trailPoints = new int[1][2];
    /**
     * Animation cell of trailFrame, advanced once per drawTrail call and wrapped at the cell
     * count.
     */
    private static int trailIndex;
    /**
     * Static and shared: load(), unload() and the forge and refine panels switch it to show or
     * hide the trail.
     */
    private static boolean trailActive = false;
    /**
     * Shared popup for every panel's item actions. handleInput reads selectedValue when the
     * popup's handleInput returns 1, and closes it on 2.
     */
    private static ListMenu actionMenu = new ListMenu();

    // Moves the selection cursor towards (x, y), or jumps there when instant is set.
    private static void moveTrail(int x, int y, boolean instant) {
        // Returns early when the drawn cursor is already at (x, y). Otherwise the target and step
        // are recomputed, which render() triggers every frame while the cursor travels.
        if (cursorX == x && cursorY == y) {
            return;
        }
        // An instant move sets the cursor, the target and every trail point, so no travel is
        // animated.
        if (instant) {
            targetX = x;
            cursorX = x;
            targetY = y;
            cursorY = y;
            for (int i = 0; i < trailPoints.length; ++i) {
                trailPoints[i][0] = cursorX;
                trailPoints[i][1] = cursorY;
            }
            return;
        }
        targetX = x;
        targetY = y;
        // The direction comes from the remaining offset via atan2Degrees, and scaledCos and
        // scaledSin turn it into a step of length 30.
        trailAngle = TrigUtil.atan2Degrees(targetX - cursorX, targetY - cursorY);
        trailDx = TrigUtil.scaledCos(30, trailAngle);
        trailDy = TrigUtil.scaledSin(30, trailAngle);
    }

    /**
     * Draws the trail, advances its animation cell, moves the cursor one step and records the new
     * position. Within 30 of the target by approxHypot the cursor snaps there; from about 100 away
     * it steps to about 70, 40 and 10 left, then snaps on the fourth call.
     */
    private static void drawTrail(Canvas2 canvas) {
        if (!trailActive) {
            return;
        }
        for (int i = trailPoints.length - 1; i >= 0; --i) {
            TileRenderer.drawTiles(canvas, trailFrame + trailIndex, trailPoints[i][0], trailPoints[i][1]);
        }
        trailIndex = ++trailIndex % TileRenderer.cellLength(trailFrame);
        int dist;
        if ((dist = TrigUtil.approxHypot(targetX - cursorX, targetY - cursorY)) > 0) {
            if (dist <= 30) {
                cursorX = targetX;
                cursorY = targetY;
            } else {
                cursorX += trailDx;
                cursorY += trailDy;
            }
        }
        // Shifts older points back one place before the new cursor position is stored at index 0.
        for (int i = trailPoints.length - 1; i >= 0; --i) {
            if (i - 1 >= 0) {
                trailPoints[i][0] = trailPoints[i - 1][0];
                trailPoints[i][1] = trailPoints[i - 1][1];
            }
        }
        trailPoints[0][0] = cursorX;
        trailPoints[0][1] = cursorY;
    }
}
