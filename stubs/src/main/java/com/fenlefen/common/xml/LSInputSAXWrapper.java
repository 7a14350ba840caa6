package com.fenlefen.common.xml;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;

/**
 * Stand-in for the maker's shared library, which is not available: a DOM LSInput that reads from
 * a SAX InputSource, so that a resource resolver can hand schema includes to the parser.
 */
public class LSInputSAXWrapper implements LSInput {

	private final InputSource source;
	private String baseURI;
	private String stringData;
	private boolean certifiedText;

	public LSInputSAXWrapper(InputSource source) {
		this.source = source;
	}

	public Reader getCharacterStream() { return source.getCharacterStream(); }
	public void setCharacterStream(Reader r) { source.setCharacterStream(r); }
	public InputStream getByteStream() { return source.getByteStream(); }
	public void setByteStream(InputStream is) { source.setByteStream(is); }
	public String getStringData() { return stringData; }
	public void setStringData(String s) { stringData = s; }
	public String getSystemId() { return source.getSystemId(); }
	public void setSystemId(String id) { source.setSystemId(id); }
	public String getPublicId() { return source.getPublicId(); }
	public void setPublicId(String id) { source.setPublicId(id); }
	public String getBaseURI() { return baseURI; }
	public void setBaseURI(String uri) { baseURI = uri; }
	public String getEncoding() { return source.getEncoding(); }
	public void setEncoding(String enc) { source.setEncoding(enc); }
	public boolean getCertifiedText() { return certifiedText; }
	public void setCertifiedText(boolean b) { certifiedText = b; }
}
