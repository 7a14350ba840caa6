/*
 * Joins the XML fragment files named in a nested tree of manifest files into one document inside
 * an entityStoreData root element, then imports that document into an EntityStore. load starts the
 * walk with expand. expand parses one manifest and hands its root to parse, and parse recurses
 * over the elements. For each typeSet with an include it calls expand again, and for each typedoc
 * it appends that file's lines to the shared StringBuffer. If the import fails, dumpSAXException
 * logs the combined text around the parse error before the exception is rethrown.
 */
package com.fenlefen.es.loader;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.impl.BuilderFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Build an entire entity store in one xml file from a tree of type sets 
 */
public class Loader {
  static final Logger logger = LoggerFactory.getLogger(Loader.class);
  /**
   * XSD for manifests: a typeSet root holding any mix of typeSet elements with an include
   * attribute and typedoc elements with a file attribute.
   */
  private String schema = "<?xml version='1.0'?><!-- Generated using Flame-Ware Solutions XML-2-XSD v2.0 at http://www.flame-ware.com/Products/XML-2-XSD/ --><xs:schema id='typeSet' xmlns='' xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:msdata='urn:schemas-microsoft-com:xml-msdata'>  <xs:element name='typeSet' msdata:IsDataSet='true' msdata:UseCurrentLocale='true'>    <xs:complexType>      <xs:choice minOccurs='0' maxOccurs='unbounded'>        <xs:element name='typeSet'>          <xs:complexType>            <xs:attribute name='include' type='xs:string' />          </xs:complexType>        </xs:element>        <xs:element name='typedoc'>          <xs:complexType>            <xs:attribute name='file' type='xs:string' />          </xs:complexType>        </xs:element>      </xs:choice>    </xs:complexType>  </xs:element></xs:schema>";
  /**
   * Built from the schema on the first expand and reused for every nested manifest this Loader
   * parses.
   */
  private DocumentBuilder builder;
 

  // Supported XSD document elements
  private static final String TYPESET = "typeSet";
  private static final String TYPEDOC = "typedoc";
  private static final String FILE = "file";
  private static final String INCLUDE = "include";
 

  /**
   * Populate an ES, given a file pointing at a typeSet manifest
   * @param es            the ES to import into
   * @param rootSet      the file to read the type set from
   */
  public void load(EntityStore es, File rootSet) throws EntityStoreException {
    // Fragments are appended in manifest document order, so they become children of this root in
    // that order.
    StringBuffer allData = new StringBuffer("<entityStoreData xmlns='http://www.fenlefen.com/2005/06/24/entityStore'>\n");
    expand(allData, rootSet);
    allData.append("</entityStoreData>");   
    String s = allData.toString();
   
    try {
      es.importData(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    } catch (EntityStoreException ese) {
      // The combined string is read again so that line numbers in the dump match the imported
      // document, not the individual typedoc files.
      dumpSAXException(ese, new StringReader(s));
      throw ese;
    }
  }


  /**
   * Pretty print the SAX exception embedded in the EntityStoreException
   */
  public static void dumpSAXException(EntityStoreException ese, Reader r) {
    SAXParseException spe = null;
    // Walks the cause chain and stops at the first SAXParseException; if there is none, nothing is
    // logged.
    for (Throwable t = ese.getCause(); t != null; t = t.getCause()) {
      if (t instanceof SAXParseException) {
        spe = (SAXParseException) t;
        break;
      }
    }
   
    if (spe != null) {
      int winsize = 60;
      int start = spe.getLineNumber() - 48;
      int col = spe.getColumnNumber();
     
      if (start < 0) start = 0;
      LineNumberReader lnr = new LineNumberReader(r);
      String out = "Document:\n";
      int i = 1;
      String o;
      // The loop ends on the line limit or at end of input.
      while (i <= start + winsize) {
        try {
          o = lnr.readLine();
          if (o == null) break;
         
          if (i >= start) out += i + "\t" + o + "\n";
          // After the error line, a marker line holds col spaces, then ^^^ and the parser message.
          if (i == spe.getLineNumber()) {
            for (int j = 0 ; j < col ; j++) {
              out += " ";
            }
            out += "^^^ " + spe.getMessage() + "\n";
          }
         
        } catch (IOException e) {
          // A read error is printed and the loop moves on to the next line number.
          e.printStackTrace();
        }
       
        i++;
      }
      logger.error(out);
    } else return;
   
   
  }
 
 
  /**
   * Every exception, including an EntityStoreException from a deeper include or a missing file, is
   * wrapped again here, so nested failures carry one message prefix per manifest level.
   */
  private void expand(StringBuffer b, File f) throws EntityStoreException {
    try {
     try (InputStream is = getStreamForFile(f)) {
      if (builder == null) builder = BuilderFactory.getBuilder(new ByteArrayInputStream(schema.getBytes()));
      Document manifest = builder.parse(is);

      // OK, process the manifest
      parse(f, manifest.getDocumentElement(), b); 
     }
    }
    catch (Exception e) {
      throw new EntityStoreException("Problem parsing typeSet manifest: " + e.getMessage(), e);
    }

  }

  /**
   * Only element nodes are handled, so text and comments are skipped. Every element, typeSet and
   * typedoc included, has its children walked after its own handling.
   */
  private void parse(File currFile, Node node, StringBuffer b)
  throws EntityStoreException {
    Node n;
   
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      NodeList children = node.getChildNodes();

      String nName = node.getNodeName();
      Node nAtt = null;
      NamedNodeMap atts = node.getAttributes();
      if (TYPESET.equals(nName)) {
        nAtt = atts.getNamedItem(INCLUDE);
        if (nAtt != null) {
          // Includes resolve against the directory of the manifest that names them. With no parent
          // directory, File treats a null parent as absent, so the path resolves from the working
          // directory.
          File f = new File(currFile.getParent(), nAtt.getNodeValue());
          expand(b, f);
        }
       
      } else if (TYPEDOC.equals(nName)) {
        // With no file attribute, getNamedItem returns null and the resulting NullPointerException
        // is wrapped by the enclosing expand.
        String docfile = atts.getNamedItem(FILE).getNodeValue();
        logger.debug("parse " + docfile);
        File f = new File(currFile.getParent(), docfile);
        BufferedReader br = null;
        try {
          br = new BufferedReader(new FileReader(f));
          String line = null;
          // Lines are copied unchanged, each ending in a single \n whatever the source line ending
          // was.
          while ((line = br.readLine()) != null) {
            b.append(line);
            b.append("\n");
          }
        } catch (Exception e) {
          throw new EntityStoreException("Problem with file " + f.getPath());
        } finally {
          if (br != null) {
            try {
              br.close();
            } catch (IOException ioe) {
              logger.error("Problem closing file", ioe);
            }
          }
        }

      
      }
     
      if (children != null) {
        int length = children.getLength();
        for (int i = 0 ; i < length ; i++) {
          n = children.item(i);
          parse(currFile, n, b);
        }
      }
    }

  }
 
 
 
  /**
   * A missing file becomes an EntityStoreException naming the path.
   */
  private InputStream getStreamForFile(File f) throws EntityStoreException {
    try {
      return new FileInputStream(f);
    } catch (FileNotFoundException fnf) {
      throw new EntityStoreException("Unknown file: " + f.getPath());
    }
  }

}
