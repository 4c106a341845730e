/*
 * Runs a DLL function whose rows come back in pages, fetching until a reply no longer carries a
 * cursor position. The first request is the BaanDLLCall request plus a cursor element with the
 * fetch size, and it also carries a copy of itself as the leading constructor parameter. Each
 * reply's tuples are appended to mDataset. The reply's own constructor element, when its cursor
 * has a non-empty position, is sent back unchanged as the next request. Tuples with an id are held
 * as associated data and copied into the rows that point at them through href attributes.
 */
package com.branerix.erpln.jca.dllclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.branerix.erpln.jca.sqlclient.BaanSQLQueryException;
import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.resource.ResourceException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class QueryByDLLCall extends BaanDLLCall {

    /**
     * Rows gathered across all pages of one executeQueryByDLL call; rebuilt at the start of each
     * call and set to null when a transport or parse failure aborts it.
     */
    private Vector<Element> mDataset;
    private static Logger LOG = Logger.getLogger(QueryByDLLCall.class);
    /**
     * Number of rows asked for per page through the cursor's numRows attribute.
     */
    private int mFetchSize = BaanSQLQuery.getDefaultIteratorSize();

    public QueryByDLLCall() {
    	super();
    }
    
    public void setFetchSize(int pSize) {
    	mFetchSize = pSize;
    }
    
    public Vector<Element> executeQueryByDLL() throws BaanDLLCallException {
        LOG.info("Calling 'executeQueryByDLL' on BaanDLLCall " + mDllName + "::" + mFunctionName);
        if(mConnection==null) {
            throw new BaanDLLCallException("No connection with backend");
        }
        mErrors.clear();
        Element requestElement = null;
        boolean moreRows=true;
        mDataset = new Vector<Element>();

        while(moreRows) {
		    try {
		    	Element constructElement;
		    	// The first pass builds the request with a cursor child and a constructor parameter;
		    	// later passes send the constructor element from the previous reply as it came.
		    	if(requestElement==null) {
		    		requestElement=createRequestElement();
		    		// With a fetch size of 100 the cursor becomes numRows="100".
		    		XmlUtil.createChildElement(requestElement, "cursor").setAttribute("numRows", "" + mFetchSize);

		    		Document doc = requestElement.getOwnerDocument();
		    		constructElement = doc.createElement("constructor");
		    		constructElement.setAttribute("scope", Parameter.SCOPE_IN);
		    		constructElement.setAttribute("ct", Parameter.TYPE_BUSINESS_OBJECT);
		    		// The deep clone is taken before constructElement is inserted, so the copy
		    		// holds the request and its cursor but not itself.
		    		constructElement.appendChild(requestElement.cloneNode(true));

		    		Element parameters = null;
		    		// Finds the parameters element that createRequestElement adds when a parameter
		    		// array is set. The clone is not attached yet, so the search cannot return its
		    		// copy.
		    		NodeList lst = requestElement.getElementsByTagName(TAG_PARAMETERS);
		    		if(lst.getLength()>0)
		    			parameters = (Element) lst.item(0);
		    		else
		    			parameters = XmlUtil.createChildElement(requestElement, TAG_PARAMETERS);

		    		// Inserting at the front makes the constructor the first parameter, ahead of
		    		// those from mParameterArray.
		    		Node firstChild = parameters.getFirstChild();
		    		if(firstChild == null)
		    			parameters.appendChild(constructElement);
		    		else
		    			parameters.insertBefore(constructElement, firstChild);
		    	}
		    	
	            DomSerializer ser = new DomSerializer(requestElement);
	            byte[] result = ((ConnectionImpl)mConnection).executeBaanDll(ser.getBytes(), mErrors);
	            ByteArrayInputStream resultStream = new ByteArrayInputStream(result);
	            Document doc = mDocBuilder.parse(resultStream);
	            // A null return ends the loop; otherwise the returned element, which belongs to
	            // the reply document, is serialized as the next request.
	            requestElement = handleQueryByDLLResponse(doc.getDocumentElement());
	            if(requestElement==null) moreRows=false; // no further cursor position returned
		    }
	        catch (ResourceException e) {
	            mDataset = null; // no complete result
	            throw new BaanSQLQueryException("ResourceException during execute", e, true);
	        }
	        catch (SAXException e) {
	            mDataset = null; // no complete result
	            throw new BaanSQLQueryException("SAXException during execute", e, false);
	        }
	        catch (IOException e) {
	            mDataset = null; // no complete result
	            throw new BaanSQLQueryException("IOException during execute", e, false);
	        }
        }
        return mDataset;
    }

    private Element handleQueryByDLLResponse(Element pRoot) throws BaanDLLCallException {
        // toplevel tag should be "reply" or "error"
        if(pRoot.getNodeName().equals("reply"))
            return handleQueryByDLLReply(pRoot);
        else if(pRoot.getNodeName().equals("error"))
            throw handleErrorResponse(pRoot);
        else
            throw new BaanSQLQueryException("Unexpected toplevel tag: " + pRoot.getNodeName());
    }

    // collects the tuples of the reply; returns the constructor for the next fetch, or null when done
    private Element handleQueryByDLLReply(Element pElement) throws BaanDLLCallException {
        LOG.info("handle QueryByDLL Reply");
        Node node;
        Element nextConstructor=null;
        Element tupleValue; 
        NamedNodeMap attrs;
        Node idAttr;
        String id;
        
        HashMap<String,Element> associations = new HashMap<String,Element>();

        // Only the first dataset element under the reply is read, and only its direct children are
        // scanned.
        Element dataSet = (Element) pElement.getElementsByTagName("dataset").item(0);
        NodeList children = dataSet.getChildNodes();
        for(int i=0; i<children.getLength(); i++) {
            node = children.item(i);
            String nodeName=node.getNodeName();
            if(nodeName.equals("tuple")) {
                // The row value is the first child of the tuple's first child, cast to Element.
                tupleValue=(Element) node.getFirstChild().getFirstChild(); 
                // note; not imported here; the usage is read-only (holds also when expanding - as that is a new object)
                attrs=node.getAttributes();
                if(attrs!=null) {
                    idAttr=attrs.getNamedItem("id");
                    if(idAttr!=null) {                     
                        id=idAttr.getNodeValue();
                    	// Tuples with an id go into the map instead of the rows; a repeated id
                    	// replaces the earlier entry.
                    	associations.put(id, tupleValue);
                    }
                    else
                        mDataset.add(tupleValue);
                }
                else
                    mDataset.add(tupleValue);
            }
            else if(nodeName.equals("constructor")) {
                // When several constructor elements appear, the last one is used for the next
                // fetch.
                nextConstructor = (Element) node;
            }
            else if(nodeName.equals("error")) {
                throw handleErrorResponse((Element) node);
            }
        }
        // aggregate relations in data
        if(associations.size()>0) {
	        LOG.info("found associated data, make this aggregated");
        	for(Element e: mDataset) {
        		aggregateData(e, associations);
        	}
        }
        
        Element cursor;
        if(nextConstructor!=null) {
            NodeList cursorElements = nextConstructor.getElementsByTagName("cursor");
            cursor=(Element) cursorElements.item(0);
	        // getAttribute returns "" for a missing attribute, so an absent or empty position, or
	        // no cursor at all, ends paging.
	        if(cursor==null || "".equals(cursor.getAttribute("position")))
	            nextConstructor=null;
        }
        return nextConstructor;
    }

    /**
     * Walks element children depth-first. A child with href="#id" is replaced by a deep copy of
     * the association stored under id, and a child whose id is unknown is removed. Replacements
     * are walked as well, so references nested inside associations are resolved too.
     */
    private void aggregateData(Node pParent, HashMap<String,Element> pAssociations) {
    	Node child;
    	NodeList children;
    	NamedNodeMap attrs;
    	
    	children = pParent.getChildNodes();
    	for(int i=0; i<children.getLength(); i++) {
    		child = children.item(i);
    		if(child.getNodeType()==Node.ELEMENT_NODE) {
	    	    attrs = child.getAttributes();
	    	    if(attrs!=null) { 
	    	    	Node attr = attrs.getNamedItem("href");
	    			if(attr!=null) {
	    				String ref = attr.getNodeValue(); // e.g. "#assoc1"
	    				// substring(1) drops the first character, so "#assoc1" looks up "assoc1".
	    				Element aggregatedValue = pAssociations.get(ref.substring(1));
	    				if(aggregatedValue!=null) {
	    					// A copy is inserted so the same association can fill several rows
	    					// without being moved out of the map's element.
	    					Node copy = aggregatedValue.cloneNode(true);
	    					pParent.replaceChild(copy, child);
	    					child = copy;
	    				}
	    				else {
	    					LOG.info("Reference to undefined association with href=" + ref);
	    					pParent.removeChild(child);
	    					child = null;
	    					// The child list is live; after a removal the next node moves to index
	    					// i, and stepping back keeps it from being skipped.
	    					i--; // the live child list has shifted
	    				}
	    			}
	    		}
    			// Recursion also reaches the inserted copy, which resolves any href elements
    			// inside it.
    			if(child!=null) aggregateData(child, pAssociations);
    		}
    	}
		
    }

}
