/*
 * A command-line tool that connects to an entity store, then either writes version data into it or
 * loads a type set through Loader. The argument constructor fills fields in checkArgs, then run
 * calls connect and either setVersion (when -V was given) or load, which can reset or initialize
 * the store before importing. Failures end the JVM with distinct exit codes: 1 usage, 2 unknown
 * store, 3 connection, 4 reset or initialize, 5 version or import, 6 unreadable type set file, 7
 * wrong ESConfiguration count. The two-string constructor only sets fields, and es stays null
 * until connect or initializeAndConnect runs.
 */
package com.fenlefen.es.loader;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility program to bootstrap the entity store
 */
public class LoaderTool {
  static final Logger logger = LoggerFactory.getLogger(LoaderTool.class);
  private static final String use[] = {
    "Usage:",
      "\t" + LoaderTool.class.getName() + " -V version:productKey [URL]",
      "\t" + LoaderTool.class.getName() + " [-riv] typeSet.xml [URL]",
      "\t" + LoaderTool.class.getName() + " -h",
      "where:",
      "\t-h\tPrints this message",
      "\t-V version\tSets the version in the store",
      "\t-v\tVerbose mode, report on what's happening",
      "\t-r\tReset the ES, removing all Entities and Types and adding defaults",
      "\t-i\tInitialize the ES, removes and replaces schemas and does a reset",
      "\ttypeSet.xml\tThe top level type set to load into the ES",
      "\tURL\t\tThe URL of the ES to connect to. Overrides value in esconnection.xml file"
      };
  /**
   * Null when no URL argument is given; it is passed unchanged to the factory and to connect.
   */
  private String url;
  private String typeSetFile;
  private boolean reset;    // Should we reset the Store
  private boolean initialize;  // or initialize the store
  private boolean verbose; // show some progress
  /**
   * Holds version, or version:productKey, or version:productKey:gitrev; a non-null value makes run
   * skip load.
   */
  private String version;
  private EntityStore es;

  public LoaderTool(String[] args) {
    checkArgs(args);
    run();
  }

  public LoaderTool(String esURL, String typeSetFile) {
    this.typeSetFile = typeSetFile;
    url = esURL;
    // load would then call es.initialize before importing; nothing connects here.
    initialize = true;
  }

  /**
   * connect() fetches a fresh instance for the URL, which is then initialized and returned.
   */
  public EntityStore initializeAndConnect() {
    // connect exits the JVM on failure, so initialize only runs on a connected store.
    connect();
    es.initialize();
    return es;
  }



  public static void main(String[] args) {
    new LoaderTool(args);
  }


  private void checkArgs(String[] args) {
    ArrayList<String> l = new ArrayList<String>();
    for (int i = 0 ; i < args.length ; i++) l.add(args[i]);

    // usage exits, so an empty array never reaches args[0].
    if (l.contains("-h") || (args.length == 0) ) usage();

    // -V is recognised only as the first argument, with two or three arguments in total. For
    // example "-V 2.1:K url" gives version "2.1:K" and a URL; other flags are ignored in this
    // mode.
    if ("-V".equals(args[0])) {
      if (args.length > 3 || args.length < 2) usage();
      this.version = args[1];
      // The URL is optional
      this.url = args.length > 2 ? args[2] : null;
      return;
    }
   
  
    // Only the exact tokens -i, -v and -r are removed, wherever they appear. The first remaining
    // argument is the type set file, the second the URL, and any further ones are ignored.
    if (l.contains("-i")) {
      initialize = true;
      l.remove("-i");
    }
  
    if (l.contains("-v")) {
      verbose = true;
      l.remove("-v");
    }

    if (l.contains("-r")) {
      reset = true;
      l.remove("-r");
    }
   
    // Only flags were given, so there is no type set file and usage exits.
    if (l.size() < 1) usage();

    this.typeSetFile = l.remove(0);

    // See if there's a URL to override the current one
    if (l.size() >= 1) this.url = l.remove(0);
  }
 
  public void setVersion(String version) {
    try {
      final EntityType entityType = es.getTypeForName("ESConfiguration");
      final ESPK root = es.getRootPK();
      final Collection<ESPK> keys = es.listChildren(root, entityType);
      // Exactly one ESConfiguration child of the root is required.
      if (keys.size() != 1) {
        logger.error("Bad number of ESConfiguration entities in store: " + keys.size());
        System.exit(7);
      } else {
        // "2.1:ABC:f00d" gives version 2.1, productKey ABC and gitrev f00d. Plain "2.1" leaves
        // both extra parts empty, so only version is written.
        final StringTokenizer t = new StringTokenizer(version, ":");
        version = t.nextToken();
        final String productKey = t.hasMoreElements() ? t.nextToken() : "";
        final String gitrev = t.hasMoreElements() ? t.nextToken() : "";
        logger.info("Setting version to " + version);
        Entity e = es.getEntity(keys.iterator().next());
        e.setStringField("version", version);
        if (productKey.length() > 0) {
          logger.info("Setting productKey to " + productKey);
          e.setStringField("productKey", productKey);
        }
        logger.info("Applied version to ESConfiguration");
        es.updateEntity(e);
        if (gitrev.length() > 0) {
          logger.info("Setting gitrev to " + gitrev);
          // gitrev goes into the root entity's tagName and tagValue fields, as a second update
          // after the ESConfiguration one.
          e = es.getEntity(root);
          e.setFields(new Object[][]{ {"tagName", "gitrev"},
                                      {"tagValue", gitrev}});
          es.updateEntity(e);
        }
      }
    } catch (EntityStoreException ese) {
      System.err.println("Unable to set the version");
      ese.printStackTrace();
      System.exit(5);
    }
  }

  public EntityStore connect() {
    try {
      es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
    } catch (EntityStoreException ese) {
      ese.printStackTrace();
      System.err.println("Unknown Store for URL: " + url);
      System.exit(2);
    }

    try {
      if (verbose) logger.info("Connecting to: " + url + "...");
      es.connect(url, new Properties());
    } catch (EntityStoreException ese) {
      logger.error("Can't connect to store", ese);
      System.err.println("Unable to connect to Store '" + url + "' - check that your credentials contain:");
      // Lists the properties the factory reports as needed for this URL, then exits with 3.
      String[] props = EntityStoreFactory.getInstance().getPropsForURL(url);
      for (int j = 0; j < props.length; j++){
        System.err.println("\t" + props[j]);
      }
      System.exit(3);
    }

    return es;
  }


  public void load() {
    File f = new File(typeSetFile);
    // Checked before any reset, so a bad path leaves the store untouched.
    if (!f.exists() || !f.canRead()) {
      System.err.println("Unknown type set file: " + typeSetFile);
      System.exit(6);
    }

   
    // Reset, if it's been requested
    if (reset || initialize) {
      try {
        // When both -r and -i are given, reset wins and initialize is skipped.
        if (reset) {
          if (verbose) logger.info("Resetting...");
          es.reset();
        } else {
          if (verbose)
              logger.info("Initializing...");
          es.initialize();
        }
      } catch (EntityStoreException ese) {
        System.err.println("Unable to " + (reset ? "reset" : "initialize") + " the Store");
        ese.printStackTrace();
        System.exit(4);
      }
    }

   
    // Import the new data
    try {
      if (verbose) logger.info("Loading the store...");
      // A new Loader per call, so its lazily built parser is not shared across loads.
      new Loader().load(es, f);
      if (verbose) logger.info("...Finished");
    } catch (EntityStoreException e) {
      logger.error("Unable to import the Store data", e);
      System.exit(5);
    }
  
  }


  private void run(){
    connect();
    if (version != null){
      setVersion(version);
    } else {
      load();
    }
  }


  public static void usage() {
    for (int i = 0 ; i < use.length ; i++) {
      System.out.println(use[i]);
    }
    // Never returns: it prints to stdout, then exits with 1.
    System.exit(1);
  }

}
