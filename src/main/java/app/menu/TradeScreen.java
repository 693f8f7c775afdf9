/*
 * Runs a shop screen in one of two modes fixed at construction: selling the player's own items, or
 * buying from a shop's stock in GameData.shopData. loadItems must be called first, because it
 * builds the item list and the ScrollWindow that handleInput and the painters read. Each mode
 * moves between browsing the list, a quantity panel while buying is set, and a short result
 * message; the buy mode also has a refusal message when money runs short. Selling pays a quarter
 * of the list price, taken over the whole total, while buying charges the full price. release
 * frees the layout data taken in the constructor.
 */
package app.menu;

import app.core.KeyState;
import app.graphics.Canvas2;
import app.render.ScrollWindow;
import app.render.SpriteRenderer;
import app.render.TileMap;
import app.render.TileRenderer;
import game.GameData;
import game.item.Equipment;
import game.item.Goods;
import game.item.Item;

import java.util.Vector;

public final class TradeScreen extends SpriteRenderer {
    /**
     * layoutBase selects the main layout, layoutBase + 1 the highlight frame for the selected row,
     * and layoutBase + 2 the quantity panel.
     */
    private static final int layoutBase = TileRenderer.packKey(2, 22, 0);
    private static final int layoutOffset = TileRenderer.packKey(2, 16, 0);
    private int[] layoutSteps = new int[]{layoutOffset, 6, 4, 6, 4, 6, 4, 8};
    private ScrollWindow selector;
    /**
     * Equipment entries come before goods in both modes.
     */
    private Item[] items;
    private Item selectedItem;
    // A negative mode opens the sell screen; otherwise it indexes the shop's stock.
    private byte mode;
    /**
     * Filled only in buy mode; sell mode shows each item's getCount instead.
     */
    private int[] ownedCounts;
    /**
     * Each change to quantity adds or subtracts one unit price of selectedItem from totalPrice,
     * starting from one unit when the panel opens.
     */
    private int quantity;
    private int totalPrice;
    /**
     * Counts calls while a result message is showing; the message closes once the count passes 10,
     * on the 11th call, or earlier on the confirm keys.
     */
    private int waitTicks;
    private int[][] panelRects;
    /**
     * Set while the quantity panel is open, in both modes.
     */
    private boolean buying;
    private boolean noMoney;
    /**
     * showingGain is the buy-mode result message and showingBuyResult the sell-mode one.
     */
    private boolean showingGain;
    private boolean showingBuyResult;

    public TradeScreen(byte mode) {
        this.mode = mode;
        // frames holds the main screen's rectangles and panelRects those of the quantity panel;
        // release drops both.
        this.frames = TileRenderer.getEntries(layoutBase);
        this.panelRects = TileRenderer.getEntries(layoutBase + 2);
        // Balanced by TileMap.release with the same arguments in release().
        TileMap.acquire(2, 21, -1);
        TileRenderer.setScrollBar(this.layoutSteps);
    }

    public final void loadItems() {
        if (this.mode < 0) {
            this.rebuildItems();
        } else {
            short[][] shop = GameData.shopData[this.mode];
            Vector list = new Vector();

            short id;
            int index;
            for(index = 0; index < shop[0].length; ++index) {
                // Negative ids are skipped; shop[0] holds equipment ids and shop[1] goods ids.
                if ((id = shop[0][index]) >= 0) {
                    list.addElement(Equipment.create(id));
                }
            }

            for(index = 0; index < shop[1].length; ++index) {
                if ((id = shop[1][index]) >= 0) {
                    list.addElement(Goods.create(id));
                }
            }

            this.items = new Item[list.size()];

            for(index = 0; index < this.items.length; ++index) {
                this.items[index] = (Item)list.elementAt(index);
            }

            // Six rows are visible at once, matching the six icon and label frame pairs used by
            // the painters.
            this.selector = new ScrollWindow(this.items.length, 6, false);
            this.countOwned();
            this.selectedItem = this.items[this.selector.getCurrent()];
        }

    }

    /**
     * Returns 1 when the player backs out of the browse list and 0 in every other case. Each call
     * handles one state: a result message takes priority over the quantity panel, which takes
     * priority over browsing.
     */
    public final byte handleInput() {
        if (this.mode < 0) {
            // While the sale message is showing, all other input is ignored.
            if (this.showingBuyResult) {
                ++this.waitTicks;
                if (this.waitTicks > 10 || KeyState.isKeyDown(KeyState.combinedMask)) {
                    KeyState.clearState();
                    this.waitTicks = 0;
                    this.showingBuyResult = false;
                }

                return 0;
            }

            if (this.buying) {
                // Keys 4 and 8 lower and raise the count between 1 and the number held.
                if (KeyState.isKeyDown(4)) {
                    KeyState.clearState();
                    if (this.quantity > 1) {
                        --this.quantity;
                        this.totalPrice -= this.selectedItem.getPrice();
                    }
                } else if (KeyState.isKeyDown(8)) {
                    KeyState.clearState();
                    if (this.quantity < this.selectedItem.getCount()) {
                        ++this.quantity;
                        this.totalPrice += this.selectedItem.getPrice();
                    }
                } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
                    KeyState.clearState();
                    short goodsId;
                    // Goods are removed by id in the chosen quantity; equipment is removed as the
                    // one selected object.
                    if (this.selectedItem instanceof Goods) {
                        goodsId = ((Goods)this.selectedItem).getIndex();
                        GameData.removeGoodsById(goodsId, this.quantity);
                    } else if (this.selectedItem instanceof Equipment) {
                        GameData.removeEquip((Equipment)this.selectedItem);
                    }

                    // Pays a quarter of the whole total, rounded down once: 3 units at price 10
                    // give 30 / 4 = 7, not 3 * (10 / 4) = 6.
                    GameData.money += this.totalPrice / 4;
                    this.buying = false;
                    this.showingBuyResult = true;
                    // The list is rebuilt from the player's holdings so sold-out entries
                    // disappear; totalPrice is kept so the result message can show it.
                    this.rebuildItems();
                } else if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                    KeyState.clearState();
                    this.buying = false;
                }

                return 0;
            }

            // While noMoney is set, sell browsing ignores all keys; only the buy path sets or
            // clears the flag.
            if (!this.noMoney) {
                Item chosen;
                if (KeyState.isKeyDown(1)) {
                    KeyState.clearState();
                    this.selector.previous();
                    // An empty list leaves selectedItem null, which the painter checks before
                    // drawing the details.
                    if (this.items.length > 0) {
                        this.selectedItem = this.items[this.selector.getCurrent()];
                    } else {
                        this.selectedItem = null;
                    }
                } else if (KeyState.isKeyDown(2)) {
                    KeyState.clearState();
                    this.selector.next();
                    if (this.items.length > 0) {
                        this.selectedItem = this.items[this.selector.getCurrent()];
                    } else {
                        this.selectedItem = null;
                    }
                } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
                    KeyState.clearState();
                    if (this.items.length == 0) {
                        return 0;
                    }

                    chosen = this.items[this.selector.getCurrent()];
                    this.buying = true;
                    this.quantity = 1;
                    this.totalPrice = chosen.getPrice();
                } else if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                    KeyState.clearState();
                    // Leaving the screen is reported to the caller as 1.
                    return 1;
                }
            }

            return 0;
        } else {
            Item chosen;
            if (this.showingGain) {
                ++this.waitTicks;
                if (this.waitTicks > 10 || KeyState.isKeyDown(KeyState.combinedMask)) {
                    KeyState.clearState();
                    this.waitTicks = 0;
                    this.showingGain = false;
                }

                return 0;
            } else {
                if (this.buying) {
                    // Unlike the sell panel, the quantity keys here use isHeld and do not call
                    // clearState.
                    if (KeyState.isHeld(4)) {
                        if (this.quantity > 1) {
                            --this.quantity;
                            this.totalPrice -= this.selectedItem.getPrice();
                        }
                    } else if (KeyState.isHeld(8)) {
                        // Raising stops when one more unit would exceed the money held: with 100
                        // money and price 30, the count stops at 3 (90), since 4 would cost 120.
                        if (this.totalPrice + this.selectedItem.getPrice() <= GameData.money) {
                            ++this.quantity;
                            this.totalPrice += this.selectedItem.getPrice();
                        }
                    } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
                        KeyState.clearState();

                        // Each unit is a new object made by create from the selected item's index,
                        // so the shop's own list entries are never handed over.
                        for(int count = 0; count < this.quantity; ++count) {
                            if (this.selectedItem instanceof Goods) {
                                GameData.addGoods(Goods.create(((Goods)this.selectedItem).getIndex()));
                            } else if (this.selectedItem instanceof Equipment) {
                                GameData.addEquip(Equipment.create(((Equipment)this.selectedItem).getIndex()));
                            }
                        }

                        GameData.money -= this.totalPrice;
                        this.buying = false;
                        this.showingGain = true;
                        // Refreshes the held counts shown in the list; items stays the same shop
                        // stock.
                        this.countOwned();
                    } else if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                        KeyState.clearState();
                        this.buying = false;
                    }

                    return 0;
                } else if (this.noMoney) {
                    // Either confirm or back dismisses the refusal message.
                    if (KeyState.isKeyDown(KeyState.combinedMask) || KeyState.isKeyDown(KeyState.secondaryMask)) {
                        this.noMoney = false;
                        KeyState.clearState();
                    }

                    return 0;
                } else if (KeyState.isKeyDown(1)) {
                    KeyState.clearState();
                    this.selector.previous();
                    this.selectedItem = this.items[this.selector.getCurrent()];
                    return 0;
                } else if (KeyState.isKeyDown(2)) {
                    KeyState.clearState();
                    this.selector.next();
                    this.selectedItem = this.items[this.selector.getCurrent()];
                    return 0;
                } else if (KeyState.isKeyDown(KeyState.combinedMask)) {
                    KeyState.clearState();
                    if (this.items.length == 0) {
                        return 0;
                    } else {
                        chosen = this.items[this.selector.getCurrent()];
                        // The panel opens only if at least one unit is affordable; otherwise the
                        // refusal message is set.
                        if (GameData.money < chosen.getPrice()) {
                            this.noMoney = true;
                            return 0;
                        } else {
                            this.buying = true;
                            this.quantity = 1;
                            this.totalPrice = chosen.getPrice();
                            return 0;
                        }
                    }
                } else if (KeyState.isKeyDown(KeyState.secondaryMask)) {
                    KeyState.clearState();
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Sell mode is drawn here and buy mode in paintBuy, using the same layout. Prices here are
     * shown as a quarter of getPrice, matching what handleInput pays.
     */
    public final void paintScreen(Canvas2 canvas) {
        if (this.mode < 0) {
            TileRenderer.drawFullFrame(canvas, layoutBase);
            // frames[1] is the title. Frames 2 to 13 are icon and label pairs for the visible
            // rows, frames[14] is the scroll bar, 15 the money line, and 16 to 18 the selected
            // item's name, price and description.
            this.rect = this.frames[1];
            TileRenderer.drawLabel(canvas, "卖出", this.rect, 3, 16777215, 0, 0);
            byte firstSlot = 2;
            short[] visible = this.selector.getVisibleIndices();
            Item item = null;

            for(int row = 0; row < visible.length; ++row) {
                // Negative visible indices are unused rows and stay blank.
                if (visible[row] >= 0) {
                    // Row r uses icon frame 2 + 2r and the next frame for its label, so row 3 uses
                    // frames 8 and 9; slots 1 to 4 of a frame are used as x, y, width and height,
                    // and the item is drawn at the icon frame's centre point.
                    this.rect = this.frames[firstSlot + (row << 1)];
                    item = this.items[visible[row]];
                    item.draw(canvas, this.rect[1] + this.rect[3] / 2, this.rect[2] + this.rect[4] / 2);
                    this.rect = this.frames[firstSlot + (row << 1) + 1];
                    if (visible[row] == this.selector.getCurrent()) {
                        TileRenderer.drawFrame(canvas, layoutBase + 1, this.rect);
                    }

                    TileRenderer.drawLabel(canvas, item.getName(), this.rect, 6, 16777215, 0, 4);
                    TileRenderer.drawLabel(canvas, new StringBuffer().append("持有").append(item.getCount()).toString(), this.rect, 10, 0, -1, 4);
                }
            }

            this.rect = this.frames[14];
            TileRenderer.drawScrollBar(canvas, this.selector.getCount(), this.selector.getCurrent(), this.selector.getCapacity(), this.rect);
            this.rect = this.frames[15];
            TileRenderer.drawLabel(canvas, new StringBuffer().append("持有银两:").append(GameData.money).toString(), this.rect, 3, 16777215, 0, 0);
            if (this.selectedItem != null) {
                this.rect = this.frames[16];
                TileRenderer.drawLabel(canvas, this.selectedItem.getName(), this.rect, 3, 0, -1, 0);
                this.rect = this.frames[17];
                // The unit sell price shown is getPrice / 4, so price 10 shows 2, while selling
                // three units pays 7.
                TileRenderer.drawLabel(canvas, new StringBuffer().append("售价").append(this.selectedItem.getPrice() / 4).toString(), this.rect, 3, 0, -1, 0);
                this.rect = this.frames[18];
                canvas.drawWrappedText(this.selectedItem.getDescription(), 0, this.rect[1], this.rect[2], this.rect[3], this.rect[4], 1);
            }

            if (this.buying) {
                // The quantity panel is drawn over the list and the details.
                TileRenderer.drawFullFrame(canvas, layoutBase + 2);
                this.rect = this.panelRects[0];
                canvas.setColor(0);
                canvas.fillAlphaRect(this.rect[1], this.rect[2], this.rect[3], this.rect[4], 160);
                canvas.setColor(16777215);
                canvas.drawRect(this.rect[1], this.rect[2], this.rect[3], this.rect[4]);
                this.rect = this.panelRects[1];
                TileRenderer.drawLabel(canvas, "数量", this.rect, 3, 16777215, -1, 0);
                this.rect = this.panelRects[2];
                TileRenderer.drawLabel(canvas, new StringBuffer().append(this.quantity).append("").toString(), this.rect, 3, 16777215, -1, 0);
                this.rect = this.panelRects[3];
                TileRenderer.drawLabel(canvas, "个", this.rect, 3, 16777215, -1, 0);
                this.rect = this.panelRects[4];
                TileRenderer.drawLabel(canvas, new StringBuffer().append("总价").append(this.totalPrice / 4).toString(), this.rect, 3, 16776960, -1, 0);
            }

            if (this.showingBuyResult) {
                canvas.setColor(0);
                // The message box is fixed at 70,150 and is 100 by 20, and its text goes at
                // 120,160, the box's centre.
                canvas.fillAlphaRect(70, 150, 100, 20, 160);
                canvas.setColor(16777215);
                canvas.drawRect(70, 150, 100, 20);
                canvas.drawString(new StringBuffer().append("获得银两").append(this.totalPrice / 4).toString(), 120, 160, 3);
            }
        } else {
            this.paintBuy(canvas);
        }

    }

    public final void release() {
        // After release the screen must not be painted or driven again, since frames, panelRects
        // and items are null.
        this.items = null;
        this.ownedCounts = null;
        TileMap.release(2, 21, -1);
        this.frames = null;
        this.panelRects = null;
    }

    // Counts how many of each listed item the player already holds.
    private void countOwned() {
        // Parallel to items: ownedCounts[i] belongs to items[i].
        this.ownedCounts = new int[this.items.length];

        for(int index = 0; index < this.items.length; ++index) {
            if (this.items[index] instanceof Equipment) {
                // Equipment is counted by index across all held pieces.
                this.ownedCounts[index] = GameData.countEquip(((Equipment)this.items[index]).getIndex());
            } else if (this.items[index] instanceof Goods) {
                Goods owned;
                // For goods, the held stack's maxStack field is shown, or 0 when the player has
                // none.
                if ((owned = GameData.findGoods(((Goods)this.items[index]).getIndex())) == null) {
                    this.ownedCounts[index] = 0;
                } else {
                    this.ownedCounts[index] = owned.maxStack;
                }
            }
        }

    }

    /**
     * Mirrors the sell painting, but with full prices, ownedCounts in place of item counts, and
     * two extra messages: the refusal when money is short and the purchase result.
     */
    private void paintBuy(Canvas2 canvas) {
        TileRenderer.drawFullFrame(canvas, layoutBase);
        this.rect = this.frames[1];
        TileRenderer.drawLabel(canvas, "买入", this.rect, 3, 16777215, 0, 0);
        byte firstSlot = 2;
        short[] visible = this.selector.getVisibleIndices();
        Item item = null;

        for(int row = 0; row < visible.length; ++row) {
            if (visible[row] >= 0) {
                this.rect = this.frames[firstSlot + (row << 1)];
                item = this.items[visible[row]];
                item.draw(canvas, this.rect[1] + this.rect[3] / 2, this.rect[2] + this.rect[4] / 2);
                this.rect = this.frames[firstSlot + (row << 1) + 1];
                if (visible[row] == this.selector.getCurrent()) {
                    TileRenderer.drawFrame(canvas, layoutBase + 1, this.rect);
                }

                TileRenderer.drawLabel(canvas, item.getName(), this.rect, 6, 16777215, 0, 4);
                // Shows ownedCounts, refreshed after each purchase, rather than the
                // shop item's own count.
                TileRenderer.drawLabel(canvas, new StringBuffer().append("持有").append(this.ownedCounts[visible[row]]).toString(), this.rect, 10, 0, -1, 4);
            }
        }

        this.rect = this.frames[14];
        TileRenderer.drawScrollBar(canvas, this.selector.getCount(), this.selector.getCurrent(), this.selector.getCapacity(), this.rect);
        this.rect = this.frames[15];
        TileRenderer.drawLabel(canvas, new StringBuffer().append("持有银两:").append(GameData.money).toString(), this.rect, 3, 16777215, 0, 0);
        if (this.selectedItem != null) {
            this.rect = this.frames[16];
            TileRenderer.drawLabel(canvas, this.selectedItem.getName(), this.rect, 3, 0, -1, 0);
            this.rect = this.frames[17];
            TileRenderer.drawLabel(canvas, new StringBuffer().append("单价").append(this.selectedItem.getPrice()).toString(), this.rect, 3, 0, -1, 0);
            this.rect = this.frames[18];
            canvas.drawWrappedText(this.selectedItem.getDescription(), 0, this.rect[1], this.rect[2], this.rect[3], this.rect[4], 1);
        }

        if (this.buying) {
            TileRenderer.drawFullFrame(canvas, layoutBase + 2);
            this.rect = this.panelRects[0];
            canvas.setColor(0);
            canvas.fillAlphaRect(this.rect[1], this.rect[2], this.rect[3], this.rect[4], 160);
            canvas.setColor(16777215);
            canvas.drawRect(this.rect[1], this.rect[2], this.rect[3], this.rect[4]);
            this.rect = this.panelRects[1];
            TileRenderer.drawLabel(canvas, "数量", this.rect, 3, 16777215, -1, 0);
            this.rect = this.panelRects[2];
            TileRenderer.drawLabel(canvas, new StringBuffer().append(this.quantity).append("").toString(), this.rect, 3, 16777215, -1, 0);
            this.rect = this.panelRects[3];
            TileRenderer.drawLabel(canvas, "个", this.rect, 3, 16777215, -1, 0);
            this.rect = this.panelRects[4];
            TileRenderer.drawLabel(canvas, new StringBuffer().append("总价").append(this.totalPrice).toString(), this.rect, 3, 16776960, -1, 0);
        }

        if (this.noMoney) {
            canvas.setColor(0);
            canvas.fillAlphaRect(70, 150, 100, 20, 160);
            canvas.setColor(16777215);
            canvas.drawRect(70, 150, 100, 20);
            canvas.drawString("银两不足", 120, 160, 3);
        }

        if (this.showingGain) {
            canvas.setColor(0);
            canvas.fillAlphaRect(70, 150, 100, 20, 160);
            canvas.setColor(16777215);
            canvas.drawRect(70, 150, 100, 20);
            // Built from selectedItem and quantity, which stay as they were at purchase while the
            // message blocks browsing.
            canvas.drawString(new StringBuffer().append("获得").append(this.selectedItem.getName()).append("x").append(this.quantity).toString(), 120, 160, 3);
        }

    }

    /**
     * Lists the player's equipment and then goods, leaving out goods whose type is 1. An existing
     * ScrollWindow is given the new count instead of being replaced; a new one is made only when
     * none exists yet.
     */
    private void rebuildItems() {
        Vector list = new Vector();
        Equipment[] equips = GameData.getEquips();

        int index;
        for(index = 0; index < equips.length; ++index) {
            list.addElement(equips[index]);
        }

        Goods[] goods = GameData.getGoods();

        for(index = 0; index < goods.length; ++index) {
            if (goods[index].type != 1) {
                list.addElement(goods[index]);
            }
        }

        this.items = new Item[list.size()];

        for(index = 0; index < this.items.length; ++index) {
            this.items[index] = (Item)list.elementAt(index);
        }

        if (this.selector == null) {
            this.selector = new ScrollWindow(this.items.length, 6, false);
        } else {
            this.selector.setCount((short)this.items.length);
        }

        // selectedItem is re-read from the selector after the count changes; an empty list leaves
        // it null.
        if (this.items.length <= 0) {
            this.selectedItem = null;
        } else {
            this.selectedItem = this.items[this.selector.getCurrent()];
        }

    }
}
