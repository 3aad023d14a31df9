/*
 * Command-line tool that counts the expired keys held by an M1PersistencyDriver built from the -r
 * URI, then may list their names and may clean them, depending on the flags. main parses the
 * flags, then calls the driver in order: count first, then names (only with -n), then clean
 * (unless -i or -n). The list and clean steps run only when the count is above zero. Any
 * PLMKeyException from these calls is caught once, and an int step picks which error title to
 * print.
 */
package com.calnera.infra.ws.keymgt.psty;

import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;

import java.util.Iterator;

public class CleanM1InvalidKeys {

	
	private static final String http = "http://";
	private static final String sep = "/";
	private static final String colon = ":";
	private static final Object minus = "-";
	
	/**
	 * Without -i or -n, doClean stays true, so a plain run with -r and -k cleans whenever the
	 * count is positive.
	 */
	public static void main(String[] args) {
		
		// mandatory args check
        String msg = "Error in arguments : missing or wrong mandatory args.";
        boolean doClean=true;
        boolean getKeysName= false;
        String uri = null;
        String adminKey = null;
        String appId = null;
     
        // need at leat 2 args
        if (args.length < 2) {
            // printHelp ends the process, so the parse loop below never runs with fewer than two
            // args.
            printHelp(msg);
        }

        // OK, parse args
        for (int i = 0; i < args.length; i++) { // loop on params (-<param>

        	// Unknown tokens match no branch and are skipped silently; a value-taking flag
        	// advances i past its value, and a flag given twice keeps its last value.
        	if (args[i].equals("-r")) {
                // When the flag is the last token, ++i reaches args.length and printHelp exits
                // before args[i] is read.
                if (++i >= args.length) printHelp(msg);
                uri = args[i];
                
            } else if (args[i].equals("-k")) {
                if (++i >= args.length) printHelp(msg);
                adminKey = args[i];
                
            } else if (args[i].equals("-i")) {
            	// -i and -n both turn off cleaning, and -n also lists the names.
            	doClean=false;
            	
            } else if (args[i].equals("-n")) {
            	getKeysName=true;
            	doClean=false;
            	
            } else if (args[i].equals("-a")) {
                if (++i >= args.length) printHelp(msg);
                appId = args[i];
                
            }
        }    

        // check mandatory args
        if (uri == null || adminKey == null) {
			// Only -r and -k are required; the URI's format is not checked before it reaches the
			// driver.
			printHelp(msg);
		}
				
		System.out.println(">  CleanExpiredKeys program."); 

		
		// get persy driver
		M1PersistencyDriver driver = new M1PersistencyDriver(uri);		    
		Iterator<String> itKeysName;
		String keyName = null;
		
		// step reached, used to pick the error message
		int step = 0;
		String title = "";
		
		// STEP 1 : get count of expired keys
		boolean expiredOnly = true;
		int keysCount = 0;
		System.out.println("\t...getting expired keys count.");
		try {
			if (appId == null) {
				keysCount = driver.getKeysCount(adminKey,expiredOnly);
			} else {
				keysCount = driver.getKeysCount(adminKey, appId, expiredOnly);
			}
			System.out.println("\t\texpired keys="+keysCount);
			
			// When the count is zero, neither names nor cleaning are requested, even with -n.
			if (keysCount>0) {
					
				// This is set before listing, so a failure while listing names or while cleaning
				// shows the cleaning message. Step 0 covers only the count.
				step = 1;
				if (getKeysName) {
					
					// STEP 2 : get expired keys names
					System.out.println("\t...getting expired keys names.");
					// Here no appId is passed as "*", while the count and clean calls pick the
					// overload without appId.
					itKeysName = driver.getKeysName(adminKey, (appId == null) ? "*" : appId, expiredOnly).iterator();
					
					// use first key length for formatting display
					keyName = null;
					if (itKeysName.hasNext()) {
						keyName = itKeysName.next();
					}
					if (keyName != null) {
						// The width comes from the first name only: for "abc" the format is key
						// #%-6d : "%3s", so shorter later names are right-aligned to 3 columns and
						// longer ones print in full.
						String format  = 	"\t\tkey #%-6d : \"%"+	Integer.toString(keyName.length())+"s\"\n";
						int i  = 1;
						System.out.format(format, i, keyName);
						while (itKeysName.hasNext()) {
							System.out.format(format, ++i, itKeysName.next());
						}
					}
				} 
				
				// STEP 3 : clean expired keys...
				if (doClean) {
					System.out.println("\t...cleaning expired keys.");
					int cleanedKeysCount = 0;
					if (appId==null) {
						cleanedKeysCount = driver.cleanInvalidKeys(adminKey);
					} else {
	            		cleanedKeysCount = driver.cleanInvalidKeys(adminKey, appId);
	            	}
					System.out.println("\t\t"+cleanedKeysCount+" keys have been cleaned");
				}
			}
			System.out.println("< exit CleanExpiredKeys.");
		} catch (PLMKeyException ex) {
			// step is only ever 0 or 1 here, so title is always replaced before it is printed.
			if (step == 0) {
				title = "ERROR when trying to get the expired keys count:Exception is";	
			} else if (step == 1) {
				title =  "ERROR when trying to clean the expired keys. Exception is:";
			}
			System.out.println(title);
			ex.printStackTrace();
		}
		
		
	}


	private static boolean checkURI(String uri) {
		if (uri.length()<12) {
			return false;
		}
		if (!uri.startsWith(CleanM1InvalidKeys.http)) {
			return false;
		}
		String[] splits;
		splits = uri.split(CleanM1InvalidKeys.sep);
		if (splits!=null && splits.length ==4) {
			if (splits[2].indexOf(CleanM1InvalidKeys.colon) ==-1) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Prints msg, the usage line and one line per option, then ends the JVM, so callers never
	 * resume.
	 */
	private static void printHelp(String msg) {

        // format strings 
        String format = "\t-%1s %-18s: %-56s [%9s]\n";
        String mandatory = "MANDATORY";
        String optional = "OPTIONAL";

        // helper strings
        String helpString = "usage : CleanM1ExpiredKeys -r rootURI -k adminKey [-i|-n] [-a applicationid]";

        // option descriptions
        String uriStr = "Enovia server URI. (\"http://<srv>:<port>/<rootURI>\")";
        String adminKeyStr = "administrator key";
        String countStr = "info only : expired key count. No cleaning done.";
        String listStr = "info only: expired key names and count. No cleaning  done";
        String appStr = "(\"V6LOGIN\", \"KEYADMIN\").Default=all.";

        if (msg != null) {
            System.out.println(msg);
        }

        // display helper
        System.out.println(helpString);
        // Each row pads the letter to 1, the argument name to 18 and the description to 56, and
        // right-aligns the tag in 9 columns, so "MANDATORY" fills it and "OPTIONAL" gets one
        // leading space.
        System.out.format(format, "r", "<uri>",uriStr,mandatory);
        System.out.format(format, "k", "<adminKey>",adminKeyStr,mandatory);
        System.out.format(format,"i","",countStr,optional);
        System.out.format(format, "n", "", listStr,optional);
        System.out.format(format, "a", "<application ID>", appStr, optional);

        // Exit status is 0 here whether help follows an argument error or not.
        System.exit(0);
	}
}
