/*
 * Drives the static ConfigParser through one sequence against files in a temporary folder. Two bad
 * files are refused, and values are set in memory. They are then written to a nested path and read
 * back after the in-memory values are cleared. Because the parser's state is static, each step
 * depends on the ones before it.
 */
package org.lorneren.cm2.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file: written sorted, read back once, a broken or empty one refused. */
class ConfigParserTest {

	@Test
	void settingsAreWrittenAndReadBackAndBrokenFilesAreRefused(@TempDir Path dir) throws Exception {
		File broken = dir.resolve("broken.xml").toFile();
		// This file has an entry under the wrong root, and the next has the expected root and no
		// entries. Both must throw.
		Files.writeString(broken.toPath(), "<OTHER_ROOT><workspace val=\"/x\"/></OTHER_ROOT>");
		ConfigParser.setConfigFile(broken);
		assertThrows(Exception.class, ConfigParser::readDataFromDisc);
		File empty = dir.resolve("empty.xml").toFile();
		Files.writeString(empty.toPath(), "<CM2_CONFIG/>");
		ConfigParser.setConfigFile(empty);
		assertThrows(Exception.class, ConfigParser::readDataFromDisc);
		assertFalse(ConfigParser.isCorrectlyInitialized());
		assertThrows(Exception.class, () -> ConfigParser.getValue("never_added"));

		ConfigParser.addValue("workspace", "/old");
		ConfigParser.deleteAllAt("workspace");
		ConfigParser.addValue("workspace", "/home/user/ws");
		ConfigParser.addValue("Links", "b");
		ConfigParser.addValue("Links", "a");
		// The parent folders do not exist yet, so writing has to create them.
		File file = dir.resolve("sub/dir/config.xml").toFile();
		ConfigParser.setConfigFile(file);
		ConfigParser.writeDataToDisc();
		String xml = Files.readString(file.toPath());
		// Links sorts ahead of workspace, while values of one key keep their insertion order, b
		// before a.
		assertTrue(xml.indexOf("<Links>") < xml.indexOf("<workspace"), xml);
		assertTrue(xml.contains("<workspace val=\"/home/user/ws\" />"), xml);

		ConfigParser.deleteAllAt("workspace");
		ConfigParser.deleteAllAt("Links");
		ConfigParser.readDataFromDisc();
		assertTrue(ConfigParser.isCorrectlyInitialized());
		assertArrayEquals(new String[] { "/home/user/ws" }, ConfigParser.getValue("workspace"));
		assertArrayEquals(new String[] { "b", "a" }, ConfigParser.getValue("Links"));
	}
}
