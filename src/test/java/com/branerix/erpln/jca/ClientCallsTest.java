/*
 * Runs DLL calls and queries over a socket connection, opened from the 'erp' point before each
 * test and closed after it. The first two tests use the backend that points() configures. They
 * check parameter mapping by scope, batched fetching and error replies. The later tests use a
 * proxied JcaHandler built by replying, which records each request and returns canned replies, to
 * check how tuples become rows and what a follow-up batch request holds.
 */
package com.branerix.erpln.jca;

import static org.junit.jupiter.api.Assertions.*;

import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;
import com.branerix.erpln.jca.dllclient.QueryByDLLCall;
import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;
import com.branerix.erpln.protocol.JcaHandler;
import com.branerix.erpln.util.XmlUtil;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * DLL calls and queries over a socket connection to the stand-in backend.
 */
public class ClientCallsTest extends StandInTest {

	ConnectionImpl mConnection;

	@Override
	String points() {
		// Supplies the base class with a socket point named 'erp', which connect() then opens.
		return mStandIn.socketPoint("erp", "");
	}

	@BeforeEach
	void connect() throws Exception {
		mConnection = get("erp");
	}

	@AfterEach
	void close() throws Exception {
		mConnection.close();
	}

	@Test
	void dllCallMapsParametersAndReturnValue() throws Exception {
		Parameter count = new Parameter("count", Parameter.SCOPE_IN);
		count.setValue(2);
		Parameter name = new Parameter("name", Parameter.SCOPE_IN);
		name.setValue("ab");
		Parameter flag = new Parameter("flag", Parameter.SCOPE_IN);
		flag.setValue(true);
		// IN_OUT parameters send a value and take back the reply's, so total goes from 5 to 10 and
		// code from 'xy' to 'XY'; the OUT parameters get no value before the call.
		Parameter total = new Parameter("total", Parameter.SCOPE_IN_OUT);
		total.setValue(5);
		Parameter code = new Parameter("code", Parameter.SCOPE_IN_OUT);
		code.setValue("xy");
		Parameter joined = new Parameter("joined", Parameter.SCOPE_OUT);
		Parameter all = new Parameter("all", Parameter.SCOPE_OUT);
		all.setType(Parameter.TYPE_BOOLEAN);

		BaanDLLCall call = new BaanDLLCall(mConnection, null);
		call.setDLL("ottdllcompute");
		call.setFunction("compute");
		call.setReturnType(Parameter.TYPE_INT);
		call.setParameters(new Parameter[] {count, name, flag, total, code, joined, all});
		call.execute();
		assertEquals(7, call.getReturnIntValue());
		assertEquals(10, total.getIntValue());
		assertEquals("XY", code.getStringValue());
		assertEquals("abxy", joined.getStringValue());
		assertTrue(all.getBooleanValue());
		// Clearing the value makes the boolean read as false instead of throwing.
		all.changeValue(null);
		assertFalse(all.getBooleanValue());

		Parameter tooLong = new Parameter("name", Parameter.SCOPE_IN);
		// A declared length of 2 makes 'abcd' too long, so execute on the reused call object fails
		// with the message checked below.
		tooLong.setStringLength(2);
		tooLong.setValue("abcd");
		call.setParameters(new Parameter[] {tooLong});
		BaanDLLCallException error = assertThrows(BaanDLLCallException.class, call::execute);
		assertEquals("Value 'abcd' of name does not fit type string(2)", error.getMessage());
	}

	@Test
	void queriesFetchAllRowsInBatches() throws Exception {
		// A batch size of 5 splits the 12 customer rows into batches of 5, 5 and 2; the property
		// is cleared at the end so later tests see the default.
		System.setProperty("default.iterator.size", "5");
		QueryByDLLCall byDll = new QueryByDLLCall();
		byDll.attachConnection(mConnection);
		byDll.setDLL("ottdllquery");
		byDll.setFunction("customers");
		Vector<Element> rows = byDll.executeQueryByDLL();
		assertEquals(12, rows.size());
		assertEquals("Lisbon", XmlUtil.getTextForNode(rows.get(11).getElementsByTagName("city").item(0)));
		byDll.setFunction("nothing");
		assertThrows(BaanDLLCallException.class, byDll::executeQueryByDLL);

		BaanSQLQuery query = new BaanSQLQuery(mConnection, null);
		query.setQuery("q1", "select * from customers");
		query.execute();
		assertEquals(12, query.getDataset().size());

		BaanSQLQuery single = new BaanSQLQuery(mConnection, null);
		single.setQuery("q2", "select * from customers");
		// Each single fetch replaces the dataset with the next batch: the second starts at id 6,
		// and the third holds the last 2 rows and returns false to mark the end.
		assertTrue(single.executeSingleFetch());
		assertTrue(single.executeSingleFetch());
		assertEquals("6", XmlUtil.getTextForNode(single.getDataset().get(0).getElementsByTagName("id").item(0)));
		assertFalse(single.executeSingleFetch());
		assertEquals(2, single.getDataset().size());

		query.setQuery("q3", "select * from nothing");
		assertThrows(BaanDLLCallException.class, query::execute);
		System.clearProperty("default.iterator.size");
	}

	/**
	 * A connection whose BDE manager records each DLL and SQL request and answers it with the
	 * given replies in turn, the last one from then on.
	 */
	private static ConnectionImpl replying(List<String> iRequests, String... iReplies) {
		// Every call on the proxy is treated as a request: args[0] is read as UTF-8 request bytes,
		// and the reply is chosen by count. With replies A and B, the first request gets A and the
		// second and all later ones get B.
		JcaHandler handler = (JcaHandler) Proxy.newProxyInstance(JcaHandler.class.getClassLoader(), new Class<?>[] {JcaHandler.class},
				(proxy, method, args) -> {
					iRequests.add(new String((byte[]) args[0], StandardCharsets.UTF_8));
					return iReplies[Math.min(iRequests.size(), iReplies.length) - 1].getBytes(StandardCharsets.UTF_8);
				});
		return new ConnectionImpl(new ManagedConnectionImpl(null, new ConnectionSpecImpl(), null), handler, -1);
	}

	@Test
	void associationsAreAggregatedIntoTheRows() throws Exception {
		String tuples = "<tuple><record><order><no>1</no><customer href='#c1'/><item href='#x9'/></order></record></tuple>"
				+ "<tuple id='c1'><record><customer><name>Alpha</name></customer></record></tuple>";
		BaanSQLQuery query = new BaanSQLQuery(replying(new ArrayList<String>(), "<reply>" + tuples + "</reply>"), null);
		query.execute();
		QueryByDLLCall byDll = new QueryByDLLCall();
		byDll.attachConnection(replying(new ArrayList<String>(), "<reply><dataset>" + tuples + "</dataset></reply>"));
		// Both query kinds must give the same row: the order gains the customer Alpha from tuple
		// c1, that tuple is not returned as a row itself, and the link to the unknown x9 is
		// dropped.
		for (Vector<Element> rows : List.of(query.getDataset(), byDll.executeQueryByDLL())) {
			assertEquals(1, rows.size());
			Element order = rows.get(0);
			assertEquals("Alpha", XmlUtil.getTextForNode(order.getElementsByTagName("name").item(0)));
			assertEquals(0, order.getElementsByTagName("item").getLength());
		}
	}

	@Test
	void laterQueryBatchesSendTheReplyConstructorAsItCame() throws Exception {
		String next = "<constructor><parameters><constructor/></parameters><cursor position=\"5\"/></constructor>";
		List<String> requests = new ArrayList<String>();
		QueryByDLLCall byDll = new QueryByDLLCall();
		byDll.attachConnection(replying(requests, "<reply><dataset>" + next + "</dataset></reply>", "<reply><dataset/></reply>"));
		byDll.executeQueryByDLL();
		// The second request must equal the constructor text of the first reply character for
		// character; the empty second dataset ends the query.
		assertEquals(next, requests.get(1));
	}
}
