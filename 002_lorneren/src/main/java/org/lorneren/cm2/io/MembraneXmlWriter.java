/*
 * Turns a MembraneModel into a JDOM document and writes it to a file as pretty-printed XML. The
 * constructor only records an optional workspace path; writeMembrane does all the work in a fixed
 * order: a header comment from getComment, general and optional model properties, micro-domains,
 * layers, five molecule groups, then raw PDB text from the shared static DataPool.rawPdbData.
 * Element names come from MembraneXmlReader.TAGNAMES_MEMBRANE, so the index chosen for each
 * element ties this output to that table. IOException from opening or writing the file goes back
 * to the caller.
 */
package org.lorneren.cm2.io;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.lorneren.cm2.dataobjects.Atom_3D;
import org.lorneren.cm2.dataobjects.Layer;
import org.lorneren.cm2.dataobjects.Lipid_3D;
import org.lorneren.cm2.dataobjects.MembraneModel;
import org.lorneren.cm2.dataobjects.MicroDomain_3D;
import org.lorneren.cm2.dataobjects.Molecule_3D;
import org.lorneren.cm2.dataobjects.Protein_3D;
import org.lorneren.cm2.engine.DataPool;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;

/**
 * The main task of a MembraneXmlWriter object is to write XML-files describing
 * membrane models set up using the 'Membrane Builder'
 */
public class MembraneXmlWriter
{
    /** The format the resulting file has */
    private final Format format = Format.getPrettyFormat();

    /** Absolute path of the workspace location, if one was given */
    String workspace  = null;

    /** Public Constructor */
    public MembraneXmlWriter(File workspaceLocation)
    {
        // The field stays null when no location is given; otherwise it holds the absolute form of
        // the path.
        if (workspaceLocation != null) workspace = workspaceLocation
                .getAbsolutePath();
    }

    /** Creates an xml-file to save membrane content */
    public void writeMembrane(File file, MembraneModel model)
        throws IOException
    {
        // create the result file as Document
        Document doc = new Document();
        
        // the root element
        Element rootElement = new Element("CM2_MEMBRANE_DESCRIPTION");
        // The root must be set before the comment is inserted at index 0, so that the comment
        // comes first in the document's content, ahead of the root.
        doc.setRootElement(rootElement);

        // the comment is placed before the root element
        Comment comment = new Comment(getComment(model.getHeader()));
        // Concatenation turns a null header into the text "null" inside this comment, although the
        // Header element below is left out in that case.
        doc.getContent().add(0, comment);

        // additional general information
        Element ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
        // Index 7 of the tag table is reused for the general-information element here and for
        // every per-instance property element further down.
        ele.setAttribute("PROTEINS", (model.getProteinCount()+""));
        ele.setAttribute("LIPIDS", model.getTotalMoleculeCount(1)+"");
        rootElement.addContent(ele);
        
        // more additional information
        if (model.getLastGeneratedMembraneFile() != null)
        {
            // Each optional property gets its own element of tag 5 with one attribute, and the
            // element is left out entirely when the getter returns null.
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("LastGeneratedMembraneFile", model.getLastGeneratedMembraneFile().getPath());
            rootElement.addContent(ele);
        }
        
        if (model.getHeader() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Header", model.getHeader());
            rootElement.addContent(ele);
        }

        if (model.getCode() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("PdbCode", model.getCode());
            rootElement.addContent(ele);
        }

        if (model.getTitle() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Title", model.getTitle());
            rootElement.addContent(ele);
        }

        if (model.getSOURCE() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Species", model.getSOURCE());
            rootElement.addContent(ele);
        }

        if (model.getAuthor() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Author", model.getAuthor());
            rootElement.addContent(ele);
        }

        if (model.getDate() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Date", model.getDate());
            rootElement.addContent(ele);
        }

        if (model.getRemark() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Comment", model.getRemark());
            rootElement.addContent(ele);
        }

        if (model.getKEYWDS() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Keywds", model.getKEYWDS());
            rootElement.addContent(ele);
        }

        if (model.getEXPDTA() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Expdta", model.getEXPDTA());
            rootElement.addContent(ele);
        }

        if (model.getJRNL() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("Jrnl", model.getJRNL());
            rootElement.addContent(ele);
        }

        if (model.getAlgorithmName() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("AlgorithmName", model.getAlgorithmName());
            rootElement.addContent(ele);
        }

        if (model.getAlgorithmDescription() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("AlgorithmDescription", model.getAlgorithmDescription());
            rootElement.addContent(ele);
        }

        if (model.getAlgorithmStringRepresentation() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            ele.setAttribute("AlgorithmStringRepresentation", model.getAlgorithmStringRepresentation());
            rootElement.addContent(ele);
        }

        if (model.getSize() != null)
        {
            ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
            // Width and height go on one shared element, so both are present exactly when
            // getSize() is non-null.
            ele.setAttribute("Width", model.getSize().width+"");
            ele.setAttribute("Height", model.getSize().height+"");
            rootElement.addContent(ele);
        }

        // DecimalPlaces and ComputeAbsoluteValues have no null check and are written for every
        // model.
        ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
        ele.setAttribute("DecimalPlaces", model.getDecimalPlaces()+"");
        rootElement.addContent(ele);

        ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[5]);
        ele.setAttribute("ComputeAbsoluteValues", model.getComputeAbsoluteValues()+"");
        rootElement.addContent(ele);

        // domains
        Element domains = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[9]);
        // The container is attached to the root before it is filled. JDOM content is held by
        // reference, so the children added in the loop still end up in the output.
        rootElement.addContent(domains);
        for (int i=0;i<model.countMicroDomains();i++)
        {
            // The geometry code decides which cast is applied to geoObject, so that object must be
            // a Rectangle for 0, an Ellipse2D.Double for 1 and a Polygon for any other value.
            MicroDomain_3D micro = model.getMicroDomain(i);

            ele = new Element("Domain");
            ele.setAttribute("Id", micro.id+"");
            ele.setAttribute("LayerId", micro.layerId+"");
            
            // geometry 0 = rectangle, 1 = ellipse, anything else = polygon
            if (micro.geometry == 0)
            {
                ele.setAttribute("Geom", "Rectangular");
                ele.setAttribute("x", ((Rectangle) micro.geoObject).x + "");
                ele.setAttribute("y", ((Rectangle) micro.geoObject).y + "");
                ele.setAttribute("width", ((Rectangle) micro.geoObject).width + "");
                ele.setAttribute("height", ((Rectangle) micro.geoObject).height + "");
            }
            else if (micro.geometry == 1)
            {
                ele.setAttribute("Geom", "Ellipse");
                // Casting to int truncates toward zero, so an ellipse at x = 12.7 is written as
                // "12" and one at -3.9 as "-3". The fractional part is lost.
                ele.setAttribute("x", ((int) ((Ellipse2D.Double) micro.geoObject).x)+"");
                ele.setAttribute("y", ((int) ((Ellipse2D.Double) micro.geoObject).y)+"");
                ele.setAttribute("width", ((int) ((Ellipse2D.Double) micro.geoObject).width)+"");
                ele.setAttribute("height", ((int) ((Ellipse2D.Double) micro.geoObject).height)+"");
            }
            else
            {
                ele.setAttribute("Geom", "Polygon");
                Polygon poly = (Polygon) micro.geoObject;
                String coords = "";
                // The loop runs to npoints and not to the array length, because a Polygon's
                // coordinate arrays can be longer than its point count.
                for (int a=0;a<poly.npoints;a++)
                {
                    // Each point becomes an "x y " pair with a trailing space. A triangle (0,0),
                    // (10,0), (5,8) gives "0 0 10 0 5 8 ", and a polygon with no points gives an
                    // empty attribute.
                    coords += poly.xpoints[a] + " " + poly.ypoints[a] + " ";
                }
                ele.setAttribute("Coords", coords);
            }

            domains.addContent(ele);
        }

        // layers
        Element layers = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[10]);
        rootElement.addContent(layers);
        for (int i=0;i<model.getLayerCount();i++)
        {
            Layer layer = model.getLayer(i);

            ele = new Element("Layer");
            // Only the id and the Y height of each layer are stored. Molecules refer to a layer
            // through their LayerID attribute.
            ele.setAttribute("Id", layer.getLayerId()+"");
            ele.setAttribute("Y_Val", layer.getYHeight()+"");
            layers.addContent(ele);
        }

        // write lipid/protein-domains
        //
        // proteins
        // lipids extra
        // lipids intra
        // exl extra
        // exl intra
        for(int group=0; group<5; group++)
        {
            // The group number also serves as the tag index, so tags 0 to 4 must match the order
            // proteins, extra lipids, intra lipids, extra example lipids, intra example lipids,
            // which is also the legend that getComment writes.
            Element proteinOrLipidContainer = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[group]);
            rootElement.addContent(proteinOrLipidContainer);
            
            int count = 0;
            // The count and the getter in the inner loop must come from the same group. Otherwise
            // indices would run past the list or read the wrong collection.
            if (group == 0) count = model.getProteinCount();
            else if (group == 1) count = model.getLipidCountExtra();
            else if (group == 2) count = model.getLipidCountIntra();
            else if (group == 3) count = model.getExampleLipidsCountExtra();
            else count = model.getExampleLipidsCountIntra();

            for (int i=0; i < count; i++)
            {
                Molecule_3D molecule;
                if (group == 0) molecule = model.getProteinAt(i);
                else if (group == 1) molecule = model.getLipidAtExtra(i);
                else if (group == 2) molecule = model.getLipidAtIntra(i);
                else if (group == 3) molecule = model.getExampleLipidAtExtra(i);
                else molecule = model.getExampleLipidAtIntra(i);

                // we add a complete 'Instance'-element
                Element instance = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[6]);
                // Every molecule gets its own instance element, and all of its properties are
                // written as separate tag-7 children, each with one attribute.
                proteinOrLipidContainer.addContent(instance);

                // The cast relies on group 0 holding Protein_3D objects. Lipid groups never get an
                // Id element.
                if (group == 0 && ((Protein_3D) molecule).getID() != null)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Id", ((Protein_3D) molecule).getID());
                    instance.addContent(ele);
                }

                if (molecule.getPDBFile() != null)
                {
                    // The PDB path is stored in absolute form, whatever form the molecule's File
                    // was created with.
                    String path = molecule.getPDBFile().getAbsolutePath();

                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("PdbFile", path);
                    instance.addContent(ele);
                }

                if (molecule.getCurrentProfileName() != null)
                {
                    String prof = molecule.getCurrentProfileName();
    
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Profile", prof);
                    instance.addContent(ele);
                }

                // All coordinates below are read from this new Point3f built from the molecule's
                // position.
                Point3f newPos = new Point3f(molecule.getPosition());

                // the Y-value is virtually a translation of the molecule
                ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                // Only the Y coordinate goes into Translation. X and Z are stored in their own
                // Pos_X and Pos_Z element.
                ele.setAttribute("Translation", newPos.y+"");
                instance.addContent(ele);

                if (molecule.getPosition() != null)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Pos_X", newPos.x+"");
                    ele.setAttribute("Pos_Z", newPos.z+"");
                    instance.addContent(ele);
                }

                ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                Matrix3f matrix = molecule.getRotationMatrix();
                // The nine entries are written row by row, separated by spaces. An identity
                // rotation gives "1.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0 1.0".
                String mstring = "" + matrix.m00 + " " + matrix.m01 + " " + matrix.m02 + " " + matrix.m10 + " " + matrix.m11 + " " + matrix.m12 + " " + matrix.m20 + " " + matrix.m21 + " " + matrix.m22;
                ele.setAttribute("Matrix3f", mstring);
                instance.addContent(ele);

                if (molecule.getColor() != null)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    // getRGB packs alpha, red, green and blue into one signed int, so opaque pure
                    // red is written as "-65536".
                    ele.setAttribute("Color", molecule.getColor().getRGB()+"");
                    instance.addContent(ele);
                }

                ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                ele.setAttribute("UseAtomColors", molecule.isUsingAtomColors()+"");
                instance.addContent(ele);

                // A model set of -1 leaves out the Model element completely. Any other value,
                // including 0, is written.
                if (molecule.getModelSet() != -1)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Model", molecule.getModelSet()+"");
                    instance.addContent(ele);
                }

                ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                ele.setAttribute("DomainID", molecule.getDomainID()+"");
                instance.addContent(ele);

                ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                ele.setAttribute("LayerID", molecule.getLayerID()+"");
                instance.addContent(ele);

                // PERCENT
                if (group > 0)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Quantity", ((Lipid_3D) molecule).getPercent()+"");
                    instance.addContent(ele);
                }

                // write atomic transformations
                Atom_3D[] orig = (molecule.allAtomsSorted);
                // Every atom in allAtomsSorted is written, whether or not it has moved, as its
                // index in that array followed by its current x, y and z. Atom 3 at (1.5, -2.0,
                // 0.25) gives "3 1.5 -2.0 0.25", so the order of the array must be the same when
                // the file is read back.
                for (int atomIndex=0; atomIndex < orig.length; atomIndex++)
                {
                    ele = new Element(MembraneXmlReader.TAGNAMES_MEMBRANE[7]);
                    ele.setAttribute("Altered_Atom", atomIndex + " " + orig[atomIndex].position.x + " " + orig[atomIndex].position.y + " " + orig[atomIndex].position.z);
                    instance.addContent(ele);
                }
            }
        }

        // contained rawdata, we reintroduce that in the xml-file
        Enumeration<String> keys = DataPool.rawPdbData.keys();
        while(keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            String[] data = (String[]) DataPool.rawPdbData.get(key);

            Element rawdata = new Element("RAWDATA");
            // The key and each data line are added as separate text pieces, each followed by
            // "(SPRT)", and they appear as one string in the file. Key "A" with lines "L1" and
            // "L2" becomes "A(SPRT)L1(SPRT)L2(SPRT)".
            rawdata.addContent(key);
            rawdata.addContent("(SPRT)");
            for (int i=0;i<data.length;i++)
            {
                // save with separator
                rawdata.addContent(data[i]);
                rawdata.addContent("(SPRT)");
            }
            rootElement.addContent(rawdata);
        }

        // output into file
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(format);
        // Opening the stream creates the file, or truncates an existing one, before any XML is
        // written.
        FileOutputStream output = new FileOutputStream(file); // one single file is created
        try
        {
            outputter.output(doc, output);
        }
        finally
        {
            // Closing in finally releases the file even when output throws, and the exception
            // still reaches the caller.
            output.close();
        }
    }

    /**
     * Internal method to create and return an individual comment for the xml-file
     */
    private String getComment(String name)
    {
        // The legend names tags 0 to 4 through the same table the writer uses, so it stays in line
        // with the group containers if the tag names change.
        String comment = "This Document describes the Membrane named\n\n" + "\"" + name + "\"\n\n" + "Beware: uncareful editing of this file may result in loss of Data\n\n" + "Tag Contents:\n\n" + MembraneXmlReader.TAGNAMES_MEMBRANE[0] + " = All Protein Instances in the Membrane\n" + MembraneXmlReader.TAGNAMES_MEMBRANE[1] + " = All Lipid Instances on Extracellular side\n" + MembraneXmlReader.TAGNAMES_MEMBRANE[2] + " = All Lipid Instances on Inracellular side\n" + MembraneXmlReader.TAGNAMES_MEMBRANE[3] + " = Each Reference Lipid on Extracellular side\n" + MembraneXmlReader.TAGNAMES_MEMBRANE[4] + " = Each Reference Lipid on Intracellular side\n";
        return(comment);
    }
}
