/*
 * Loads every credential set definition when the single instance is first built, then answers
 * lookups on them. Resources from the two credential locations are scanned twice. First the .xsd
 * files are indexed by file name. Then each .credset file is read as an XML Schema by
 * XSDSchema.parse, which parses imported schemas at once, records named simple types in a type map
 * shared by all schemas, and builds one CSDef per credentialset element. A credential's type must
 * already be in that shared map when the credential is read. The finished maps serve id lookups,
 * validation of credential XML against a set's file, and type queries on validity credentials.
 */
package com.calnera.infra.ws.keymgt.def;

import com.calnera.infra.ws.keymgt.exceptions.ParserException;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.ResourceLoader;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;
import com.calnera.jsystem.xml.SAXReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class CSMetadata
{
    /**
     * File suffixes: .credset files are parsed as credential sets, while .xsd files are only
     * indexed by name so imports can be resolved.
     */
    private static final String                 dotCS               = ".credset";

    private static final String                 dotX                = ".xsd";

    private static final String                 w3cNSURI            = "http://www.w3.org/2001/XMLSchema";

    /**
     * Namespace that getDurationType requires of a credential type before matching its local name
     * against sDurations.
     */
    private static final String                 infraNSURI          = "urn:com:lanvebex:webservice:credentials:infra";

    /**
     * Qualified names of the XML Schema elements that parse reacts to; every other element only
     * moves the depth counter.
     */
    private static final QName                  EL_SCHEMA           = new QName(w3cNSURI, "schema");

    private static final QName                  EL_SIMPLE_TYPE      = new QName(w3cNSURI, "simpleType");

    private static final QName                  EL_ELEMENT          = new QName(w3cNSURI, "element");

    private static final QName                  EL_IMPORT           = new QName(w3cNSURI, "import");

    private static final QName                  EL_INCLUDE          = new QName(w3cNSURI, "include");

    private static final QName                  EL_ATT              = new QName(w3cNSURI, "attribute");

    private static final QName                  EL_RESTRICTION      = new QName(w3cNSURI, "restriction");

    /**
     * Unprefixed attribute names that parse looks for on the schema, element, attribute,
     * restriction and import elements.
     */
    private static final String                 AT_TARGET_NAMESPACE = "targetNamespace";

    private static final String                 AT_NAME             = "name";

    private static final String                 AT_TYPE             = "type";

    private static final String                 AT_USE              = "use";

    private static final String                 AT_FIXED            = "fixed";

    private static final String                 AT_BASE             = "base";

    private static final String                 AT_SCHEMA_LOCATION  = "schemaLocation";

    private static final String                 DOT                 = ".";

    /**
     * Required value of the single attribute on a credential set file's first-level element.
     */
    private static final String                 CS                  = "credentialset";

    /**
     * Category names that level-4 elements must carry, in this order, giving the CSDef domains 0,
     * 1 and 2.
     */
    private static final String                 AUTH                = "a";

    private static final String                 CTX                 = "c";

    private static final String                 VAL                 = "v";

    /**
     * Values of the name attribute that mark the id and version declarations, and the use value
     * that is skipped while scanning them.
     */
    private static final String                 id                  = "id";

    private static final String                 ver                 = "version";

    private static final String                 req                 = "required";

    private static final String                 errMess_0           = "Error When parsing File :";

    /**
     * The position in this array is the number getDurationType returns, for example daysType gives
     * 2 and endDateType gives 5.
     */
    private static final String[]                sDurations           = {
            "minutesType", "hoursType", "daysType", "monthsType", "yearsType", "endDateType"
                                                                 };

    public static final String                  TRACE               = "CSDefs";

    /**
     * Trace channel; parse writes messages only when level 1 tracing is on.
     */
    private static CATIMonitor                  _monitor            = CATMonitorManager.get(TRACE);

    /**
     * Shared instance, assigned only after the constructor has read every file without an
     * exception.
     */
    private static CSMetadata                   _csd;

    /**
     * Credential set id to CSDef. It is created when the first credential set closes, so it stays
     * null when no set was parsed.
     */
    private Hashtable                           _defs;

    /**
     * Every known type QName mapped to the schema that declares it: W3C built-ins first, then each
     * named simpleType as it is read. It is shared by all XSDSchema objects, and credential types
     * are checked against it.
     */
    private Hashtable                           _qnameToSchema;

    /**
     * Credential set id to the .credset schema that defined it; isValidCredentials takes the
     * schema file from here.
     */
    private Hashtable                           _parsedCredSets;

    /**
     * Every imported or included schema, appended each time an import is met, so a file imported
     * twice appears twice.
     */
    private List                                _parsedSchemas;

    /**
     * Simple type QName to its SimpleTypeDef, which holds the parent type taken from its
     * restriction.
     */
    private Hashtable                           _simpleTypes;

    /**
     * Resource file name to .xsd resource. It is filled before any parsing, so imports can be
     * resolved by bare file name.
     */
    private Hashtable                           _xsdFiles;

    /**
     * Builds the instance on the first call while holding the class lock. If loading throws, _csd
     * stays null and the next call tries again.
     */
    public static final synchronized CSMetadata getInstance() throws Exception
    {

        if (_csd == null)
        {
            _csd = new CSMetadata();
        }
        return _csd;
    }

    /**
     * One schema file and its parsing state; as an inner class, parse writes straight into the
     * outer registries.
     */
    public class XSDSchema implements IXSDSchema
    {
        /**
         * True for a .credset file; only then are element and attribute declarations checked and
         * turned into CSDef content.
         */
        boolean     _isCSSchema = false;

        private String  _name;

        private URL         _url;

        /**
         * Set from the schema element. It is the namespace of the simple types this file declares,
         * and isValidCredentials pairs it with the file when preloading.
         */
        protected String    _targetNS;

        /**
         * Prefix to namespace URI for this file only, filled from the schema element's xmlns
         * declarations; credential and restriction types are resolved through it.
         */
        private Hashtable   _prefixToNamespaces;

        public XSDSchema(String name, URL url, boolean isCSSchema)
        {
            _name = name;
            _url = url;
            _isCSSchema = isCSSchema;
        }

        @Override
        public URL getURL()
        {
            return _url;
        }

        @Override
        public String getTargetNamespace()
        {
            return null;
        }

        /**
         * Streams the file once while tracking element depth: the schema element is read at depth
         * 0, the credentialset element at 1, category elements at 4 and credential elements at 7.
         * Imports are parsed recursively when they are met, and a CSDef is registered when its
         * credentialset element closes. A broken structural rule throws ParserException, and
         * anything registered before that point stays registered.
         */
        public void parse() throws ParserException
        {

            if (_monitor.isTracing(1))
            {
                String type = _isCSSchema ? "(credentialset file)" : "(type definition file)";
                _monitor.traceText("parsing the file : " + _name + " " + type);
            }
            InputStream in = null;
            try
            {
                in = _url.openStream();
                // The reader factory is loaded by class name, and each call builds a new reader
                // with an empty property map.
                IReader p = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl").createReader(new InputSource(in), new HashMap());
                int ev;
                // Per-file state: the simple type being read, the number of open elements, the
                // current category index, and the credential set under construction with flags for
                // its id and version.
                SimpleTypeDef simpleType = null;
                int depth = 0;
                // Starts at -1 and moves to 0, 1 and 2 as categories a, c and v are met; these are
                // the CSDef auth, appl and valid indexes.
                int levelID = -1;
                CSDef csDef = null;
                boolean parsingCS = false;
                boolean versionSet = false, idSet = false;
                // event 7 is the end of the document
                while ((ev = p.next()) != 7)
                {
                    switch (ev)
                    {
                        case 1: // start element
                            String ns = p.getNamespaceUri();
                            String name = p.getLocalName();
                            QName curEl = new QName(ns, name);
                            int nbAtts = p.getAttributeCount();
                            // Only the schema element's attributes fill the prefix map; xmlns
                            // declarations on inner elements are not recorded.
                            if (curEl.equals(EL_SCHEMA))
                            {
                                for (int i = 0; i < nbAtts; i++)
                                {
                                    if (AT_TARGET_NAMESPACE.equals(p.getAttributeName(i)))
                                    {
                                        _targetNS = p.getAttributeValue(i);
                                        if (_prefixToNamespaces == null)
                                        {
                                            _prefixToNamespaces = new Hashtable();
                                        }
                                        // Written on every targetNamespace attribute, so it
                                        // replaces an xmlns:tns declared earlier on the same
                                        // element. An xmlns:tns declared later is ignored below.
                                        _prefixToNamespaces.put("tns",_targetNS);
                                    }
                                    else
                                    {
                                        String attPrefix = p.getAttributePrefix(i);
                                        String localName = p.getAttributeLocalName(i);
                                        String value = p.getAttributeValue(i);

                                        if (attPrefix != null)
                                        {
                                            if (attPrefix.equals("xmlns"))
                                            {
                                                if (_prefixToNamespaces == null)
                                                {
                                                    _prefixToNamespaces = new Hashtable();
                                                }
                                                // The first declaration of a prefix is kept, and a
                                                // later duplicate on the same element does not
                                                // replace it.
                                                if (!_prefixToNamespaces.containsKey(localName))
                                                {
                                                    _prefixToNamespaces.put(localName, value);
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            else if (curEl.equals(EL_IMPORT) || curEl.equals(EL_INCLUDE))
                            {
                                for (int i = 0; i < nbAtts; i++)
                                {
                                    if (AT_SCHEMA_LOCATION.equals(p.getAttributeLocalName(i)))
                                    {
                                        String schemaLocation = p.getAttributeValue(i);
                                        // Only the last path segment names the resource.
                                        // File.separator depends on the platform, so where it is
                                        // '/', a location 'types/dur.xsd' gives 'dur.xsd'.
                                        int index = schemaLocation.lastIndexOf(File.separator);
                                        String fileName;
                                        if (index == -1)
                                        {
                                            fileName = schemaLocation;
                                        }
                                        else
                                        {
                                            fileName = schemaLocation.substring(index + 1);
                                        }
                                        IResource resource = (IResource) _xsdFiles.get(fileName);
                                        URL url = null;
                                        // A file that is not among the indexed resources is
                                        // resolved against this schema's own URL, so 'dur.xsd'
                                        // means the file next to the current one.
                                        if (resource == null)
                                        {
                                            url = new URL(_url, schemaLocation);
                                        }
                                        else
                                        {
                                            url = resource.getURL();
                                        }

                                        // Imported schemas are never treated as credential set
                                        // files, so only their simple types, restrictions and own
                                        // imports are read.
                                        XSDSchema xsd = new XSDSchema(fileName, url, false);
                                        if (_parsedSchemas == null)
                                        {
                                            _parsedSchemas = new ArrayList();
                                        }
                                        _parsedSchemas.add(xsd);
                                        // Parsed immediately, before reading on. This puts the
                                        // imported simple types into _qnameToSchema before later
                                        // credential elements of this file are checked.
                                        xsd.parse();
                                    }
                                }
                            }
                            else if (curEl.equals(EL_ELEMENT))
                            {
                                // We will handle the hierarchy inside the files
                                if (_isCSSchema)
                                {
                                    // Depth counts every open element whatever its namespace; with
                                    // schema as the root, depth 1 means a direct child of schema.
                                    if (depth == 1)
                                    {
                                        // The first-level element must carry exactly one attribute
                                        // whose value is credentialset; the attribute's own name
                                        // is not checked.
                                        if (nbAtts != 1)
                                        {
                                            String cc = "bad atts count in first level element, name=" + _name;
                                            if (_monitor.isTracing(1))
                                            {
                                                _monitor.traceText("ERROR : the first level element should only have one attribute");
                                            }
                                            throw new ParserException(cc);
                                        }
                                        else
                                        {
                                            if (!(p.getAttributeValue(0).equals(CS)))
                                            {
                                                String cc = "bad atts count in first level element : " + _name + " schema";
                                                if (_monitor.isTracing(1))
                                                {
                                                    _monitor.traceText("ERROR : the first level element should be <" + CS + ">");
                                                }
                                                throw new ParserException(cc);
                                            }
                                            else
                                            {
                                                // Starts a fresh definition and resets the category
                                                // index and the id and version flags for this set.
                                                csDef = new CSDef();
                                                parsingCS = true;
                                                levelID = -1;
                                                versionSet = idSet = false;
                                            }
                                        }
                                    }
                                    else if (depth == 4)
                                    {
                                        // With the usual nesting schema, element, complexType,
                                        // sequence, element, the category elements sit at depth 4,
                                        // and their single attribute value selects the category.
                                        if (nbAtts != 1)
                                        {
                                            throw new ParserException("ERROR:there should be only one attribute at level 4 elements: " + _name + " schema");
                                        }
                                        else
                                        {
                                            String catName = p.getAttributeValue(0);
                                            // Each category may appear once, and only in the order
                                            // a, c, v. A repeated or skipped category throws: for
                                            // example, c right after the credentialset start fails
                                            // because levelID is still -1.
                                            if (levelID == -1 && catName.equals(AUTH))
                                            {
                                                levelID++;
                                            }
                                            else if (levelID == 0 && catName.equals(CTX))
                                            {
                                                levelID++;
                                            }
                                            else if (levelID == 1 && catName.equals(VAL))
                                            {
                                                levelID++;
                                            }
                                            else
                                            {
                                                throw new ParserException("ERROR:the element at level 4 MUST BE <" + AUTH + "> then <" + CTX + "> then <" + VAL + "> : "
                                                        + _name + " schema");
                                            }
                                        }
                                    }
                                    else if (depth == 7)// this is a credential type
                                    {
                                        // Credential elements sit three levels below their
                                        // category, at depth 7, and must have exactly a name
                                        // attribute and a type attribute.
                                        if (nbAtts != 2)
                                        {
                                            throw new ParserException("ERROR: credential element MUST have 2 atts only : name and type : " + _name + " schema");
                                        }
                                        else
                                        {
                                            String name2 = null, type = null;
                                            for (int i = 0; i < nbAtts; i++)
                                            {
                                                if (p.getAttributeName(i).equals(AT_NAME))
                                                {
                                                    name2 = p.getAttributeValue(i);
                                                }
                                                else if (p.getAttributeName(i).equals(AT_TYPE))
                                                {
                                                    type = p.getAttributeValue(i);
                                                }
                                            }
                                            if (name2 == null || type == null)
                                            {
                                                throw new ParserException("ERROR: credential element MUST have 2 atts only : name and type : " + _name + " schema");
                                            }
                                            else
                                            {
                                                int idx = type.indexOf(":");
                                                if (idx == -1)
                                                {
                                                    throw new ParserException("ERROR:credential type MUST BE formatted like pfx:type : " + _name + " schema");
                                                }
                                                String prefix = type.substring(0, idx);
                                                String typeName = type.substring(idx + 1);
                                                String longNS = (String) _prefixToNamespaces.get(prefix);
                                                if (longNS == null)
                                                {
                                                    throw new ParserException("ERROR: no namespace is associated with prefix " + prefix + " : " + _name + " schema");
                                                }
                                                else
                                                {
                                                    QName t = new QName(longNS , typeName);
                                                    // The type must already be registered, so a simple
                                                    // type declared later in the same file is reported
                                                    // as unknown.
                                                    if (!_qnameToSchema.containsKey(t))
                                                    {
                                                        throw new ParserException("ERROR: credentialType \"" + t + "\" is unknown: " + _name + " schema");
                                                    }
                                                    // The credential goes into the list of the category
                                                    // currently open, the one given by levelID.
                                                    csDef.addCredentialDef(name2, t, levelID);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if (curEl.equals(EL_ATT) && (_isCSSchema))
                            {
                                // Attribute declarations are read only once a credential set has
                                // been started; those named id or version supply the set's id and
                                // version from their fixed value.
                                if (csDef != null)
                                {
                                    boolean isID = false;
                                    boolean isVersion = false;
                                    // The fixed value counts only when the name attribute comes
                                    // before it in attribute order. For example, name='id'
                                    // use='required' fixed='S1' sets the id to S1; use='required'
                                    // is skipped and any other attribute is ignored.
                                    for (int i = 0; i < nbAtts; i++)
                                    {
                                        String key = p.getAttributeLocalName(i);
                                        String value = p.getAttributeValue(i);
                                        if (key.equals(AT_NAME) && value.equals(id))
                                        {
                                            isID = true;
                                        }
                                        else if (key.equals(AT_NAME) && value.equals(ver))
                                        {
                                            isVersion = true;
                                        }
                                        else if (key.equals(AT_USE) && value.equals(req))
                                        {
                                        }
                                        else
                                        {
                                            if (key.equals(AT_FIXED))
                                            {
                                                if (isID)
                                                {
                                                    csDef.setId(value);
                                                    idSet = true;
                                                }
                                                else if (isVersion)
                                                {
                                                    csDef.setVersion(value);
                                                    versionSet = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if (curEl.equals(EL_SIMPLE_TYPE))
                            {
                                // Named simple types are registered under this file's target
                                // namespace in both the type table and the shared QName map, so
                                // credentials read later can use them. A second declaration of the
                                // same QName replaces the first.
                                String name2 = null;
                                for (int i = 0; i < nbAtts; i++)
                                {
                                    if (p.getAttributeLocalName(i).equals(AT_NAME))
                                    {
                                        name2 = p.getAttributeValue(i);
                                    }
                                }
                                QName simpleTypeName = new QName(this._targetNS, name2);
                                simpleType = new SimpleTypeDef(simpleTypeName);
                                if (_simpleTypes == null)
                                {
                                    _simpleTypes = new Hashtable();
                                }
                                _simpleTypes.put(simpleTypeName, simpleType);
                                _qnameToSchema.put(simpleTypeName, this);
                            }
                            else if (curEl.equals(EL_RESTRICTION))
                            {
                                // Only a restriction inside a named simpleType records a parent.
                                // A missing or unprefixed base records no parent.
                                if (simpleType != null)
                                {
                                    String baseType = "";
                                    for (int i = 0; i < nbAtts; i++)
                                    {
                                        if (p.getAttributeLocalName(i).equals(AT_BASE))
                                        {
                                            baseType = p.getAttributeValue(i);
                                        }
                                    }
                                    int idx = baseType.indexOf(":");
                                    if (idx != -1)
                                    {
                                        String prefix = baseType.substring(0, idx);
                                        String name2 = baseType.substring(idx + 1);
                                        String longNS = (String) _prefixToNamespaces.get(prefix);
                                        if (longNS == null)
                                        {
                                            throw new ParserException("ERROR: no namespace for prefix \"" + prefix + "\" : " + _name + " schema");
                                        }
                                        else
                                        {
                                            QName t = new QName(longNS , name2);
                                            simpleType.setParent(t);
                                        }
                                    }
                                }
                            }
                            // Incremented after the checks, so each check above sees the number of
                            // ancestors of the current element.
                            depth++;
                            break;
                        case 2: // end element
                            // Decremented first, so depth again equals the number of ancestors of
                            // the closing element.
                            depth--;
                            // Closing the credentialset element at depth 1 completes the set. It
                            // is stored only when both id and version were set, and a later set
                            // with the same id replaces the earlier one in both maps.
                            if (depth == 1 && parsingCS == true)
                            {
                                parsingCS = false;
                                if (!(idSet && versionSet))
                                {
                                    throw new ParserException("ERROR: attribute Version or attribute id has not been set : " + _name + " schema");
                                }
                                else
                                {
                                    if (_defs == null)
                                    {
                                        _defs = new Hashtable();
                                    }
                                    _defs.put(csDef.getID(), csDef);
                                    if (_parsedCredSets == null)
                                    {
                                        _parsedCredSets = new Hashtable();
                                    }
                                    _parsedCredSets.put(csDef.getID(), this);// this supports the fact that there could be several cs defs defined in the same cs file
                                }
                            }
                            if (p.getName().equals(EL_SIMPLE_TYPE))
                            {
                                simpleType = null;

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            catch (ConfigurationException e)
            {
                // Configuration, reader, URL and I/O failures are printed and rethrown as
                // ParserException naming this file's URL.
                e.printStackTrace();
                throw new ParserException(errMess_0 + _url.toString(), e);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                throw new ParserException(errMess_0 + _url.toString(), e);
            }
            catch (ReaderException e)
            {
                e.printStackTrace();
                throw new ParserException(errMess_0 + _url.toString(), e);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                throw new ParserException(errMess_0 + _url.toString(), e);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw new ParserException(errMess_0 + _url.toString(), e);
            }
            finally
            {
                // The stream is closed on every path; a failure to close is only printed and does
                // not replace an exception already thrown.
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads all definitions eagerly; any failure is printed and rethrown, so getInstance never
     * stores a partly loaded instance.
     */
    private CSMetadata() throws Exception
    {
        try
        {
            fillCredentialSetDefs();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Makes two passes over the same resource list. The first indexes every .xsd file by name,
     * keeping the first one found; the second parses each .credset file. The index must be
     * complete before parsing because imports are resolved through it.
     */
    private void fillCredentialSetDefs() throws Exception
    {
        String paths = "resources/wscreds;resources/wscreds.internal";
        List arc = ResourceLoader.getInstance().getResourcesInConcatenation(paths);
        // With an empty list nothing is parsed, and the shared type map is left null.
        if(arc.size() > 0 ){
        	initW3CSimpleTypes(); //init W3C simple types because we do need them as soon as there is a Credential Set Xml File to parse.
        }
        for (Iterator iter = arc.iterator(); iter.hasNext();)
        {
            IResource element = (IResource) iter.next();
            String fileName = element.getName();
            if (fileName.endsWith(dotX))
            {
                if (_xsdFiles == null)
                {
                    _xsdFiles = new Hashtable();
                }
                if (!_xsdFiles.containsKey(fileName))
                {
                    _xsdFiles.put(fileName, element);
                }
            }
        }
        for (Iterator iter = arc.iterator(); iter.hasNext();)
        {
            IResource element = (IResource) iter.next();
            String fileName = element.getName();
            // The schema name is the file name up to its first dot, so 'pay.v2.credset' becomes
            // 'pay'; parse uses it only in traces and error messages.
            int index = fileName.indexOf(DOT);
            if (fileName.endsWith(dotCS))
            {
                new XSDSchema(fileName.substring(0, index), element.getURL(), true).parse();
            }
        }
    }

    /**
     * Registers the XML Schema built-in type names under the W3C namespace, all mapped to one
     * shared XSDSchema object built with the W3C schema URL. Nothing here opens that URL; the
     * entries only make the names known to the credential type check.
     */
    private void initW3CSimpleTypes() throws MalformedURLException {
        // Creating the map here replaces any earlier one, so this must run before any schema is
        // parsed.
        this._qnameToSchema = new Hashtable();
        String[] schemaPredefTypes = { "anyType", "string", "boolean", "float",
                "double", "decimal", "duration", "dateTime", "time", "date",
                "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth",
                "hexBinary", "base64Binary", "anyURI", "QName", "NOTATION",
                "normalizedString", "token", "language", "IDREFS", "ENTITIES",
                "NMTOKEN", "NMTOKENS", "Name", "NCName", "ID", "IDREF",
                "ENTITY", "integer", "nonPositiveInteger", "negativeInteger",
                "long", "int", "short", "byte", "nonNegativeInteger",
                "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
                "positiveInteger" };
        XSDSchema w3cSchema = this.new XSDSchema("XMLSchema.xsd",new URL("http://www.w3.org/2001/XMLSchema.xsd"),false);
        for (int i=0;i<schemaPredefTypes.length ;i++ ) {
            this._qnameToSchema.put(new QName(w3cNSURI,schemaPredefTypes[i]), w3cSchema);
        }
    }

    /**
     * Returns null for an unknown id, and also when no credential set was loaded at all.
     */
    public CSDef getDefinition(String id)
    {
        if (_defs == null)
        {
            return null;
        }
        else
        {
            if (!_defs.containsKey(id))
            {
                return null;
            }
            else
            {
                return (CSDef) _defs.get(id);
            }
        }
    }

    /**
     * This method and the next two read _defs directly, so they need at least one loaded
     * credential set.
     */
    public int getCredentialSetsCount()
    {
        return _defs.size();
    }

    public Set getCredentialSetsIds()
    {
        return _defs.keySet();
    }

    public boolean isValidContext(String context)
    {
        return _defs.containsKey(context);
    }

    /**
     * Validates credential XML against the schema file of the credential set with that id. Returns
     * false when the set is unknown, its file is not found on disk, or parsing reports anything. A
     * failure while setting up the validating reader throws ParserException instead.
     */
    public boolean isValidCredentials(String context, String credentialXml) throws Exception
    {
        XSDSchema schema = _parsedCredSets == null ? null : (XSDSchema) _parsedCredSets.get(context);
        if (schema == null)
        {
            return false;
        }
        // The path is the URL's scheme-specific part, so file:/opt/res/pay.credset gives
        // /opt/res/pay.credset; when no file exists at that path the method returns false.
        File file = new File(schema.getURL().toURI().getSchemeSpecificPart());
        if (!file.exists())
        {
            return false;
        }
        SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/validation", true);
            reader.setFeature("http://apache.org/xml/features/validation/schema", true);
            reader.setErrorHandler(new errHandler());
            reader.setEntityResolver(null);
            // The set's target namespace is paired with the absolute path of its file.
            reader.preloadSchemas(new QName[] { new QName(schema._targetNS, file.getAbsolutePath()) });
        }
        catch (SAXNotRecognizedException e)
        {
            e.printStackTrace();
            throw new ParserException(errMess_0 + file.getName(), e);
        }
        catch (SAXNotSupportedException e)
        {
            e.printStackTrace();
            throw new ParserException(errMess_0 + file.getName(), e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ParserException(errMess_0 + file.getName(), e);
        }
        catch (SAXException e)
        {
            e.printStackTrace();
            throw new ParserException(errMess_0 + file.getName(), e);
        }

        // the credentials come from outside: refuse DOCTYPE declarations (external entities)
        try
        {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (SAXException e)
        {
            // the reader does not support this feature
        }

        try
        {
            // Any report sent to errHandler, even a warning, arrives here as a SAXException and
            // the result is false.
            reader.parse(new InputSource(new StringReader(credentialXml)));
        }
        catch (SAXException e)
        {
            System.out.println("eror when parsing with validation: " + e.getMessage());
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Rethrows every report, warnings included, so parsing stops at the first problem of any
     * severity.
     */
    class errHandler implements ErrorHandler
    {

        @Override
        public void error(SAXParseException exception) throws SAXException
        {
            throw exception;

        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException
        {
            throw exception;

        }

        @Override
        public void warning(SAXParseException exception) throws SAXException
        {
            throw exception;

        }

    }

    /**
     * Searches only the validity category of the set and returns the type of the first credential
     * with that name; returns null when the set or the name is unknown.
     */
    public QName getCredentialType(String context, String name)
    {
        CSDef csd = getDefinition(context);
        if (csd == null)
        {
            return null;
        }
        else
        {
            List validity = csd.getCredentials(CSDef.valid);
            for (int i = 0; i < validity.size(); i++)
            {
                CredentialDef q = (CredentialDef) validity.get(i);
                if (q.getName().equals(name))
                {
                    return q.getType();
                }
            }
            return null;
        }

    }

    /**
     * Maps a validity credential's type to its index in sDurations; for example, daysType in the
     * infra namespace gives 2. Any other namespace, an unknown local name or an unknown set gives
     * -1.
     */
    public int getDurationType(String context, String name)
    {
        QName qname = getCredentialType(context, name);
        if (qname == null)
            return -1;
        if (!infraNSURI.equals(qname.getNamespaceURI()))
            return -1;
        int durationType = -1;
        for (int i = 0; i < sDurations.length; i++) {
            if (qname.getLocalPart().equals(sDurations[i])) {
              durationType = i;
              break;
            }
        }
        return durationType;
    }

}
