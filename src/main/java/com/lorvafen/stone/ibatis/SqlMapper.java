/*
 * Builds one iBATIS SqlMapClient for each sqlmap element in stone.xml and keeps them in a static
 * map looked up by name. load runs once when the class is initialised, and may be called again to
 * rebuild the map. A JNDI entry gets a "driver" property chosen by the current system name. A
 * SIMPLE entry gets url, username and password from the connection whose hostIp matches an address
 * of this machine, or else from the "default" entry. Either set of properties is passed to
 * SqlMapClientBuilder together with the map file at the path attribute.
 */
package com.lorvafen.stone.ibatis;

import com.lorvafen.stone.common.Config;
import com.lorvafen.stone.common.SystemChecker;
import com.lorvafen.stone.exception.ConfigException;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SqlMapper {

	/**
	 * Key is the sqlmap name attribute. A repeated name keeps the client built last.
	 */
	private static HashMap<String, SqlMapClient> sqlMapper;
	
	static {
		// A ConfigException thrown during class initialisation reaches callers as
		// ExceptionInInitializerError, and later uses of the class fail too.
		load();
	}

	/**
	 * "default" 이름으로 등록된 SqlMapClient 객체를 리턴한다.
	 * 
	 * @return "default" 이름으로 등록된 SqlMapClient 객체
	 */
	public static SqlMapClient getInstance() {
		// Returns null unless some sqlmap element has name="default".
		return sqlMapper.get("default");
	}
	
	/**
	 * 주어진 이름으로 등록된 SqlMapClient 객체를 리턴한다.
	 * 
	 * @param name stone.xml 의 sqlmap 태그 name 속성
	 * @return 해당 이름의 SqlMapClient 객체, 없으면 null
	 */
	public static SqlMapClient getInstance(String name) {
		return sqlMapper.get(name);
	}
	
	/**
	 * stone.xml 파일을 읽어서 ibatis DB 연결을 초기화한다.
	 */
	public static void load() {	
		System.out.println("Initialize SqlMapper...");
		// The map is replaced before parsing, so after a failed reload it is empty or holds only
		// the entries built before the failure.
		sqlMapper = new HashMap<String, SqlMapClient>();
		
		ClassLoader cl = Config.class.getClassLoader();
		
		SAXBuilder builder = null;
		Document doc = null;
		Element e = null;
		List<Element> list = null;
		
		URL url = cl.getResource("stone.xml");
		
		if(url == null) throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
		
		try {
			builder = new SAXBuilder();
			builder.setIgnoringElementContentWhitespace(true);
			doc = builder.build(url);
			e = doc.getRootElement().getChild("ibatis");
			// Without an ibatis element the call above returns null. The resulting exception here
			// is caught below and reported as a ConfigException.
			list = e.getChildren("sqlmap");
		}
		catch(Exception e1) {
			throw new ConfigException("stone.xml 파싱중 오류가 발생했습니다.");
		}

		for(Element sqlMap : list) {
			String name = null;
			String path = null;
			String type = null;
			String driverName = null;
			
			try {
				name = sqlMap.getAttributeValue("name");
				path = sqlMap.getAttributeValue("path");
				
				type = sqlMap.getAttributeValue("type");
				// A missing or empty type attribute means JNDI.
				if(type == null || type.equals("")) type = "JNDI"; // 표준 타입 설정
				
				// Only JNDI and SIMPLE are handled; an entry with any other type is skipped and
				// nothing is registered under its name.
				if(type.equals("JNDI")) {
					String system = SystemChecker.getCurrentName();
					List<Element> driverList = sqlMap.getChildren("driver");
					for(Element e2 : driverList) {
						// The first driver element whose system attribute equals the current
						// system name wins. Later matches are ignored.
						if(system.equals(e2.getAttributeValue("system"))) {
							driverName = e2.getAttributeValue("name");
							break;
						}
					}
					
					Properties prop = new Properties();
					// Passed to the builder, which substitutes it for ${driver} placeholders in
					// the map configuration.
					prop.setProperty("driver",driverName);
					Charset charset = Charset.forName("UTF-8");
					// Resources.setCharset is global to iBATIS, so every resource read after this
					// call uses UTF-8.
					Resources.setCharset(charset);
					// try-with-resources closes the reader once the client is built.
					try (Reader reader = Resources.getResourceAsReader(path)) {
						sqlMapper.put(name, SqlMapClientBuilder.buildSqlMapClient(reader, prop));
					}
				}
				else if(type.equals("SIMPLE")) {
					List<String> hostIps = new ArrayList<String>();
					
					Enumeration<NetworkInterface> e1 = NetworkInterface.getNetworkInterfaces();
					while(e1.hasMoreElements())
					{ NetworkInterface n = e1.nextElement();
					Enumeration<InetAddress> e2 = n.getInetAddresses();
						while(e2.hasMoreElements())	{
							InetAddress i = e2.nextElement();
							hostIps.add(i.getHostAddress()); }
					}
					
					List<Element> connectionList = sqlMap.getChildren("connection");
					String jdbcUrl = null;
					String userName = null;
					String password = null;
					boolean isHit = false;
					
					// hostIp 가 이 서버의 IP 와 일치하는 connection 태그의 값을 읽어오는 로직
					for(Element e2 : connectionList) {
						if(isHit) break;
						Iterator<String> iterator = hostIps.iterator();
						do {
							if(!iterator.hasNext()) break;
							String hostIp = iterator.next();
							if(e2.getAttributeValue("hostIp").equals(hostIp)) {
								jdbcUrl = e2.getAttributeValue("url");
								userName = e2.getAttributeValue("username");
								password = e2.getAttributeValue("password");
								System.out.println("hostIp : " + e2.getAttributeValue("hostIp"));
								isHit = true;
								break;
							}
						} while(!isHit);
					}
					// Reached only when no connection matched a local address; the first
					// connection whose hostIp is "default" is used.
					if(!isHit) {
						for(Element e2 : connectionList) {
							// 디폴트 값을 읽어오는 로직
							if(e2.getAttributeValue("hostIp").equals("default")) {
								jdbcUrl = e2.getAttributeValue("url");
								userName = e2.getAttributeValue("username");
								password = e2.getAttributeValue("password");
								System.out.println("hostIp : " + e2.getAttributeValue("hostIp"));
								isHit = true;
								break;
							}
						}
					}
					
					// Neither an address match nor a default entry was found for this sqlmap.
					if(!isHit) throw new ConfigException("stone.xml 로드중 오류가 발생했습니다.");
					
					Properties prop = new Properties();
					prop.setProperty("url",jdbcUrl);
					prop.setProperty("username",userName);
					// url, username and password become ${url}, ${username} and ${password}
					// substitutions in the map configuration.
					prop.setProperty("password",password);
					Charset charset = Charset.forName("UTF-8");
					Resources.setCharset(charset);
					try (Reader reader = Resources.getResourceAsReader(path)) {
						sqlMapper.put(name, SqlMapClientBuilder.buildSqlMapClient(reader, prop));
					}
				}
			}
			catch (IOException e1) {
				e1.printStackTrace();
				throw new ConfigException("stone.xml 로드중 오류가 발생했습니다.");
			}
		}
	}
}
