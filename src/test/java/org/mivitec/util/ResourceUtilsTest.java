package org.mivitec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ResourceUtilsTest
{
	@Test
	void listsResourcesOfAClassPathDirInADeepFolder(@TempDir File dir) throws Exception
	{
		// A long, deep class path root; resources must be named relative to it, not by its full
		// path.
		File root = new File(dir, "workspace/projects/some_rather_long_project_name/modules/resources_module/build/output/classes");
		new File(root, "org/example/data").mkdirs();
		Files.writeString(new File(root, "org/example/data/table.txt").toPath(), "x");
		Files.writeString(new File(root, "top.txt").toPath(), "y");
		// A loader with only this root, so only the two files written here can match.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { root.toURI().toURL() }))
		{
			String[] found = ResourceUtils.listResources(FileNameMatcher.createBasicFileNameMatcher("*.txt", true), cl);
			Arrays.sort(found);
			assertArrayEquals(new String[] { "org/example/data/table.txt", "top.txt" }, found);
		}
	}
}
