/*
 * A selectable grid of text captions, icons or both, drawn inside an optional panel with keyboard
 * navigation and optional automatic scrolling. Items are laid out row by row, so index = row *
 * columns + column, and rowCount is itemCount divided by columns, rounded up. A static field
 * records the one focused grid; only that grid draws its selection highlight and tips. paint
 * advances showTicks, which drives the opening animation and holds back input until it passes 3.
 * handleKey moves selected and scrollRow together and reports a confirm key to the canvas through
 * fireEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemGrid {
    /**
     * One text per item; when null the grid shows icons only.
     */
    public String[] captions;
    /**
     * Tooltips indexed like the items; paint draws one above the selected cell, and only while
     * this grid has focus.
     */
    public String[] tips;
    public Image[] icons;
    public int left;
    public int top;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Item index in row-major order; -1 until reset sets it to 0.
     */
    int selected;
    /**
     * First row drawn; visibleRows rows are shown from here.
     */
    int scrollRow;
    /**
     * Total rows, the ceiling of itemCount / columns.
     */
    int rowCount;
    public boolean enabled;
    public boolean framed;
    public String[] headerLines;
    /**
     * Turns on clipping in paint and the per-tick scroll in tickScroll.
     */
    public boolean scrolling;
    /**
     * Sub-row scroll in pixels, subtracted from every item's y; tickScroll grows it up to
     * cellHeight, then moves scrollRow on by one.
     */
    int pixelOffset;
    public int itemCount;
    /**
     * Shared by all grids, so focusing one grid takes the highlight from any other.
     */
    static ItemGrid focused;
    /**
     * With ALIGN_CENTER, each caption is centred across the grid's full width rather than its
     * cell.
     */
    public byte alignment;
    public static final byte ALIGN_CENTER = 1;
    int textColor;
    boolean visible;
    // When set, the selection stops at the edges instead of wrapping around.
    boolean wrap;
    int margin;
    /**
     * When set, each icon is drawn at these absolute positions in a 20x20 box instead of in its
     * cell.
     */
    int[] itemX;
    int[] itemY;
    boolean centerOnShow;
    /**
     * Marks the selection with the canvas cursorImage 8 px left of itemX, so it needs
     * setItemPositions.
     */
    boolean iconCursor;
    /**
     * Index 0 is drawn behind every icon; index 1 replaces the panel over the selected icon.
     */
    Image[] cursorImages;
    public boolean locked;
    public boolean active;
    public boolean dirty;
    /**
     * Counts paint calls and is capped at 10. Up to 2 draws the opening frame; keys are ignored
     * until it exceeds 3.
     */
    public int showTicks;
    public int titleOffset;
    public int[] itemWidths;
    /**
     * -1 paints the last caption red, 1 paints it green; other values leave it unchanged.
     */
    public byte lastItemTone;
    /**
     * This index cannot be confirmed and is not shown in yellow; -2 matches no item.
     */
    public byte skipIndex;

    /**
     * Builds a text grid. setLayout forces cellWidth to 45, so the given width must be applied
     * after it. Then the title is wrapped, the selection is reset and the grid takes focus.
     * Example: cellWidth 60 with 2 columns gives a grid width of 128 and a wrap width of 112.
     */
    public ItemGrid(String title, String[] captions, int left, int top, int visibleRows, int columns, int cellWidth) {
        this.selected = -1;
        this.enabled = true;
        this.framed = true;
        this.headerLines = null;
        this.textColor = GameData.whiteColor;
        this.margin = 2;
        this.centerOnShow = true;
        this.locked = false;
        this.active = true;
        this.dirty = false;
        this.itemWidths = null;
        this.skipIndex = -2;
        this.captions = captions;
        this.setLayout(this.captions == null ? 0 : this.captions.length, left, top, visibleRows, columns);
        this.cellWidth = cellWidth;
        if (title != null) {
            // This needs the final cellWidth, because the wrap width comes from getGridWidth() minus
            // 16 px.
            this.headerLines = GameData.wrapText(title, this.getGridWidth() - 16);
        }
        this.reset();
        this.focus();
    }

    /**
     * paint reads itemX[index] whenever this is set, so setItemPositions must be called first.
     */
    public void useIconCursor() {
        this.framed = false;
        this.iconCursor = true;
    }

    /**
     * Builds an icon grid. Unlike the text constructor it does not take focus, and icons must be
     * non-null because its length sets itemCount.
     */
    public ItemGrid(Image[] icons, int left, int top, int visibleRows, int columns) {
        this.selected = -1;
        this.enabled = true;
        this.framed = true;
        this.headerLines = null;
        this.textColor = GameData.whiteColor;
        this.margin = 2;
        this.centerOnShow = true;
        this.locked = false;
        this.active = true;
        this.dirty = false;
        this.itemWidths = null;
        this.skipIndex = -2;
        this.icons = icons;
        this.setLayout(this.icons.length, left, top, visibleRows, columns);
        this.reset();
    }

    public void centerHorizontally() {
        // Example: screen width 240 and grid width 98 give left = 71.
        this.left = (Painter.screenWidth - this.getGridWidth()) / 2;
    }

    public void centerVertically() {
        this.top = (Painter.screenHeight - this.getGridHeight()) / 2;
    }

    public void setItemPositions(int[] itemX, int[] itemY) {
        this.itemX = itemX;
        this.itemY = itemY;
    }

    public int getGridWidth() {
        // Adds 8 px of padding; 2 columns of 45 px give 98.
        return this.cellWidth * this.columns + 8;
    }

    public int getGridHeight() {
        // Header lines count 14 px each here, with 16 px of padding added below.
        int headerHeight = 0;
        if (this.headerLines != null) {
            headerHeight = 14 * this.headerLines.length;
        }
        return this.cellHeight * this.visibleRows + headerHeight + 16;
    }

    /**
     * Also resets cells to 45x30. Example: 7 items in 3 columns gives 7/3 = 2 rows, and 2*3 < 7
     * raises that to 3. columns must be nonzero, or the division throws ArithmeticException.
     */
    private void setLayout(int count, int left, int top, int visibleRows, int columns) {
        this.left = left;
        this.top = top;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 45;
        this.cellHeight = 30;
        this.itemCount = count;
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
    }

    /**
     * Zeroing showTicks replays the opening animation and blocks keys again for the next few
     * paints.
     */
    public void reset() {
        this.showTicks = 0;
        this.scrollRow = 0;
        this.selected = 0;
    }

    /**
     * handleKey sends event 0 when an item is confirmed.
     */
    protected final void fireEvent(int event, int index) {
        AppMidlet.canvas.onMenuAction(this, event, index);
    }

    public void focus() {
        focused = this;
        this.setVisible(true);
    }

    /**
     * When centerOnShow is set, the grid re-centres on every call, including when it is hidden.
     */
    public void setVisible(boolean visible) {
        if (this.centerOnShow) {
            this.centerHorizontally();
        }
        this.visible = visible;
    }

    public boolean isFocused() {
        return focused == this;
    }

    /**
     * The tick counter advances even while hidden, so a hidden grid skips the animation when it is
     * shown again after 3 or more paints.
     */
    public void paint(Graphics graphics) {
        ++this.showTicks;
        if (this.showTicks >= 10) {
            this.showTicks = 10;
        }
        if (!this.visible) {
            return;
        }
        // Header band height: 18 px per line plus 2, plus titleOffset. Two lines with no offset
        // give 38.
        int headerHeight = (this.headerLines == null ? 0 : this.headerLines.length * 18 + 2) + this.titleOffset;
        if (this.framed) {
            // A compact frame is 2 px shorter.
            boolean compact = this.visibleRows == 0 || this.columns == 0 || this.captions == null;
            if (this.showTicks <= 2) {
                // Opening animation: the frame grows over the first ticks.
                int frameWidth = this.cellWidth * this.columns + 12;
                int frameHeight = this.cellHeight * this.visibleRows + (compact ? 6 : 8) + headerHeight + 6;
                // The frame opens from a sixth of its size on tick 1 to a quarter on tick 2,
                // centred in the final frame. Example: width 102 gives 17, then 25.
                int openWidth = frameWidth / 6;
                int openHeight = frameHeight / 6;
                if (this.showTicks == 2) {
                    openWidth = frameWidth / 4;
                    openHeight = frameHeight / 4;
                }
                GameData.drawPanel(graphics, this.left - 2 + (frameWidth - openWidth) / 2, this.top - 2 + (frameHeight - openHeight) / 2, openWidth, openHeight, false);
                // Nothing else is drawn until the frame is fully open.
                return;
            }
            GameData.drawPanel(graphics, this.left - 2, this.top - 2, this.cellWidth * this.columns + 12, this.cellHeight * this.visibleRows + (compact ? 6 : 8) + headerHeight + 6, true);
        }
        if (this.headerLines != null) {
            for (int line = 0; line < this.headerLines.length; ++line) {
                graphics.setColor(0);
                // Black copy one pixel down-right as a shadow, then the real text.
                graphics.drawString(this.headerLines[line], this.left + 8, this.top + line * 18 + 5 + this.titleOffset, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(this.textColor);
                graphics.drawString(this.headerLines[line], this.left + 7, this.top + line * 18 + 4 + this.titleOffset, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (this.scrolling) {
            // Keeps rows shifted by pixelOffset inside the panel; the clip is reset to the full
            // screen after the loop.
            graphics.setClip(this.left + 3, this.top + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
        }
        int inset = 0;
        // The last rows may hold indexes past the item count; each array access is guarded by a
        // length check.
        for (int i = this.scrollRow; i < this.scrollRow + this.visibleRows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                int cellX = this.left + this.cellWidth * j + inset;
                int cellY = this.top + this.cellHeight * (i - this.scrollRow) + inset;
                int index = i * this.columns + j;
                int markColor = -1;
                if (this.icons != null) {
                    if (index < this.icons.length) {
                        if (this.cursorImages != null && this.icons[index] != null) {
                            // The background image sits under every icon, selected or not.
                            Painter.drawImage(graphics, this.cursorImages[0], cellX + inset + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + headerHeight - this.pixelOffset + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                        }
                        // The selected cell gets a panel sized to its icon plus 5 px, the cursor
                        // image instead when one is supplied, or a full-cell panel when the icon
                        // slot is null.
                        if (this.selected == index && focused == this && !this.iconCursor) {
                            if (this.icons[index] != null) {
                                if (this.cursorImages == null) {
                                    GameData.drawPanel(graphics, cellX + inset + 2 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + headerHeight - this.pixelOffset + 2 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, this.icons[index].getWidth() + 5, this.icons[index].getHeight() + 5, false);
                                } else {
                                    Painter.drawImage(graphics, this.cursorImages[1], cellX + inset + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + headerHeight - this.pixelOffset + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                                }
                            } else {
                                GameData.drawPanel(graphics, cellX + inset + 4, cellY + headerHeight - this.pixelOffset + 3, this.cellWidth, this.cellHeight, true);
                            }
                        }
                        if (this.selected == index && focused == this) {
                            graphics.setColor(GameData.pureYellowColor);
                            if (this.iconCursor) {
                                Painter.drawImage(graphics, AppMidlet.canvas.cursorImage, this.itemX[index] - 8, this.itemY[index]);
                            } else if (this.itemX != null) {
                                graphics.drawRoundRect(this.itemX[index], this.itemY[index], 20, 20, 3, 3);
                            }
                        }
                        if (this.itemX == null) {
                            if (this.icons[index] != null) {
                                int iconOffset = 0;
                                if (this.captions == null) {
                                    // Icons alone are centred in the cell; with captions the icon
                                    // stays left and the caption moves right.
                                    iconOffset = (this.cellWidth - this.icons[index].getWidth() - 1) / 2;
                                }
                                Painter.drawImage(graphics, this.icons[index], cellX + inset + 5 + iconOffset, cellY + headerHeight - this.pixelOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                                graphics.setColor(markColor);
                                if (markColor > 0 && markColor != GameData.whiteColor) {
                                    graphics.fillRect(cellX + inset + 5 + (this.cellWidth - this.icons[index].getWidth() - 1) / 2, cellY + headerHeight - this.pixelOffset + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2, 3, 3);
                                }
                            }
                        } else if (this.icons[index] != null) {
                            // Centred in the 20x20 box that the round-rect cursor above outlines.
                            Painter.drawImage(graphics, this.icons[index], this.itemX[index] + (20 - this.icons[index].getWidth() - 1) / 2 + 1, this.itemY[index] + (20 - this.icons[index].getHeight()) / 2 + 1);
                            graphics.setColor(markColor);
                            if (markColor > 0 && markColor != GameData.whiteColor) {
                                graphics.fillRect(this.itemX[index] + (20 - this.icons[index].getWidth() - 1) / 2 + 1, this.itemY[index] + (20 - this.icons[index].getHeight()) / 2 + 1, 3, 3);
                            }
                        }
                    } else if (this.selected == index && focused == this) {
                        // Cells beyond the icons array still show a panel when selected.
                        GameData.drawPanel(graphics, cellX + inset + 4, cellY + headerHeight - this.pixelOffset + 3, this.cellWidth, this.cellHeight, true);
                    }
                }
                if (this.captions != null) {
                    int textOffset = 0;
                    graphics.setColor(0);
                    if (this.alignment == 1 && index < this.captions.length) {
                        // Example: cellWidth 45, 2 columns and a caption 40 px wide give (90 - 40)
                        // / 2 - 5 = 20.
                        textOffset = (this.cellWidth * this.columns - GameData.measureWidth(this.captions[index], Painter.font)) / 2 - 5;
                    }
                    int captionColor;
                    if (this.selected == index && this.skipIndex != index) {
                        captionColor = GameData.pureYellowColor;
                        graphics.setColor(GameData.pureYellowColor);
                    } else {
                        captionColor = GameData.whiteColor;
                    }
                    graphics.setColor(GameData.whiteColor);
                    if (!this.enabled) {
                        graphics.setColor(GameData.whiteColor);
                        captionColor = GameData.whiteColor;
                    }
                    if (this.alignment == 1 && index < this.captions.length) {
                        textOffset = (this.cellWidth * this.columns - GameData.measureWidth(this.captions[index], Painter.font)) / 2 - 5;
                    }
                    if (this.icons != null) {
                        // Every caption shifts by the width of icons[0], so that icon must be
                        // non-null when icons and captions are combined.
                        textOffset += this.icons[0].getWidth() + 5;
                    }
                    if (index < this.captions.length) {
                        // The tone applies only to the final caption and overrides the selection
                        // colour.
                        if (index == this.captions.length - 1) {
                            if (this.lastItemTone == -1) {
                                graphics.setColor(GameData.redColor);
                                captionColor = GameData.redColor;
                            } else if (this.lastItemTone == 1) {
                                graphics.setColor(GameData.greenColor);
                                captionColor = GameData.greenColor;
                            }
                        }
                        GameData.drawOutlinedString(graphics, this.captions[index], cellX + inset + 19 + textOffset, cellY + headerHeight - this.pixelOffset + 12, GameData.blackColor, captionColor);
                    }
                }
                if (this.selected != i * this.columns + j || this.tips == null || focused != this) continue;
                // A 23 px-high panel sized to the tip text, placed just above the cell.
                GameData.drawPanel(graphics, cellX, cellY + headerHeight - 23, GameData.measureWidth(this.tips[i * this.columns + j], Painter.font) + 4, 23, true);
                GameData.drawOutlinedString(graphics, this.tips[i * this.columns + j], cellX + 3, cellY + headerHeight - 20, GameData.blackColor, GameData.whiteColor);
            }
        }
        graphics.setClip(0, 0, Painter.screenWidth, Painter.screenHeight);
    }

    /**
     * Returns -1 for an empty grid or a selection past the last item.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }

    /**
     * Input is ignored while disabled or during the first 4 paints. The confirm check runs before
     * the direction switch, so one key code is tested against both.
     */
    public void handleKey(int keyCode) {
        if (this.enabled && this.showTicks > 3) {
            if (GameData.isConfirmKey(keyCode) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount) && this.getSelectedIndex() != this.skipIndex) {
                this.fireEvent(0, this.getSelectedIndex());
            }
            switch (keyCode) {
                case -1: 
                case Canvas.KEY_NUM2: {
                    if (this.rowCount <= 1) break;
                    // Scroll up when the selected row is the top visible row.
                    if (this.scrollRow > 0 && this.selected / this.columns - this.scrollRow <= 0) {
                        --this.scrollRow;
                    }
                    if (this.selected >= this.columns) {
                        this.selected -= this.columns;
                        break;
                    }
                    if (this.wrap) break;
                    // Moves up past the first row to the last item in the same column, or to the
                    // last item if that column is empty there. Example: 8 items in 3 columns, so
                    // lastColumn = 1. From 0 this gives 8 - 1 + 0 - 1 = 6; from 2 it gives 7.
                    int column = this.selected % this.columns;
                    int lastColumn = (this.itemCount - 1) % this.columns;
                    if (column >= lastColumn) {
                        this.selected = this.itemCount - 1;
                    } else {
                        this.selected = this.itemCount - 1 + column - lastColumn;
                    }
                    // Shows the final rows so the new selection is visible.
                    if (this.visibleRows > this.rowCount) {
                        this.scrollRow = 0;
                        break;
                    }
                    this.scrollRow = this.rowCount - this.visibleRows;
                    break;
                }
                case -2: 
                case Canvas.KEY_NUM8: {
                    if (this.rowCount <= 1) break;
                    // Scroll down when the selection is on the bottom visible row and more rows
                    // lie below.
                    if (this.rowCount - this.scrollRow > this.visibleRows && this.selected / this.columns - this.scrollRow >= this.visibleRows - 1) {
                        ++this.scrollRow;
                    }
                    this.selected += this.columns;
                    // Example: 8 items in 3 columns with 5 selected gives 8, which is past the
                    // last item. Without wrap this becomes 8 % 3 = 2 at the top; with wrap it
                    // reverts to 5.
                    if (this.selected <= this.itemCount - 1) break;
                    if (!this.wrap) {
                        this.scrollRow = 0;
                        this.selected %= this.columns;
                        break;
                    }
                    this.selected -= this.columns;
                    break;
                }
                case -3: 
                case Canvas.KEY_NUM4: {
                    if (this.columns <= 1) break;
                    // Moving left from the first item goes to the last item and scrolls so it is
                    // visible.
                    if (this.selected < 1) {
                        if (!this.wrap) {
                            this.selected = this.itemCount - 1;
                            if (this.rowCount > this.visibleRows) {
                                this.scrollRow = this.rowCount - this.visibleRows;
                                break;
                            }
                            this.scrollRow = 0;
                            break;
                        }
                    } else {
                        --this.selected;
                        // The selection crossed into the previous row's last column.
                        if (this.selected % this.columns != this.columns - 1) break;
                        if (this.wrap) {
                            ++this.selected;
                            break;
                        }
                        // Scroll up only once the selection sits in the upper half of the visible
                        // rows.
                        if (this.rowCount <= this.visibleRows || this.selected / this.columns - this.scrollRow > this.visibleRows / 2 || this.scrollRow <= 0) break;
                        --this.scrollRow;
                    }
                    break;
                }
                case -4: 
                case Canvas.KEY_NUM6: {
                    if (this.columns <= 1) break;
                    if (this.selected < this.itemCount - 1) {
                        ++this.selected;
                        if (this.wrap) {
                            // The selection crossed into the next row's first column, so wrap puts
                            // it back.
                            if (this.selected % this.columns != 0) break;
                            --this.selected;
                            break;
                        }
                        // Scroll down once the selection reaches the lower half of the visible
                        // rows and more rows lie below.
                        if (this.rowCount - this.scrollRow <= this.visibleRows || this.selected / this.columns - this.scrollRow < this.visibleRows / 2) break;
                        ++this.scrollRow;
                        break;
                    }
                    if (this.wrap) break;
                    // Moving right from the last item returns to the first item and scrolls to the
                    // top.
                    this.selected = 0;
                    this.scrollRow = 0;
                }
            }
        }
    }

    /**
     * Each call moves the grid one pixel; with 30 px cells, 30 calls advance one row. It stops
     * once the last rows are showing.
     */
    public void tickScroll() {
        if (this.scrolling && this.scrollRow < this.rowCount - this.visibleRows) {
            ++this.pixelOffset;
            if (this.pixelOffset >= this.cellHeight) {
                this.pixelOffset = 0;
                ++this.scrollRow;
            }
        }
    }
}
