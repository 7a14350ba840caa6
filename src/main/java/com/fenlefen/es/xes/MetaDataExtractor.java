/*
 * Pulls the export header out of a portable export in one SAX pass. The handler builds an
 * ESMetaInfo from the first child of the document element, then ends the parse by throwing a
 * SAXException once that child closes, so the rest of the export is never read. getMetaInfo uses
 * the handler's done flag to tell this planned stop apart from a real parse failure.
 */
package com.fenlefen.es.xes;

import com.fenlefen.common.xml.XmlSaxParserCache;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the metaInfo header that ExportEngine writes at the start of a portable export. Reading
 * stops at the end of the header.
 */
public class MetaDataExtractor {

    /**
     * What the header holds. FragmentStoreLoader fills entityPks and directives.
     */
    public static class ESMetaInfo {
        /**
         * The realized types: a whole entityStoreData document of types.
         */
        public byte[] types;
        public String productVersion;
        /**
         * Filled from each type element inside typeVersions, keyed by its name attribute; a
         * repeated name keeps the last version read.
         */
        public Map<String, Integer> typeVersions = new HashMap<String, Integer>();
        public List<PortableESPK> entityPks;
        public ExportEngine.Directives<ESPK, PortableESPK> directives;
    }

    public static MetaDataExtractor newInstance() {
        return new MetaDataExtractor();
    }

    /**
     * @return the header, or null when the document has none
     */
    public ESMetaInfo getMetaInfo(InputStream in) throws IOException {
        HeaderHandler h = new HeaderHandler();
        try {
            XmlSaxParserCache.parseStream(in, h);
        } catch (SAXException e) {
            // stop() sets done before it throws, so a SAXException with done set means the header
            // was read; any other failure is reported as an error.
            if (!h.done) throw new EntityStoreException("Cannot read the export header", e);
        }
        // Still null when the first child of the root is not metaInfo, because stop() throws
        // before the ESMetaInfo is made, or when the root has no child element at all.
        return h.meta;
    }

    private static class HeaderHandler extends DefaultHandler {
        ESMetaInfo meta;
        boolean done;
        /**
         * Nesting level of the open element: 1 is the document element and 2 its first child,
         * which must be metaInfo.
         */
        private int depth;
        private boolean inTypeVersions;
        private StringBuilder types;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            depth++;
            if (depth == 2) {
                if (!"metaInfo".equals(localName)) stop();
                meta = new ESMetaInfo();
                meta.productVersion = atts.getValue("productVersion");
            } else if ("typeVersions".equals(localName)) {
                inTypeVersions = true;
            } else if (inTypeVersions && "type".equals(localName)) {
                meta.typeVersions.put(atts.getValue("name"), Integer.valueOf(atts.getValue("version")));
            } else if ("realizedTypes".equals(localName)) {
                types = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text is collected only while inside realizedTypes, across however many characters
            // calls the parser splits it into.
            if (types != null) types.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            depth--;
            if ("typeVersions".equals(localName)) inTypeVersions = false;
            if ("realizedTypes".equals(localName)) {
                // The collected text is trimmed of surrounding whitespace and kept as UTF-8 bytes.
                meta.types = types.toString().trim().getBytes(StandardCharsets.UTF_8);
                types = null;
            }
            // A depth of 1 after the decrement means the depth-2 element, metaInfo, has just
            // closed.
            if (depth == 1) stop();
        }

        private void stop() throws SAXException {
            done = true;
            throw new SAXException("End of the export header");
        }
    }
}
