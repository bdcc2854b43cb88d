/*
 * Queues one email by writing a recipient row and a mail-queue row into an Oracle mail database
 * over JDBC. Callers fill an instance through the setters (site id, sender and recipient names and
 * addresses, title, body, and for newSend a tid), then call send or newSend. Both methods reject
 * the first null or empty required field with MailSenderError before connecting. Each send draws a
 * message id from a database sequence, then inserts both rows under that same id so they link by
 * mid. The body can be set directly or read from a URL.
 */
package com.zenvatia.neo.common;

import com.lorvafen.stone.common.SystemChecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MailSender {
	/**
	 * Assigned inside each send or newSend call and closed in that call's finally block; no
	 * connection is opened by the setters.
	 */
	Connection conn = null;
	/**
	 * Defaults to 0 when setTid is never called; only newSend writes it, while send always inserts
	 * 0.
	 */
	private int tid = 0;
	private String siteId = null;
	private String senderName = null;
	private String sender = null;
	private String recipientName = null;
	private String recipient = null;
	/**
	 * Not validated by either send method, so a null here is bound as rid unchanged.
	 */
	private String recipientID = null;
	private String title = null;
	private String contents = null;
	
	/**
	 * Values meant for setTid, which newSend writes into both inserted rows.
	 */
	public final static int LGCAREMEMBERS_TID = 13;
	public final static int BABIENCE_TID = 26;
	
	
	/**
	 * Information! Babience: 26, 
	 * @param tid
	 */
	public void setTid(int tid) {
		this.tid = tid;
	}
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	public void setSenderName(String name){
		this.senderName = name;
	}
	public void setSender(String email){
		this.sender = email;
	}
	public void setRecipientName(String name){
		this.recipientName = name;
	}
	public void setRecipient(String email){
		this.recipient = email;
	}
	public String getRecipientID() {
		return recipientID;
	}
	public void setRecipientID(String recipientID) {
		this.recipientID = recipientID;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	
	/**
	 * Replaces contents with the body fetched through HttpURLConnection, read with the platform
	 * default charset.
	 */
	public void setContents(URL url){
		BufferedReader urlreader = null;
		try{
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlreader = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = null; 
			// readLine strips line terminators, so the lines are joined without breaks: "a\nb"
			// becomes "ab".
			while( (line = urlreader.readLine()) != null){
				sb.append(line);
			}
			// contents is assigned only after the whole body is read, so on failure it keeps its
			// previous value.
			contents = sb.toString();
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a non-HTTP URL failing the cast, surfaces as the unchecked
			// MailSenderError; the cause is only printed.
			throw new MailSenderError("URL을 참조하는데 문제가 발생했습니다.");
		}finally{
			// Close errors are swallowed here, including the one raised when opening failed and
			// the reader is still null.
			try{urlreader.close();}catch(Exception e){;}
		}
	}
	public String getContents() {
		return contents;
	}
	
	@Deprecated
	/**
	 * please use newSend
	 */
	public void send() {
		// Checks run in field order, so only the first missing field is reported; an empty string
		// counts as missing just like null.
		if(siteId == null || siteId.equals("")) throw new MailSenderError("사이트 고유명을 지정하지 않았습니다.");
		if(senderName == null || senderName.equals("")) throw new MailSenderError("보내는 사람 이름을 지정하지 않았습니다.");
		if(sender == null || sender.equals("")) throw new MailSenderError("보내는 사람 이메일을 지정하지 않았습니다.");
		if(recipientName == null || recipientName.equals("")) throw new MailSenderError("받는 사람 이름을 지정하지 않았습니다.");
		if(recipient == null || recipient.equals("")) throw new MailSenderError("받는 사람 이메일을 지정하지 않았습니다.");
		if(title == null || title.equals("")) throw new MailSenderError("메일 제목을 지정하지 않았습니다.");
		if(contents == null || contents.equals("")) throw new MailSenderError("메일 내용을 지정하지 않았습니다.");
		// On a local server (SystemChecker.LOCAL), send only validates and returns without queuing
		// anything.
		if(SystemChecker.getCurrent() == SystemChecker.LOCAL) return;
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			Class.forName("oracle.jdbc.driver.OracleDriver");
			// The connection URL comes from the system property mail.db.ECM when it is set,
			// otherwise from the built-in default.
			conn =  DriverManager.getConnection(System.getProperties().getProperty("mail.db.ECM", "jdbc:oracle:thin:@(DESCRIPTION =(ENABLE=BROKEN)(LOAD_BALANCE = OFF)(FAILOVER = ON)(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.10)(PORT = 1525))(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.11)(PORT = 1525))(CONNECT_DATA =(SERVER = DEDICATED)(SERVICE_NAME = ECM)(FAILOVER_MODE = (TYPE = select)(METHOD = basic)(RETRIES = 20)(DELAY = 3))))"), "nmail", "DB_PASSWORD");
			StringBuffer query = new StringBuffer();
			int idx = 1;
			// The sequence value becomes mid, the key shared by both inserts below; if no row
			// comes back, mid stays empty.
			query.append(" select ts_mailqueue_seq.nextval from dual");
			pstmt = conn.prepareStatement(query.toString());
			rs = pstmt.executeQuery();
			String mid ="";
			if(rs.next()){mid = rs.getString(1);}
			
			//Table 1

			query.setLength(0);
			// subid and tid are fixed at 0 here, unlike newSend, which binds the tid field.
			query.append(" INSERT INTO nmail.TS_RECIPIENTINFO (mid,subid,tid,rid,rmail,rname) VALUES ")
				.append(" ( ?,0,0,?,?,? ) ");
			idx = 1;
			pstmt = conn.prepareStatement(query.toString());
			pstmt.setString(idx++, mid);
			pstmt.setString(idx++, recipientID);
			pstmt.setString(idx++, recipient);
			pstmt.setString(idx++, recipientName);
			pstmt.executeUpdate();
			
			//Table 2
			query.setLength(0);
			// Parameters bind in order mid, sname, smail, sid, subject, contents; subid, ctnpos,
			// tid and rpos are literal 0.
			query.append(" INSERT INTO nmail.TS_MAILQUEUE (mid,subid, ctnpos, tid, sname, smail,sid, rpos,subject, contents) ")
				.append(" VALUES(?,0,0,0,?,?,?,0,?,?) ");
			idx = 1;
			pstmt = conn.prepareStatement(query.toString());
			pstmt.setString(idx++, mid);
			pstmt.setString(idx++, senderName);
			pstmt.setString(idx++, sender);
			pstmt.setString(idx++, siteId);
			pstmt.setString(idx++, title);
			pstmt.setString(idx++, contents);
			pstmt.executeUpdate();
		
		}catch(Exception e){
			
			e.printStackTrace();
			// Any driver, connection or SQL failure is rethrown as MailSenderError, with the
			// original exception only printed.
			throw new MailSenderError("Connection Failed!");
			
		}finally{
			if(pstmt != null) try{pstmt.close();}catch(Exception e){;}
			if(conn != null) try{conn.close();}catch(Exception e){;}
		}
		
	}
	
	/**
	 * 운영 DB를 강제하지 않고 전송한다.
	 */
	public void newSend() {
		// Leaves the choice of database to SystemChecker.getCurrent().
		newSend(false);
	}
	
	/**
	 * If isSendReal is true, the LGGIN service is always used. Otherwise SystemChecker.REAL selects
	 * LGGIN and any other value selects vdldbdev. No value skips the send.
	 */
	public void newSend(boolean isSendReal) {
		// The checks match send, but there is no LOCAL early return, so a local server still
		// connects and inserts rows.
		if(siteId == null || "".equals(siteId)) throw new MailSenderError("사이트 고유명을 지정하지 않았습니다.");
		if(senderName == null || "".equals(senderName)) throw new MailSenderError("보내는 사람 이름을 지정하지 않았습니다.");
		if(sender == null || "".equals(sender)) throw new MailSenderError("보내는 사람 이메일을 지정하지 않았습니다.");
		if(recipientName == null || "".equals(recipientName)) throw new MailSenderError("받는 사람 이름을 지정하지 않았습니다.");
		if(recipient == null || "".equals(recipient)) throw new MailSenderError("받는 사람 이메일을 지정하지 않았습니다.");
		if(title == null || "".equals(title)) throw new MailSenderError("메일 제목을 지정하지 않았습니다.");
		if(contents == null || "".equals(contents)) throw new MailSenderError("메일 내용을 지정하지 않았습니다.");
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			Class.forName("oracle.jdbc.driver.OracleDriver");
			// Each branch's URL can be overridden by the system property mail.db.LGGIN or
			// mail.db.vdldbdev.
			if(isSendReal) conn = DriverManager.getConnection(System.getProperties().getProperty("mail.db.LGGIN", "jdbc:oracle:thin:@(DESCRIPTION =(ENABLE=BROKEN)(LOAD_BALANCE = OFF)(FAILOVER = ON)(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.10)(PORT = 1536))(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.11)(PORT = 1536))(CONNECT_DATA =(SERVER = DEDICATED)(SERVICE_NAME = LGGIN)(FAILOVER_MODE = (TYPE = select)(METHOD = basic)(RETRIES = 20)(DELAY = 3))))"), "nmail", "DB_PASSWORD");
			else {
				if(SystemChecker.getCurrent() == SystemChecker.REAL) conn = DriverManager.getConnection(System.getProperties().getProperty("mail.db.LGGIN", "jdbc:oracle:thin:@(DESCRIPTION =(ENABLE=BROKEN)(LOAD_BALANCE = OFF)(FAILOVER = ON)(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.10)(PORT = 1536))(ADDRESS = (PROTOCOL = TCP)(HOST = 203.0.113.11)(PORT = 1536))(CONNECT_DATA =(SERVER = DEDICATED)(SERVICE_NAME = LGGIN)(FAILOVER_MODE = (TYPE = select)(METHOD = basic)(RETRIES = 20)(DELAY = 3))))"), "nmail", "DB_PASSWORD");
				else conn =  DriverManager.getConnection(System.getProperties().getProperty("mail.db.vdldbdev", "jdbc:oracle:thin:@203.0.113.20:1525:vdldbdev"), "nmail", "DB_PASSWORD");
			}
			
			StringBuffer query = new StringBuffer();
			int idx = 1;
			
			// mid is fourteen digits of the database's current time (year to seconds) followed by
			// the sequence value, so sequence value 17 appends "17" after those digits.
			query.append("\tSELECT TO_CHAR(SYSDATE,'yyyyMMddhh24miss') || RTMS_MID_SEQ.NEXTVAL AS mid FROM DUAL\t");
			pstmt = conn.prepareStatement(query.toString());
			rs = pstmt.executeQuery();
			String mid ="";
			if(rs.next()){mid = rs.getString(1);}
			
			//Table 1 RTMS_RECIPIENTINFO (받는사람 정보)
			query.setLength(0);
			// Unlike send, tid is a bound parameter here, the second placeholder.
			query.append("\tINSERT INTO NMAIL.RTMS_RECIPIENTINFO(mid, subid, tid, rid, rmail, rname)\t")
				.append("\tVALUES(?, 0, ?, ?, ?, ?)\t\t\t\t\t\t\t\t\t\t\t\t\t");
			
			idx = 1;
			pstmt = conn.prepareStatement(query.toString());
			pstmt.setString(idx++, mid);
			pstmt.setInt	(idx++, tid);
			pstmt.setString (idx++, recipientID);
			pstmt.setString(idx++, recipient);
			pstmt.setString(idx++, recipientName);
			pstmt.executeUpdate();
			
			//Table 2 RTMS_MAILQUEUE(메일전송대기큐)  MID	SUBID	CTNPOS	TID	SNAME	SMAIL	SID	RPOS SUBJECT
			query.setLength(0);
			// Parameters bind in order mid, tid, sname, smail, sid, subject, contents; subid,
			// ctnpos and rpos are literal 0.
			query.append(" INSERT INTO NMAIL.RTMS_MAILQUEUE(mid, subid, ctnpos, tid, sname, smail, sid, rpos, subject, contents) ")
				.append(" VALUES(?,0,0,?,?,?,?,0,?,?) ");
			idx = 1;
			pstmt = conn.prepareStatement(query.toString());
			pstmt.setString(idx++, mid);
			pstmt.setInt	(idx++, tid);
			pstmt.setString(idx++, senderName);
			pstmt.setString(idx++, sender);
			pstmt.setString(idx++, siteId);
			pstmt.setString(idx++, title);
			pstmt.setString(idx++, contents);
			pstmt.executeUpdate();
			
		}catch(Exception e){
			e.printStackTrace();
			throw new MailSenderError("Connection Failed!");
			
		}finally{
			if(pstmt != null) try{pstmt.close();}catch(Exception e){;}
			if(conn != null) try{conn.close();}catch(Exception e){;}
		}
	}
	
	/**
	 * Manual run that queues one test message via newSend(), which picks the database through
	 * SystemChecker and needs it reachable.
	 */
	public static void main(String[] argv){
		MailSender sender = new MailSender();
		sender.setSiteId("TFS");
		sender.setTid(MailSender.LGCAREMEMBERS_TID);
		sender.setSenderName("홍길동");
		sender.setSender("sender@mail.example");
		sender.setRecipientName("김철수");
		sender.setRecipient("recipient@mail.example");
		sender.setTitle("밥먹자.");
		sender.setContents("hi!");
		sender.newSend();
	}
	
}
