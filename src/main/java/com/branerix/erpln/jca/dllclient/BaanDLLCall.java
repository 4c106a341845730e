/*
 * Builds an XML request for one function in a named DLL, sends it over the backend connection and
 * maps the XML reply back onto the call's return value and parameters. Callers set the DLL,
 * function, return type and Parameter array and attach a connection, then call execute. execute
 * serializes the element from createRequestElement, hands the bytes to
 * ConnectionImpl.executeBaanDll and parses the reply with the shared DocumentBuilder.
 * handleResponse then branches on the reply root: a reply fills the return value and out
 * parameters in place, and an error becomes a thrown BaanDLLCallException. Results are read
 * through the getReturn methods or from the Parameter objects the caller passed in.
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BaanDLLCall {

    /**
     * Name of the parameters element; QueryByDLLCall also uses it to find that element in the
     * request it builds.
     */
    protected static final String TAG_PARAMETERS = "parameters";
    private static Logger LOG = Logger.getLogger(BaanDLLCall.class);

    protected Connection mConnection;
    protected String mDllName;
    protected String mFunctionName;
    protected Parameter[] mParameterArray;
    /**
     * Created by init with scope out and the default string type, and renamed to the lower-cased
     * function name by setFunction.
     */
    private Parameter mReturnValue;
    /**
     * Passed to executeBaanDll on each call and cleared just before it, so it only relates to the
     * latest call.
     */
    protected Vector<String> mErrors;

    protected DocumentBuilder mDocBuilder;
    /**
     * First child element of the last reply's root; null until a reply has been handled.
     */
    private Element mResponseElement;
    
    public BaanDLLCall() {
    	init();
    }

    /**
     * init runs after both fields are assigned, so a supplied builder is kept and only a null one
     * is replaced.
     */
    public BaanDLLCall(Connection pConnection, DocumentBuilder pDocBuilder) {
    	mConnection = pConnection;
    	mDocBuilder = pDocBuilder;
        init();
    }
    
    private void init() {
        mReturnValue = new Parameter("", Parameter.SCOPE_OUT);
        mErrors = new Vector<String>();
        // A parser is only built when none was supplied; external general and parameter entities
        // are switched off when the factory supports those features.
        if(mDocBuilder == null) {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        try {
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch (ParserConfigurationException e) {
	            // parser does not support these features
	        }
	        try {
	            mDocBuilder = factory.newDocumentBuilder();
	        } 
	        catch (ParserConfigurationException e) {
	        }
        }
    }
    
    public void attachConnection(Connection pConnection) {
        mConnection=pConnection;
    }

    /**
     * Returns the current connection and clears it; execute then fails with "No connection with
     * backend" until attachConnection is called again.
     */
    public Connection detachConnection() {
        Connection conn = mConnection;
        mConnection = null;
        return conn;
    }

    public void setDLL(String pDllName) {
        mDllName=pDllName;
    }

    public void setFunction(String pFunctionName) {
        mFunctionName=pFunctionName;
        // The return parameter takes the function name in lower case; pFunctionName must not be
        // null.
        mReturnValue.setName(pFunctionName.toLowerCase());
    }

    /**
     * With TYPE_VOID the request's method element gets no scope or type attributes; any other type
     * marks it as an out value, and TYPE_BUSINESS_OBJECT also makes it node-like.
     */
    public void setReturnType(String pType) {
        mReturnValue.setType(pType);
    }

    public void setParameters(Parameter[] pParameterArray) {
        mParameterArray=pParameterArray;
    }

    public void execute() throws BaanDLLCallException {
        LOG.info("Calling 'execute' on BaanDLLCall " + mDllName + "::" + mFunctionName);
        if(mConnection==null) {
            throw new BaanDLLCallException("No connection with backend");
        }
        // Reset before sending so a failed call cannot leave the previous call's response or
        // errors in place.
        mResponseElement=null;
        mErrors.clear();
        Element requestElement=createRequestElement();
        try {
            DomSerializer ser = new DomSerializer(requestElement);
            // The connection must be a ConnectionImpl; it takes the serialized request bytes and
            // returns the raw reply bytes that are parsed below.
            byte[] result = ((ConnectionImpl)mConnection).executeBaanDll(ser.getBytes(), mErrors);
            ByteArrayInputStream resultStream = new ByteArrayInputStream(result);
            Document doc = mDocBuilder.parse(resultStream);
            handleResponse(doc.getDocumentElement());
        }
        catch (ResourceException e) {
            throw new BaanDLLCallException("ResourceException during execute", e, true);
        }
        catch (SAXException e) {
            throw new BaanDLLCallException("SAXException during execute", e, false);
        }
        catch (IOException e) {
            throw new BaanDLLCallException("IOException during execute", e, false);
        }
    }

    // to be re-usable by QueryByDLLCall
    protected Element createRequestElement() {
        // Produces a constructor element with language="BaanDLL" holding dll and method children
        // and, only when a parameter array is set, a parameters child with one entry per Parameter
        // in array order. It is created in a fresh document but not appended to it.
        Document doc  = XmlUtil.newDocument();
        Element root = doc.createElement("constructor");
        root.setAttribute("language", "BaanDLL");
        XmlUtil.createChildElementWithText(root, "dll", mDllName);
        Element methodElement = XmlUtil.createChildElementWithText(root, "method", mFunctionName);
        if(mReturnValue!=null) {
            String returnType=mReturnValue.getType();
            // The return type defaults to string, so a call that never sets one still gets method
            // scope="out" dt="string".
            if(!returnType.equals(Parameter.TYPE_VOID)) {
                methodElement.setAttribute("scope", Parameter.SCOPE_OUT);
                // Node-like return values (node, xmlstring or business element) are declared with
                // ct="elements" instead of a dt attribute.
                if(mReturnValue.isNode())
                    methodElement.setAttribute("ct", Parameter.TYPE_BUSINESS_OBJECT);
                else
                    methodElement.setAttribute("dt", returnType);
            }
        }
        if(mParameterArray!=null) {
            Element parametersElement = XmlUtil.createChildElement(root, TAG_PARAMETERS);
            for(int i=0; i<mParameterArray.length; i++) {
                addParameter(parametersElement, mParameterArray[i]);
            }
        }
        return root;
    }

    private void addParameter(Element pParameters, Parameter pParameter) {
        if(pParameter.isNode()) {
            Element param;
            // An input node value is appended under parameters as it is, so the element name comes
            // from the value's root and not from the parameter name; out-only or empty node
            // parameters get an empty element named after the parameter.
            if(pParameter.isInput() && pParameter.hasValue()) {
                param = (Element) XmlUtil.appendChild(pParameters, pParameter.getXMLValue());
            }
            else
                param = XmlUtil.createChildElement(pParameters, pParameter.getName());
            param.setAttribute("scope", pParameter.getScope());
            param.setAttribute("ct", Parameter.TYPE_BUSINESS_OBJECT);
        }
        else { 
            Element param = XmlUtil.createChildElement(pParameters, pParameter.getName());
            param.setAttribute("scope", pParameter.getScope());
            param.setAttribute("dt", pParameter.getType());
            // dims carries getStringLength, which setValue(String) fills from the value;
            // setValue("abc") gives dims="3", and a length never set gives dims="0".
            if(pParameter.getType().equals(Parameter.TYPE_STRING)) {
                param.setAttribute("dims", Integer.toString(pParameter.getStringLength()));
            }
            // Text comes from Parameter.toString, so booleans go out as "1" or "0"; out-only
            // parameters and those without a value carry no text.
            if(pParameter.isInput() && pParameter.hasValue())
                XmlUtil.appendText(param, pParameter.toString());    
        }
    }

    private void handleResponse(Element pRoot) throws BaanDLLCallException {
        // 1. toplevel tag should be "reply" or "error"
        if(pRoot.getNodeName().equals("reply")) {
            // The reply's first child element is expected to be named after the function; it is
            // stored before handling so getResponseXMLDocument can reach the reply document.
            mResponseElement=XmlUtil.getFirstChildElement(pRoot);
            handleSuccessResponse(mResponseElement);
        }
        else if(pRoot.getNodeName().equals("error"))
            throw handleErrorResponse(pRoot);
        else
            throw new BaanDLLCallException("Unexpected toplevel tag: " + pRoot.getNodeName());
    }

    private void handleSuccessResponse(Element pElement) throws BaanDLLCallException {
    	LOG.info("handleSuccessResponse");
        // The function name is matched ignoring case. For example, a reply holding f, which holds
        // f with 5, then x, then y, gives the return value 5 and passes x and y to the out
        // parameters.
        if(pElement.getNodeName().equalsIgnoreCase(mFunctionName)) {
            // 1b. ok, now he lists all output parameters
            Element child = XmlUtil.getFirstChildElement(pElement);
            if(child==null) {
                // nothing returned, e.g. void function
                return;
            }
            else {
                // 2. first element in result gives return parameter
                if(child.getNodeName().equalsIgnoreCase(mFunctionName)) {
                    // A leading child named like the function is the return value; it is consumed
                    // before out parameters are matched, so it never shifts their order.
                    mReturnValue.setReplyValue(child);
                    child = XmlUtil.getNextSiblingElement(child);
                }

                // 3. make ordered list of output parameters
    
                Vector<Parameter> outParameters = new Vector<Parameter>();
                // Out and inout parameters are collected in array order; in-only ones are skipped.
                if(mParameterArray!=null) {
                    for(int i=0; i<mParameterArray.length; i++) {
                        if(mParameterArray[i].isOutput())
                            outParameters.add(mParameterArray[i]);
                    }
                }

                // 4. now map all outputs in order; a value beyond the out parameters is an error
                int p=0;
                // Reply values are matched by position, not by name: with parameters a(in),
                // b(out), c(inout), the first remaining value goes to b and the next to c. Fewer
                // values leave the remaining out parameters unchanged.
                while(child!=null) {
                    // start
                    if(p>=outParameters.size())
                        throw new BaanDLLCallException("Reply holds more values than out parameters: " + child.getNodeName());
                    Parameter par = outParameters.get(p);
                    par.setReplyValue(child);
                    // next
                    child=XmlUtil.getNextSiblingElement(child);
                    p++;
                }
            }
        }
        // 1a. should have been 'error'
        else if(pElement.getNodeName().equals("error"))
            throw handleErrorResponse(pElement); 
        // 1a. should have been function
        else
            throw new BaanDLLCallException("Unexpected tag within reply: " + pElement.getNodeName());

    }

    /**
     * Collects the text of each child element in order; text placed directly in the error element
     * is not collected. The exception is returned rather than thrown, so callers write throw
     * handleErrorResponse(...).
     */
    protected BaanDLLCallException handleErrorResponse(Element pElement) {
    	LOG.info("handleErrorResponse");
    	
    	Vector<String> errorMessages = new Vector<String>();
        Element child = XmlUtil.getFirstChildElement(pElement);
        while(child!=null) {
        	errorMessages.add(XmlUtil.getTextForNode(child));
        	
            child=XmlUtil.getNextSiblingElement(child);
        }
        
        return new BaanDLLCallException(errorMessages);
    }

    public int getReturnIntValue() {
        // These getters cast the return value, so the one used must match the return type; see the
        // Parameter getters.
        return mReturnValue.getIntValue();
    }

    public long getReturnLongValue() {
        return mReturnValue.getLongValue();
    }

    public String getReturnStringValue() {
        return mReturnValue.getStringValue();
    }

    public boolean getReturnBooleanValue() {
        return mReturnValue.getBooleanValue();
    }

    public double getReturnDoubleValue() {
        return mReturnValue.getDoubleValue();
    }
    
    public Node getReturnXMLValue() {
    	return mReturnValue.getXMLValue();
    }
    
    public String getReturnXMLValueAsString() {
    	return mReturnValue.getXMLValueAsString();
    }

    public String getDLL() {
        return mDllName;
    }

    public String getFunction() {
        return mFunctionName;
    }

    public String getReturnType() {
        return mReturnValue.getType();
    }

    public Parameter[] getParameters() {
        return mParameterArray;
    }

    public Document getResponseXMLDocument() {
        // Owner document of the parsed reply; it is only available once a reply element has been
        // stored by execute.
        return mResponseElement.getOwnerDocument();
    }

    public Parameter getReturnParameter() {
        return mReturnValue;
    }

    public Parameter getParameter(String pName) {
        // Linear search for the first parameter whose name equals pName exactly (case-sensitive);
        // null when no array is set or nothing matches, and pName must not be null.
        Parameter result=null;
        if(mParameterArray!=null) {
            boolean found=false;
            for(int i=0; !found && i<mParameterArray.length; i++) {
                if(pName.equals(mParameterArray[i].getName())) {
                    found=true;
                    result=mParameterArray[i];
                }
            }
        }
        return result;
    }

}
