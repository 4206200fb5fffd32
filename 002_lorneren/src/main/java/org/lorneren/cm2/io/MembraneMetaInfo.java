package org.lorneren.cm2.io;

/**
 * The preview values of a membrane file, filled by MembraneXmlReader.readPreview and shown by
 * MyFCAccessory. A value the file does not hold keeps its default (0 or null).
 */
public class MembraneMetaInfo {

	public int ProtCount = 0;
	public int LipCountExtra = 0;
	public int LipCountIntra = 0;
	public String header = null;
	public String code = null;
	public String author = null;
	public String date = null;
	public int size_x = 0;
	public int size_y = 0;
}
