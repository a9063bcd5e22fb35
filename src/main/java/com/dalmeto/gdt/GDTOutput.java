/*
 * Serialises every record of a GDTFile in memory, then writes it to a file in the given charset,
 * remembering the 100 most recent destinations in a static deque that wasFileWritten checks.
 */
package com.dalmeto.gdt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDTOutput extends GDTBase {

	@Nonnull
	private final Logger log = LoggerFactory.getLogger(GDTOutput.class);
	@Nonnull
	private static final ConcurrentLinkedDeque<File> writtenFiles = new ConcurrentLinkedDeque<File>();

	public GDTOutput() {
		super();
	}

	/**
	 * Uses File.equals, so the same file under another path form is not found.
	 */
	public static boolean wasFileWritten(@Nonnull final File fileName) {
		return writtenFiles.contains(fileName);
	}

	public synchronized void writeGDTFile(@Nonnull final GDTFile file, @Nonnull final File destFile, @Nonnull final String encoding) throws IOException {
		final StringWriter sw = new StringWriter();
		for (final GDTDatensatz datensatz : file.getGDTDatensaetze()) {
			datensatz.writeDatensatz(sw);
		}

		log.info("Writing gdt-file to " + destFile.toString());
		// Newest at the front, oldest dropped once past 100; it is recorded before the file is
		// opened, so a failed write still leaves it listed.
		writtenFiles.push(destFile);
		if(writtenFiles.size() > 100) {
			writtenFiles.pollLast();
		}

		try (final FileOutputStream fos = new FileOutputStream(destFile)) {
			// Unencodable characters become the charset's replacement; an unknown encoding name
			// throws here, after the file was already opened and truncated.
			final OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName(encoding).newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE));
			osw.write(sw.toString());
			osw.flush();
			osw.close();
		}
	}
}
