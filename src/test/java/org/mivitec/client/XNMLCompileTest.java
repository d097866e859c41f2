package org.mivitec.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.javafx.application.ParametersImpl;

/** Runs under Xvfb: xvfb-run -a -s "-screen 0 1280x1024x24" mvn ... */
@Timeout(90)
public class XNMLCompileTest
{
	@TempDir File dir;

	static <T> T onFX(Callable<T> c) throws Exception
	{
		// get rethrows a failure of the callable wrapped, and gives up after 30 s.
		FutureTask<T> task = new FutureTask<T>(c);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Depth first, n itself included; matches are appended to found, which is returned.
	 */
	static <T> List<T> find(Node n, Class<T> type, List<T> found)
	{
		if (type.isInstance(n))
			found.add(type.cast(n));
		if (n instanceof Parent)
			for (Node c : ((Parent) n).getChildrenUnmodifiable())
				find(c, type, found);
		return found;
	}

	/**
	 * Prefix match, first in tree order, so "Compile" could also match a "Compile Error" button;
	 * null when none matches.
	 */
	static Button button(Node n, String text)
	{
		for (Button b : find(n, Button.class, new ArrayList<Button>()))
			if (b.getText().startsWith(text))
				return b;
		return null;
	}

	@Test
	void compileWritesPagesUnderOutputAndShowsTheErrorLine() throws Exception
	{
		// common.xnml defines the hi macro that page.xnml includes and calls.
		Files.write(new File(dir, "common.xnml").toPath(), "#macro hi($who)Hi $who!#end\n".getBytes());
		File page = new File(dir, "page.xnml");
		Files.write(page.toPath(), ("#include(\"common.xnml\")\n"
				+ "#set($n = \"one\")\n"
				+ "<output file=\"a.html\"><b>$n</b> #hi(\"Bo\")</output>\n"
				+ "#set($n = \"two\")\n"
				+ "<output file=\"sub/b.html\">$n</output>\n").getBytes());

		// Throws when another test class already started JavaFX in this JVM.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyRunning) {
		}
		Platform.setImplicitExit(false);
		XNDE xnde = new XNDE();
		Stage stage = onFX(() -> {
			// Registered before start, so the app gets dir as its one argument.
			ParametersImpl.registerParameters(xnde, new ParametersImpl(new String[] { dir.getPath() }));
			Stage s = new Stage();
			xnde.start(s);
			return s;
		});
		try {
			XNMLView view = onFX(() -> {
				for (XNMLView v : find(stage.getScene().getRoot(), XNMLView.class, new ArrayList<XNMLView>()))
					if (v.getSourceFile().getName().equals("page.xnml"))
						return v;
				return null;
			});
			assertNotNull(view);

			// Compile: the pages land under <main dir>/output
			String status = onFX(() -> {
				button(view, "Compile").fire();
				String texts = "";
				for (Text t : find(view, Text.class, new ArrayList<Text>()))
					texts += "|" + t.getText();
				return texts;
			});
			assertTrue(status.contains("Compiled OK at "), status);
			assertEquals("<b>one</b> Hi Bo!", new String(Files.readAllBytes(new File(dir, "output/a.html").toPath())));
			// Output paths are taken under <main dir>/output, with the sub folder made as needed.
			assertEquals("two", new String(Files.readAllBytes(new File(dir, "output/sub/b.html").toPath())));

			// a script error on line 3: saved, reported with its line, the line highlighted
			String bad = "#set($n = 1)\nfine\n${nothing.here}\nafter\n";
			Object[] shown = onFX(() -> {
				MivitecTextEditor editor = find(view, MivitecTextEditor.class, new ArrayList<MivitecTextEditor>()).get(0);
				editor.setText(bad);
				button(view, "Compile").fire();
				Button error = button(view, "Compile Error");
				return new Object[] { error == null ? null : error.getText(), editor.getCaretPosition() };
			});
			assertNotNull(shown[0]);
			assertTrue(((String) shown[0]).endsWith("[page.xnml: 3]"), (String) shown[0]);
			assertEquals(bad.indexOf("\nafter"), shown[1]);
			assertEquals(bad, new String(Files.readAllBytes(page.toPath())));
			assertFalse(onFX(view::hasBeenEdited), "saved by Compile, so no longer edited");
		} finally {
			// Closed on the FX thread even when an assertion failed.
			onFX(() -> {
				stage.close();
				xnde.stop();
				return null;
			});
		}
	}
}
