package com.branerix.erpln.jca.sqlclient;

import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.util.DomSerializer;
import com.branerix.erpln.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sends a BaanSQL query to the backend as a "constructor" element, parses each XML reply and
 * gathers the tuple records into a dataset. Cursor and dataset are instance state, so one instance
 * runs one query at a time.
 */
public class BaanSQLQuery {

	protected static Logger LOG = Logger.getLogger(BaanSQLQuery.class);

	private String mQuery;

	private String mQueryId;

	private Element mParameters;

	private Element mLayout;

	private Element mSubConstructor;

	/**
	 * Read from the default.iterator.size system property each time an instance is created. It is
	 * 10 when the property is unset or not a number.
	 */
	private int mFetchSize = getDefaultIteratorSize();

	private String mCursorPosition = null;

	private String mCursorId = null;

	private Vector<String> mErrors;

	private Connection mConnection;

	private DocumentBuilder mDocBuilder;

	private Vector<Element> mDataset;

	/**
	 * Create a BaanSQLQuery object, connect to the backend later using
	 * attachConnection.
	 * 
	 */
	public BaanSQLQuery() {
		// There is no connection yet, so execute and executeSingleFetch throw until
		// attachConnection is called.
		init();
	}

	/**
	 * Create a BaanSQLQuery object and connect to backend.
	 * 
	 * @param conn
	 * @param docBuilder
	 */
	public BaanSQLQuery(Connection conn, DocumentBuilder docBuilder) {
		mConnection = conn;
		mDocBuilder = docBuilder;
		init();
	}

	/**
	 * A builder passed to the constructor is used as is. One is only created here when none was
	 * given.
	 */
	private void init() {
		mErrors = new Vector<String>();

		if (mDocBuilder == null) {
			DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
			try {
				// no external entities or DTDs in backend replies
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				mDocBuilder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				// ignored
			}
		}
	}

	/**
	 * Set the queryid and the query..
	 * 
	 * @param queryId The id for this query
	 * @param query the query
	 */
	public void setQuery(String queryId, String query) {
		mQueryId = queryId;
		mQuery = query;
	}

	/**
	 * Set additional info needed for execution of query.
	 * 
	 * @param parameters the parameters, may be null
	 * @param layout the layout, may be null
	 * @param subConstructor subconstructors whose child nodes are copied into
	 * the request, may be null
	 */
	public void setAdditionalInfo(Element parameters, Element layout,
			Element subConstructor) {
		mLayout = layout;
		mParameters = parameters;
		mSubConstructor = subConstructor;
	}

	/**
	 * Set the size of the next record set requested from backend.
	 * 
	 * @param size requested fetch size from backend
	 */
	public void setFetchSize(int size) {
		mFetchSize = size;
	}

	/**
	 * Execute the query. Records are requested from the backend in blocks of
	 * fetch size until the cursor is exhausted. The result is aggregated in
	 * the dataset.
	 * 
	 * @throws BaanSQLQueryException
	 */
	public void execute() throws BaanSQLQueryException {

		LOG.info("Calling 'execute' on BaanSQLQuery for query " + mQueryId
				+ "::" + mQuery);

		if (mConnection == null) {
			throw new BaanSQLQueryException("No connection with backend");
		}

		mErrors.clear();
		boolean repeat = true;

		// create request
		Element request = null;

		mDataset = new Vector<Element>();

		while (repeat) {
			try {
				// Only the first block uses createRequestElement. Later blocks resend the
				// constructor element returned by handleResponse, so the cursor in that element,
				// not the fields here, selects the next block.
				if (request == null) {
					request = createRequestElement();
				}

				DomSerializer ds = new DomSerializer(request);
				// mConnection must be a ConnectionImpl; any other Connection fails with
				// ClassCastException.
				byte[] docBytes =
					((ConnectionImpl) mConnection).executeSQLQuery(ds
							.getBytes(), mErrors);

				InputStream is = new ByteArrayInputStream(docBytes);
				Document document = mDocBuilder.parse(is);
				Element reply = document.getDocumentElement();

				// A null result means the cursor is exhausted and ends the loop. Records
				// accumulate in mDataset across blocks.
				request = handleResponse(reply);

				if (request == null) {
					repeat = false;
				}

			} catch (ResourceException e) {
				// A failed run leaves getDataset returning null rather than a partial result.
				mDataset = null;
				throw new BaanSQLQueryException("ResourceException during execute", e,
						true);
			} catch (SAXException e) {
				mDataset = null;
				throw new BaanSQLQueryException("SAXException during execute", e,
						false);
			} catch (IOException e) {
				mDataset = null;
				throw new BaanSQLQueryException("IOException during execute", e,
						false);
			}
		}
	}

	/**
	 * Execute the query with a single request of fetch size records.
	 * No more records are fetched.
	 * 
	 * 
	 * @return Whether the backend has more records to fetch.
	 * @throws BaanSQLQueryException
	 */
	public boolean executeSingleFetch() throws BaanSQLQueryException {
		// Stays true only while the reply still carries a cursor with a position.
		boolean ret = true;
		LOG.info("Calling 'execute' on BaanSQLQuery for query " + mQueryId
				+ "::" + mQuery);

		if (mConnection == null) {
			throw new BaanSQLQueryException("No connection with backend");
		}

		mErrors.clear();

		// create request
		Element request = createRequestElement();

		// Each call starts a new dataset, so records from previous fetches are not kept.
		mDataset = new Vector<Element>();

		try {

			DomSerializer ds = new DomSerializer(request);
			byte[] docBytes =
				((ConnectionImpl) mConnection).executeSQLQuery(ds
						.getBytes(), mErrors);

			InputStream is = new ByteArrayInputStream(docBytes);
			Document document = mDocBuilder.parse(is);
			Element reply = document.getDocumentElement();

			// The returned constructor is not kept. The next call builds its request again from
			// mCursorId and mCursorPosition, which handleReply has just updated.
			Element constructor = handleResponse(reply);
			if (constructor == null) {
				ret = false;
			}

		} catch (ResourceException e) {
			mDataset = null;
			throw new BaanSQLQueryException("ResourceException during execute", e,
					true);
		} catch (SAXException e) {
			mDataset = null;
			throw new BaanSQLQueryException("SAXException during execute", e,
					false);
		} catch (IOException e) {
			mDataset = null;
			throw new BaanSQLQueryException("IOException during execute", e,
					false);
		}

		return ret;
	}

	/**
	 * Only "reply" and "error" are accepted as document elements; an error reply is turned into an
	 * exception.
	 */
	private Element handleResponse(Element reply) throws BaanSQLQueryException {
		Element constructor = null;

		if (reply.getNodeName().equals("reply")) {
			constructor = handleReply(reply);
		} else if (reply.getNodeName().equals("error")) {
			throw handleErrorResponse(reply);
		} else {
			throw new BaanSQLQueryException(
					"Unexpected toplevel tag: " + reply.getNodeName());
		}
		return constructor;
	}

	/**
	 * handle parts in the reply
	 * 
	 * @param reply
	 * @throws BaanSQLQueryException
	 */
	private Element handleReply(Element reply) throws BaanSQLQueryException {
		LOG.info("handle BaanSQL Reply");

		Element newConstructor = null;
		HashMap<String, Element> associations = new HashMap<String, Element>();

		NodeList children = reply.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			String nodeName = node.getNodeName();

			if (nodeName.equals("tuple")) {
				// The reply must hold the record as the first child of the tuple's first child,
				// with no whitespace text in between, or this cast fails.
				Element record =
					(Element) node.getFirstChild().getFirstChild();
				NamedNodeMap nm = node.getAttributes();
				if (nm != null) {
					Node idNode = nm.getNamedItem("id");
					// Tuples with an id are only referenced from other records and are not added
					// to the dataset themselves.
					if (idNode != null) {
						associations
								.put(idNode.getNodeValue(), record);
					} else {
						mDataset.add(record);
					}
				} else {
					mDataset.add(record);
				}
				continue;
			}

			if (nodeName.equals("constructor")) {
				newConstructor = (Element) node;
				continue;
			}

			if (nodeName.equals("error")) {
				throw handleErrorResponse((Element) node);
			}
		}

		if (associations.size() > 0) {
			LOG.info(
					"found associated data, make this aggregated");
			// Walks the whole dataset, including records kept from earlier blocks.
			Iterator<Element> iter = mDataset.iterator();
			while (iter.hasNext()) {
				aggregateData(iter.next(), associations);
			}
		}

		if (newConstructor != null) {
			// get next cursor position
			Element cursor =
				(Element) newConstructor.getElementsByTagName(
						"cursor").item(0);

			mCursorId = cursor.getAttribute("id");
			mCursorPosition = cursor.getAttribute("position");

			// getAttribute gives "" for a missing attribute, so a cursor without a position also
			// ends fetching.
			if ("".equals(mCursorPosition)) {
				mCursorId = null;
				mCursorPosition = null;
				// this means noone calls execute() again!
				newConstructor = null;
			}
		}

		return newConstructor;
	}

	/**
	 * Returns rather than throws, so callers can write "throw handleErrorResponse(...)". Each
	 * child element becomes one message line.
	 */
	private BaanSQLQueryException handleErrorResponse(Element root) {
		LOG.info(
				"handleErrorResponse");
		Vector<String> textlines = new Vector<String>();
		Element child = XmlUtil.getFirstChildElement(root);
		while (child != null) {
			textlines.add(XmlUtil.getTextForNode(child));
			child = XmlUtil.getNextSiblingElement(child);
		}

		return new BaanSQLQueryException(textlines);
	}

	/**
	 * Create a new Element to communicate with the backend.
	 * 
	 * 
	 * @return A new Element.
	 */
	private Element createRequestElement() {

		// contructor node
		Element constructor =
			XmlUtil.newDocument()
					.createElement("constructor");
		constructor.setAttribute(
				"language", "BaanSQL");
		constructor.setAttribute("id", mQueryId);

		// the query itself
		XmlUtil.createChildElementWithText(constructor, "query",
				mQuery);

		Document document = constructor.getOwnerDocument();

		// append the optional layout
		if (mLayout != null) {
			// adoptNode moves the layout into the new document and removes it from its former
			// parent. The subconstructor children below are copied instead and stay where they
			// were.
			constructor.appendChild(document.adoptNode(mLayout));
		}

		if (mSubConstructor != null) {
			NodeList subNodes = mSubConstructor.getChildNodes();
			for (int i = 0; i < subNodes.getLength(); i++) {
				Node child = document.importNode(subNodes.item(i),true);
				constructor.appendChild(child);
			}
		}

		// append a parameters section.
		if (mParameters != null) {
			constructor.appendChild(document.adoptNode(mParameters));
		}

		Element cursor =
			XmlUtil.createChildElement(constructor, "cursor");
		cursor
				.setAttribute(
						"numRows", "" + mFetchSize);
		// These are set only after a reply gave a cursor, so the first request of a query carries
		// no id or position.
		if (mCursorId != null) {
			cursor.setAttribute("id", mCursorId);
		}
		if (mCursorPosition != null) {
			cursor
					.setAttribute(
							"position", mCursorPosition);
		}

		return constructor;
	}

	public Vector<Element> getDataset() {
		return mDataset;
	}

	public void attachConnection(Connection conn) {
		mConnection = conn;
	}

	/**
	 * Later execute calls throw until a connection is attached again.
	 */
	public Connection detachConnection() {
		Connection conn = mConnection;
		mConnection = null;
		return conn;
	}

	public static int getDefaultIteratorSize() {
		// check property
		int size = 10;

		String propValue = System.getProperty("default.iterator.size");
		if (propValue != null) {
			try {
				// Zero or negative values are accepted as parsed.
				size = Integer.parseInt(propValue);
			} catch (NumberFormatException e) {
				LOG
						.error("Invalid value for default.iterator.size", e);
			}
		}

		LOG.info("Default iterator fetch size set to "
				+ size);
		return size;
	}

	/**
	 * Recursively traverse node substituting all href references to associated
	 * tuples with a copy of the referenced data.
	 * 
	 * @param node
	 */
	private void aggregateData(Node node, HashMap<String,Element> associations) {
		
		NodeList children = node.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap nm = child.getAttributes();
				if (nm != null) {
					Node refNode = nm.getNamedItem("href");
					if (refNode != null) {
						String assoc = refNode.getNodeValue();
						
						// The first character of href is dropped before lookup, e.g. href "#7"
						// finds the tuple with id "7".
						Element newNode = associations.get(assoc.substring(1));
						if (newNode != null) {
							// Each reference gets its own deep copy, so one associated tuple can
							// fill several places. The copy is then walked for nested references.
							child = newNode.cloneNode(true);
							node.replaceChild(child,children.item(i));
						}
						else {
							LOG.info("Reference to undefined association with href=" + assoc);
							node.removeChild(child);
							child = null;
							// the live list shifted, revisit this index
							i--;
						}
					}
				}
				if (child != null) {
					aggregateData(child,associations);
				}
			}
		}
	}

}
