/*
 * Interactive console editor for a federated store configuration file, given the file path as its
 * single argument. The constructor creates and seeds the file if needed, loads it into a
 * StoreManager, prints it, then shows the menu in an endless loop. Each menu action reads answers
 * from standard input through the one shared reader, then builds a store or an assembly or picks
 * the active assembly. On a confirmed commit it updates the manager, rewrites the whole file and
 * prints the new state.
 */
package com.fenlefen.es.fed.assembly.editor;

import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.es.fed.assembly.Assembly;
import com.fenlefen.es.fed.assembly.BranchPoint;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.fed.assembly.StoreType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Command line administration tool for managing a federated store configuration instance.
 * Allows creation/modification of configs.xml
 */
public class Feditor {
	
	/**
	 * Written into an empty file: one PrimaryStore type with only the root branch, and no stores or
	 * assemblies.
	 */
	private String defconf = 
			"<configuration>"
			+ "<storeType name='PrimaryStore'>"
			+ "<branch><node>/</node></branch>"
			+ "</storeType>"
			+ "</configuration>";

	/**
	 * Holds the loaded configuration; every action reads and changes it, and save writes it back
	 * to confile.
	 */
	StoreManager m;
	File confile;
	
	/**
	 * One reader over standard input is shared by every prompt, so answers are consumed in the
	 * order the prompts ask for them.
	 */
	LineNumberReader lr = new LineNumberReader(new InputStreamReader(System.in));
	
	public Feditor(String [] args) {
		
		if ( args.length != 1) {
			err("You must specify a path to a fedstore assembly file, e.g. './configs.xml'");
			System.exit(1);
		}
		
		// The assembly descriptor file, probably ends with configs.xml

		confile = new File(args[0]);
		
		// Only a reply starting with 'y' creates the file; any other answer, an empty one or the
		// end of the input exits with status 1.
		if ( !confile.exists() ) {
			out("Configuration file doesn't exist: " + confile);
			out("Do you want to create one? [y/n]");
			try {
				String s = lr.readLine();
				if ( s == null || s.length() == 0 ) System.exit(1);
				switch ( s.charAt(0) ) {
				case 'y' :
					if ( !confile.createNewFile() )
						System.exit(1);
					break;
				default :
					System.exit(1);
				}
			} catch (IOException ioe) {
				System.exit(1);
			}
		}

		// A file that exists but is empty, including one just created above, gets the default
		// configuration so that StoreManager has something to load.
		if ( confile.length() == 0 ) {
			out("New file: initializing...");
			try (FileOutputStream os = new FileOutputStream ( confile )) {
				os.write(defconf.getBytes());
			} catch (IOException ioe) {
				out("Couldn't create default configuration");
				System.exit(1);
			}
		}

		try {
			m = new StoreManager();
			m.load(new FileInputStream(confile));
			out("Assembly configuration file is at [" + confile + "]");
		} catch ( IOException ioe ) {
			out("Cannot load file", ioe);
			System.exit(1);
		}

		describe();

		// The loop has no exit condition; the process ends through System.exit in prompt or in a
		// failed step.
		while ( true ) {
			prompt();
		}

	}

	private void prompt()  {
		out("");
		out("--- MENU ---------------------");
		out("[d] Display Configuration");
		out("[a] Add new Store");
		out("[s] Set Active Assembly");
		out("[c] Create New Assembly");
		out("[q] Quit");
		out("");
		try {
			String s = lr.readLine();
			// An empty line selects nothing
			if ( s.length() == 0 ) return;
			// Only the first character counts, so "display" acts as "d"; an unknown character
			// falls through and the menu is shown again.
			switch ( s.charAt(0) ) {
			case 'd' :
				describe();
				break;
			case 'a' :
				addStore();
				break;
			case 's' :
				setActiveAssembly();
				break;
			case 'c' :
				createNewAssembly();
				break;
			// Exits with status 0, the same status a read failure below gives.
			case 'q' :
				System.exit(0);
				default:
					break;
			}
		} catch (IOException ioe) {
			System.exit(0);				
		}
	}

	private void createNewAssembly() throws IOException {
		String aid = null;
		// Repeats until an id not already used by an assembly is entered.
		while ( aid == null ) {
			out("New Assembly ID:");
			aid = lr.readLine();
			if ( m.getAssembly(aid) != null ) {
				out("Assembly already exists - choose another id");
				aid = null;
			}
		}
		Store primary = null;
		while ( primary == null ) {
			out("Primary Store ID:");
			String id = lr.readLine();
			primary = m.getStore(id);
			if ( primary != null ) {
				// A primary must belong to a type that has the root branch "/", as PrimaryStore
				// does in the default configuration; an unknown id or a store without that branch
				// prompts again.
				if ( primary.type.getBranch("/") == null ) {
					out("Primary store must represent the root key");
					primary = null;
				}
			}
		}
		Set<Store> components = new HashSet<Store>();
		components.add(primary);
		// s only controls the loop and becomes null on an empty line. At most one store per type
		// is kept: with primary P of type PrimaryStore, entering A and then B, both of type X,
		// leaves {P, B}, and entering another PrimaryStore store replaces P itself.
		for ( Store s = primary; s != null; ) {
			out("Enter a component store ID or none to continue:");
			String id = lr.readLine();
			if ( id.length() > 0 ) {
				Store st = m.getStore(id);
				if ( st == null ) {
					out("Uknown store for id: " + id);
				} else {
					s = st;
					
					Store r = null;
					for ( Store ls : components ) {
						if ( ls.type.equals(st.type) ) {
							out("You've already selected a store of type '" + ls.type.typeName + "' - replacing choice...");
							r = ls;
							break;
						}
					}
					
					if ( r != null ) components.remove(r);
					
					components.add(st);
				}

			} else s = null;
		}
		
		// StoreManager decides equivalence from the chosen set; a match stops here without
		// creating anything.
		String id = m.getAssemblyForStores( components );
		if ( id != null ) {
			out("Equivalent Assembly already exists - ID : " + id );
			return;
		}

		String name = null;
		while ( name == null ) {
			out("Enter a name for the new Assembly:");
			name = lr.readLine().trim();
		}
		String desc = null;
		while ( desc == null ) {
			out("Enter a brief description of the new Assembly:");
			desc = lr.readLine().trim();
		}
		Assembly a = new Assembly(aid, name, desc, components );
		out("Assembly is:");
		describe(a);
		// Nothing is added or written unless the user answers exactly y.
		if ( commit() ) {
			m.addAssembly( a );
			save();
			describe();
		}
	}
	
	private void setActiveAssembly() throws IOException {
	
		Assembly a = null;
		while ( a == null ) {
			out("Enter Assembly id:");
			String id = lr.readLine();
			a = m.getAssembly(id);
			if ( a == null  ) {
				err("Unknown Assembly: " + id);
			}
		}
		if ( commit() ) {
			m.setActiveAssembly( a.id );
			save();
			describe();
		}
	}

	private void addStore() throws IOException {
		
		StoreType st = null;
		while ( st == null ) {
			out("Enter Store Type:");
			String type = lr.readLine();
			st = m.getStoreType(type);
			if ( st == null ) {
				err("Unknown type:" + type);
			}
		}

		String id = "";
		// Starts from the empty string so the loop runs at least once; it ends on a non-empty id
		// that no store uses.
		while ( id.length() == 0 || m.getStore(id) != null ) {
			if ( m.getStore(id) != null ) {
				err("Bad ID - already exists: " + id );
			}
			out("Enter Store ID:");
			id = lr.readLine();
		} 

		out("Enter Store Name:");
		String sname = lr.readLine();
		out("Entity Store Description:");
		String desc = lr.readLine();
		out("Enter Store URL");
		String url = lr.readLine();
		Properties props = new Properties();
		// The URL is stored as an ordinary property under PROP_URL, alongside the name/value pairs
		// entered below.
		props.put(FederatedEntityStore.PROP_URL, url );

		out("Enter Properties (Empty name/value to finish)");
		
		// name starts as a single space only so the loop is entered. A value is still asked for
		// after an empty name and is then dropped; the empty name ends the loop.
		for ( String name = " "; name.length() > 0;  ) {
			out("Name:");
			name = lr.readLine();
			out("Value:");
			String value = lr.readLine();
			if ( name.length() > 0 )
				props.put(name, value);
		}
		
		Store s = new Store( st, sname, id, desc, props );
		out("Store is:");
		describe(s);
		if ( commit() ) {
			m.addStore( s );
			save();
			describe();
		}
	}

	private boolean commit() throws IOException {
		out("");
		out("Commit? y/n");
		// Any answer other than the exact line y, such as Y, yes or end of input, declines.
		return "y".equals(lr.readLine());
	}

	private void save() throws IOException {
		 
		 // Truncates the file and rewrites it entirely from the manager's current state.
		 try (FileOutputStream fos = new FileOutputStream(confile)) {
			 m.save( fos );
		 }
	}

	private void err(String bad) {
		out("ERROR - " + bad);
		
	}
	
	private void describe() {
		out("");
		out("--- Store Types ---");
		Map<String,StoreType> sts = m.getStoreTypes();
		for ( String st : sts.keySet() ) {
			StoreType stype = sts.get(st);
			out(stype.typeName + ":");
			for ( BranchPoint bp : stype.forBranches ) {
				out("  " + bp.shorthandKey );
				for ( String tn : bp.forChildTypes ) {
					out("    Child Type: " + tn );
				}
			}
		}
		out("");
		out("--- Stores --------");
		for ( StoreType t : sts.values() ) {
			out(t.typeName + "s:");
			for ( Store s : m.getStores(t) ) {
				describe(s);
			}
		}
		out("");
		out("--- Assemblies ------");
		for ( Assembly a : m.getAssemblies() ) {
			describe(a);
		}
	}
	
	private void describe( Assembly a ) {
		// The active assembly is marked [*] and every other one [ ].
		out(( a.equals(m.getActiveAssembly()) ? "[*]" : "[ ]") + " " + a.id + " '" + a.name + "'" );
		out("  Primary: " + a.primaryStore.id );
		for ( Store s : a.componentStores ) {
			out("  Component: " + s.id );
		}
	}
	
	private void describe( Store s ) {
		out("  " + s.id + " '" + s.name + "' ");
		out("  '" + s.description + "'");
		out("    URL: " + s.getURL() );
		out("    Connection credentials: {");
		Properties props = s.getUnexpandedConnectionCredentials();
		for ( Object key : props.keySet() ) {
			out("      " + key + "=" + props.get(key));
		}
		out("    }");
	}

	/**
	 * Standard output message handler
	 */
	private void out(String msg, Throwable...t) {
		System.out.println(msg);
		// Each throwable passed in is printed as a stack trace after the message.
		if ( t.length > 0 ) {
			for ( Throwable th : t ) {
				th.printStackTrace();
			}
		}
	}

	/**
	 * Start the Feditor from the command line with 'configs.xml'
	 */
	public static void main( String [] args ) {
		new Feditor( args );
	}
	
}
