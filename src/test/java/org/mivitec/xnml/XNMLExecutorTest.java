package org.mivitec.xnml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
public class XNMLExecutorTest
{
	@TempDir File dir;

	private String write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	void twoFileApplicationGivesNamedPages() throws Exception
	{
		write("common.xnml", "#macro greet($who)Hello $who!#end\n");
		String root = write("main.xnml",
				"## the root file\n"
				+ "#include(\"common.xnml\")\n"
				+ "#set($title = \"First\")\n"
				+ "<output file=\"index.html\">\n"
				+ "<h1>${title}</h1>\n"
				+ "#foreach($i in [1..4])$i,#end\n"
				+ "#if($title == \"First\")yes#else no#end\n"
				+ "#greet(\"Ann\")\n"
				+ "<% var n = 6 * 7; %>$n\n"
				+ "</output>\n"
				+ "#set($title = \"Second\")\n"
				+ "<output file=\"second.html\">\n"
				+ "<h1>${title}</h1>\n"
				+ "</output>\n");

		Map pages = new XNMLExecutor(null).execute(root);

		// Pages are keyed by their output file name, in the order they appear.
		assertEquals("[index.html, second.html]", pages.keySet().toString());
		// Only text inside output elements becomes page text, with variables, macros from the
		// included file and script results filled in.
		assertEquals("<h1>First</h1>\n1,2,3,yesHello Ann!42", pages.get("index.html"));
		// The second page sees the title set between the two output elements.
		assertEquals("<h1>Second</h1>\n", pages.get("second.html"));
	}

	@Test
	void scriptErrorCarriesItsFileAndLine() throws Exception
	{
		write("common.xnml", "#set($a = 1)\n");
		String root = write("main.xnml",
				"#include(\"common.xnml\")\n"
				+ "<output file=\"a.html\">\n"
				+ "${nothing.here}\n"
				+ "</output>\n");

		ScriptException e = assertThrows(ScriptException.class,
				() -> new XNMLExecutor(null).execute(root));
		assertEquals("main.xnml", e.getFileName());
		assertEquals(3, e.getLineNumber());
		assertTrue(e.getMessage().contains("nothing"), e.getMessage());
	}

	@Test
	void imagesReachImageGeneratorBesideTheApplication() throws Exception
	{
		// images.save and images.load take paths relative to the application file, as red.png in
		// its directory shows.
		String root = write("img.xnml",
				"<% var im = images.scale(images.plain(4, 3, java.awt.Color.RED), 8, 6);"
				+ " images.save(im, \"red.png\"); var back = images.load(\"red.png\"); %>\n"
				+ "<output file=\"i.html\">\n"
				+ "${back.getWidth()}x${back.getHeight()}\n"
				+ "</output>\n");

		Map pages = new XNMLExecutor(null).execute(root);

		// The 4 by 3 image scaled to 8 by 6.
		assertEquals("8x6", pages.get("i.html"));
		assertTrue(new File(dir, "red.png").isFile());
	}

	@Test
	void quietReferenceInSetKeepsTheValue()
	{
		String js = XNMLScriptTranslator.translate("#set($y = $!t)\n");
		// $!t in a set directive becomes plain t.
		assertTrue(js.contains("var y = t;"), js);
	}

	@Test
	void slashesInQuotesOpenNoComment()
	{
		String js = XNMLScriptTranslator.translate("<a href=\"http://x\">link</a> after\n");
		// The "//" inside the quoted href is printed as text and does not start a comment.
		assertTrue(js.contains("$p(\"\\\"http://x\\\"\");$p(\">link</a> after\\n\");"), js);
	}

	@Test
	void macroWithBracketAfterTheKeywordOwnsItsEnd()
	{
		List<Integer> ends = new ArrayList<>();
		// The first #end closes the macro and the second closes the foreach, though #macro( has no
		// space before the bracket.
		for (XNMLScriptParser.XNMLScriptPart p : new XNMLScriptParser("#foreach($i in [1..2])\n#macro(m $a)x\n#end\n$i\n#end\n").getParts())
			if (p.toString().trim().equals("#end"))
				ends.add(p.getType());
		assertEquals(List.of(XNMLScriptParser.MACRO_DIRECTIVE_END, XNMLScriptParser.FOREACH_DIRECTIVE_END), ends);
	}
}
