/*
 * Stand-in for APL@Voro, the outside program that Analyze Membrane with APL@Voro runs (it is not rebuilt here).
 * It reads the files it is given and says what it received: on standard output and, with a display, in a window.
 * Point Settings > Connection > APL@Voro at it:  java /path/to/stubs/aplvoro/AplVoro.java
 */
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

public class AplVoro {
	public static void main(String[] args) throws Exception {
		StringBuilder said = new StringBuilder("APL@Voro stand-in received " + args.length + " file(s):\n");
		for (String arg : args) {
			List<String> lines = Files.readAllLines(Path.of(arg));
			long atoms = lines.stream().filter(l -> l.startsWith("ATOM") || l.startsWith("HETATM")).count();
			said.append(arg).append(": ").append(lines.size()).append(" lines, ").append(atoms).append(" atoms\n");
		}
		System.out.print(said);
		if (!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, said.toString(), "APL@Voro", JOptionPane.INFORMATION_MESSAGE);
	}
}
