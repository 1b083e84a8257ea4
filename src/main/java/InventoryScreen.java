/*
 * Keeps a 25-slot item bag as parallel arrays and draws five menu pages over it, chosen by mode.
 * Each slot has a 22-value stat row plus a name, description, stat text and skill text. handleKey
 * and moveCursor only change cursor, tab and scroll fields, here or on the BattleCanvas, and paint
 * reads those fields on the next frame to decide what to draw. addItem and generateItem put items
 * into the bag, compactSlots and clearSlot keep occupied slots at the front, and filterStash
 * copies one category into the stash arrays. Images load on their first draw and stay cached in
 * fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bound to the one BattleCanvas passed to the constructor. Every hero, skill table, random source,
 * bag state and frame-drawing lookup goes through that reference.
 */
public final class InventoryScreen {

    // ================================================================
    //  Fields
    // ================================================================

    BattleCanvas game;                       // reference to main canvas

    // ---- Inventory state ----
    int gold = 99;

    /**
     * Index of the hero shown on the equipment, character and magic pages. handleKey keeps it
     * within 0..2, and it indexes game.heroes directly.
     */
    byte selected;

    /** Stats for 25 item slots; column 19 holds the stack count */
    short[][] slotStats;

    /**
     * The four arrays below run parallel to slotStats: index i in each belongs to slot i.
     * compactSlots and clearSlot move or clear all of them together.
     */
    String[] names;       // item names
    String[] descriptions;       // item descriptions
    String[] statTexts;      // stat modifier text
    String[] skillTexts;     // skill bonus text


    /** Slots of the current equipment category, copied by filterStash */
    short[][] stashStats;
    /**
     * Names parallel to stashStats. addToStash fills them from the savedCount position upward.
     */
    String[] stashNames;


    // ---- Tab / mode state ----
    int mode;                               // 0=item list, 1=equipment, 2=character, 3=magic, 4=settings
    /**
     * Sub-mode of the equipment page: 0 lets arrow keys move the slot highlight (subTab), 1 moves
     * the stash cursor, and any other value makes those keys do nothing.
     */
    int pageMode;
    /**
     * Character page panel: 1 shows the stat numbers and 2 shows the equipped item names.
     * moveCursor sets it outright rather than stepping it.
     */
    int panelState;
    /**
     * On the equipment page, the highlighted slot 0..4, which picks the equip texts shown. In
     * filterStash the value subTab + 1 is the category matched in column 15.
     */
    int subTab;
    /**
     * First stash row shown. stashCursor (0..3) is the row within the four-row window, so stashTop
     * + stashCursor is the absolute stash index.
     */
    int stashTop;
    int stashCursor;
    /**
     * Cursor in the three-entry popup used while bagState is 1 or 3; it wraps between 0 and 2 in
     * both directions.
     */
    int popupCursor;
    /**
     * First bag slot shown on the item list. The slot under the highlight is listCursor +
     * scrollOffset, and paint and moveCursor both index the arrays this way.
     */
    int scrollOffset;
    /**
     * Row of the highlight within the visible item list, kept between 0 and visibleLines - 1.
     */
    int listCursor = 0;
    /**
     * Highlight row on the magic page. skillCursor + game.magicTopRow is the hero's skill index,
     * which moveCursor keeps at 29 or below.
     */
    private int skillCursor;

    // ---- Text scroll offsets (shared) ----
    private int statTextOffset;
    /**
     * Horizontal offset of the second, trailing copy of a stat text too wide for the screen.
     * Together with statTextOffset it drives the marquee in drawStatText. Both are reset to 0
     * whenever the selection moves, so a new text starts at its left edge.
     */
    private int statTextWrap;
    /**
     * The same marquee pair as the stat fields, used by drawSkillText for the skill text line.
     */
    private int skillTextOffset;
    private int skillTextWrap;

    // ---- Stash / slot bookkeeping ----
    int savedCount;
    /**
     * Only addItem writes it. It is set to the first empty slot before each insert and incremented
     * afterwards, so between calls it can point one past the last used slot.
     */
    private int nextFreeSlot = 0;           // slot that receives the next new item

    String pendingText;

    // ---- Character page state ----
    byte settingIndex;            // selected settings tab
    /**
     * upgradeDragonWeapon searches the bag when this is -1 and otherwise edits equip slot 0 of the
     * hero at this index.
     */
    byte weaponHolder;            // hero who holds the dragon weapon, or -1 for the inventory

    // ---- Images ----
    Image backgroundImage;         // sysBG.png
    /**
     * Set back to null whenever the selected hero changes, so drawCharacterPage reloads the
     * portrait for the new hero index.
     */
    Image headImage;         // h{n}.png
    Image settingsIcons;     // sets.png
    private Image goldIcon;          // pickup_gold.png
    private Image fingerImage;       // fingerRight.png
    Image boardImage;        // board.png
    Image markerImage;       // redCircle.png
    Image boardWordImage;    // boardWord.png
    Image selectedLabel;     // label_2.png
    Image labelBg;           // label_1.png
    Image nameLabel;         // name.png
    Image wordImage;         // word.png
    Image numberImage;       // number.png
    Image postfixImage;      // postfix.png

    // ---- Layout / animation state ----
    private int visibleLines;
    /**
     * Number of skill rows that fit on the magic page. paint recomputes it on every frame of mode
     * 3 with the same formula as visibleLines.
     */
    private int visibleRows;
    String caption;
    String footer;
    String subtitle;
    int lineSpacing;
    /**
     * Horizontal bob of the finger pointer. fingerFrame counts frames; the offset rises by one on
     * frames 1 to 9 and falls by one on frames 10 to 19, and both reset at frame 20, giving a
     * 20-frame back-and-forth.
     */
    private int fingerOffset;
    private int fingerFrame;


    // ================================================================
    //  Constructor
    // ================================================================

    public InventoryScreen(BattleCanvas game) {
        // Every per-slot array gets 25 entries with 22-value rows. Later loops hard-code 25 and 22
        // rather than reading the lengths, so these sizes have to change together.
        this.game = game;
        this.slotStats = new short[25][22];
        this.names = new String[25];
        this.descriptions = new String[25];
        this.statTexts = new String[25];
        this.skillTexts = new String[25];
        this.stashStats = new short[25][22];
        this.stashNames = new String[25];
        this.scratch = new short[22];
        // -1 means the dragon weapon is in the bag rather than held by a hero.
        this.weaponHolder = (byte) -1;
        // The character page opens on the stat panel (state 1).
        this.panelState = 1;
        this.settingIndex = (byte) 0;
        this.subTab = 0;
        this.pageMode = 0;
        this.mode = 0;
        this.selected = (byte) 0;
    }

    // ================================================================
    //  Input / Key Handling — Navigation dispatched by mode
    // ================================================================

    final void handleKey(int key) {
        // Only modes 1 to 4 respond here; the item list (mode 0) gets all its movement from
        // moveCursor. In each handled mode key 2 steps the value down and key 1 steps it up.
        switch(this.mode) {
            case 0:
            default:
                break;
            case 1:
                switch(this.pageMode) {
                    case 0:
                        // Hero selection is clamped to 0..2, not wrapped, so key 2 on hero 0 does
                        // nothing.
                        if(key == 2 && this.selected > 0) {
                            --this.selected;
                        }

                        if(key == 1 && this.selected < 2) {
                            ++this.selected;
                        }
                    default:
                }
                break;
            case 2:
                if(key == 1) {
                    if(this.selected < 2) {
                        ++this.selected;
                        // Dropping the cached portrait makes drawCharacterPage load the image for
                        // the newly selected hero on the next paint.
                        this.headImage = null;
                    }
                } else if(key == 2 && this.selected > 0) {
                    --this.selected;
                    this.headImage = null;
                }
                break;
            case 3:
                if(key == 1) {
                    if(this.selected < 2) {
                        ++this.selected;
                        this.headImage = null;
                    }
                } else if(key == 2 && this.selected > 0) {
                    --this.selected;
                    this.headImage = null;
                }
                break;
            case 4:
                // Tab switching is refused while game.confirmed is set or game.confirmState is -1.
                // Each change wraps among the three tabs and resets game.choiceIndex, so the new
                // tab opens on its first entry. Example: settingIndex 2 with key 1 goes back to 0.
                if(key == 1 && !this.game.confirmed && this.game.confirmState != -1) {
                    if(this.settingIndex < 2) {
                        ++this.settingIndex;
                        this.game.choiceIndex = (byte) 0;
                    } else {
                        this.settingIndex = (byte) 0;
                        this.game.choiceIndex = (byte) 0;
                    }
                }

                if(key == 2 && !this.game.confirmed && this.game.confirmState != -1) {
                    if(this.settingIndex > 0) {
                        --this.settingIndex;
                        this.game.choiceIndex = (byte) 0;
                    } else {
                        this.settingIndex = (byte) 2;
                        this.game.choiceIndex = (byte) 0;
                    }
                }
        }

    }

    // ================================================================
    //  Inventory Management
    // ================================================================

    /** Compact the slot array: move non-empty slots to the front */
    final void compactSlots() {
        // For each empty slot i, finds the next occupied slot j after it, copies j into i and
        // clears j. One pass therefore packs the occupied slots at the front in their original
        // order. Example: counts [0,3,0,5] become [3,0,0,5] at i=0 and [3,5,0,0] at i=1.
        int i = 0;
        while(i < 25) {
            // Column 19 is the stack count, and zero marks a slot as empty whatever the other
            // arrays still hold.
            if(this.slotStats[i][19] == 0) {
                int j = i;

                for(; j < 25; ++j) {
                    if(this.slotStats[j][19] != 0) {
                        this.names[i] = this.names[j];
                        this.descriptions[i] = this.descriptions[j];
                        this.statTexts[i] = this.statTexts[j];
                        this.skillTexts[i] = this.skillTexts[j];

                        int k = 0;

                        for(; k < 22; ++k) {
                            this.slotStats[i][k] = this.slotStats[j][k];
                        }

                        // Clearing the source slot stops it being found again as occupied when the
                        // scan reaches it.
                        this.clearSlot(j);
                        break;
                    }
                }
            }
            ++i;
        }

    }

    /** Clear a single slot */
    final void clearSlot(int slot) {
        // Resets the name, all 22 stat values (including the column-19 count that marks the slot
        // as empty) and the three text entries.
        this.names[slot] = null;
        int i = 0;

        while(i < 22) {
            this.slotStats[slot][i] = 0;
            ++i;
        }

        this.descriptions[slot] = null;
        this.statTexts[slot] = null;
        this.skillTexts[slot] = null;
    }

    /** Clear all slots */
    final void clearAllSlots() {
        int i = 0;

        while(i < 25) {
            this.clearSlot(i);
            ++i;
        }

    }

    /** Apply full set equipment bonus */
    final void applySetBonus(byte hero) {
        // A full set needs all five equip slots to share the same column-21 quality value, and
        // that value must be 4 or more. The first slot that is below 4 or differs from slot 0 ends
        // the check.
        boolean isFullSet = true;
        int i = 0;

        while(i < 5) {
            if(this.game.heroes[hero].equipStats[i][21] < 4 || this.game.heroes[hero].equipStats[0][21] != this.game.heroes[hero].equipStats[i][21]) {
                isFullSet = false;
                break;
            }

            ++i;
        }

        // Each call adds to totalStats again. Totals must be freshly computed before the call for
        // the bonus to count only once.
        if(isFullSet) {
            // Qualities 4 to 11 each raise fixed totalStats columns by fixed amounts; for example,
            // a full quality-10 set adds 100 to each of columns 5 to 8. A shared quality above 11
            // matches no case and adds nothing.
            switch(this.game.heroes[hero].equipStats[0][21]) {
                case 4:
                    this.game.heroes[hero].totalStats[1] += 50;
                    this.game.heroes[hero].totalStats[4] += 200;
                    break;
                case 5:
                    this.game.heroes[hero].totalStats[3] += 150;
                    this.game.heroes[hero].totalStats[9] += 50;
                    break;
                case 6:
                    this.game.heroes[hero].totalStats[10] += 50;
                    this.game.heroes[hero].totalStats[9] += 75;
                    break;
                case 7:
                    this.game.heroes[hero].totalStats[13] += 50;
                    this.game.heroes[hero].totalStats[9] += 75;
                    break;
                case 8:
                    this.game.heroes[hero].totalStats[12] += 50;
                    this.game.heroes[hero].totalStats[9] += 75;
                    break;
                case 9:
                    this.game.heroes[hero].totalStats[11] += 50;
                    this.game.heroes[hero].totalStats[9] += 75;
                    break;
                case 10:
                    this.game.heroes[hero].totalStats[5] += 100;
                    this.game.heroes[hero].totalStats[6] += 100;
                    this.game.heroes[hero].totalStats[7] += 100;
                    this.game.heroes[hero].totalStats[8] += 100;
                    break;
                case 11:
                    this.game.heroes[hero].totalStats[5] += 200;
                    this.game.heroes[hero].totalStats[6] += 200;
                    this.game.heroes[hero].totalStats[4] += 200;
            }

        }
    }

    /** Row buffer of 22 values */
    short[] scratch;

    /** Copy a slot to the stash array */
    private void addToStash(int slot) {
        // Appends at savedCount and advances it. Only the name and stat row are copied, not the
        // description or the two text arrays.
        stashNames[savedCount] = names[slot];
        int j = 0;
        while (j < 22) {
            stashStats[savedCount][j] = slotStats[slot][j];
            j++;
        }
        savedCount++;
    }

    /** Filter slots by category and copy to stash */
    final void filterStash() {
        // Each case walks all bag slots, clearing stash row i and passing slot i to addToStash
        // when its column 15 equals subTab + 1. Clearing and copying can share one loop because
        // addToStash writes at savedCount, which, starting from 0, is at most i, a row already
        // cleared. A subTab outside 0..4 leaves the stash untouched.
        switch (this.subTab) {
            case 0:
                for (int i = 0; i < this.slotStats.length; i++) {
                    stashNames[i] = null;
                    int k = 0;
                    while (k < 22) {
                        stashStats[i][k] = 0;
                        k++;
                    }
                    if (slotStats[i][15] == 1) {
                        addToStash(i);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < this.slotStats.length; i++) {
                    stashNames[i] = null;
                    int k = 0;
                    while (k < 22) {
                        stashStats[i][k] = 0;
                        k++;
                    }
                    if (slotStats[i][15] == 2) {
                        addToStash(i);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < this.slotStats.length; i++) {
                    stashNames[i] = null;
                    int k = 0;
                    while (k < 22) {
                        stashStats[i][k] = 0;
                        k++;
                    }
                    if (slotStats[i][15] == 3) {
                        addToStash(i);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < this.slotStats.length; i++) {
                    stashNames[i] = null;
                    int k = 0;
                    while (k < 22) {
                        stashStats[i][k] = 0;
                        k++;
                    }
                    if (slotStats[i][15] == 4) {
                        addToStash(i);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < this.slotStats.length; i++) {
                    stashNames[i] = null;
                    int k = 0;
                    while (k < 22) {
                        stashStats[i][k] = 0;
                        k++;
                    }
                    if (slotStats[i][15] == 5) {
                        addToStash(i);
                    }
                }
        }
    }

    // ================================================================
    //  Cursor / Navigation (moveCursor)
    // ================================================================

    final void moveCursor(int key) {
        // Key 3 steps back and key 4 steps forward in the list the current mode shows. The item
        // and magic lists move the highlight within the window first and scroll only once it sits
        // at the edge.
        switch(key) {
            case 3:
                switch(this.mode) {
                    case 0:
                        // In bagState 0 or 2 key 3 moves the list highlight; in bagState 1 or 3 it
                        // moves the popup cursor instead.
                        if(this.game.bagState == 0 || this.game.bagState == 2) {
                            if(this.listCursor > 0) {
                                --this.listCursor;
                            } else if(this.scrollOffset > 0) {
                                --this.scrollOffset;
                            }

                            // Any list move restarts both marquee texts, since the newly selected
                            // slot shows different text.
                            this.statTextOffset = 0;
                            this.skillTextOffset = 0;
                            this.statTextWrap = 0;
                            this.skillTextWrap = 0;
                            return;
                        }

                        if(this.game.bagState == 1 || this.game.bagState == 3) {
                            if(this.popupCursor > 0) {
                                --this.popupCursor;
                                return;
                            }

                            // Wraps from the first popup entry to the third.
                            this.popupCursor = 2;
                            return;
                        }
                        break;
                    case 1:
                        switch(this.pageMode) {
                            case 0:
                                if(this.subTab > 0) {
                                    --this.subTab;
                                }

                                // Changing the highlighted equip slot also restarts both marquees
                                // for that slot's texts.
                                this.statTextOffset = 0;
                                this.skillTextOffset = 0;
                                this.statTextWrap = 0;
                                this.skillTextWrap = 0;
                                return;
                            case 1:
                                // Moves within the four-row stash window first, then scrolls it up
                                // until stashTop reaches 0.
                                if(this.stashCursor > 0) {
                                    --this.stashCursor;
                                    return;
                                }

                                if(this.stashTop > 0) {
                                    --this.stashTop;
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        return;
                    case 2:
                        // Key 3 always shows the stat panel and key 4 always shows the equipment
                        // panel, whatever the current state.
                        this.panelState = 1;
                        return;
                    case 3:
                        if(this.skillCursor > 0) {
                            --this.skillCursor;
                            return;
                        } else if(this.game.magicTopRow > 0) {
                            --this.game.magicTopRow;
                            return;
                        }
                        break;
                    case 4: {
                        // While a confirmation is open, keys pick between two confirm values. Key
                        // 3 sets confirmState to 0 (or to 1 if it was negative); key 4 below sets
                        // it to 1 (or to 0 if it was above 1).
                        if(this.game.confirmed) {
                            this.game.confirmState = (byte)(this.game.confirmState < 0 ? 1 : 0);
                            return;
                        }

                        // Entries move only on tabs 0 to 2, and not while confirmState is -1.
                        if(this.settingIndex != 0 && this.settingIndex != 1 && this.settingIndex != 2 || this.game.confirmState == -1) {
                            return;
                        }

                        // Wraps among four entries: from 0, key 3 goes to 3.
                        this.game.choiceIndex = this.game.choiceIndex > 0? --this.game.choiceIndex : 3;
                    }
                }

                return;
            case 4:
                switch(this.mode) {
                    case 0:
                        if(this.game.bagState != 0 && this.game.bagState != 2) {
                            if(this.game.bagState == 1 || this.game.bagState == 3) {
                                if(this.popupCursor < 2) {
                                    ++this.popupCursor;
                                    return;
                                }

                                this.popupCursor = 0;
                                return;
                            }
                        } else {
                            // Scrolling stops when the slot under the highlight is the last of the
                            // 25 bag slots. For example, with 7 visible lines, highlight 6 and
                            // offset 18 address slot 24, and no further scroll happens.
                            if(this.listCursor < this.visibleLines - 1) {
                                ++this.listCursor;
                            } else if(this.scrollOffset + this.listCursor < this.names.length - 1) {
                                ++this.scrollOffset;
                            }

                            this.statTextOffset = 0;
                            this.skillTextOffset = 0;
                            this.statTextWrap = 0;
                            this.skillTextWrap = 0;
                        }
                        break;
                    case 1:
                        switch(this.pageMode) {
                            case 0:
                                if(this.subTab < 4) {
                                    ++this.subTab;
                                }

                                this.statTextOffset = 0;
                                this.skillTextOffset = 0;
                                this.statTextWrap = 0;
                                this.skillTextWrap = 0;
                                return;
                            case 1:
                                // The stash window is four rows tall. Past row 3, stashTop
                                // advances until the bottom row reaches the last of the 25 stash
                                // entries.
                                if(this.stashCursor < 3) {
                                    ++this.stashCursor;
                                    return;
                                }

                                if(this.stashTop + this.stashCursor < this.stashNames.length - 1) {
                                    ++this.stashTop;
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        return;
                    case 2:
                        this.panelState = 2;
                        return;
                    case 3:
                        // Scrolling stops once the bottom row addresses skill index 29, the last
                        // of the 30 skill slots that addSkillLevel scans.
                        if(this.skillCursor < this.visibleRows - 1) {
                            ++this.skillCursor;
                            return;
                        }

                        if(this.skillCursor + this.game.magicTopRow < 29) {
                            ++this.game.magicTopRow;
                            return;
                        }
                        break;
                    case 4: {
                        if(this.game.confirmed) {
                            // Key 4 pushes the confirm choice to 1, mirroring key 3 above.
                            this.game.confirmState = (byte)(this.game.confirmState > 1? 0 : 1);
                            return;
                        }

                        if(this.settingIndex != 0 && this.settingIndex != 1 && this.settingIndex != 2 || this.game.confirmState == -1) {
                            return;
                        }

                        // Wraps among the same four entries: from 3, key 4 goes back to 0.
                        this.game.choiceIndex = this.game.choiceIndex < 3? ++this.game.choiceIndex : 0;
                    }
                }
        }

    }

    // ================================================================
    //  Panel Drawing — Main Layout / Background
    // ================================================================

    private void drawEquipmentPage(Graphics g) {
        // Row pitch is the font character width plus 8 pixels, the same pitch paint uses for the
        // highlight bar, so labels, names and bar line up.
        int rowHeight = 8 + BattleCanvas.charWidth;
        g.setColor(182, 171, 151);
        // The five fixed slot labels on the left are drawn in the order of the hero's equip slots
        // 0 to 4.
        byte slot = 0;
        int labelY = 24 + slot * rowHeight;
        g.drawString("\u6b66\u5668", 4, labelY, 0);
        labelY += rowHeight;
        g.drawString("\u624b\u90e8", 4, labelY, 0);
        labelY += rowHeight;
        g.drawString("\u5934\u90e8", 4, labelY, 0);
        labelY += rowHeight;
        g.drawString("\u8eab\u4f53", 4, labelY, 0);
        labelY += rowHeight;
        g.drawString("\u8db3\u90e8", 4, labelY, 0);
        this.game.drawEquipmentOverlay(g);
        int row = slot;

        // Draws item names right-aligned (anchor 24, right and top) at the screen edge, tinted by
        // their column-21 quality through setQualityColor. An empty slot shows a fixed placeholder
        // in the label color.
        for(int rowY = 24 + row * rowHeight; slot < 5; rowY = row * rowHeight + 24) {
            if(this.game.heroes[this.selected].equipNames[slot] != null) {
                BattleCanvas.setQualityColor(this.game.heroes[this.selected].equipStats[slot][21], g);
                g.drawString(this.game.heroes[this.selected].equipNames[slot], BattleCanvas.screenWidth - 4, rowY, 24);
            } else {
                g.setColor(182, 171, 151);
                g.drawString("\u7a7a", BattleCanvas.screenWidth - 4, rowY, 24);
            }

            ++slot;
            row = slot;
        }

        // Only the slot highlighted by subTab has its description, stat text and skill text drawn
        // below the list, and each of those is skipped when it is null.
        if(this.subTab == 0) {
            if(this.game.heroes[this.selected].equipDescriptions[0] != null) {
                g.drawString(this.game.heroes[this.selected].equipDescriptions[0], 5, 146, 0);
            }

            if(this.game.heroes[this.selected].equipStatTexts[0] != null) {
                this.drawStatText(this.game.heroes[this.selected].equipStatTexts[0], g);
            }

            if(this.game.heroes[this.selected].equipSkillTexts[0] != null) {
                this.drawSkillText(this.game.heroes[this.selected].equipSkillTexts[0], g);
            }
        } else if(this.subTab == 1) {
            if(this.game.heroes[this.selected].equipDescriptions[1] != null) {
                g.drawString(this.game.heroes[this.selected].equipDescriptions[1], 5, 146, 0);
            }

            if(this.game.heroes[this.selected].equipStatTexts[1] != null) {
                this.drawStatText(this.game.heroes[this.selected].equipStatTexts[1], g);
            }

            if(this.game.heroes[this.selected].equipSkillTexts[1] != null) {
                this.drawSkillText(this.game.heroes[this.selected].equipSkillTexts[1], g);
            }
        } else if(this.subTab == 2) {
            if(this.game.heroes[this.selected].equipDescriptions[2] != null) {
                g.drawString(this.game.heroes[this.selected].equipDescriptions[2], 5, 146, 0);
            }

            if(this.game.heroes[this.selected].equipStatTexts[2] != null) {
                this.drawStatText(this.game.heroes[this.selected].equipStatTexts[2], g);
            }

            if(this.game.heroes[this.selected].equipSkillTexts[2] != null) {
                this.drawSkillText(this.game.heroes[this.selected].equipSkillTexts[2], g);
            }
        } else if(this.subTab == 3) {
            if(this.game.heroes[this.selected].equipDescriptions[3] != null) {
                g.drawString(this.game.heroes[this.selected].equipDescriptions[3], 5, 146, 0);
            }

            if(this.game.heroes[this.selected].equipStatTexts[3] != null) {
                this.drawStatText(this.game.heroes[this.selected].equipStatTexts[3], g);
            }

            if(this.game.heroes[this.selected].equipSkillTexts[3] != null) {
                this.drawSkillText(this.game.heroes[this.selected].equipSkillTexts[3], g);
            }
        } else if(this.subTab == 4) {
            if(this.game.heroes[this.selected].equipDescriptions[4] != null) {
                g.drawString(this.game.heroes[this.selected].equipDescriptions[4], 5, 146, 0);
            }

            if(this.game.heroes[this.selected].equipStatTexts[4] != null) {
                this.drawStatText(this.game.heroes[this.selected].equipStatTexts[4], g);
            }

            if(this.game.heroes[this.selected].equipSkillTexts[4] != null) {
                this.drawSkillText(this.game.heroes[this.selected].equipSkillTexts[4], g);
            }
        }

        // Tab images load on first use. These fields are shared with the character, magic and
        // settings pages, so whichever page draws first loads them for the rest.
        try {
            if(this.selectedLabel == null) {
                this.selectedLabel = Image.createImage("/sys/label_2.png");
            }

            if(this.labelBg == null) {
                this.labelBg = Image.createImage("/sys/label_1.png");
            }

            if(this.nameLabel == null) {
                this.nameLabel = Image.createImage("/sys/name.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        int hero = 0;

        // Draws one tab per hero, 42 pixels apart, with the highlighted label under the selected
        // hero. Each hero's name is cut from a 24x12 band of name.png starting at row hero * 12.
        while(hero < BattleCanvas.heroCount) {
            if(hero == this.selected) {
                g.drawImage(this.selectedLabel, hero * 42, 4, 0);
            } else {
                g.drawImage(this.labelBg, hero * 42, 4, 0);
            }

            BattleCanvas.drawRegion(g, this.nameLabel, 0, hero * 12, 24, 12, 0, 8 + hero * 42, 7);
            ++hero;
        }

    }

    // ================================================================
    //  UI Helper Methods
    // ================================================================

    /** Load and draw the background image */
    private void drawBackground(Graphics g) {
        // Loads the background only on the first call. The two 3-pixel dark strips at the left and
        // right edges are filled before the image is drawn at the top-left corner.
        if(this.backgroundImage == null) {
            try {
                this.backgroundImage = Image.createImage("/sysBG.png");
            } catch (IOException e) {
                System.out.println("System BackGround Load Error");
            }
        }

        g.setColor(42, 25, 13);
        g.fillRect(BattleCanvas.screenWidth - 3, 0, 3, BattleCanvas.screenHeight);
        g.fillRect(0, 0, 3, BattleCanvas.screenHeight);
        g.drawImage(this.backgroundImage, 0, 0, 0);
    }

    /** Main paint method dispatched by mode */
    final void paint(Graphics g) {
        // Each mode redraws the background first and then its own page; a mode outside 0 to 4
        // draws nothing.
        switch(this.mode) {
            case 0:
                // ============================================================
                // Mode 0: Item list (背包/物品列表)
                // ============================================================
                this.drawBackground(g);
                int line;

                // Highlight bar for the currently selected line
                int stripe = 0;
                // Draws the highlight as pairs of one-pixel lines moving in from the top and
                // bottom of the cursor row, each step 2 darker per channel. With charWidth 12 the
                // loop runs 20 times, and the color falls from (89,72,62) to (51,34,24).
                while (stripe < BattleCanvas.charWidth + 8) {
                    g.setColor(89 - (stripe << 1), 72 - (stripe << 1), 62 - (stripe << 1));
                    g.fillRect(0, stripe + this.listCursor * (BattleCanvas.charWidth + 8),
                            BattleCanvas.screenWidth,
                            1);
                    g.fillRect(0,
                            BattleCanvas.charWidth + 8 - stripe + this.listCursor * (BattleCanvas.charWidth + 8),
                            BattleCanvas.screenWidth,
                            1);
                    stripe++;
                }

                g.setColor(187, 187, 183);
                // Recomputed every frame from the font size; with charWidth 12 it is 146 / 20 = 7
                // lines.
                this.visibleLines = 146 / (8 + BattleCanvas.charWidth);

                for(line = 0; line < this.visibleLines; ++line) {
                    // The row index plus scrollOffset addresses the bag slot. An occupied slot
                    // shows its name in quality color (or the fixed highlight color on the cursor
                    // row) with its count right-aligned; an empty slot shows a placeholder
                    // followed by its slot number.
                    if(this.slotStats[line + this.scrollOffset][19] != 0) {
                        BattleCanvas.setQualityColor(this.slotStats[line + this.scrollOffset][21], g);
                        if(this.listCursor == line) {
                            g.setColor(252, 250, 107);
                        }

                        g.drawString(this.names[line + this.scrollOffset], 4, 4 + line * (8 + BattleCanvas.charWidth), 0);
                        g.setColor(182, 171, 151);
                        g.drawString(new StringBuffer(String.valueOf(this.slotStats[line + this.scrollOffset][19])).append("\u4e2a").toString(), BattleCanvas.screenWidth - 4, 4 + line * (8 + BattleCanvas.charWidth), 24);
                    } else if(this.slotStats[line + this.scrollOffset][19] == 0) {
                        g.drawString(new StringBuffer("\u7a7a\u4f4d\u7f6e").append(line + this.scrollOffset).toString(), 4, 4 + line * (8 + BattleCanvas.charWidth), 0);
                    }
                }

                // The description panel follows the slot under the highlight; its stat and skill
                // texts are drawn only when present.
                if(this.slotStats[this.listCursor + this.scrollOffset][19] != 0) {
                    g.drawString(this.descriptions[this.listCursor + this.scrollOffset], 5, 150, 0);
                    if(this.statTexts[this.listCursor + this.scrollOffset] != null) {
                        this.drawStatText(this.statTexts[this.listCursor + this.scrollOffset], g);
                    }

                    if(this.skillTexts[this.listCursor + this.scrollOffset] != null) {
                        this.drawSkillText(this.skillTexts[this.listCursor + this.scrollOffset], g);
                    }
                } else {
                    g.drawString("\u7a7a\u4f4d\u7f6e", 5, 150, 0);
                }

                // In bagState 2, a bobbing finger points at each visible row whose column 20
                // equals that of game.selectedSlot. The selected slot itself is marked only when
                // it holds at least two items.
                if(this.game.bagState == 2) {
                    if(this.fingerImage == null) {
                        try {
                            this.fingerImage = Image.createImage("/sys/fingerRight.png");
                        } catch (IOException e) {
                            System.out.println("fingerR load error");
                        }
                    }

                    ++this.fingerFrame;
                    if(this.fingerFrame < 10) {
                        ++this.fingerOffset;
                    } else if(this.fingerFrame < 20) {
                        --this.fingerOffset;
                    } else {
                        this.fingerOffset = 0;
                        this.fingerFrame = 0;
                    }

                    for(line = 0; line < 7; ++line) {
                        if(this.slotStats[line + this.scrollOffset][20] == this.slotStats[this.game.selectedSlot][20] && (line + this.scrollOffset != this.game.selectedSlot || this.slotStats[this.game.selectedSlot][19] >= 2)) {
                            g.drawImage(this.fingerImage, -6 + this.fingerOffset, 4 + line * (8 + BattleCanvas.charWidth), 0);
                        }
                    }
                }

                // List border frame
                this.game.drawFrame(0, -2, BattleCanvas.screenWidth, 146, g);
                // Description panel frame
                this.game.drawFrame(0, 144, BattleCanvas.screenWidth, 64, g); break;
            case 1:
                // ============================================================
                // Mode 1: Equipment (装备页)
                // ============================================================
                this.drawBackground(g);

                // The same gradient bar as the item list, placed 20 pixels lower below the hero
                // tabs and following subTab.
                for(int i = 0; i < 8 + BattleCanvas.charWidth; ++i) {
                    g.setColor(89 - (i << 1), 72 - (i << 1), 62 - (i << 1));
                    g.fillRect(0, 20 + i + this.subTab * (8 + BattleCanvas.charWidth), BattleCanvas.screenWidth, 1);
                    g.fillRect(0, 20 + (8 + BattleCanvas.charWidth) - i + this.subTab * (8 + BattleCanvas.charWidth), BattleCanvas.screenWidth, 1);
                }

                this.drawEquipmentPage(g);
                this.game.drawFrame(0, 20, BattleCanvas.screenWidth, 120, g);
                this.game.drawFrame(0, 140, BattleCanvas.screenWidth, 68, g);
                break;
            case 2:
                // -- Character page --
                this.drawBackground(g);
                this.game.drawFrame(0, 20, BattleCanvas.screenWidth, BattleCanvas.screenHeight - 20, g);
                this.drawCharacterPage(g);
                break;
            case 3:
                // -- Magic page --
                this.drawBackground(g);

                for(int row = 0; row < BattleCanvas.charWidth + 8; ++row) {
                    g.setColor(89 - (row << 1), 72 - (row << 1), 62 - (row << 1));
                    g.fillRect(0, 20 + row + this.skillCursor * (BattleCanvas.charWidth + 8), BattleCanvas.screenWidth, 1);
                    g.fillRect(0, 20 + (BattleCanvas.charWidth + 8) - row + this.skillCursor * (BattleCanvas.charWidth + 8), BattleCanvas.screenWidth, 1);
                }

                // Same rows-per-page formula as the item list, used by moveCursor to know when to
                // scroll.
                this.visibleRows = 146 / (8 + BattleCanvas.charWidth);
                // 166 is the top of the lower info frame drawn just after, and drawMagicPage
                // centers the selected skill's text inside that area.
                this.drawMagicPage(166, g);
                this.game.drawFrame(0, 20, BattleCanvas.screenWidth, 146, g);
                this.game.drawFrame(0, 166, BattleCanvas.screenWidth, 43, g);
                break;
            case 4:
                this.drawBackground(g);
                this.drawSettingsPage(g);
        }

    }

    // ================================================================
    //  Settings Page
    // ================================================================

    private void drawSettingsPage(Graphics g) {
        try {
            if(this.settingsIcons == null) {
                this.settingsIcons = Image.createImage("/sys/sets.png");
            }

            if(this.selectedLabel == null) {
                this.selectedLabel = Image.createImage("/sys/label_2.png");
            }

            if(this.labelBg == null) {
                this.labelBg = Image.createImage("/sys/label_1.png");
            }
        } catch (IOException e) {
            System.out.println("sets error");
        }

        int tab = 0;

        // Lays three unselected tabs side by side at the label width, then draws the selected tab
        // over position settingIndex.
        while(tab < 3) {
            g.drawImage(this.labelBg, tab * this.labelBg.getWidth(), 0, 0);
            ++tab;
        }

        g.drawImage(this.selectedLabel, this.settingIndex * this.selectedLabel.getWidth(), 0, 0);
        // Each tab icon is a 24x12 band of sets.png, taken from rows 0, 12 and 24 and placed 40
        // pixels apart.
        BattleCanvas.drawRegion(g, this.settingsIcons, 0, 0, 24, 12, 0, 10, 3);
        BattleCanvas.drawRegion(g, this.settingsIcons, 0, 12, 24, 12, 0, 50, 3);
        BattleCanvas.drawRegion(g, this.settingsIcons, 0, 24, 24, 12, 0, 90, 3);
        this.game.drawFrame(0, 17, BattleCanvas.screenWidth, BattleCanvas.screenHeight - 18, g);
        switch(this.settingIndex) {
            case 0:
                this.game.drawSlots(g);
                break;
            case 1:
                this.game.drawSlots(g);
                break;
            case 2:
                BattleCanvas.drawMenuCursor(0, 15, BattleCanvas.screenWidth + 1, this.game.choiceIndex, g);
                g.setColor(182, 171, 151);
                g.drawString("\u97f3\u4e50\u72b6\u6001", 6, 24, 0);
                g.drawString("\u8fd4\u56de\u6807\u9898", 6, 44, 0);
                g.drawString("\u5207\u6362\u4eba\u7269", 6, 64, 0);
                g.drawString("\u9000\u51fa\u6e38\u620f", 6, 84, 0);
                if(this.game.soundMode == 0) {
                    g.drawString("\u5f00", BattleCanvas.screenWidth - 10, 24, 24);
                } else if(this.game.soundMode == 1) {
                    g.drawString("\u5173", BattleCanvas.screenWidth - 10, 24, 24);
                }

                if(this.game.walkingHero == 0) {
                    g.drawString("\u83b1\u6602", BattleCanvas.screenWidth - 10, 64, 24);
                } else if(this.game.walkingHero == 1) {
                    g.drawString("\u5fb7\u514b", BattleCanvas.screenWidth - 10, 64, 24);
                } else if(this.game.walkingHero == 2) {
                    g.drawString("\u7f07\u5a1c", BattleCanvas.screenWidth - 10, 64, 24);
                }
        }

    }

    // ================================================================
    //  Stat Label Row Helpers (Status page)
    // ================================================================

    /** Draw a number of up to three digits from a digit strip, clamped to max */
    private static void drawNumber(Image digits, int value, int x, int y, Graphics g, int max) {
        // Clamps the value to max. Each digit is a tenth of the strip's width, taken at digit *
        // width. Leading zeros are skipped but keep their space, so numbers stay right-aligned in
        // a three-digit field. Example: 42 draws '4' at x + w and '2' at x + 2w, with nothing at
        // x.
        if(value > max) {
            value = max;
        }

        int hundreds = value / 100;
        int tens = value % 100 / 10;
        int ones = value % 100 % 10;
        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();
        if(hundreds != 0) {
            BattleCanvas.drawRegion(g, digits, hundreds * digitWidth, 0, digitWidth, digitHeight, 0, x + 0, y);
        }

        if(tens != 0 || hundreds != 0) {
            BattleCanvas.drawRegion(g, digits, tens * digitWidth, 0, digitWidth, digitHeight, 0, x + digitWidth, y);
        }

        BattleCanvas.drawRegion(g, digits, ones * digitWidth, 0, digitWidth, digitHeight, 0, x + (digitWidth << 1), y);
    }

    // ================================================================
    //  Character Page (mode 2)
    // ================================================================

    private void drawCharacterPage(Graphics g) {
        // The portrait sits 63 pixels above the bottom edge, and its path is built from the
        // selected hero index.
        int headY = BattleCanvas.screenHeight - 63;
        if(this.headImage == null) {
            try {
                this.headImage = Image.createImage(new StringBuffer("/head/h").append(this.selected).append(".png").toString());
            } catch (IOException e) {
                ;
            }
        }

        // Hero indices 0 to 2 all draw the portrait at the same spot; any other value skips it.
        switch(this.selected) {
            case 0:
                g.drawImage(this.headImage, 0, headY, 0);
                break;
            case 1:
                g.drawImage(this.headImage, 0, headY, 0);
                break;
            case 2:
                g.drawImage(this.headImage, 0, headY, 0);
        }

        try {
            if(this.selectedLabel == null) {
                this.selectedLabel = Image.createImage("/sys/label_2.png");
            }

            if(this.labelBg == null) {
                this.labelBg = Image.createImage("/sys/label_1.png");
            }

            if(this.nameLabel == null) {
                this.nameLabel = Image.createImage("/sys/name.png");
            }

            if(this.wordImage == null) {
                this.wordImage = Image.createImage("/sys/word.png");
            }

            if(this.numberImage == null) {
                this.numberImage = Image.createImage("/sys/number.png");
            }

            if(this.postfixImage == null) {
                this.postfixImage = Image.createImage("/sys/postfix.png");
            }

            if(this.goldIcon == null) {
                this.goldIcon = Image.createImage("/icon/pickup_gold.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        int hero = 0;

        while(hero < BattleCanvas.heroCount) {
            if(hero == this.selected) {
                g.drawImage(this.selectedLabel, hero * 42, 4, 0);
            } else {
                g.drawImage(this.labelBg, hero * 42, 4, 0);
            }

            BattleCanvas.drawRegion(g, this.nameLabel, 0, hero * 12, 24, 12, 0, 8 + hero * 42, 7);
            ++hero;
        }

        g.setColor(255, 255, 204);
        g.drawImage(this.goldIcon, 60, BattleCanvas.screenHeight - 20, 0);
        // Gold is shown next to its icon near the bottom edge, clamped to three digits.
        drawNumber(this.numberImage, this.gold, 76, BattleCanvas.screenHeight - 16, g, 999);
        // Panel 1 draws twelve 23x12 word labels from word.png in two columns (x 20 and x 110,
        // rows 18 pixels apart from y 50). Each matching value is drawn 30 pixels to the right of
        // its label.
        switch(this.panelState) {
            case 1:
                BattleCanvas.drawRegion(g, this.wordImage, 0, 0, 23, 12, 0, 20, 50);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 12, 23, 12, 0, 20, 68);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 24, 23, 12, 0, 20, 86);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 36, 23, 12, 0, 20, 104);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 48, 23, 12, 0, 20, 122);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 60, 23, 12, 0, 20, 140);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 72, 23, 12, 0, 110, 50);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 84, 23, 12, 0, 110, 68);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 96, 23, 12, 0, 110, 86);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 108, 23, 12, 0, 110, 104);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 120, 23, 12, 0, 110, 122);
                BattleCanvas.drawRegion(g, this.wordImage, 0, 132, 23, 12, 0, 110, 140);
                short attack = this.game.heroes[this.selected].totalStats[3];
                short defense = this.game.heroes[this.selected].totalStats[4];
                short strength = this.game.heroes[this.selected].totalStats[0];
                short stamina = this.game.heroes[this.selected].totalStats[2];
                short intelligence = this.game.heroes[this.selected].totalStats[1];
                short agility = this.game.heroes[this.selected].totalStats[9];
                short hp = this.game.heroes[this.selected].totalStats[5];
                short mp = this.game.heroes[this.selected].totalStats[7];
                short fireResist = this.game.heroes[this.selected].totalStats[10];
                short electricResist = this.game.heroes[this.selected].totalStats[11];
                short iceResist = this.game.heroes[this.selected].totalStats[12];
                short poisonResist = this.game.heroes[this.selected].totalStats[13];
                short level = this.game.heroes[this.selected].totalStats[14];
                // Integer percentage of baseStats[15] over baseStats[16]; for example, 30 of 120
                // gives 25. A zero in column 16 throws ArithmeticException.
                int percent = this.game.heroes[this.selected].baseStats[15] * 100 / this.game.heroes[this.selected].baseStats[16];
                drawNumber(this.numberImage, attack, 50, 50, g, 999);
                drawNumber(this.numberImage, defense, 50, 68, g, 999);
                drawNumber(this.numberImage, strength, 50, 86, g, 999);
                drawNumber(this.numberImage, stamina, 50, 104, g, 999);
                drawNumber(this.numberImage, intelligence, 50, 122, g, 999);
                drawNumber(this.numberImage, agility, 50, 140, g, 999);
                drawNumber(this.numberImage, hp, 140, 50, g, 999);
                drawNumber(this.numberImage, mp, 140, 68, g, 999);
                // Resistances are capped at 75 for display, level and percent at 99, and the other
                // stats at 999.
                drawNumber(this.numberImage, fireResist, 140, 86, g, 75);
                drawNumber(this.numberImage, electricResist, 140, 104, g, 75);
                drawNumber(this.numberImage, iceResist, 140, 122, g, 75);
                drawNumber(this.numberImage, poisonResist, 140, 140, g, 75);
                drawNumber(this.numberImage, level, 20, 30, g, 99);
                drawNumber(this.numberImage, percent, 60, 30, g, 99);
                // Three postfix icons from postfix.png are drawn beside the level and percent
                // numbers on the top row.
                BattleCanvas.drawRegion(g, this.postfixImage, 24, 0, 12, 12, 0, 40, 30);
                BattleCanvas.drawRegion(g, this.postfixImage, 12, 0, 12, 12, 0, 77, 30);
                BattleCanvas.drawRegion(g, this.postfixImage, 36, 0, 24, 12, 0, 88, 30);
                break;
            case 2:
                g.setColor(182, 171, 151);
                g.drawString("\u6b66\u5668", 4, 27, 0);
                g.drawString("\u624b\u90e8", 4, 47, 0);
                g.drawString("\u5934\u90e8", 4, 67, 0);
                g.drawString("\u8eab\u4f53", 4, 87, 0);
                g.drawString("\u8db3\u90e8", 4, 107, 0);
                int slot = 0;

                while(slot < 5) {
                    if(this.game.heroes[this.selected].equipNames[slot] != null) {
                        // Names are right-aligned at x 170 by assuming 11 pixels per character
                        // instead of measuring with the font.
                        int textWidth = 11 * this.game.heroes[this.selected].equipNames[slot].length();
                        g.drawString(this.game.heroes[this.selected].equipNames[slot], 170 - textWidth, 27 + slot * 20, 0);
                    } else {
                        g.drawString("\u7a7a", 159, 27 + slot * 20, 0);
                    }

                    ++slot;
                }
        }

    }

    // ================================================================
    //  Item Acquisition
    // ================================================================

    final void addItem(String name, String description, short[] stats, short count) {
        // The first pass looks for a slot whose name and stat columns 0 to 13 and 16 to 18 all
        // equal the new item's; columns 14, 15 and 19 to 21 are not compared. A match adds exactly
        // one to that slot's count, whatever count was passed in.
        boolean stacked = false;
        int slot = 0;

        while(slot < 25) {
            short[] slotRow = this.slotStats[slot];
            String slotName = this.names[slot];
            boolean matches = false;
            // Empty slots hold a null name, and equals returns false for them; the incoming name
            // itself must not be null.
            if(name.equals(slotName)) {
                int k = 0;

                while(k <= 13) {
                    if(stats[k] != slotRow[k]) {
                        break;
                    }

                    ++k;
                }

                // k passes 13 only when all of columns 0 to 13 matched. The second loop then
                // checks the three skill columns 16 to 18.
                if(k > 13) {
                    k = 16;

                    while(true) {
                        if(k >= 19) {
                            matches = true;
                            break;
                        }

                        if(stats[k] != slotRow[k]) {
                            matches = false;
                            break;
                        }

                        ++k;
                    }
                }
            }

            if(matches) {
                ++this.slotStats[slot][19];
                stacked = true;
                break;
            }

            ++slot;
        }

        // Otherwise the item goes into the first slot with count 0. When all 25 slots are
        // occupied, the item is dropped and refreshItems is not called.
        if(!stacked) {
            slot = 0;

            while(slot < 25) {
                if(this.slotStats[slot][19] == 0) {
                    this.nextFreeSlot = slot;
                    break;
                }

                ++slot;
            }

            if(slot == 25) {
                return;
            }

            // The stored name comes from BattleCanvas.bagName, given the column-21 quality.
            String displayName = BattleCanvas.bagName(name, stats[21]);
            this.names[this.nextFreeSlot] = displayName;
            this.descriptions[this.nextFreeSlot] = description;
            int k = 0;

            // For each nonzero column 0 to 9, appends the attribute name from attributeName, a
            // plus sign and the value, with no separator. Example: column 0 = 5 and column 3 = 12
            // give name(0)+"+5"+name(3)+"+12".
            while(k <= 9) {
                if(stats[k] != 0) {
                    if(this.statTexts[this.nextFreeSlot] == null) {
                        this.statTexts[this.nextFreeSlot] = new StringBuffer(attributeName((byte)k)).append("+").append(stats[k]).toString();
                    } else {
                        this.statTexts[this.nextFreeSlot] = new StringBuffer(this.statTexts[this.nextFreeSlot]).append(attributeName((byte)k)).append("+").append(stats[k]).toString();
                    }
                }

                ++k;
            }

            k = 0;

            // Handles the three skill columns 16 to 18, appending each nonzero skill's name from
            // game.skillTable with a fixed suffix. When k reaches 3, the full stat row is copied
            // into the slot.
            while(true) {
                if(k >= 3) {
                    k = 0;

                    while(k < 22) {
                        this.slotStats[this.nextFreeSlot][k] = stats[k];
                        ++k;
                    }

                    // The count column is overwritten with the count argument after the full row
                    // copy, so the stack size in stats[19] is ignored.
                    this.slotStats[this.nextFreeSlot][19] = count;
                    // Advanced here but recomputed by the next call's scan, so later inserts do
                    // not depend on it.
                    ++this.nextFreeSlot;
                    break;
                }

                if(stats[k + 16] != 0) {
                    if(this.skillTexts[this.nextFreeSlot] == null) {
                        this.skillTexts[this.nextFreeSlot] = new StringBuffer(this.game.skillTable.skillNames[stats[k + 16]][0]).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
                    } else {
                        this.skillTexts[this.nextFreeSlot] = new StringBuffer(this.skillTexts[this.nextFreeSlot]).append(this.game.skillTable.skillNames[stats[k + 16]][0]).append("+1\u6280\u80fd\u7b49\u7ea7  ").toString();
                    }
                }

                ++k;
            }
        }

        // The canvas refresh runs after a stack or an insert, but not when the bag was full.
        this.game.refreshItems();
    }

    // ================================================================
    //  Description Text Scrolling
    // ================================================================

    private void drawStatText(String text, Graphics g) {
        // Text narrower than the screen minus 5 is drawn once at statTextOffset, which is 0 after
        // a selection change. Wider text scrolls left one pixel per frame as two copies: the first
        // at statTextOffset, and the second half a screen plus one text width further right,
        // shifted by statTextWrap.
        int width = g.getFont().stringWidth(text);
        if(width > BattleCanvas.screenWidth - 5) {
            this.statTextOffset--;
            this.statTextWrap--;
            // When the trailing copy's right edge reaches mid-screen, the leading copy jumps just
            // past the right edge. When the leading copy's right edge reaches mid-screen while it
            // is ahead, the trailing copy's shift is set to minus one screen width. These equality
            // tests work because both offsets move by exactly one pixel per frame.
            if(5 + BattleCanvas.screenWidth / 2 + width + this.statTextWrap + width == BattleCanvas.screenWidth / 2) {
                this.statTextOffset = 5 + BattleCanvas.screenWidth;
            } else if(5 + this.statTextOffset + width == BattleCanvas.screenWidth / 2 && this.statTextOffset > this.statTextWrap) {
                this.statTextWrap = - BattleCanvas.screenWidth;
            }

            g.drawString(text, 5 + this.statTextOffset, 170, 0);
            g.drawString(text, 5 + BattleCanvas.screenWidth / 2 + width + this.statTextWrap, 170, 0);
        } else {
            g.drawString(text, 5 + this.statTextOffset, 170, 0);
        }

    }

    /**
     * The same two-copy marquee as drawStatText, driven by the skill offsets and drawn 20 pixels
     * lower in a fixed red.
     */
    private void drawSkillText(String text, Graphics g) {
        int width = g.getFont().stringWidth(text);
        if(width > BattleCanvas.screenWidth - 5) {
            this.skillTextOffset--;
            this.skillTextWrap--;
            if(5 + BattleCanvas.screenWidth / 2 + width + this.skillTextWrap + width == BattleCanvas.screenWidth / 2) {
                this.skillTextOffset = 5 + BattleCanvas.screenWidth;
            } else if(5 + this.skillTextOffset + width == BattleCanvas.screenWidth / 2 && this.skillTextOffset > this.skillTextWrap) {
                this.skillTextWrap = - BattleCanvas.screenWidth;
            }

            g.setColor(251, 39, 83);
            g.drawString(text, 5 + this.skillTextOffset, 190, 0);
            g.drawString(text, 5 + BattleCanvas.screenWidth / 2 + width + this.skillTextWrap, 190, 0);
        } else {
            g.setColor(251, 39, 83);
            g.drawString(text, 5 + this.skillTextOffset, 190, 0);
        }

    }

    // ================================================================
    //  Magic Page
    // ================================================================

    private void drawMagicPage(int infoTop, Graphics g) {
        // Loads the shared tab images if no other page has loaded them yet.
        try {
            if(this.selectedLabel == null) {
                this.selectedLabel = Image.createImage("/sys/label_2.png");
            }

            if(this.labelBg == null) {
                this.labelBg = Image.createImage("/sys/label_1.png");
            }

            if(this.nameLabel == null) {
                this.nameLabel = Image.createImage("/sys/name.png");
            }
        } catch (IOException e) {
            System.out.println("label load error");
        }

        for(int hero = 0; hero < BattleCanvas.heroCount; ++hero) {
            if(hero == this.selected) {
                g.drawImage(this.selectedLabel, hero * 42, 4, 0);
            } else {
                g.drawImage(this.labelBg, hero * 42, 4, 0);
            }

            BattleCanvas.drawRegion(g, this.nameLabel, 0, hero * 12, 24, 12, 0, 8 + hero * 42, 7);
        }

        g.setColor(187, 187, 183);

        // Each visible row shows skill slot row + magicTopRow. An id of -1 prints a placeholder
        // with the slot number; otherwise the row shows the name (blue when upgraded) and the
        // level right-aligned.
        for(int row = 0; row < this.visibleRows; ++row) {
            if(this.game.heroes[this.selected].skillIds[row + this.game.magicTopRow] == -1) {
                g.drawString(new StringBuffer("\u7a7a\u6280\u80fd\u680f").append(row + this.game.magicTopRow).toString(), 4, 24 + row * (8 + BattleCanvas.charWidth), 0);
            } else {
                if(this.game.heroes[this.selected].skillUpgraded[row + this.game.magicTopRow] == 1) {
                    g.setColor(58, 158, 217);
                }

                g.drawString(this.game.heroes[this.selected].skillNames[row + this.game.magicTopRow], 4, 24 + row * (8 + BattleCanvas.charWidth), 0);
                g.setColor(187, 187, 183);
                g.drawString(new StringBuffer(String.valueOf(this.game.heroes[this.selected].skillLevels[row + this.game.magicTopRow])).append("\u7ea7").toString(), BattleCanvas.screenWidth - 4, 24 + row * (8 + BattleCanvas.charWidth), 24);
            }
        }

        g.setColor(16777215);
        // The info line for the highlighted skill joins a fixed prefix chosen by skillUpgraded to
        // the skill's label. It is centered horizontally (anchor 17, center and top) and
        // vertically within the area below infoTop.
        if(this.game.heroes[this.selected].skillLabels[this.skillCursor + this.game.magicTopRow] != null) {
            String target = this.game.heroes[this.selected].skillUpgraded[this.skillCursor + this.game.magicTopRow] == 1? "\u7fa4\u4f53" : "\u5355\u4f53";
            g.drawString(new StringBuffer(target).append(",").append(this.game.heroes[this.selected].skillLabels[this.skillCursor + this.game.magicTopRow]).toString(), BattleCanvas.screenWidth / 2, infoTop + (BattleCanvas.screenHeight - infoTop) / 2 - BattleCanvas.charWidth / 2, 17);
        }

    }

    // ================================================================
    //  Item Generation
    // ================================================================

    final void generateItem(short[] source, String[] texts) {
        // A source[16] of -3 marks gold: source[15] is added to gold, capped at 999, and nothing
        // enters the bag.
        short[] item = new short[22];
        if(source[16] == -3) {
            this.gold += source[15];
            if(this.gold > 999) {
                this.gold = 999;
            }

        } else {
            String name = texts[0];
            String description = texts[1];

            // Remaps the source row into the 22-column bag layout: source 1..14 go to columns
            // 0..13, source 15 to 14, source 16 to the category in 15, source 17 to the quality in
            // 21, and source 0 to column 20.
            for(int k = 0; k <= 13; ++k) {
                item[k] = source[k + 1];
            }

            item[14] = source[15];
            item[15] = source[16];
            item[21] = source[17];
            item[20] = source[0];
            int skillCount = 0;
            byte level = (byte)source[0];
            // The level in source[0] sets how many skill columns are filled: none below 10, one
            // for 10 to 24, two for 25 to 34, and three for 35 and up.
            if(level >= 10 && level < 25) {
                skillCount = 1;
            } else if(level >= 25 && level < 35) {
                skillCount = 2;
            } else if(level >= 35) {
                skillCount = 3;
            }

            byte firstSkill;
            // The first skill id is the absolute value of random % 26, with 0 bumped to 1, so it
            // lies in 1..25; further skills take the next consecutive ids. Example: a roll of 7 at
            // level 30 gives skills 7 and 8.
            if((firstSkill = (byte)Math.abs(this.game.random.nextInt() % 26)) == 0) {
                firstSkill = 1;
            }

            for(int k = 0; k < skillCount; ++k) {
                item[k + 16] = (short)(firstSkill + k);
            }

            // Only qualities 0 to 3 are rerolled from a 0..9 roll. At levels 5 to 9, rolls 0-5
            // give 0, 6-8 give 1 and 9 gives 2. At 10 to 19, rolls 0-4 give 0, 5-7 give 1 and 8-9
            // give 2. At 20 and up, the split is 3/3/3/1 over 0 to 3. Below level 5 the source
            // quality is kept.
            if(item[21] < 4 && item[21] >= 0) {
                int roll = Math.abs(this.game.random.nextInt() % 10);
                if(level >= 5 && level < 10) {
                    if(roll <= 5) {
                        item[21] = (short)0;
                    } else if(roll <= 8) {
                        item[21] = (short)1;
                    } else {
                        item[21] = (short)2;
                    }
                } else if(level >= 10 && level < 20) {
                    if(roll <= 4) {
                        item[21] = (short)0;
                    } else if(roll <= 7) {
                        item[21] = (short)1;
                    } else if(roll <= 9) {
                        item[21] = (short)2;
                    } else {
                        item[21] = (short)3;
                    }
                } else if(level >= 20) {
                    if(roll <= 2) {
                        item[21] = (short)0;
                    } else if(roll <= 5) {
                        item[21] = (short)1;
                    } else if(roll <= 8) {
                        item[21] = (short)2;
                    } else {
                        item[21] = (short)3;
                    }
                }
            }

            // Each generated item enters addItem with a count of 1.
            this.addItem(name, description, item, (short)1);
        }
    }

    // ================================================================
    //  Map / Board
    // ================================================================

    final void drawBoard(Graphics g) {
        // Loads the board images on first use only.
        try {
            if(this.boardImage == null) {
                this.boardImage = Image.createImage("/board.png");
            }

            if(this.markerImage == null) {
                this.markerImage = Image.createImage("/redCircle.png");
            }

            if(this.boardWordImage == null) {
                this.boardWordImage = Image.createImage("/boardWord.png");
            }
        } catch (IOException e) {
            System.out.println("Board load Error");
        }

        g.drawImage(this.boardImage, 0, 0, 0);
        // The marker sits beside row game.boardCursor; rows are 29 pixels apart from y 30. Each
        // row label is a 29x20 cell taken from boardWord.png at x = row * 29.
        g.drawImage(this.markerImage, 4, 30 + this.game.boardCursor * 29, 0);

        for(int row = 0; row < 5; ++row) {
            BattleCanvas.drawRegion(g, this.boardWordImage, row * 29, 0, 29, 20, 0, 4, 30 + row * 29);
        }

    }

    /**
     * Upgrades the dragon weapon wherever it is: with weaponHolder -1, the first bag slot whose
     * name passes isDragonWeapon; otherwise equip slot 0 of that hero. Column 0 gains level / 10 +
     * 1, column 3 gains three times that, and columns 10 to 13 gain 1 each. Example: level 18
     * gives +2 and +6. At levels 8 and 18 the name moves to the next tier and game.weaponEvolved
     * is set.
     */
    final void upgradeDragonWeapon(byte level) {
        int i;
        if(this.weaponHolder == (byte)-1) {
            for (i = 0; i < 25; ++i) {
                if(isDragonWeapon(this.names[i])) {
                    this.slotStats[i][0] += level / 10 + 1;
                    this.slotStats[i][3] += (level / 10 + 1) * 3;
                    this.slotStats[i][10]++;
                    this.slotStats[i][12]++;
                    this.slotStats[i][13]++;
                    this.slotStats[i][11]++;
                    if(level == 8) {
                        this.names[i] = "\u9f99\u9aa8\u5251";
                        this.game.weaponEvolved = true;
                    } else if(level == 18) {
                        this.game.weaponEvolved = true;
                        this.names[i] = "\u9f99\u795e\u5251";
                    }
                    // Returns after the first match, so at most one bag copy is upgraded per call.
                    return;
                }
            }
        } else {
            this.game.heroes[this.weaponHolder].equipStats[0][0] += level / 10 + 1;
            this.game.heroes[this.weaponHolder].equipStats[0][3] += (level / 10 + 1) * 3;
            this.game.heroes[this.weaponHolder].equipStats[0][10]++;
            this.game.heroes[this.weaponHolder].equipStats[0][11]++;
            this.game.heroes[this.weaponHolder].equipStats[0][12]++;
            this.game.heroes[this.weaponHolder].equipStats[0][13]++;
            // Only the equipped case recomputes the hero's totals, after its equip stats have
            // changed and before the rename.
            this.game.heroes[this.weaponHolder].computeTotals();
            if(level == 8) {
                this.game.heroes[this.weaponHolder].equipNames[0] = "\u9f99\u9aa8\u5251";
                this.game.weaponEvolved = true;
            } else if(level == 18) {
                this.game.heroes[this.weaponHolder].equipNames[0] = "\u9f99\u795e\u5251";
                this.game.weaponEvolved = true;
            }
        }
    }

    /** Check if an item name is one of the three dragon weapon tiers */
    static boolean isDragonWeapon(String name) {
        // The name must be non-null. It matches the three tier names that dragonWeaponName and
        // upgradeDragonWeapon produce.
        return name.equals("\u9f99\u9aa8\u523a") || name.equals("\u9f99\u9aa8\u5251") ||
               name.equals("\u9f99\u795e\u5251");
    }

    /** Get the dragon weapon name for a given upgrade level */
    static String dragonWeaponName(byte level) {
        // Below 8 gives the first tier, 8 to 17 the second, and 18 and up the third, matching the
        // levels at which upgradeDragonWeapon renames.
        return level < 8 ? "\u9f99\u9aa8\u523a" :
               (level < 18 ? "\u9f99\u9aa8\u5251" : "\u9f99\u795e\u5251");
    }

    /**
     * Maps stat columns 0 to 13 to the display labels used in the stat texts built by addItem; any
     * other value returns a fallback label.
     */
    static String attributeName(byte attribute) {
        switch(attribute) {
            case 0:
                return "\u529b\u91cf";
            case 1:
                return "\u667a\u529b";
            case 2:
                return "\u4f53\u529b";
            case 3:
                return "\u653b\u51fb";
            case 4:
                return "\u9632\u5fa1";
            case 5:
                return "\u8840\u91cf";
            case 6:
                return "\u8840\u91cf\u4e0a\u9650";
            case 7:
                return "\u9b54\u6cd5";
            case 8:
                return "\u9b54\u6cd5\u4e0a\u9650";
            case 9:
                return "\u654f\u6377";
            case 10:
                return "\u706b\u6297";
            case 11:
                return "\u7535\u6297";
            case 12:
                return "\u51b0\u6297";
            case 13:
                return "\u6bd2\u6297";
            default:
                return "\u7a7a\u5c5e\u6027";
        }
    }

    /**
     * Grant a magic skill to a hero.
     * If the hero already has the skill, increment its level.
     * A basic skill (id below 8) that reaches level 5 and is not yet upgraded
     * becomes its upgraded form at level 1.
     * Otherwise, find the first empty skill slot and add the skill.
     */
    final void addSkillLevel(byte hero, byte skillId) {
        boolean found = false;

        int index;
        // Scans all 30 skill slots. When the skill is found, index is left at the matching slot.
        for(index = 0; index < 30; ++index) {
            if(this.game.heroes[hero].skillIds[index] == skillId) {
                found = true;
                break;
            }
        }

        if(found) {
            System.out.println(new StringBuffer("\u5217\u8868\u4e2d\u627e\u5230\u5df2\u5b58\u5728\u7684\u9b54\u6cd5ID=").append(skillId).append(" \u5904\u7406\u7ed3\u679c:\u8be5\u9b54\u6cd5\u7b49\u7ea7+1").toString());
            // Example: a basic skill at level 4 reaches 5 here, then resets to level 1 with
            // skillUpgraded set and its name replaced. An upgraded skill keeps levelling with no
            // cap in this method.
            this.game.heroes[hero].skillLevels[index]++;
            if(skillId < 8 && this.game.heroes[hero].skillLevels[index] >= 5 && this.game.heroes[hero].skillUpgraded[index] == 0) {
                this.game.heroes[hero].skillLevels[index] = 1;
                this.game.heroes[hero].skillUpgraded[index] = 1;
                String upgradedName;
                // Upgraded names are fixed for basic ids 1 to 7; any other id below 8 gets a
                // fallback name.
                switch(skillId) {
                    case 1:
                        upgradedName = "\u5929\u96f7\u95ea";
                        break;
                    case 2:
                        upgradedName = "\u70c8\u706b\u708e\u7206";
                        break;
                    case 3:
                        upgradedName = "\u5bd2\u51b0\u9635";
                        break;
                    case 4:
                        upgradedName = "\u6b7b\u4ea1\u761f\u75ab";
                        break;
                    case 5:
                        upgradedName = "\u6c38\u6052\u4e4b\u7720";
                        break;
                    case 6:
                        upgradedName = "\u7cbe\u7075\u4e4b\u6c34";
                        break;
                    case 7:
                        upgradedName = "\u795e\u5723\u4e4b\u5149";
                        break;
                    default:
                        upgradedName = "\u540d\u79f0\u9519\u8bef";
                }

                this.game.heroes[hero].skillNames[index] = upgradedName;
            }
        } else {
            // A new skill takes the first slot holding -1 and copies its name and label from
            // game.skillTable; when no slot is free, the skill is not added. The slot's level and
            // upgraded flag are left as they were.
            for(index = 0; index < 30; ++index) {
                if(this.game.heroes[hero].skillIds[index] == (byte)-1) {
                    this.game.heroes[hero].skillIds[index] = skillId;
                    this.game.heroes[hero].skillNames[index] = this.game.skillTable.skillNames[skillId][0];
                    this.game.heroes[hero].skillLabels[index] = this.game.skillTable.skillNames[skillId][1];
                    break;
                }
            }
        }

    }

}
