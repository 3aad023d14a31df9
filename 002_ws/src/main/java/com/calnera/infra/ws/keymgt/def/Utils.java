package com.calnera.infra.ws.keymgt.def;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

import org.xml.sax.InputSource;

/**
 * Simple class to provide static methods used by other Key classes
 * 
 * 
 * 
 * 
 */
public class Utils {

	public static final String INFRA_CREATED = "infra:keyCreation";
	public static final String INFRA_EXPIRES = "infra:keyExpiration";
	public static final String INFRA_APPID = "infra:appID";

	private static final String EL_CS = "CredentialSet";
	private static final String AT_ID = "id";
	private static final String AT_VER = "version";

	private static final String[] adminKeyErrors = new String[] {
			"",
			"" };

	// Some status for keys

	/**
	 * State of expired keys.
	 */
	public static final String INFRA_EXPIRED_STATUS = "EXPIRED";

	/**
	 * State of current valid keys
	 */
	public static final String INFRA_VALID_STATUS = "VALID";

	/**
	 * State of current inactive keys
	 */
	public static final String INFRA_INACTIVE_STATUS = "INACTIVE";

	/**
	 * State of current unknown keys
	 */
	public static final String INFRA_UNKNOWN_STATUS = "UNKNOWN";

	public static final String GMT_0_00 = "GMT+0:00";

	// Tracer name for this class
	public static final String TRACE = "SKM1Utils";

	private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);

	/**
	 * Computes the end date of a key from the "v" elements of a stored credential XML document.
	 * Each child of "v" is looked up through CSMetadata.getDurationType for appId. Type 5 holds a
	 * formatted date. Types 0 to 4 hold a count of minutes, hours, days, months or years added to
	 * startDate. Every failure is rethrown as ParseException whose error offset is a source code,
	 * not a position: 0 for configuration, 1 for reader, 2 for anything else, including number and
	 * date parse errors.
	 */
	public static Date findEndDate(String appId, Date startDate,
			String storedCred) throws ParseException {

		try {
			CSMetadata csm = CSMetadata.getInstance();
			IReader inMemReader = Factory.createInstance(
					"com.calnera.jsystem.xml.impl.FactoryImpl")
					.createReader(new InputSource(new StringReader(storedCred)),
							new HashMap());
			// Read the duration between start date and end date from the
			// value elements
			int event = -1;
			boolean bValue = false;
			int durType = -1;
			String currEl = null;
			StringBuffer sb = null;
			Integer duration = null;
			String date = null;
			// Reader events: 1 = start element, 2 = end element,
			// 3 = characters, 7 = end document
			while ((event = inMemReader.next()) != 7) {
				switch (event) {

				// Start Element: time to manage current read tag
				case 1:
					currEl = inMemReader.getName();
					if (currEl.equals("v"))
						bValue = true;
					else if (bValue) {
						// durType is overwritten at each child start, so the last child element
						// decides the type, and a child with no duration type resets it to -1.
						durType = csm.getDurationType(appId, currEl);
					}// End if value
					break;

				case 2:
					currEl = inMemReader.getName();
					// Clearing bValue before the test below means the closing "v" tag itself never
					// stores a value; only closing tags of its children do.
					if (currEl.equals("v"))
						bValue = false;
					if (bValue && durType != -1 && sb != null) {
						// Put either duration or date (type 5 is a formatted date)
						if (durType == 5)
							date = sb.toString();
						else
							duration = new Integer(Integer.parseInt(sb
									.toString()));
						// Reset so the next child starts with empty text; a later value overwrites
						// an earlier one.
						sb = null;
					}// End if end value
					break;

				case 3:
					if (bValue) {
						if (durType != -1) {
							if (sb == null)
								sb = new StringBuffer();
							// Text of one element may arrive in several character events, so it is
							// appended until the closing tag.
							sb.append(inMemReader.getText());
						}// ENd if durtype
					}// ENd if bValue

					break;
				}// ENd switch
			}// ENd while not end doc.
			// If no duration nor string set default as 1 week.
			if (durType == -1) {
				// With no type found, the end date is startDate plus 7 days.
				durType = 2;
				duration = new Integer(7); // 7 days is the default
			}// End if no duration set
				// Instanciate the date with the given duration
			if (durType != 5) {
				// A GMT calendar has no daylight-saving shifts, so adding days or months keeps the
				// time of day; for example a value of 2 with type 2 adds exactly 48 hours.
				GregorianCalendar cal = new GregorianCalendar(TimeZone
						.getTimeZone(GMT_0_00));
				cal.setTime(startDate);
				int value = duration.intValue();
				// YEAR, MONTH, DAY, HOUR, MINUTE
				switch (durType) {
				case 4:
					cal.add(Calendar.YEAR, value);
					// Finished ...
					break;
				case 3:
					cal.add(Calendar.MONTH, value);
					// Finished ...
					break;
				case 2:
					cal.add(Calendar.DAY_OF_YEAR, value);
					// Finished ...
					break;
				case 1:
					cal.add(Calendar.HOUR, value);
					// Finished ...
					break;
				case 0:
					cal.add(Calendar.MINUTE, value);
					// Finished ...
					break;
				}// End switch type
				// A type outside 0 to 4 matches no case above, so startDate comes back unchanged.
				return (cal.getTime());
			} else {
				// Parsed with the default locale's short date and time style; date text in another
				// layout fails and ends up as offset 2.
				DateFormat formatter = DateFormat.getInstance();
				synchronized (formatter) {
					return (formatter.parse(date));
				}
			}
		}catch(ConfigurationException e){
			e.printStackTrace();
			throw new ParseException("Error FindEndDate ",0);
		}
		catch (ReaderException e) {
			e.printStackTrace();
			throw (new ParseException("Error FindEndDate ", 1));
		} catch (Exception e) {
			e.printStackTrace();
			throw new ParseException("Error FindEndDate ", 2);

		}// End Global catch

	}

	/**
	 * Reads the credentials of a StoredCredentials XML document and stores
	 * them in the given hashtable, keyed by element name.
	 * 
	 * @param appId
	 *            The appId for the target service that own the
	 *            storedCredentials.
	 * @param storedCredentials
	 *            The XML document containing the credentials
	 * @param result
	 *            The Hashtable in which to store the credentials.
	 * @param storedClient
	 *            Code of the client that stored these credentials.
	 */
	@SuppressWarnings("unchecked")
	public static void addTranslatedStoredContext(
			String appId,
			String storedCredentials,
			Hashtable result,
			int storedClient
	) {
		HashMap hmOptions = new HashMap();
		
		try {
			IReader inMemReader = Factory.createInstance(
				"com.calnera.jsystem.xml.impl.FactoryImpl").createReader(
						new InputSource(new StringReader(storedCredentials)),
						hmOptions);
			
			String localName = null;
			boolean inCredential = false;
			String currentValue = "";
			String currentId = null;
			String currentVersion = null;
			
			// Reader events: 1 = start element, 2 = end element,
			// 3 = characters, 7 = end document
			while (true) {
				int event = inMemReader.next();
				
				if (event == 1) {
					localName = inMemReader.getLocalName();
					// A CredentialSet element only supplies the id and version passed along with
					// each credential; any other element is treated as a credential named by its
					// local name.
					if (EL_CS.equals(localName)) {
						int count = inMemReader.getAttributeCount();
						String attrName;
						for (int i = 0; i < count; i++) {
							attrName = inMemReader.getAttributeLocalName(i);
							if (AT_ID.equals(attrName))
								currentId = inMemReader.getAttributeValue(i);
							else if (AT_VER.equals(attrName))
								currentVersion = inMemReader
										.getAttributeValue(i);
						}
					} else {
						inCredential = true;
						currentValue = "";
					}
				}
				if (event == 3 && inCredential) {
					// A value may arrive in several character events, so chunks are appended.
					currentValue += inMemReader.getText();
				}
				if (event == 2 && inCredential) {
					// localName is the most recent start tag, so with nested elements only the
					// innermost one is stored, and a name seen again overwrites the earlier entry.
					// Values go in as plain Strings.
					result.put(localName, getObjectFromSchemaDefinition(
							localName, currentValue, currentId,
							currentVersion));
					inCredential = false;
					currentValue = "";

				}
				if (event == 7)
					break;

			}
				
		} catch (ConfigurationException e) {
			// Errors are printed, not thrown; entries put before the failure stay in result.
			e.printStackTrace();
		} catch (ReaderException e) {
			e.printStackTrace();
		}
		
		
	}

	private static Object getObjectFromSchemaDefinition(String credName,
			String schemaFormatValue,
			String currentId,
			String currentVersion) {
		return schemaFormatValue;
	}

	/**
	 * Utility method which returns the message corresponding to one of the
	 * adminkeyerrors
	 * 
	 * @param error
	 *            the error code
	 * @return message the error message, currently always empty
	 * 
	 */
	public static String getAdminKeyErrorMessage(int error) {
		return "";
	}
}
