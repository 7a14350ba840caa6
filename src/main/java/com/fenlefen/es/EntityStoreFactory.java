package com.fenlefen.es;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the store for a URL among the providers registered as services of
 * {@link EntityStoreProvider}.
 */
public class EntityStoreFactory {

	private static final EntityStoreFactory instance = new EntityStoreFactory();

	private final List<EntityStoreProvider> providers = new ArrayList<EntityStoreProvider>();
	private final EntityTypeFactory typeFactory = new EntityTypeFactoryImpl();

	private EntityStoreFactory() {
		for (EntityStoreProvider p : ServiceLoader.load(EntityStoreProvider.class)) {
			providers.add(p);
		}
	}

	public static EntityStoreFactory getInstance() {
		return instance;
	}

	/**
	 * @return a new, unconnected store from the first provider that takes the URL
	 * @throws EntityStoreException when no provider takes it
	 */
	public EntityStore getEntityStoreForURL(String url) throws EntityStoreException {
		if (url != null) {
			for (EntityStoreProvider p : providers) {
				EntityStore es = p.createStoreForURL(url);
				if (es != null) return es;
			}
		}
		throw new EntityStoreException("No entity store provider for URL: " + url);
	}

	/**
	 * @return the names of the connection credentials of the provider that takes the URL
	 */
	public String[] getPropsForURL(String url) {
		if (url != null) {
			for (EntityStoreProvider p : providers) {
				Collection<String> props = p.getConnectionCredentialsForURL(url);
				if (props != null) return props.toArray(new String[props.size()]);
			}
		}
		return new String[0];
	}

	public EntityTypeFactory getEntityTypeFactory() {
		return typeFactory;
	}
}
