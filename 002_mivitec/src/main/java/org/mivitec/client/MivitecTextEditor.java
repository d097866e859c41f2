package org.mivitec.client;

import java.util.ArrayList;

import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A text editor drawn on a Canvas, one character at a time, so subclasses
 * can style each character (setStyleForCharacter) and follow every change
 * of the text (layoutRefreshed).
 */
public class MivitecTextEditor extends Region {

    private static final double PAD = 4;
    private static final int TAB = 4;
    private static final Color SELECTION = Color.web("#B5D5FF");

    private StringBuilder text = new StringBuilder();
    /**
     * Index of the first character of each line. There is always at least the entry 0, and
     * changed() rebuilds it.
     */
    private ArrayList<Integer> lineStarts = new ArrayList<>();
    private Canvas canvas = new Canvas();
    private ScrollBar vbar = new ScrollBar();
    private Font font = Font.font("Monospaced", 15);
    private double charWidth, lineHeight;
    /**
     * caret and anchor bound the selection in either order. leftColumn is the first column shown.
     */
    private int caret, anchor, leftColumn;

    public MivitecTextEditor() {
        this(80);
    }

    public MivitecTextEditor(int charsPerLine) {
        Text t = new Text("M");
        t.setFont(font);
        charWidth = t.getLayoutBounds().getWidth();
        // Measured on "M" since the font is monospaced. The height is rounded up so lines fall on
        // whole pixels.
        lineHeight = Math.ceil(t.getLayoutBounds().getHeight());
        setMinWidth(charsPerLine * charWidth);
        setStyle("-fx-background-color:#FFF");
        setCursor(Cursor.TEXT);
        setFocusTraversable(true);
        lineStarts.add(0);
        vbar.setOrientation(Orientation.VERTICAL);
        vbar.valueProperty().addListener((o, a, b) -> redraw());
        focusedProperty().addListener((o, a, b) -> redraw());
        getChildren().addAll(canvas, vbar);

        addEventHandler(KeyEvent.KEY_PRESSED, e -> keyPressed(e));
        addEventHandler(KeyEvent.KEY_TYPED, e -> keyTyped(e));
        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            requestFocus();
            moveCaret(indexAt(e.getX(), e.getY()), e.isShiftDown());
        });
        canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> moveCaret(indexAt(e.getX(), e.getY()), true));
        addEventHandler(ScrollEvent.SCROLL, e -> {
            // Each wheel step moves three lines whatever its size; only the sign of the delta
            // counts. The value stays within the bar's range.
            vbar.setValue(Math.max(0, Math.min(vbar.getMax(), vbar.getValue() - Math.signum(e.getDeltaY()) * 3)));
            e.consume();
        });
    }

    /** Called before each character is drawn; the default draws it in black. */
    protected void setStyleForCharacter(CharSequence text, int lineStartIndex, int charIndex,
            boolean isLastLine, int column, GraphicsContext gc) {
        gc.setFill(Color.BLACK);
    }

    /** Called with the whole text after every change of it, before it is redrawn. */
    protected void layoutRefreshed(CharSequence text) {
    }

    public String getText() {
        return text.toString();
    }

    public void setText(String s) {
        text.setLength(0);
        text.append(s == null ? "" : s);
        caret = anchor = 0;
        changed();
    }

    public int getCaretPosition() {
        return caret;
    }

    /** Selects from start to end, leaving the caret at end, scrolled into view. */
    public void setSelectedText(int start, int end) {
        anchor = clamp(start);
        caret = clamp(end);
        showCaret();
    }

    /** Selects the given line (counted from 0) and scrolls to it. */
    public void highlightLine(int line) {
        line = Math.max(0, Math.min(line, lineStarts.size() - 1));
        setSelectedText(lineStarts.get(line), lineEnd(line));
    }

    private int clamp(int i) {
        return Math.max(0, Math.min(i, text.length()));
    }

    private int lineEnd(int line) {
        return line + 1 < lineStarts.size() ? lineStarts.get(line + 1) - 1 : text.length();
    }

    private int lineOf(int index) {
        int line = 0;
        // An index on a '\n' belongs to the line that newline ends.
        while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= index)
            line++;
        return line;
    }

    private int columnOf(int index) {
        int col = 0;
        for (int i = lineStarts.get(lineOf(index)); i < index; i++)
            col += text.charAt(i) == '\t' ? TAB - col % TAB : 1;
        return col;
    }

    /** The index in the line nearest to the given column. */
    private int indexAt(int line, int column) {
        line = Math.max(0, Math.min(line, lineStarts.size() - 1));
        int i = lineStarts.get(line), end = lineEnd(line), col = 0;
        while (i < end) {
            int w = text.charAt(i) == '\t' ? TAB - col % TAB : 1;
            // The caret goes to the nearer side of a character. For a tab at column 0 (width 4),
            // columns 0 to 2 stop before it.
            if (col + w / 2.0 >= column)
                break;
            col += w;
            i++;
        }
        return i;
    }

    private int indexAt(double x, double y) {
        // The line comes from y plus the top visible line. The column comes from x rounded to the
        // nearest character boundary.
        int line = (int) vbar.getValue() + (int) Math.floor((y - PAD) / lineHeight);
        return indexAt(line, leftColumn + (int) Math.round((x - PAD) / charWidth));
    }

    private int visibleLines() {
        // At least 1, so paging and scrolling always move.
        return Math.max(1, (int) ((canvas.getHeight() - 2 * PAD) / lineHeight));
    }

    private void moveCaret(int index, boolean select) {
        caret = clamp(index);
        if (!select)
            anchor = caret;
        showCaret();
    }

    private void replaceSelection(String s) {
        int start = Math.min(anchor, caret);
        // Covers both typing over a selection and plain insertion when anchor equals caret.
        text.replace(start, Math.max(anchor, caret), s);
        caret = anchor = start + s.length();
        changed();
    }

    private String selection() {
        return text.substring(Math.min(anchor, caret), Math.max(anchor, caret));
    }

    private void changed() {
        lineStarts.clear();
        lineStarts.add(0);
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                lineStarts.add(i + 1);
        // Line starts are rebuilt over the whole text on every change, before subclasses are told.
        layoutRefreshed(getText());
        showCaret();
    }

    /** Scrolls so the caret is visible, then redraws. */
    private void showCaret() {
        int visible = visibleLines();
        // The bar's maximum is the top line that still fills the view: 100 lines with 30 visible
        // gives 70.
        vbar.setMax(Math.max(0, lineStarts.size() - visible));
        vbar.setVisibleAmount(visible);
        int line = lineOf(caret);
        // Scrolls only as far as needed to bring the caret line into view.
        if (line < vbar.getValue())
            vbar.setValue(line);
        else if (line >= vbar.getValue() + visible)
            vbar.setValue(line - visible + 1);
        int col = columnOf(caret);
        int cols = Math.max(1, (int) ((canvas.getWidth() - 2 * PAD) / charWidth));
        if (col < leftColumn)
            leftColumn = col;
        else if (col >= leftColumn + cols)
            leftColumn = col - cols + 1;
        redraw();
    }

    private void keyPressed(KeyEvent e) {
        KeyCode k = e.getCode();
        boolean shift = e.isShiftDown();
        int line = lineOf(caret);
        if (e.isShortcutDown() && k == KeyCode.A) {
            anchor = 0;
            moveCaret(text.length(), true);
        } else if (e.isShortcutDown() && (k == KeyCode.C || k == KeyCode.X)) {
            ClipboardContent c = new ClipboardContent();
            c.putString(selection());
            Clipboard.getSystemClipboard().setContent(c);
            if (k == KeyCode.X)
                replaceSelection("");
        } else if (e.isShortcutDown() && k == KeyCode.V) {
            String s = Clipboard.getSystemClipboard().getString();
            if (s != null)
                replaceSelection(s.replace("\r\n", "\n").replace('\r', '\n'));
        } else if (k == KeyCode.ENTER) {
            replaceSelection("\n");
        } else if (k == KeyCode.TAB) {
            replaceSelection("\t");
        } else if (k == KeyCode.BACK_SPACE || k == KeyCode.DELETE) {
            // With no selection, the one character to remove is selected first. At the start
            // (Backspace) or end (Delete) nothing is removed.
            if (anchor == caret) {
                if (k == KeyCode.BACK_SPACE && caret > 0)
                    anchor = caret - 1;
                else if (k == KeyCode.DELETE && caret < text.length())
                    caret++;
            }
            replaceSelection("");
        } else if (k == KeyCode.LEFT) {
            moveCaret(caret - 1, shift);
        } else if (k == KeyCode.RIGHT) {
            moveCaret(caret + 1, shift);
        } else if (k == KeyCode.UP || k == KeyCode.DOWN || k == KeyCode.PAGE_UP || k == KeyCode.PAGE_DOWN) {
            int n = (k == KeyCode.PAGE_UP || k == KeyCode.PAGE_DOWN) ? visibleLines() : 1;
            int target = line + ((k == KeyCode.UP || k == KeyCode.PAGE_UP) ? -n : n);
            // Moving above the first line goes to the start of the text. Below the last line,
            // indexAt clamps to the last line.
            if (target < 0)
                moveCaret(0, shift);
            else
                moveCaret(indexAt(target, columnOf(caret)), shift);
        } else if (k == KeyCode.HOME) {
            moveCaret(e.isShortcutDown() ? 0 : lineStarts.get(line), shift);
        } else if (k == KeyCode.END) {
            moveCaret(e.isShortcutDown() ? text.length() : lineEnd(line), shift);
        } else {
            // Unhandled keys are not consumed, so other handlers may take them.
            return;
        }
        e.consume();
    }

    private void keyTyped(KeyEvent e) {
        String s = e.getCharacter();
        // Control characters, DEL and shortcut combinations are left to keyPressed. This keeps
        // Enter, for instance, from inserting '\r'.
        if (s.length() == 0 || e.isShortcutDown() || e.isControlDown() || s.charAt(0) < ' ' || s.charAt(0) == 127)
            return;
        replaceSelection(s);
        e.consume();
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        // The scrollbar takes its preferred width at the right; the canvas gets the rest.
        double bw = vbar.prefWidth(-1);
        vbar.resizeRelocate(w - bw, 0, bw, h);
        canvas.setWidth(Math.max(0, w - bw));
        canvas.setHeight(h);
        // A new canvas size changes how many lines and columns fit, so the scroll limits are
        // recomputed.
        showCaret();
    }

    private void redraw() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double w = canvas.getWidth(), h = canvas.getHeight();
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, w, h);
        gc.setFont(font);
        gc.setTextBaseline(VPos.TOP);
        int top = (int) vbar.getValue();
        int selStart = Math.min(anchor, caret), selEnd = Math.max(anchor, caret);
        // Uses <= so a partly visible bottom line is still drawn.
        for (int line = top; line < lineStarts.size() && line <= top + visibleLines(); line++) {
            int start = lineStarts.get(line), end = lineEnd(line), column = 0;
            double y = PAD + (line - top) * lineHeight;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                int cols = c == '\t' ? TAB - column % TAB : 1;
                double x = PAD + (column - leftColumn) * charWidth;
                // Only characters at least partly inside the canvas are drawn, but the column
                // advances for all of them.
                if (x < w && x + cols * charWidth > 0) {
                    if (i >= selStart && i < selEnd) {
                        gc.setFill(SELECTION);
                        gc.fillRect(x, y, cols * charWidth, lineHeight);
                    }
                    // Tabs get only the selection background; setStyleForCharacter is not called
                    // for them.
                    if (c != '\t') {
                        setStyleForCharacter(text, start, i, line == lineStarts.size() - 1, column, gc);
                        gc.fillText(String.valueOf(c), x, y);
                    }
                }
                column += cols;
            }
        }
        if (isFocused()) {
            double x = PAD + (columnOf(caret) - leftColumn) * charWidth;
            double y = PAD + (lineOf(caret) - top) * lineHeight;
            gc.setStroke(Color.BLACK);
            gc.setLineWidth(1.5);
            gc.strokeLine(x, y, x, y + lineHeight);
        }
    }
}
