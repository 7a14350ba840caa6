package com.fenlefen.es.impl;

import com.fenlefen.common.xml.LSInputSAXWrapper;
import com.fenlefen.common.xml.SecureXML;
import com.fenlefen.es.EntityStoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  Repository of parsed DocumentBuilder instances for a variety of 
 *  different marshalling/unmarshalling setups
 *
 */
public class BuilderFactory {
	static final Logger logger = LoggerFactory.getLogger(BuilderFactory.class);

	/**
	 * One builder per Class. Caching again for the same Class replaces the earlier builder.
	 */
	private static Map< Class<?>, DocumentBuilder > cachedBuilders;

	static {
		cachedBuilders = new HashMap< Class<?>, DocumentBuilder >();
	}

	/**
	 * Cache a DocumentBuilder instance that matches a particular Class
	 * @param clazz Class for which we want to cache the builder that matches class resource folder
	 * @param b DocumentBuilder to cache
	 */
	public static void cacheBuilder( Class<?> clazz, DocumentBuilder b ) {
		cachedBuilders.put( clazz, b );
	}

	/**
	 * Retrieves a DocumentBuilder instance that matches the specified Class which provides a 
	 * resource root and has been previously cached
	 * @param clazz
	 * @return retrieved DocumentBuilder instance or <em>null</em> if none is cached for this Class
	 */
	public static DocumentBuilder getBuilder( Class<?> clazz ) {
		return cachedBuilders.get( clazz );
	}

	/**
	 * Retrieves a new DocumentBuilder instance without schema validation
	 * @return new DocumentBuilder
	 * @throws EntityStoreException on JAXP configuration errors of the DocumentBuilder
	 */
	public static DocumentBuilder getBuilder() throws EntityStoreException {
		return getBuilderForRR( null );
	}

	/**
	 * Implementation of the getBuilder() with schema parameters 
	 * @param rr BFResourceResolver implementation
	 * @return DocumentBuilder instance
	 * @throws EntityStoreException
	 */
	private static DocumentBuilder getBuilderForRR( BFResourceResolver rr ) throws EntityStoreException {
		DocumentBuilderFactory factory = null;
		// The Xerces factory is requested by class name through SecureXML; any configuration
		// failure becomes an EntityStoreException.
		try{factory = SecureXML.createDocumentBuilderFactory("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");}catch(ParserConfigurationException e){throw new EntityStoreException("Couldn't create parser",e);}
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		factory.setExpandEntityReferences(false);

		// A schema is attached only when a resolver is given. If schema setup fails, the failure
		// is logged and thrown, so no caller gets a builder that does not validate.
		if( rr != null ) {
			try {
				// The Xerces schema factory is loaded through SchemaFactory's own class loader.
				SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema","org.apache.xerces.jaxp.validation.XMLSchemaFactory", SchemaFactory.class.getClassLoader());
				sf.setResourceResolver( rr );
				Schema s = sf.newSchema( rr.getFirstStream() );
				factory.setSchema( s );
			}
			catch( Throwable t ) {
				logger.error("Couldn't setup schema", t);
				throw new EntityStoreException("Couldn't setup schema", t);
			}
		}
		DocumentBuilder builder;
		try{builder = factory.newDocumentBuilder();}catch(ParserConfigurationException e){throw new EntityStoreException("Couldn't create parser",e);}
		// Every callback rethrows, so even a warning aborts the parse.
		builder.setErrorHandler( new ErrorHandler() {
			@Override
			public void warning(SAXParseException exception) throws SAXException {
				logger.error( "Failed to parse document, line number: " + exception.getLineNumber() );
				throw exception;
			}
			@Override
			public void error(SAXParseException exception) throws SAXException {
				logger.error( "Failed to parse document, line number: " + exception.getLineNumber() );
				throw exception;
			}
			@Override
			public void fatalError(SAXParseException exception) throws SAXException {
				logger.error( "Failed to parse document, line number: " + exception.getLineNumber() );
				throw exception;
			}
		});
		return builder;
	}

	/**
	 * Retrieves a DocumentBuilder instance that validates against the supplied XSD resource
	 * @param schemaIS an InputStream obtained from a schema resource
	 * @return DocumentBuilder instance
	 * @throws EntityStoreException
	 */
	public static DocumentBuilder getBuilder( InputStream schemaIS ) throws EntityStoreException {
		BFResourceResolver rr = new BFResourceResolver(schemaIS);
		return getBuilderForRR( rr );
	}

	/**
	 * Retrieves a DocumentBuilder instance that validates against the supplied XSD resources
	 * @param clazz the Class relative to which the resources are loaded
	 * @param files
	 * @return DocumentBuilder instance
	 * @throws EntityStoreException
	 */
	public static DocumentBuilder getBuilder( Class<?> clazz, String... files ) throws EntityStoreException {
		BFResourceResolver rr = new BFResourceResolver( clazz, files );
		return getBuilderForRR( rr );
	}

	/**
	 * Support class for the DocumentBuilder loading XSD resources
	 *
	 */
	static class BFResourceResolver implements LSResourceResolver {
		Map<String,byte[]> resources;
		InputStream first = null;

		public BFResourceResolver( InputStream is ) {
			resources = new HashMap<String,byte[]>();
			first = is;
		}

		public Source getFirstStream() {
			// Each call wraps the same stream, and reading consumes it, so the first schema can be
			// read only once per resolver.
			return new StreamSource( first );
		}

		/**
		 * Each file is read fully into memory and stored under the text after its last '/'. For
		 * example, "xml/value.xsd" is served for the systemId "value.xsd". A later file with the
		 * same name replaces an earlier one.
		 */
		public BFResourceResolver( Class<?> clazz, String[] files) {
			resources = new HashMap<String,byte[]>();
			for( String s: files ) {
				byte[] bytes = null;
				try {
					try( InputStream is = clazz.getResourceAsStream( s );
							ByteArrayOutputStream bos = new ByteArrayOutputStream() ) {
						IOUtils.copy( is, bos );
						bytes = bos.toByteArray();
					}
				}
				catch( IOException e ) {
					logger.error("Problem reading resource from: "+s+" relative to class: "+clazz.getCanonicalName());
				}
				int i = s.lastIndexOf("/");
				if( i >= 0)
					s = s.substring(i+1);
				resources.put(s,bytes);
				// The first file in the list becomes the root schema.
				if( first ==null )
					first = new ByteArrayInputStream( bytes );
			}
		}

		public InputStream getResourceStream() {
			return first;
		}

		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
			// The systemId must match a stored file name exactly. Returning null leaves resolution
			// to the parser's default behaviour.
			byte[] bytes = resources.get( systemId );
			if( bytes == null )
				return null;
			if (logger.isTraceEnabled())
				logger.trace("BuilderFactory.BFResourceResolver: " + systemId + " = " + new String(bytes));
			// A fresh stream is built on each call, so the same schema can be resolved any number
			// of times.
			InputSource iss = new InputSource( new ByteArrayInputStream( bytes ));
			return new LSInputSAXWrapper( iss );
		}
	}
}
