/*
 * Holds one argument or return value of a DLL call: its name, scope (in, out or inout), wire type
 * string and a typed Java value. The overloaded setValue methods set the value and its type
 * together. BaanDLLCall reads isInput, isNode, getType, toString and getStringLength to build
 * request XML. After a reply it calls setReplyValue, which either wraps the reply element or
 * parses its text through changeValue according to the type. XML values live in the nested MyNode,
 * which keeps a node or a string and converts between them on first request.
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Parameter {

    private static Logger LOG = Logger.getLogger(Parameter.class);
    /**
     * Written to the scope attribute; isInput and isOutput test against these, with inout counting
     * as both.
     */
    public static final String SCOPE_IN    = "in";
    public static final String SCOPE_OUT   = "out";
    public static final String SCOPE_IN_OUT= "inout";
    /**
     * Written as the dt attribute; changeValue, toString and isNode branch on these strings.
     */
    public static final String TYPE_INT    = "int";
    public static final String TYPE_LONG   = "i8";
    public static final String TYPE_BOOLEAN= "boolean";
    public static final String TYPE_CHAR   = "char";
    public static final String TYPE_DATE   = "date";
    public static final String TYPE_DATETIME = "dateTime";
    public static final String TYPE_DOUBLE = "r8";			// floating point
    public static final String TYPE_STRING = "string";
    public static final String TYPE_NODE   = "node";
    public static final String TYPE_XMLSTRING = "xmlstring";
    public static final String TYPE_BINARY    = "bin.base64";
    public static final String TYPE_XMLNODE    = "xml.node";
    /**
     * Written as the ct attribute for node-like values; setType with this value also sets the
     * business element flag.
     */
    public static final String TYPE_BUSINESS_OBJECT = "elements"; // any xml content
    public static final String TYPE_VOID    = "void";

    private String mName;
    private String mScope;
    private Object mValue; // holds typed java value (MyNode for node / xmlstring)
    private String mType;
    private int mStringLength = 0; // used for "string", but will be filled as per length of value
    /**
     * Once set, isNode stays true whatever type is set later; no method clears it.
     */
    private boolean mBusinessElement = false;

    public Parameter(String pName, String pScope) {
        mName = pName;
        mScope = pScope;
        // With no setValue or setType call, the parameter is sent with dt="string".
        mType = TYPE_STRING; // defaults to string
    }

    public void setIsBusinessElement() {
    	mBusinessElement = true;
    }
    
    public void setScope(String pScope) {
        mScope=pScope;
    }

    public void setValue(Node pValue) {
        setType(TYPE_NODE);
        mValue=new MyNode(pValue);
    }

    public void setValue(String pValue) {
        setType(TYPE_STRING);
        mValue=pValue;
        // The length is only filled while it is still 0: setValue("ab") then setValue("abcd")
        // keeps 2, while setValue("") keeps 0, so a later value can still set it. pValue must not
        // be null.
        if(mStringLength==0) setStringLength(pValue.length());
    }

    public void setValue(int pValue) {
        setType(TYPE_INT);
        mValue=new Integer(pValue);
    }

    public void setValue(long pValue) {
        setType(TYPE_LONG);
        mValue=new Long(pValue);
    }
    
    public void setValue(boolean pValue) {
        setType(TYPE_BOOLEAN);
        mValue=new Boolean(pValue);
    }

    public void setValue(double pValue) {
        setType(TYPE_DOUBLE);
        mValue=new Double(pValue);
    }

    /** Sets the value to the passed in string interpret as XML String */
    public void setXMLValue(String pValue) {
        // The string is kept unparsed and only turned into a node when getXMLValue is called, as
        // addParameter does for input values.
        setType(TYPE_XMLSTRING);
        mValue=new MyNode(pValue);
    }
    
    void setReplyValue(Element pElement) {
        // Node-like parameters keep the whole reply element, wrapper tag included. Others take its
        // text and parse it by the current type, so the type must already be set when the reply
        // arrives.
        if(isNode()) {
            mValue=new MyNode(pElement);
        }
        else {
            changeValue(XmlUtil.getTextForNode(pElement));
        }
    }

    public void setName(String pName) {
    	mName=pName;
    }

    /**
     * Parsing follows mType, so the type must be set first. Booleans take "1" and "0", otherwise
     * Boolean parsing, where anything but "true" ignoring case, null included, gives false. Null
     * or empty numeric text gives 0. Unparsable text is logged and the previous value kept.
     * Unlisted types leave the value unchanged.
     */
    public void changeValue(String pValue) {
        if(mType.equals(TYPE_BOOLEAN)) {
            if("1".equals(pValue))
                mValue=new Boolean(true);
            else if("0".equals(pValue))
                mValue=new Boolean(false);
            else
                mValue=new Boolean(pValue);
        }
        else if(mType.equals(TYPE_DOUBLE)) {
            if(pValue!=null && !pValue.equals("")) {
                try {
                    mValue=new Double(pValue);
                }
                catch(NumberFormatException pEx) {
                    LOG.error("Error parsing double value: " + pValue);
                }
            }
            else
                mValue=new Double(0.0);
        }
        else if(mType.equals(TYPE_INT)) {
            if(pValue!=null && !pValue.equals("")) {
                try {
                    mValue=new Integer(pValue);
                }
                catch(NumberFormatException pEx) {
                    LOG.error("Error parsing int value: " + pValue);
                }
            }
            else
                mValue=new Integer(0);
        }
        else if(mType.equals(TYPE_LONG)) {
            if(pValue!=null && !pValue.equals("")) {
                try {
                    mValue=new Long(pValue);
                }
                catch(NumberFormatException pEx) {
                    LOG.error("Error parsing int value: " + pValue);
                }
            }
            else
                mValue=new Long(0);
        }
        else if(mType.equals(TYPE_STRING)) {
            if(pValue==null)
                mValue="";
            else
                mValue=pValue;
        }
        else if(mType.equals(TYPE_NODE) || mType.equals(TYPE_XMLSTRING)) {
            if(pValue==null)
                mValue=new MyNode("");
            else
                mValue=new MyNode(pValue);
        }
        else if(mType.equals(TYPE_CHAR)) {
            // char, date, dateTime, bin.base64 and xml.node keep the reply text exactly as
            // received, with no parsing.
            mValue=pValue; // length unknown here (as char is shorthand for string (1))
        }
        else if(mType.equals(TYPE_DATE)) {
                mValue=pValue;
        }
        else if(mType.equals(TYPE_DATETIME)) {
                mValue=pValue;
        }
        else if(mType.equals(TYPE_BINARY)) {
        	mValue = pValue;
        }
        else if(mType.equals(TYPE_XMLNODE)) {
        	mValue = pValue;
        }
    }

    public int getIntValue() {
        // An unset value reads as 0; otherwise the cast needs the matching wrapper, so getIntValue
        // on a value stored as Long throws ClassCastException.
        if(mValue==null)
            return 0;
        else
            return ((Integer) mValue).intValue();
    }

    public long getLongValue() {
        if(mValue==null)
            return 0;
        else
            return ((Long) mValue).longValue();
    }

    public boolean getBooleanValue() {
        if(mValue==null)
            return false;
        else
            return ((Boolean) mValue).booleanValue();
    }

    public double getDoubleValue() {
        if(mValue==null)
            return 0;
        else
            return ((Double) mValue).doubleValue();
    }
    
    public String getStringValue() {
        // No default applies here: an unset value returns null, and a value stored as a wrapper or
        // MyNode fails the cast.
        return (String) mValue;
    }

    public Node getXMLValue() {
        if(mValue==null)
            return null;
        else
            return ((MyNode) mValue).asNode();
    }

    public String getXMLValueAsString() {
        // An unset value gives an empty string rather than null.
        if(mValue==null)
            return "";
        else
            return ((MyNode) mValue).asString();
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getScope() {
        return mScope;
    }

    public void setType(String pType) {
    	mType = pType;
    	// Only TYPE_BUSINESS_OBJECT sets the flag; other types leave it as it was.
    	if(pType.equals(TYPE_BUSINESS_OBJECT))
    		setIsBusinessElement();
    }
    
    public boolean isNode() {
        // Decides whether BaanDLLCall writes ct="elements" and appends the value as XML rather
        // than text.
        return mType.equals(TYPE_NODE) || mType.equals(TYPE_XMLSTRING) || mBusinessElement;
    }

    public boolean isOutput() {
        return mScope.equals(SCOPE_OUT) || mScope.equals(SCOPE_IN_OUT);
    }

    public boolean isInput() {
        return mScope.equals(SCOPE_IN) || mScope.equals(SCOPE_IN_OUT);
    }

    public boolean hasValue() {
        return mValue!=null;
    }

    /**
     * Booleans become "1" or "0", the same forms changeValue accepts, and an unset boolean gives
     * "0". Other unset values give "", and MyNode values serialize through asString.
     */
    public String toString() {
        // convert typed java value to string value
        if(mType.equals(TYPE_BOOLEAN)) {
            if(mValue==null) return "0";
            else return mValue.toString().equals("true")?"1":"0"; 
        }
        else {
            if(mValue==null) return "";
            else return mValue.toString();
        }
    }

    public String toNormalizedString() {
        // Attribute escaping applies only to the string type; every other type returns toString
        // unchanged.
        if(mType.equals(TYPE_STRING))
            return XmlUtil.escapeAttributeValue(toString());
        else
            return toString();
    }

    public int getStringLength() {
        return mStringLength;
    }

    public void setStringLength(int pStringLength) {
        mStringLength=pStringLength;
    }    

    // holds an xml value as node or as string, converting on demand
    static class MyNode { // cache if re-asked
        private Node mNode;
        private String mString;
        /**
         * Each constructor sets exactly one flag; the other representation is produced and cached
         * on first request.
         */
        private boolean mNodeValid=false;
        private boolean mStringValid=false;

        MyNode(Node pNode) {
            mNode=pNode;
            mNodeValid=true;
        }

        MyNode(String pString) {
            mString=pString;
            mStringValid=true;
        }

        String asString() {
            // A node-built value is serialized only on the first call; later calls reuse mString.
            if(!mStringValid)
                printNodeToString();
            return mString;
        }

        Node asNode() {
            if(!mNodeValid)
                parseStringToNode();
            return mNode;
        }

        public String toString() {
            return asString();
        }

        /**
         * On IOException the flag stays false, so asString returns mString as it stood (null for a
         * node-built value) and the next call tries again.
         */
        private void printNodeToString() {
                try {
	                DomSerializer ser = new DomSerializer(mNode);
	                mString = ser.toString();
	                mStringValid=true;
                }
                catch(IOException e) {
                	mStringValid=false;
                }
        }

        private void parseStringToNode() {
            // Whatever convertStringToNode returns is cached and marked valid, so the string is
            // parsed at most once.
            mNode=XmlUtil.convertStringToNode(mString);
            mNodeValid=true;
        }
    }
}
