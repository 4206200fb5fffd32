/*
 * Stores and loads coarse-grained molecule profiles as text files under the workspace. Each
 * profile lives in a folder named after the upper-cased PDB code, with an extra "Model_n"
 * subfolder when the molecule's model set is above zero. saveProfile writes every sorted atom
 * position between POSITIONS markers, then one PARTICLE block per particle: ID, name, element,
 * member atom indices into that position list, and RGB color. readProfile parses that layout back
 * into a MoleculeProfile and rejects it when the position count differs from the molecule's sorted
 * atom count. The name "Default Profile" is never a file; it is rebuilt from the PDB model and
 * centered.
 */
package org.lorneren.cm2.coarsegrainsupport;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.lorneren.cm2.constants.CM2_CONSTANTS;
import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.MyBounds;
import org.lorneren.cm2.dataobjects.Particle;
import org.lorneren.cm2.engine.DataPool;
import org.lorneren.cm2.io.PdbReader_3D;
import org.lorneren.cm2.misc.Cm2_Toolkit;
import org.jogamp.vecmath.Point3f;

/**
 * Reading and writing molecule profiles
 */
public class Molecule_Profile_IO {

    /**
     * Get all molecule profiles from the workspace directory for the selected model
     * @param mol Molecule_3D: molecule
     * @param pdbCode String: selected pdb code
     * @return File[]: list of profiles
     */
    public static File[] getAllProfiles(Molecule_3D mol, String pdbCode) {
        String modelext = "";
        // Model set 0 keeps profiles directly in the PDB-code folder, while model set 2 adds a
        // "Model_2" subfolder. Upper-casing makes "1abc" and "1ABC" share one folder.
        if (mol.getModelSet() > 0) modelext = File.separator + "Model_" + mol.getModelSet();
        File dir = new File(DataPool.workspace.getAbsolutePath() + File.separator + CM2_CONSTANTS.IO.MOLECULE_PROFILES_DIR.getPath() + File.separator + pdbCode.toUpperCase() + modelext);
        // listFiles returns null when the folder does not exist or is not a directory. Otherwise
        // it returns every entry, with no filter on extension.
        return dir.listFiles();
    }

    /**
     * Get all profile names
     * @param mol Molecule_3D: molecule
     * @param pdbCode String: pdb code
     * @return String[]: profile names (null if the profile directory cannot be listed)
     */
    public static String[] getAllProfileNames(Molecule_3D mol, String pdbCode) {
        File[] dir = getAllProfiles(mol, pdbCode);
        // The null from a missing folder is passed on instead of an empty array, so callers must
        // check for it.
        if (dir == null) return null;
        String[] ret = new String[dir.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Cm2_Toolkit.getSimpleName(dir[i]);
        }
        return ret;
    }

    /**
     * Check if a profile exists
     * @param mol Molecule_3D: molecule
     * @param name String: name
     * @param pdbCode String: pdb code
     * @return boolean: true if exists
     */
    public static boolean existsProfile(Molecule_3D mol, String name, String pdbCode) {
        String modelext = "";
        if (mol.getModelSet() > 0) modelext = File.separator + "Model_" + mol.getModelSet();
        File dir = new File(DataPool.workspace.getAbsolutePath() + File.separator + CM2_CONSTANTS.IO.MOLECULE_PROFILES_DIR.getPath() + File.separator + pdbCode.toUpperCase() + modelext);
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (int i = 0; i < files.length; i++) {
            // The match is exact and case-sensitive against the full file name, including any
            // extension.
            if (files[i].getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Save a molecule profile
     * @param mol Molecule_3D: molecule
     * @param name String: file name
     * @throws IOException on file i/o error
     */
    public static void saveProfile(Molecule_3D mol, String name) throws IOException {
        String modelext = "";
        if (mol.getModelSet() > 0) modelext = File.separator + "Model_" + mol.getModelSet();
        // The folder comes from the molecule's own PDB code, not from a separate argument as in
        // the read and list methods.
        File dir = new File(DataPool.workspace.getAbsolutePath() + File.separator + CM2_CONSTANTS.IO.MOLECULE_PROFILES_DIR.getPath() + File.separator + mol.getPDBcode().toUpperCase() + modelext);
        // mkdirs creates the PDB and model folders together; its result is not checked, so a
        // failure surfaces when the FileWriter opens.
        if (!dir.exists()) dir.mkdirs();
        // An existing profile with the same name is overwritten.
        File file = new File(dir.getAbsolutePath() + File.separator + name + ".cm2mp");
        // Collects the sorted atoms in the order their positions are written, so a particle member
        // can be stored as its line number in the POSITIONS block; a member at allAtomsSorted[7]
        // is written as "7".
        Vector<Atom_3D> atoms = new Vector<>();
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        try {
        bw.write("POSITIONS");
        bw.newLine();
        for (int i = 0; i < mol.allAtomsSorted.length; i++) {
            Atom_3D atom = mol.allAtomsSorted[i];
            atoms.addElement(atom);
            bw.write(atom.position.x + " " + atom.position.y + " " + atom.position.z);
            bw.newLine();
        }
        bw.write("/POSITIONS");
        bw.newLine();
        // Particles are taken from mol.atoms, not from the sorted list; entries that are not
        // Particle instances write nothing.
        for (int i = 0; i < mol.atoms.length; i++) {
            if (mol.atoms[i] instanceof Particle) {
                Particle p = (Particle) mol.atoms[i];
                bw.write("PARTICLE");
                bw.newLine();
                bw.write(p.particleIdentifier);
                bw.newLine();
                bw.write(p.name);
                bw.newLine();
                bw.write(p.element);
                bw.newLine();
                for (int j = 0; j < p.includedAtoms.size(); j++) {
                    // indexOf compares with equals and gives -1 for an atom absent from the sorted
                    // list. Each index is followed by a space, so "3 4 5 " is written.
                    bw.write(atoms.indexOf(p.includedAtoms.get(j)) + " ");
                }
                bw.newLine();
                // Only red, green and blue are stored; the color's alpha is not written.
                bw.write(p.color.getRed() + " " + p.color.getGreen() + " " + p.color.getBlue());
                bw.newLine();
                bw.write("/PARTICLE");
                bw.newLine();
            }
        }
        } finally {
            // Closing in finally also runs after a write error, which leaves a partial file on
            // disk.
            bw.close();
        }
    }

    /**
     * Read a molecule profile
     * @param mol Molecule_3D: associated molecule
     * @param name String: filename
     * @param code String: pdb code
     * @return MoleculeProfile: created profile
     * @throws Exception if profile is not compatible or cannot be read
     */
    public static MoleculeProfile readProfile(Molecule_3D mol, String name, String code) throws Exception {
        // The default profile is served before any file access, so code is not used for it.
        if (name.equals("Default Profile")) return readDefaultProfile(mol);
        String modelext = "";
        if (mol.getModelSet() > 0) modelext = File.separator + "Model_" + mol.getModelSet();
        File dir = new File(DataPool.workspace.getAbsolutePath() + File.separator + CM2_CONSTANTS.IO.MOLECULE_PROFILES_DIR.getPath() + File.separator + code.toUpperCase() + modelext);
        File file = new File(dir.getAbsolutePath() + File.separator + name + ".cm2mp");
        Vector<Point3f> positions = new Vector<>();
        Vector<String> particleIDs = new Vector<>();
        Vector<String> particleAtomNames = new Vector<>();
        Vector<Color> colors = new Vector<>();
        Vector<String> particleElementNames = new Vector<>();
        Vector<Integer[]> particleMemberIndices = new Vector<>();
        BufferedReader br = new BufferedReader(new FileReader(file));
        try {
        // Scans line by line until end of file; lines outside POSITIONS and PARTICLE blocks are
        // ignored.
        while (true) {
            String s = br.readLine();
            if (s == null) break;
            if (s.trim().equals("POSITIONS")) {
                while (true) {
                    s = br.readLine();
                    // A file that ends before "/POSITIONS" makes readLine return null, and trim
                    // then throws out of the method.
                    if (s.trim().equals("/POSITIONS")) break;
                    String[] numbers = s.split(" ");
                    // A malformed position line is skipped. That lowers the position count, so the
                    // atom-count check below rejects the profile.
                    try {
                        positions.addElement(new Point3f(Float.parseFloat(numbers[0].trim()), Float.parseFloat(numbers[1].trim()), Float.parseFloat(numbers[2].trim())));
                    }
                    catch (Exception ex) {}
                }
            }
            if (s.trim().equals("PARTICLE")) {
                try {
                    String id = br.readLine().trim();
                    String aname = br.readLine().trim();
                    String aelement = br.readLine().trim();
                    // Split drops trailing empty strings, so the saved "3 4 5 " yields
                    // ["3","4","5"].
                    String[] indicesAsString = br.readLine().split(" ");
                    Integer[] indices = new Integer[indicesAsString.length];
                    for (int i = 0; i < indicesAsString.length; i++) {
                        indices[i] = Integer.parseInt(indicesAsString[i]);
                    }
                    Color color;
                    // A missing or unparsable color line falls back to gray, but the particle is
                    // still kept.
                    try {
                        String[] cs = (br.readLine().trim().split(" "));
                        color = new Color(Integer.parseInt(cs[0]), Integer.parseInt(cs[1]), Integer.parseInt(cs[2]));
                    }
                    catch (Exception ex) {
                        color = Color.gray;
                    }
                    particleIDs.addElement(id);
                    colors.addElement(color);
                    particleAtomNames.addElement(aname);
                    particleElementNames.addElement(aelement);
                    particleMemberIndices.addElement(indices);
                }
                catch (Exception ex) {}
            }
        }
        } finally {
            br.close();
        }
        // Only the position count is checked; particle indices are not validated against it.
        if (mol.allAtomsSorted.length != positions.size()) throw new Exception("Molecule and Profile have different Atom Counts");
        MoleculeProfile mp = new MoleculeProfile();
        mp.mol = mol;
        mp.name = name;
        mp.pdbCode = mol.getPDBcode();
        // The five particle arrays are parallel, so entry k of each describes the same particle.
        mp.positions = positions.toArray(new Point3f[0]);
        mp.particleIDs = particleIDs.toArray(new String[0]);
        mp.colors = colors.toArray(new Color[0]);
        mp.particleAtomNames = particleAtomNames.toArray(new String[0]);
        mp.particleElementNames = particleElementNames.toArray(new String[0]);
        mp.particleMemberIndices = particleMemberIndices.toArray(new Integer[0][]);
        return mp;
    }

    /**
     * Read the default profile: the atom positions of the molecule's pdb model, centered
     * @param mol Molecule_3D: associated molecule
     * @return MoleculeProfile: the default profile
     * @throws Exception on pdb read error
     */
    public static MoleculeProfile readDefaultProfile(Molecule_3D mol) throws Exception {
        PdbReader_3D reader = new PdbReader_3D();
        String[] pdbFile = DataPool.getRawPdbData(mol.getPDBFile().getAbsolutePath());
        // Each line of the first row returned by readModel is parsed as an Atom_3D; lines that
        // fail to parse are skipped without error.
        String[][] contents = reader.readModel(pdbFile, mol.getModelSet());
        Vector<Point3f> allPositions = new Vector<>();
        for (int i = 0; i < contents[0].length; i++) {
            try {
                Atom_3D atom = new Atom_3D(contents[0][i]);
                allPositions.addElement(atom.position);
            }
            catch (Exception ex) {}
        }
        MoleculeProfile mp = new MoleculeProfile();
        mp.mol = mol;
        mp.name = "Default Profile";
        mp.pdbCode = mol.getPDBcode();
        mp.positions = allPositions.toArray(new Point3f[0]);
        // Subtracting the bounds center from every point, in place, moves that center to the
        // origin. Particle fields are not set for this profile.
        MyBounds mb = new MyBounds(mp.positions);
        for (int i = 0; i < mp.positions.length; i++) {
            mp.positions[i].sub(mb.center);
        }
        return mp;
    }
}
