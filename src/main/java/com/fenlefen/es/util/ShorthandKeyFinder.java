package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple helper class to resolve Entity names specified using a "shorthand key"
 * This takes the following general form:
 *
 * "/[<entity type>]<optional unique field val list>/[<entity type>]<optional unique field val>/..."
 *
 * IE, "/" may optionally be used to seperate entities
 * Entity types must be enclosed in "[" and "]"
 * Unique field values may be specified immediately after the Entity type
 * Multiple values may be specified, and MUST be comma delimited.
 * Fields are specified in name/value pairs using "="
 * Specific Entity instances are resolved using the notation [<EntityType>]<fields>
 *
 * IE:
 *
 * "/[<EntityType>]FieldName1=FieldValue1,FieldName2=FieldValue2,FieldName3=FieldValue3/[ChildType]"
 *
 * Absolute lookups on the root:	 "/[RootNode]/[NodeWithIdOmes]"
 * Relative lookups on a node:		 "[ChildOne]/[ChildTwo]" or "./[ChildOne]/[ChildTwo]"
 *
 * As per normal directory structure navigation, "." is valid to start at the commencing Entity
 */
public class ShorthandKeyFinder {
/**
 * Shared by all finders; lookup failures inside process are reported here at debug or error level
 * and are not rethrown.
 */
static final Logger logger = LoggerFactory.getLogger(ShorthandKeyFinder.class);
	private EntityStore es;
    // Containers for search results
    private class FieldValues {
        /**
         * Each name=value term becomes a search Field; each bare field name goes to nonNulls and
         * only requires matched entities to have a value for it.
         */
        final List<Field> fields = new ArrayList<Field>();
        final List<String> nonNulls = new ArrayList<String>();
    }
    // Template - used to create differentiated search behaviour
    private abstract class PartFinder {
        /**
         * Resolves one level per "[Type]..." token. getPKs supplies the parents for a level and
         * procFound records what matched. An UnknownTypeException or EntityStoreException is
         * logged and swallowed, so end is skipped and the caller sees an empty result.
         */
        public void process(ESPK currPK, String shorthandKey) {
            try {
                start(currPK);

                // Delimiters are returned as tokens so an escaped "\/" can be rejoined with the
                // text on both sides.
                StringTokenizer keys = new StringTokenizer(shorthandKey, "/", true);

                boolean cont = true;
                while ( keys.hasMoreTokens() ) {
                    String key = keys.nextToken();

                    // Optionally seperate nodes with /
                    if ( "." . equals(key) || "/".equals(key) )	continue;

                    // Need finesse here as field values may contain escaped '/'
                    // which we have to account for
                    boolean more = true;
                    // A token ending in '\' escaped the following '/'. Given "[T]a=x\/y/[C]", the
                    // tokens "[T]a=x\", "/" and "y" rejoin as "[T]a=x/y". A "/" straight after the
                    // escaped one is consumed as a separator instead.
                    while ( key.endsWith("\\") && more ) {
                        key = key.substring(0, key.length() - 1);
                        if ( keys.hasMoreTokens() ) {
                            String next = keys.nextToken();
                            key += next;
                            if ( "/".equals(next)  && keys.hasMoreTokens() ) {
                                String n = keys.nextToken();
                                if ( "/".equals(n) ) {
                                    more = false; continue;
                                }
                                key += n;
                            }
                        } else more = false;
                    }

                    // Identify appropriate EntityType
                    int typeend = key.indexOf(']');
                    // Assumes the level starts with '[': the type name runs from the second
                    // character to the first ']'.
                    String typename = key.substring(1, typeend);

                    // An unknown type name ends the whole lookup through the UnknownTypeException
                    // handler below.
                    EntityType type = es.getTypeForName(typename);

                    // Resolve field values for this level in the heirarchy
                    String valList = key.substring(typeend + 1);

                    boolean descend = false;
                    // "**" after the type matches entities of that type at any depth, reached
                    // through chains of that same type.
                    if ( valList.startsWith("**") ) {
                        valList = valList.substring(2);
                        descend = true;
                    }

                    // Get fieldvalues for processing
                    FieldValues fvals = getFieldValues(type, valList);

                    if ( ! descend ) {
                        for ( ESPK nodePK : getPKs() ) {
                            // With no name=value terms, every child of the type matches.
                            Collection<ESPK> childPKs = (fvals.fields.size() == 0) ?
                                    es.listChildren(nodePK, type) :
                                    findChildren(nodePK, fvals.fields.toArray(new Field[fvals.fields.size()]), type);

                            // Stops at the first parent for which procFound reports no further
                            // progress.
                            cont = procFound(fvals.nonNulls, childPKs, key, shorthandKey);
                            if ( ! cont ) break;
                        }

                    } else {
                        List<ESPK> pks = new ArrayList<ESPK>();
                        List<ESPK> parents = new ArrayList<ESPK>(getPKs());
                        for ( ESPK nodePK : parents ) {
                            pks.addAll(es.listChildren(nodePK, type));
                        }
                        // Indexed loop over a list that grows as it runs, so newly added children
                        // are visited too. An iterator would fail on the concurrent additions.
                        for ( int i = 0; i < pks.size(); i++ ) {
                            pks.addAll(es.listChildren(pks.get(i), type));
                        }
                        // name=value terms keep, of each parent reached, only the matching children.
                        if ( fvals.fields.size() > 0 ) {
                            parents.addAll(pks);
                            pks.clear();
                            for ( ESPK nodePK : parents ) {
                                pks.addAll(findChildren(nodePK, fvals.fields.toArray(new Field[fvals.fields.size()]), type));
                            }
                        }

                        cont = procFound(fvals.nonNulls, pks, key, shorthandKey);
                    }

                    if ( ! cont ) break;
                }

                // Reached whether matching stopped early or ran through every level.
                end(cont);

            } catch ( UnknownTypeException ute ) {
                logger.debug("Unknown type in shorthand key: " + ute.getTypeName() + " - ignoring...");

            } catch ( EntityStoreException ese) {
                logger.error("Problem getting entity for " + shorthandKey, ese);
            }
        }
        /**
         * Hook for subclasses that need a different child search; by default it delegates to the
         * store.
         */
        protected Collection<ESPK> findChildren(ESPK nodePK, Field[] fvals, EntityType type) throws EntityStoreException {
        	return es.findChildren(nodePK, fvals, type);
        }
        /**
         * Parents to search at the current level.
         */
        protected abstract Collection<ESPK> getPKs();
        /**
         * Records matches for one level; returning false stops the lookup.
         */
        protected abstract boolean procFound(List<String> nonNullFields, Collection<ESPK> childPKs, String key, String shk) throws EntityStoreException;
        protected abstract void start(ESPK currPK);
        protected abstract void end(boolean cont) throws EntityStoreException;
    }

	/**
	 * Walks exactly one entity per level. An ambiguous level throws, which process logs, so
	 * getEntity then returns null.
	 */
	public class SingleEntityPF extends PartFinder {
		ESPK prevPK;
		Entity e;

		protected boolean procFound(List<String> nonNullFields, Collection<ESPK> childPKs, String key, String shk) throws EntityStoreException {
			// More than one match is an error rather than a choice of the first.
			if ( childPKs.size() > 1 )
				throw new EntityStoreException("Ambiguous key at level: " + key + " {" + shk + "}");
			else if ( childPKs.size() == 0 ) {
				// No match clears prevPK so end leaves the result null.
				prevPK = null;
				return false;
			}

			prevPK = childPKs.iterator().next();
			// Bare field names must each have a value on the single match or the walk stops here.
			if ( nonNullFields.size() > 0 ) {
				Entity e = es.getEntity(prevPK);
				for ( String fn : nonNullFields ) {
					Field f = e.getField(fn);
					if ( f == null || !f.hasValue() ) { prevPK = null; return false; }
				}
			}

			return true;
		}

		protected void start(ESPK currPK) {
			// The walk starts from the given node, so a key with no levels yields that node
			// itself.
			prevPK = currPK;
		}

		protected void end(boolean cont) throws EntityStoreException {
			if ( prevPK != null ) {
				// A null prevPK means nothing matched, and e stays null.
				e = es.getEntity(prevPK);
			}
		}

		protected Collection<ESPK> getPKs() {
			// The current level always has exactly one parent.
			return new ESPKCollection( new ESPK[] { prevPK });
		}
		public Entity getEntity() { return e; }
	}

	/**
	 * Collects every entity matching the full key. Each level's matches become the parents for the
	 * next.
	 */
	private class MultipleEntityPF extends PartFinder {
		List<Entity> entities;

		List<ESPK> currChildren;

		private MultipleEntityPF() {
			entities = new LinkedList<Entity>();
			currChildren = new LinkedList<ESPK>();
		}

		/**
		 * Only the PKs left after the last level are loaded.
		 */
		protected void end(boolean cont) throws EntityStoreException {
            logger.debug("Found " + currChildren.size() + " entities");
            for ( ESPK pk : currChildren ) {
            	entities.add(es.getEntity(pk));
            }
		}

		/**
		 * currChildren is cleared so that it collects just the next level's matches while the
		 * returned collection is searched.
		 */
		protected Collection<ESPK> getPKs() {
			ESPKCollection c = new ESPKCollection(currChildren);
			currChildren.clear();
			return c;
		}

		/**
		 * Keeps a child only if every bare field name has a value. It never stops the walk, so an
		 * empty level simply yields no entities.
		 */
		protected boolean procFound(List<String> nonNullFields, Collection<ESPK> childPKs, String key, String shk) throws EntityStoreException {
			if ( nonNullFields.size() > 0 ) {
				for ( ESPK pk : childPKs ) {
					Entity e = es.getEntity(pk);
					boolean addit = true;
					for ( String fn : nonNullFields ) {
						Field f = e.getField(fn);
						if ( f == null || !f.hasValue() ) {
							addit = false;
							break;
						}
					}

					if ( addit ) {
						currChildren.add(pk);
					}
				}

			} else currChildren.addAll(childPKs);

			return true;
		}

		protected void start(ESPK currPK) {
			// Seeds the first level with the starting node.
			currChildren.add(currPK);
		}

		public List<Entity> getEntities() { return entities; }
	}


    /**
     * Create a new finder, populating a EntityStore
     *
     * @param es EntityStore to use when finding Entities
     */
    public ShorthandKeyFinder(EntityStore es) {
        // A null store is rejected here rather than on first lookup.
        setEntityStore(es);
    }

    public void setEntityStore(EntityStore es) {
    	if ( es == null )
    		throw new IllegalArgumentException("EntityStore cannot be null");

    	this.es = es;
    }
    public EntityStore getEntityStore() { return es; }

    /**
     * Get the Entity represented by shorthandKey
     * @param shorthandKey
     * @return null if not found, else the absolute Entity
     */
    public Entity getEntity(String shorthandKey) throws EntityStoreException {
    	// Only the absolute form is accepted; it is resolved from the root.
    	checkForAbsolutePath(shorthandKey);
    	return getEntity(es.getRootPK(), shorthandKey);
    }

    protected void checkForAbsolutePath(String shorthandKey) {
    	if ( ! shorthandKey.startsWith("/") ) throw new IllegalArgumentException("Shorthand key must be absolute: [" + shorthandKey + "]");
    }


    /**
     * Returns null when nothing matches, when a level is ambiguous, or when the store fails (that
     * failure is logged).
     */
    public Entity getEntity(ESPK currPK, String shorthandKey) throws EntityStoreException {
    	checkArgs(currPK, shorthandKey);

    	SingleEntityPF pf = new SingleEntityPF();
    	pf.process(currPK, shorthandKey);
    	return pf.getEntity();
    }

    /**
     * Returns an empty list when nothing matches or the lookup fails.
     */
    public List<Entity> getEntities(ESPK currPK, String shorthandKey) throws EntityStoreException {
    	checkArgs(currPK, shorthandKey);

    	MultipleEntityPF pf = new MultipleEntityPF();
    	pf.process(currPK, shorthandKey);
    	return pf.getEntities();
    }

    public List<Entity> getEntities( String shorthandKey) throws EntityStoreException {
    	checkForAbsolutePath(shorthandKey);
    	return getEntities(es.getRootPK(), shorthandKey);
    }

    /**
     * Resolves from the root, so shorthandKey must be absolute.
     */
    public Collection<ESPK> getPKs(String shorthandKey) throws EntityStoreException {
    	List<Entity> list = getEntities(shorthandKey);
    	ESPKCollection c = new ESPKCollection(list.size());
    	for ( Entity e : list ) {
    		c.addESPK(e.getPK());
    	}

    	return c;
    }

	private void checkArgs(ESPK currPK, String shorthandKey) {
		if ( currPK == null )
			throw new IllegalArgumentException("Relative PK cannot be null");

		// A leading "/" is only allowed when starting at the root. A relative key may start
		// anywhere, including the root.
		if ( shorthandKey.startsWith("/") && !currPK.equals(es.getRootPK()) )
			throw new IllegalArgumentException("Shorthand key must be relative");
	}

    /**
     * Yields the EntityType described by shk. Used for constructing new Entities.
     *
     * @param shk Shorthand key
     *
     * @return the specified EntityType
     */
    public EntityType getType(String shk) throws EntityStoreException {
        // shk must describe one relative level such as "[Type]name=val".
        checkSingleEntity(shk);
        String type = shk.substring(1, shk.indexOf(']'));
        return es.getTypeForName(type);
    }


    /**
     * Yields a List of Field representative data by shk. Used for constructing untethered Entities.
     *
     * @param type type of entity to be constructed
     * @param shk Shorthand key
     *
     * @return the Fields specified by shk
     */
    public List<Field> getFieldData(EntityType type, String shk) throws EntityStoreException {
        checkSingleEntity(shk);
        // Field data is everything after the first ']'.
        String fieldvals = shk.substring(shk.indexOf(']') + 1).replace("\\/", "/");
        return getFieldValues(type, fieldvals).fields;
    }

    /**
     * Rejects absolute keys and keys not starting with '[', and requires every '/' to be escaped
     * as "\/".
     */
    private void checkSingleEntity(String shk) throws EntityStoreException {
        if ( shk.startsWith("/") || ! shk.startsWith("[") ) {
            throw new EntityStoreException("Shorthand key must be relative: " + shk);

        } else if ( shk.contains("/") ) {
            // If there is a delimiter in here it must be preceded by '\'
            String key = shk;
            while ( key.contains("/") ) {
                int i = key.indexOf('/');
                if ( key.charAt(i - 1) != '\\' )
                    throw new EntityStoreException("Shorthand key must only specify a single, relative Entity");
                key = key.substring(i + 1);
            }

        } else { return; }
    }

    /**
     * Splits on ',' and rejoins escaped commas. "name=a\,b,enabled" gives the Field name="a,b" and
     * the bare name "enabled".
     */
    private FieldValues getFieldValues(EntityType type, String valList)
    throws EntityStoreException {
        StringTokenizer fields = new StringTokenizer(valList, ",");

        FieldValues fvals = new FieldValues();

        while ( fields.hasMoreTokens() ) {
            String field = fields.nextToken();

            boolean more = true;
            while ( field.endsWith("\\") && more ) {
                field = field.substring(0, field.length() - 1) + ",";
                if ( fields.hasMoreTokens() ) {
                    field = field + fields.nextToken();
                } else more = false;
            }

            // Splits at the first '=', so values may themselves contain '='.
            int delim = field.indexOf('=');
            if ( delim > -1 ) {
                String fieldname = field.substring(0, delim);
                String fieldval = field.substring(delim + 1, field.length());

                FieldType t = type.getFieldType(fieldname);
                // Field names must exist on the type; an unknown one is an error rather than
                // ignored.
                if ( t == null ) {
                    throw new EntityStoreException("Specified field '" + fieldname +
                        "' is not defined for type '" +
                        type + "', search='" + valList + "'");
                }

                Field fval = null;

                if ( t.isRefType() ) {
                    ESPK ref = EntityStore.ES_NULL_PK;
                    // The null PK's string form stands for an empty reference and is not decoded.
                    if (!EntityStore.ES_NULL_PK.toString().equals(fieldval)) {
                        if ( t.isSoftRefType() ) {
                            // Create the portable ESPK - too late to determine if
                            // this is a dangling reference or not
                            ref = PortableESPKFactory.newInstance().createPortableESPK(fieldval);

                        } else {
                            ref = es.decodePK(fieldval);
                        }
                    }

                    fval = type.createField(fieldname, ref);

                } else {
                    fval = type.createField(fieldname, fieldval);
                }

                fvals.fields.add(fval);

            } else {
                // A term without '=' is a has-a-value requirement, not a search value.
                fvals.nonNulls.add(field);
            }
        }

        return fvals;
    }

    /**
     * Escape the input shorthand key - required when constructing field values which
     * contain a '/' symbol which is not used as a delimiter.
     * @param shk Input shorthand key
     * @return Escaped shorthand key
     */
    public static String escape(String shk) {
        // '/' is escaped unless it is directly followed by '['; a trailing '/' is always escaped.
        // "/[A]n=x/y/[B]" becomes "/[A]n=x\/y/[B]".
        StringBuffer b = new StringBuffer();

        for (int i=0; i<shk.length(); i++)  {
            char c = shk.charAt(i);

            if (c == '/') {
                if (((i+1) < shk.length() && shk.charAt(i+1) != '[')  || (i+1 == shk.length()))
                    b.append("\\/");
                else
                    b.append("/");
                continue;
            } else
                b.append(c);
        }
        return b.toString();
    }

    /**
     * Escape a field value, so the shorthandKeyFinder stops processing it as
     * specially escaped characters.  IE, ',' is a field delimiter
     * @param val Value to escape
     * @return The escaped field value
     */
    public static String escapeFieldValue(String val) {
        // Prefixes ',' and '/' with '\'; "a,b/c" becomes "a\,b\/c". Backslashes are left
        // unchanged.
        StringBuffer b = new StringBuffer();

        for (int i=0; i<val.length(); i++)  {
            char c = val.charAt(i);

            switch (c) {
                case ',':
                    b.append("\\,");
                    break;
                case '/':
                    b.append("\\/");
                    break;
                default:
                    b.append(c);
                    break;
            }
        }
        return b.toString();
    }

    public static final void main(String[] args) {
        String url = "federated:file:///C:/example/workspace/fenlefen/install/conf/fed-FenlefenGateway/configs.xml";

        try {

            EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
            es.connect(url, new Properties());

            ShorthandKeyFinder f = new ShorthandKeyFinder(es);

            // args[0] is the shorthand key, resolved from the root, so it may be absolute or
            // relative.
            List<Entity> entities = f.getEntities(es.getRootPK(), args[0]);
            for ( Entity e : entities ) {
            	System.out.println(e);
            }

            System.out.println("\n" + entities.size() + " entities found.");

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

}
