/*
 * Tests MailSender against in-memory H2 databases in Oracle mode, one per service name, by
 * pointing system properties at them before any test runs. Each send test builds a fully filled
 * sender with mail(), sends it, then reads the resulting rows back through rows() and compares
 * their string form. Because the databases live for the whole JVM, the row counts assume that no
 * other test writes the same tables. The remaining tests cover empty-field checks, an unreachable
 * database and loading contents over HTTP.
 */
package com.zenvatia.neo.common;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailSenderTest {

	/**
	 * Runs once before all tests, so each test finds mail.db.<service> already set;
	 * anUnreachableDatabaseFails relies on this property to redirect newSend.
	 */
	@BeforeClass
	public static void pointAtTheStandIn() {
		for (String service : new String[] {"ECM", "LGGIN", "vdldbdev"}) {
			System.setProperty("mail.db." + service, url(service));
		}
	}

	private static String url(String service) {
		// DB_CLOSE_DELAY=-1 keeps each database alive after its last connection closes, so rows
		// written by the sender are still there when rows() opens its own connection.
		return "jdbc:h2:mem:" + service + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/maildb.sql'";
	}

	private static MailSender mail() {
		MailSender sender = new MailSender();
		sender.setSiteId("TFS");
		sender.setTid(MailSender.BABIENCE_TID);
		sender.setSenderName("홍길동");
		sender.setSender("sender@mail.example");
		sender.setRecipientName("김철수");
		sender.setRecipient("recipient@mail.example");
		sender.setRecipientID("kim");
		sender.setTitle("title");
		sender.setContents("hi!");
		return sender;
	}

	/** the rows of a table of the service's mail database, a list of columns each */
	private static List<List<String>> rows(String service, String query) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Connection conn = DriverManager.getConnection(url(service), "nmail", "DB_PASSWORD");
				ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				// JDBC columns are 1-based, and every value is read as a string, so a row prints
				// in the bracketed form the tests compare against.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void newSendQueuesOneMailWithOneMid() throws Exception {
		mail().newSend();
		List<List<String>> recipients = rows("vdldbdev", "SELECT mid, subid, tid, rid, rmail, rname FROM NMAIL.RTMS_RECIPIENTINFO");
		List<List<String>> queue = rows("vdldbdev", "SELECT mid, subid, ctnpos, tid, sname, smail, sid, rpos, subject, contents FROM NMAIL.RTMS_MAILQUEUE");
		assertEquals(1, recipients.size());
		assertEquals(1, queue.size());
		String mid = recipients.get(0).get(0);
		// A mid is 15 characters: 20, then twelve digits, then 1.
		assertTrue(mid, mid.matches("20\\d{12}1"));
		assertEquals("[" + mid + ", 0, 26, kim, recipient@mail.example, 김철수]", recipients.get(0).toString());
		assertEquals("[" + mid + ", 0, 0, 26, 홍길동, sender@mail.example, TFS, 0, title, hi!]", queue.get(0).toString());

		// newSend(true) puts its row in LGGIN only, so the vdldbdev queue still holds just the
		// single row from above.
		mail().newSend(true);
		assertEquals(1, rows("LGGIN", "SELECT * FROM NMAIL.RTMS_MAILQUEUE").size());
		assertEquals(1, rows("vdldbdev", "SELECT * FROM NMAIL.RTMS_MAILQUEUE").size());
	}

	@Test
	public void sendQueuesToTheEcmDatabase() throws Exception {
		mail().send();
		// send writes to the ECM tables, where the first mid is 1 and tid is stored as 0 even
		// though mail() sets a tid.
		assertEquals("[[1, 0, 0, kim, recipient@mail.example, 김철수]]",
				rows("ECM", "SELECT mid, subid, tid, rid, rmail, rname FROM NMAIL.TS_RECIPIENTINFO").toString());
		assertEquals("[[1, 0, 0, 0, 홍길동, sender@mail.example, TFS, 0, title, hi!]]",
				rows("ECM", "SELECT mid, subid, ctnpos, tid, sname, smail, sid, rpos, subject, contents FROM NMAIL.TS_MAILQUEUE").toString());
	}

	@Test
	public void everyFieldIsCheckedBeforeConnecting() {
		List<BiConsumer<MailSender, String>> setters = Arrays.asList(MailSender::setSiteId, MailSender::setSenderName,
				MailSender::setSender, MailSender::setRecipientName, MailSender::setRecipient, MailSender::setTitle, MailSender::setContents);
		String[] messages = {"사이트 고유명을 지정하지 않았습니다.", "보내는 사람 이름을 지정하지 않았습니다.", "보내는 사람 이메일을 지정하지 않았습니다.",
				"받는 사람 이름을 지정하지 않았습니다.", "받는 사람 이메일을 지정하지 않았습니다.", "메일 제목을 지정하지 않았습니다.", "메일 내용을 지정하지 않았습니다."};
		List<Consumer<MailSender>> sends = Arrays.asList(MailSender::send, MailSender::newSend);
		// Seven fields, each set to null and to empty, are sent through both methods: 28 cases.
		// Because send and newSend fit Consumer, MailSenderError must be unchecked.
		for (int i = 0; i < messages.length; i++) {
			for (String empty : new String[] {null, ""}) {
				for (Consumer<MailSender> send : sends) {
					MailSender sender = mail();
					setters.get(i).accept(sender, empty);
					try {
						send.accept(sender);
						// Passing the message makes a missed check report which field it was.
						fail(messages[i]);
					} catch (MailSenderError e) {
						assertEquals(messages[i], e.getMessage());
					}
				}
			}
		}
	}

	@Test
	public void anUnreachableDatabaseFails() {
		// Nothing listens on port 1, so connecting fails; the finally block restores the URL so
		// later tests, in any order, reach the in-memory database.
		System.setProperty("mail.db.vdldbdev", "jdbc:h2:tcp://localhost:1/unreachable");
		try {
			mail().newSend();
			fail();
		} catch (MailSenderError e) {
			assertEquals("Connection Failed!", e.getMessage());
		} finally {
			System.setProperty("mail.db.vdldbdev", url("vdldbdev"));
		}
	}

	@Test
	public void contentsComeFromAWebPage() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/page", exchange -> {
			byte[] page = "<p>a</p>\n<p>b</p>\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			MailSender sender = mail();
			String site = "http://localhost:" + server.getAddress().getPort();
			sender.setContents(new URL(site + "/page"));
			// The expected contents lack the page's newlines.
			assertEquals("<p>a</p><p>b</p>", sender.getContents());
			try {
				// No context matches /missing, so the server answers 404; setContents must throw
				// and leave the earlier contents in place.
				sender.setContents(new URL(site + "/missing"));
				fail();
			} catch (MailSenderError e) {
			}
			assertEquals("<p>a</p><p>b</p>", sender.getContents());
		} finally {
			server.stop(0);
		}
	}
}
