/*
 * Tests the IOUtilities file helpers inside a JUnit temporary folder. They append one file to
 * another with a line delimiter and delete the source, and append a data source with no delimiter
 * while keeping it. A source is kept when the write fails, files are read as UTF-8 lines, and a
 * Reader is copied to a Writer.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.activation.FileDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IOUtilitiesTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so the tests share no
	 * files.
	 */
	@TempDir
	Path folder;

	/**
	 * Writes the content as UTF-8 bytes and returns the created file.
	 */
	private File write(String name, String content) throws Exception {
		return Files.write(folder.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void appendsFilesAndDataSources() throws Exception {
		File dest = write("dest.txt", "first");
		File source = write("source.txt", "second");
		IOUtilities.appendFiles(dest, source);
		// The delimiter goes between the old and appended content, and the source is deleted once
		// appended.
		assertEquals("first" + IOUtilities.LINE_DELIMITER + "second", read(dest));
		assertFalse(source.exists());

		// an empty source adds no new line
		IOUtilities.appendFiles(dest, write("empty.txt", ""));
		// An empty source adds neither content nor a delimiter.
		assertEquals("first" + IOUtilities.LINE_DELIMITER + "second", read(dest));

		File data = write("data.txt", "-third");
		IOUtilities.writeDataSourceToFile(dest, new FileDataSource(data));
		// A data source is appended directly with no delimiter, and its backing file is not
		// deleted.
		assertEquals("first" + IOUtilities.LINE_DELIMITER + "second-third", read(dest));
		assertTrue(data.exists());

		// a source that could not be copied is kept
		FileOutputStream closed = new FileOutputStream(folder.resolve("closed.txt").toFile());
		// Writing to an already closed stream makes writeFile fail, which checks that the source
		// survives a failed copy.
		closed.close();
		File kept = write("kept.txt", "fourth");
		assertThrows(IOException.class, () -> IOUtilities.writeFile(closed, kept));
		assertTrue(kept.exists());
	}

	@Test
	public void readsUtf8Lines() throws Exception {
		assertEquals(Arrays.asList("caf\u00E9", "\u65E5\u672C"), IOUtilities.readLines(write("lines.txt", "caf\u00E9\n\u65E5\u672C\n")));
		// A null file gives an empty list instead of an exception.
		assertTrue(IOUtilities.readLines(null).isEmpty());
	}

	@Test
	public void copiesReaderToWriter() throws Exception {
		StringBuilder text = new StringBuilder();
		// Builds 3890 characters (10 × 2 + 90 × 3 + 900 × 4), so the copy is compared over several
		// thousand characters.
		for (int i = 0; i < 1000; i++) {
			text.append(i).append(' ');
		}
		StringWriter writer = new StringWriter();
		IOUtilities.writeFile(new StringReader(text.toString()), writer);
		assertEquals(text.toString(), writer.toString());

		// Passing null must not throw.
		IOUtilities.safeClose(null);
	}
}
