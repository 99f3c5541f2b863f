package com.elnetec.java.utilities;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import javax.activation.DataSource;

/**
 * This class contains utility methods to help with I/O operations.
 */
public class IOUtilities {
	
	//Do not change this from UTF-8
	public static final String UTF_8 = "UTF-8"; //NON-NLS

	/**
	 * Uses "\r\n" only when the line.separator property is unset.
	 */
	public static final String LINE_DELIMITER = System.getProperty("line.separator", "\r\n");

	private static final int BUFFER_SIZE = 4096;

	/**
	 * Close failures are swallowed so that cleanup in finally blocks cannot replace the original
	 * exception; null is ignored.
	 */
	public static void safeClose(final Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (final IOException e) {
			// ok to ignore
		}
	}
	
	public static void appendFiles(File destFile, File sourceFile) throws IOException {
		FileOutputStream fileOutputStream = null;

		// The original writable flag is restored in finally, even when the copy fails.
		boolean wasWritable = destFile.canWrite();
		try {
			//temporarily change the dest file to be writable;
			destFile.setWritable(true);

			fileOutputStream = new FileOutputStream(destFile, true);

			writeFile(fileOutputStream, sourceFile);
		} finally {
			IOUtilities.safeClose(fileOutputStream);
			destFile.setWritable(wasWritable);
		}
	}
	
	public static void writeFile(FileOutputStream destFileOutputStream, File sourceFile) throws IOException{
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(sourceFile);

			byte[] buffer = new byte[BUFFER_SIZE];
			// The first read decides whether a newline is written, so an empty source adds
			// nothing.
			int read = fileInputStream.read(buffer);

			// if the source has content, start it on a new line
			if (read > 0) {
				writeNewLine(destFileOutputStream);
			}

			//copy the source to the destination one buffer at a time.
			while (read > 0) {
				destFileOutputStream.write(buffer, 0, read);
				read = fileInputStream.read(buffer);
			}
		} finally {
			IOUtilities.safeClose(fileInputStream);
		}
		// The source file is deleted only once it has been copied in full.
		sourceFile.delete();//the source file is consumed
	}
	
	public static void writeNewLine(FileOutputStream destFileOutputStream) throws UnsupportedEncodingException, IOException {
		destFileOutputStream.write(LINE_DELIMITER.getBytes(UTF_8));
	}
	
	/**
	 * Read a file into an ArrayList of strings
	 * @param file the source file; if null, an empty list is returned
	 * @return String data in the file
	 * @throws IOException
	 */
	public static ArrayList<String> readLines(File file) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		
		if (file != null) {
			BufferedReader reader = null;
			try {
				// Always reads the file as UTF-8, whatever the platform default encoding is.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
				
				String nextLine = reader.readLine();
				while (nextLine != null) {
					lines.add(nextLine);

					nextLine = reader.readLine();
				}
			} finally {
				IOUtilities.safeClose(reader);
			}
		}

		return lines;
	}
	
	/**
	 * Appends bytes to the given file.
	 * 
	 * @param destFile the destination file to write to, should have write access. 
	 * @param dataSource a data source with the data to write.
	 * @throws IOException if errors during read, write and/or close.
	 */
	public static void writeDataSourceToFile(File destFile, DataSource dataSource) throws IOException {
		FileOutputStream fileOutputStream = null;

		boolean wasWritable = destFile.canWrite();
		try {
			//temporarily change the dest file to be writable;
			destFile.setWritable(true);

			fileOutputStream = new FileOutputStream(destFile, true);

			writeFile(fileOutputStream, dataSource.getInputStream());
		} finally {
			IOUtilities.safeClose(fileOutputStream);
			destFile.setWritable(wasWritable);
		}
	}
	
	/**
	 * @param destFileOutputStream the destination stream to write to.
	 * @param sourceInputStream the source stream to read from.
	 * @throws IOException if errors during read, write and/or close.
	 */
	public static void writeFile(FileOutputStream destFileOutputStream, InputStream sourceInputStream) throws IOException{
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = sourceInputStream.read(buffer);

			//copy the source to the destination one buffer at a time.
			while (read > 0) {
				destFileOutputStream.write(buffer, 0, read);
				read = sourceInputStream.read(buffer);
			}
		} finally {
			// Closes the stream it was given but leaves the destination open.
			IOUtilities.safeClose(sourceInputStream);
		}
	}
	
	/**
	 * Copies all characters from the reader to the writer.
	 * 
	 * @param reader
	 * @param writer
	 * @throws IOException
	 */
	public static void writeFile(Reader reader, Writer writer) throws IOException {
		// Chars are written out only when a read returns 0 (buffer full) or -1 (end of input); the
		// writer is neither flushed nor closed.
		SafeCharBuffer charBuffer = SafeCharBuffer.allocate(2048);

		int numRead;
		while (true) {
			numRead = reader.read(charBuffer.getCharBuffer());

			// write out once the buffer is full or the end of input is reached
			if (numRead <= 0) {
				charBuffer.flip();
				writer.append(charBuffer.getCharBuffer());
				charBuffer.clear();

				if (numRead == -1) {
					break;
				}
			}
		}
	}
}
