package com.lorvafen.stone.common;

import com.lorvafen.stone.exception.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 설정 다루기
 * <li>stone.xml 에 properties path 엘리먼트로 등록된 파일을 읽어서
 * 그에 담겨있는 속성을 로딩한다.</li>
 * <li>get() 을 통해 속성에 접근할 수 있다.</li>
 */
public class Config {

    /**
     * 속성객체
     */
    private static Properties prop = null;

    /**
     * 속성파일
     */
    private static File file = null;

    /**
     * 최종수정일자
     */
    private static long lastModified = -1;

    /**
     * 설정파일 다시 로딩한다.
     *
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private static void reloadConf() throws Exception {

        ClassLoader cl = Config.class.getClassLoader();
        URL url = cl.getResource("stone.xml");
        if (url == null) {
            throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
        }

        String confPath;

        try { //decide properties path
            SAXBuilder builder = new SAXBuilder();
            builder.setIgnoringElementContentWhitespace(true);
            Document doc = builder.build(url);
            // The root must have a properties child with a path attribute. A missing element or
            // attribute fails inside this block and is reported as a parse error.
            Element e = doc.getRootElement().getChild("properties");
            confPath = e.getAttributeValue("path");
        } catch (Exception e) {
            throw new ConfigException("stone.xml 파싱중 오류가 발생했습니다.");
        }

        // The path is looked up through the same class loader, so it names a classpath resource,
        // not a file system path.
        url = cl.getResource(confPath);
        file = new File(url.toURI());
        // The timestamp is recorded here so that isModified reports no change until the file is
        // touched again.
        lastModified = file.lastModified();
        // Every value is loaded into a new properties object, which replaces the old one only
        // when it is full, so a lookup during the reload never finds it empty.
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            loaded.load(in);
        }
        prop = loaded;
    }

    /**
     * 속성파일 수정여부
     *
     * @return
     * @throws Exception
     */
    private static boolean isModified() throws Exception {
        boolean modified = false;
        // Nothing has been loaded yet, so the first call always counts as modified.
        if (lastModified == -1 || file == null) {
            modified = true;
        }
        else {
            if (lastModified != file.lastModified()) {
                lastModified = file.lastModified();
                modified = true;
            }
        }

        return modified;
    }

    /**
     * 정해진 키에 해당하는 속성값을 가져옴
     *
     * @param key       (Ex. MAIN.UPLOADCOMPLETE)
     * @param defaultValue   (Ex. tmp_upload_complete)
     * @return
     */
    public static String get(String key, String defaultValue) {
        try {
            return getString(key, defaultValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 정해진 키에 해당하는 속성값을 가져옴
     *
     * @param key (Ex. POOL1.JDBC.SIZE)
     * @return
     */
    public static String get(String key) {
        try {
            // A missing key yields an empty string, never null.
            return getString(key, "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 정해진 키에 해당하는 속성값을 가져옴
     *
     * @param key               (Ex. USER.TEAM.DELETE.FLAG)
     * @param defaultValue    (Ex. N)
     * @return
     */
    public static String getString(String key, String defaultValue) {
        try {
            // The file timestamp is checked on every lookup, so edits to the properties file take
            // effect on the next call without a restart.
            if (prop == null || isModified()) {
                reloadConf();
            }

            // Both the value and the default are trimmed. A missing key with a null default fails
            // here and surfaces as a RuntimeException.
            return prop.getProperty(key, defaultValue).trim();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 정해진 키에 해당하는 속성값을 가져옴
     *
     * @param key (Ex. USE.TEAM.DELETE.FLAG)
     * @return
     * @throws Exception
     */
    public static String getString(String key) throws Exception {
        return getString(key, "");
    }

    /**
     * 해당 키의 값이 Y(Yes) 인지 확인한다.
     *
     * @param key
     * @return
     * @throws Exception
     */
    public static boolean isConf(String key) throws Exception {
        boolean result = false;
        String value = getString(key, "");
        // Only Y, YES, 1 and TRUE count as true, ignoring case. Anything else, including a missing
        // key, is false.
        if (value.equalsIgnoreCase("Y")) {
            result = true;
        }
        else if (value.equalsIgnoreCase("YES")) {
            result = true;
        }
        else if (value.equalsIgnoreCase("1")) {
            result = true;
        }
        else if (value.equalsIgnoreCase("TRUE")) {
            result = true;
        }
        return result;
    }

    public static int getInt(String key) throws Exception {
        return getInt(key, 0);
    }

    /**
     * 정수형 속성 가져오기
     *
     * @param key
     * @param defaultValue
     * @return
     * @throws Exception
     */
    public static int getInt(String key, int defaultValue) throws Exception {
        // The default goes through the same parse as a stored value: a missing key with default 5
        // gives "5", then 5. Non-numeric text throws NumberFormatException.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }
}
