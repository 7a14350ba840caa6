package com.fenlefen.common.xml;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Stand-in for the maker's shared library, which is not available: a pool of identity
 * transformers, safe across threads. A transformer is reset when it is given back, since callers
 * set output properties on it.
 */
public final class XmlTransformerCache {

	public static final class CachedTransformer {
		public final Transformer transformer;

		private CachedTransformer(Transformer transformer) {
			this.transformer = transformer;
		}
	}

	private static final TransformerFactory factory = TransformerFactory.newInstance();
	private static final ConcurrentLinkedQueue<CachedTransformer> pool = new ConcurrentLinkedQueue<CachedTransformer>();

	private XmlTransformerCache() {
	}

	public static CachedTransformer get() {
		CachedTransformer c = pool.poll();
		if (c != null) return c;
		try {
			synchronized (factory) {
				return new CachedTransformer(factory.newTransformer());
			}
		} catch (TransformerConfigurationException e) {
			throw new IllegalStateException("Cannot create an identity transformer", e);
		}
	}

	public static void release(CachedTransformer c) {
		c.transformer.reset();
		pool.offer(c);
	}
}
