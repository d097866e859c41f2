package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** XNDE's viewers and tab strip, run on the JavaFX thread (under Xvfb). */
@Timeout(60)
public class XNDEBrowserTest
{
	@TempDir File dir;

	@BeforeAll
	static void startToolkit() throws Exception
	{
		// Completed by the startup callback, or at once when the toolkit is already up.
		CompletableFuture<Void> started = new CompletableFuture<>();
		try
		{
			Platform.startup(() -> started.complete(null));
		}
		catch (IllegalStateException alreadyStarted)
		{
			// Platform.startup throws this when another test class in the same JVM already started
			// JavaFX.
			started.complete(null);
		}
		started.get(20, TimeUnit.SECONDS);
		// Keeps the FX thread alive after the last window closes, so later tests can still queue
		// work on it.
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs the callable on the FX thread and waits up to 20 s; a thrown error comes back wrapped
	 * by get. Calling this from the FX thread itself blocks until the timeout.
	 */
	static <T> T fx(Callable<T> c) throws Exception
	{
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
		});
		return f.get(20, TimeUnit.SECONDS);
	}

	/** Polls the condition on the FX thread until it holds. */
	static void waitFor(Callable<Boolean> c) throws Exception
	{
		// Checks every 50 ms and fails after 20 s.
		for (long end = System.currentTimeMillis() + 20000; !fx(c); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	/**
	 * Reads a declared, possibly private, field; pass null as o for a static field.
	 */
	static Object field(Object o, Class<?> cls, String name) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void setField(Object o, Class<?> cls, String name, Object value) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The state XNDE.start() leaves behind, without its window and local server: an instance, main dir and stack. */
	static MainStackPane xnde(File mainDir) throws Exception
	{
		XNDE app = fx(() -> new XNDE());
		MainStackPane stack = fx(() -> new MainStackPane());
		// instance and mainDir are static, hence the null target.
		setField(null, XNDE.class, "instance", app);
		setField(null, XNDE.class, "mainDir", mainDir);
		setField(app, XNDE.class, "mainStack", stack);
		return stack;
	}

	void png(String name, int w, int h) throws Exception
	{
		// Built on the FX thread and written as a w by h PNG into the temp dir.
		WritableImage img = fx(() -> new WritableImage(w, h));
		ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", new File(dir, name));
	}

	void text(String name, String s) throws Exception
	{
		Files.writeString(new File(dir, name).toPath(), s);
	}

	// ---------------------------------------------------------------- MivitecTextEditor

	static class RecordingEditor extends MivitecTextEditor
	{
		List<String> drawn = new ArrayList<>();
		List<String> refreshed = new ArrayList<>();

		@Override
		protected void setStyleForCharacter(CharSequence text, int lineStartIndex, int charIndex, boolean isLastLine, int column, GraphicsContext gc)
		{
			// Records "char@offset/lineStart/column", with L on the last line; "c@4/3/4L" is 'c'
			// at offset 4 on the line starting at 3, in column 4 after the tab.
			drawn.add(text.charAt(charIndex) + "@" + charIndex + "/" + lineStartIndex + "/" + column + (isLastLine ? "L" : ""));
		}

		@Override
		protected void layoutRefreshed(CharSequence text)
		{
			refreshed.add(text.toString());
		}
	}

	static void key(Node n, KeyCode code)
	{
		// KEY_PRESSED carries the key code, for navigation and deletion keys.
		n.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	static void type(Node n, String s)
	{
		// KEY_TYPED carries the character, one event per char.
		for (char c : s.toCharArray())
			n.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
	}

	@Test
	void editorTextCaretSelectionAndCharacterHook() throws Exception
	{
		RecordingEditor e = fx(() -> {
			RecordingEditor ed = new RecordingEditor();
			ed.resize(400, 200);
			ed.setText("ab\n\tcd");
			ed.layout();
			return ed;
		});
		// setText and layout together give exactly one layout refresh.
		assertEquals(List.of("ab\n\tcd"), e.refreshed);
		// every character is styled with its absolute offset, line start and column (the tab spans 4)
		assertEquals(List.of("a@0/0/0", "b@1/0/1", "c@4/3/4L", "d@5/3/5L"), e.drawn);

		fx(() -> {
			e.setSelectedText(4, 6);
			// "ab\n\tcd" becomes "ab\n\tX", caret 5.
			type(e, "X");                  // replaces the selection "cd"
			// Caret 4, just after the tab.
			key(e, KeyCode.LEFT);
			// Text is now "ab\nX", caret 3.
			key(e, KeyCode.BACK_SPACE);     // deletes the tab
			type(e, "Y");
			return null;
		});
		assertEquals("ab\nYX", fx(e::getText));
		assertEquals(4, (int) fx(e::getCaretPosition));
		assertEquals("ab\nYX", e.refreshed.get(e.refreshed.size() - 1));

		fx(() -> { e.highlightLine(0); return null; });
		assertEquals(2, (int) fx(e::getCaretPosition), "the caret ends the selected line");
		fx(() -> { type(e, "Z"); return null; });
		assertEquals("Z\nYX", fx(e::getText));
	}

	@Test
	void editorScrollsTheCaretIntoView() throws Exception
	{
		RecordingEditor e = fx(() -> {
			RecordingEditor ed = new RecordingEditor();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 200; i++)
				sb.append("line" + i + "\n");
			// 200 lines in a 100 px high editor, so only a few lines are drawn at a time.
			ed.resize(300, 100);
			ed.setText(sb.toString());
			ed.layout();
			return ed;
		});
		int pos = fx(() -> e.getText().indexOf("line150"));
		fx(() -> { e.drawn.clear(); e.setSelectedText(pos, pos + 7); return null; });
		// The '1' of "line150" sits at offset pos+4 and column 4.
		assertTrue(e.drawn.contains("1@" + (pos + 4) + "/" + pos + "/4"), "line150 drawn after scrolling");
		// 'l' at offset 0 is the first character of line0.
		assertFalse(e.drawn.stream().anyMatch(s -> s.startsWith("l@0/")), "line0 scrolled away");
	}

	// ---------------------------------------------------------------- XNDE start-up arguments

	@Test
	void eachKindOfArgumentOpensItsViewer() throws Exception
	{
		png("red.png", 30, 20);
		png("blue.png", 10, 10);
		text("notes.txt", "apples");
		text("page.xnml", "#set($a = 1)");
		new File(dir, "sub").mkdir();
		xnde(dir);

		ThumbViewable[] all = fx(() -> XNDE.createViewablesForContent(dir.getAbsolutePath()));
		List<String> kinds = new ArrayList<>();
		for (ThumbViewable v : all)
			kinds.add(v.getClass().getSimpleName() + ":" + v.getHoverText());
		kinds.sort(null);
		// The folder itself shows as "/", its subfolder by name; text and xnml files both get an
		// XNMLView.
		assertEquals(List.of("ImageGroupThumbViewable:/", "ImageGroupThumbViewable:sub", "XNMLView:notes.txt", "XNMLView:page.xnml"), kinds);

		ThumbViewable img = fx(() -> XNDE.createViewableForContent(new File(dir, "red.png").getAbsolutePath()));
		assertEquals(new File(dir, "red.png").toURI().toString(), img.getSourceSpec());
		assertTrue(fx(() -> XNDE.createViewableForContent("http://127.0.0.1:1/x") instanceof WebBrowser));
		assertTrue(fx(() -> XNDE.createViewableForContent("https://127.0.0.1:1/x") instanceof WebBrowser));
	}

	@Test
	void directoryWithOneImageStillOpensItsFiles() throws Exception
	{
		png("only.png", 8, 8);
		text("notes.txt", "x");
		xnde(dir);
		ThumbViewable[] all = fx(() -> XNDE.createViewablesForContent(dir.getAbsolutePath()));
		List<String> kinds = new ArrayList<>();
		for (ThumbViewable v : all)
			kinds.add(v.getClass().getSimpleName());
		kinds.sort(null);
		// A lone image opens as an ImageThumbViewable rather than a group, and the text file still
		// gets its view.
		assertEquals(List.of("ImageThumbViewable", "XNMLView"), kinds);
	}

	@Test
	void bookmarksReopenHttpAndHttps() throws Exception
	{
		// The comment line and the blank line give no tab; the two URLs open in file order.
		text(XNDE.BOOKMARK_FILE, "# saved\nhttp://127.0.0.1:1/a\n\nhttps://127.0.0.1:1/b\n");
		MainStackPane stack = xnde(dir);
		// loadTabsFromBookmarks is private, so it is reached by reflection.
		Method load = XNDE.class.getDeclaredMethod("loadTabsFromBookmarks", File.class);
		load.setAccessible(true);
		fx(() -> load.invoke(XNDE.getInstance(), new File(dir, XNDE.BOOKMARK_FILE)));
		List<String> locations = new ArrayList<>();
		for (ThumbViewable v : stack.getThumbViewables())
			locations.add(((WebBrowser) v).getLocation());
		assertEquals(List.of("http://127.0.0.1:1/a", "https://127.0.0.1:1/b"), locations);
	}

	// ---------------------------------------------------------------- window

	@Test
	void resizeFromTopLeftKeepsTheBottomRightCorner() throws Exception
	{
		XNDE app = fx(() -> new XNDE());
		Stage stage = fx(() -> {
			Stage s = new Stage(StageStyle.TRANSPARENT);
			s.setX(200); s.setY(150); s.setWidth(800); s.setHeight(700);
			return s;
		});
		setField(app, XNDE.class, "stage", stage);
		XNDE.ApplicationBorder border = fx(() -> {
			XNDE.ApplicationBorder b = app.new ApplicationBorder();
			b.resize(800, 700);
			return b;
		});
		fx(() -> {
			// Pressed 5 px inside the top left corner, at screen (205,155).
			border.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 205, 155, 1));
			// Drag by (-20,-30): x 200 to 180, y 150 to 120, width 800 to 820, height 700 to 730,
			// so the bottom right stays at (1000,850).
			border.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, -15, -25, 185, 125, 1));
			return null;
		});
		assertEquals(180.0, stage.getX());
		assertEquals(120.0, stage.getY());
		assertEquals(820.0, stage.getWidth());
		assertEquals(730.0, stage.getHeight());
	}

	@Test
	void restoreAfterMaximisingTwiceNearTheLeftEdge() throws Exception
	{
		XNDE app = fx(() -> new XNDE());
		Stage stage = fx(() -> {
			Stage s = new Stage(StageStyle.TRANSPARENT);
			s.setX(50); s.setY(60); s.setWidth(600); s.setHeight(500);
			return s;
		});
		setField(app, XNDE.class, "stage", stage);
		fx(() -> {
			XNDE.Tabs tabs = app.new Tabs();
			tabs.maximiseRequested();
			// Restoring must go back to the bounds before the first maximise, 600 wide at x 50.
			tabs.maximiseRequested();
			tabs.minimiseRequested();
			return null;
		});
		assertEquals(600.0, stage.getWidth());
		assertEquals(50.0, stage.getX());
	}

	static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y, double sx, double sy, int clicks)
	{
		// Only the primary button is down; no modifiers and no pick result.
		return new MouseEvent(type, x, y, sx, sy, MouseButton.PRIMARY, clicks,
				false, false, false, false, true, false, false, false, false, false, null);
	}

	// ---------------------------------------------------------------- tab strip

	static class Strip extends TabControlPane
	{
		ThumbViewable[] nodes;
		ThumbViewable selected;

		Strip(ThumbViewable... nodes) { this.nodes = nodes; }
		protected ThumbViewable[] getObservableNodes() { return nodes; }
		protected void tabSelected(ThumbViewable tab) { selected = tab; }
	}

	@Test
	void tabSearchSelectsTheBestMatch() throws Exception
	{
		Strip strip = fx(() -> {
			Strip s = new Strip(new ThumbViewable("red apples"), new ThumbViewable("green pears and apples apples"),
					new ThumbViewable("blue sky"));
			new Scene(s, 900, 200);
			s.updateUI();
			TextField search = (TextField) s.lookup(".text-field");
			// Case and trailing spaces are ignored; the text with "apples" twice is expected to
			// win.
			search.setText("Apples  ");
			search.fireEvent(new ActionEvent());
			return s;
		});
		assertEquals("green pears and apples apples", strip.selected.getHoverText());
		fx(() -> {
			TextField search = (TextField) strip.lookup(".text-field");
			// Misspelt and reordered words are still expected to pick "blue sky".
			search.setText("sykk blu");
			search.fireEvent(new ActionEvent());
			return null;
		});
		assertEquals("blue sky", strip.selected.getHoverText());
	}

	@Test
	void doubleClickOnAnEmptyStrip() throws Exception
	{
		fx(() -> {
			Strip s = new Strip();
			new Scene(s, 900, 200);
			s.updateUI();
			// A double click with no tabs must not throw.
			s.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 400, 100, 400, 100, 2));
			return null;
		});
	}

	@Test
	void closingATabBeforeTheSelectedOneKeepsTheSelection() throws Exception
	{
		ThumbViewable[] nodes = fx(() -> new ThumbViewable[] { new ThumbViewable("a"), new ThumbViewable("b"), new ThumbViewable("c") });
		ThumbViewable selected = fx(() -> {
			Strip s = new Strip(nodes) { protected boolean tabCloseRequested(ThumbViewable tab) { return true; } };
			new Scene(s, 900, 200);
			s.updateUI();
			s.setSelectedTab(nodes[2]);
			TabControlPane.ThumbPane pane = (TabControlPane.ThumbPane) field(s, TabControlPane.class, "thumbPane");
			// Closing index 0 shifts the others down; the selection must stay on the same object,
			// "c".
			pane.closeTab((TabControlPane.ThumbTab) pane.getChildrenUnmodifiable().get(0));
			return s.getSelectedViewable();
		});
		assertSame(nodes[2], selected);
	}

	@Test
	void storedUpdateDelayIsUsed() throws Exception
	{
		ThumbViewable v = fx(() -> new ThumbViewable("id", "hover", 0));
		// With a stored delay of 0: true at first, true once after markUpdated, then false.
		assertTrue(v.updateView());
		v.markUpdated();
		assertTrue(v.updateView());
		assertFalse(v.updateView());
	}

	// ---------------------------------------------------------------- image group

	@SuppressWarnings("unchecked")
	static List<String> tileNames(ImageGroupThumbViewable g) throws Exception
	{
		return fx(() -> {
			Region pane = (Region) ((ScrollPane) g.getCenter()).getContent();
			List<String> names = new ArrayList<>();
			for (Node n : pane.getChildrenUnmodifiable())
				names.add(((ImageGroupThumbViewable.ImagePane.ImageTile) n).name);
			return names;
		});
	}

	@Test
	void imageGroupFromAFolder() throws Exception
	{
		png("aaaaaaaaaaa.png", 300, 20);
		png("b.png", 40, 30);
		png("aaa.png", 4, 4);
		text("notes.txt", "not an image");
		MainStackPane stack = xnde(dir);
		ImageGroupThumbViewable g = fx(() -> {
			ImageGroupThumbViewable x = new ImageGroupThumbViewable("/");
			x.loadImagesFromDirectory(dir);
			return x;
		});
		assertEquals(List.of("aaa.png", "aaaaaaaaaaa.png", "b.png"), Arrays.stream(fx(g::getImageTitles)).sorted().toList());
		// Images load asynchronously; wait until no tile footer still reads "Loading".
		waitFor(() -> {
			for (Node n : ((Region) ((ScrollPane) g.getCenter()).getContent()).getChildrenUnmodifiable())
				if (((ImageGroupThumbViewable.ImagePane.ImageTile) n).footer.getText().startsWith("Loading"))
					return false;
			return true;
		});

		// search: distances 1, 9 and 12 come out in numeric order
		fx(() -> {
			TextField search = (TextField) ((BorderPane) g.getTop()).getCenter();
			search.setText("aaaaaaaaaaaa");
			search.fireEvent(new ActionEvent());
			return null;
		});
		assertEquals(List.of("aaaaaaaaaaa.png", "aaa.png", "b.png"), tileNames(g));

		// double-click opens the tile's file in an image tab
		fx(() -> {
			Region pane = (Region) ((ScrollPane) g.getCenter()).getContent();
			// Index 2 is b.png after the search ordering above.
			pane.getChildrenUnmodifiable().get(2).fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, 2));
			return null;
		});
		ThumbViewable opened = stack.getThumbViewables()[0];
		assertEquals(new File(dir, "b.png").toURI().toURL().toString(), opened.getSourceSpec());

		// Drops the 4x4 aaa.png; the 300x20 and 40x30 images stay.
		fx(() -> { g.closeSmallImages(5, 5); return null; });
		assertEquals(List.of("aaaaaaaaaaa.png", "b.png"), tileNames(g));

		// Load Files goes on past a file that is not an image
		png("c.png", 6, 6);
		Object bar = g.getTop();
		// A private method of the top bar, reached by reflection.
		Method loadFiles = bar.getClass().getDeclaredMethod("loadFromFilesAndDirectories", List.class);
		loadFiles.setAccessible(true);
		fx(() -> loadFiles.invoke(bar, List.of(new File(dir, "notes.txt"), new File(dir, "c.png"))));
		assertTrue(tileNames(g).contains("c.png"));
	}

	// ---------------------------------------------------------------- web browser

	@Test
	void confirmInAPageGetsAnAnswer() throws Exception
	{
		WebBrowser b = fx(() -> new WebBrowser());
		// Wait for the initial document before running script.
		waitFor(() -> b.getEngine().getDocument() != null);
		// WebKit reports an exception in the handler only by printing it
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		Object answer = fx(() -> {
			// System.err is swapped only around the script and restored in finally.
			System.setErr(new PrintStream(err, true));
			try { return b.getEngine().executeScript("confirm('sure?')"); }
			finally { System.setErr(old); }
		});
		// The dialog is answered false, and nothing is printed.
		assertEquals(Boolean.FALSE, answer);
		assertEquals("", err.toString());
	}

	// ---------------------------------------------------------------- XNML view

	@Test
	void xnmlViewSaveAndEdits() throws Exception
	{
		text("page.xnml", "#set($a = 1)\n");
		xnde(dir);
		XNMLView view = fx(() -> new XNMLView(new File(dir, "page.xnml")));
		MivitecTextEditor editor = (MivitecTextEditor) field(view, XNMLView.class, "editor");
		assertFalse(view.hasBeenEdited());
		fx(() -> {
			// An empty selection at 0 puts the typed text before the existing line.
			editor.setSelectedText(0, 0);
			type(editor, "## hi");
			key(editor, KeyCode.ENTER);
			return null;
		});
		assertTrue(view.hasBeenEdited());

		MenuItem save = fx(() -> {
			HBox left = (HBox) ((BorderPane) view.getTop()).getLeft();
			// Item 1 of the first menu in the left menu bar.
			return ((MenuBar) left.getChildren().get(0)).getMenus().get(0).getItems().get(1);
		});
		assertEquals("Save", save.getText());
		fx(() -> { save.fire(); return null; });
		// ENTER adds the newline, so "## hi\n" precedes the original text.
		assertEquals("## hi\n#set($a = 1)\n", Files.readString(new File(dir, "page.xnml").toPath()));
		assertFalse(view.hasBeenEdited(), "saved, so no longer edited");

		// the editor is laid out at the top left of its pane
		fx(() -> {
			// Moved off 0 first, so the assertion shows the layout puts it back.
			editor.setLayoutY(40);
			Region pane = (Region) view.getCenter();
			pane.resize(500, 400);
			pane.requestLayout();
			pane.layout();
			return null;
		});
		assertEquals(0.0, editor.getLayoutY());
	}
}
