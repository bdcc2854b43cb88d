/*
 * Keeps timing statistics for each Method in one static map. add() folds each run into that
 * method's MethodTraffic, creating the record on the first run; getList() returns the current
 * records and clear() drops them all. The three methods are synchronized on the class, so they
 * never interleave. Collection is switched on once, when the class loads, from the
 * ibatis/methodTraffic/enable element of stone.xml, and the iBatis interceptor checks isEnabled
 * before it calls add().
 */
package com.lorvafen.stone.common;

import com.lorvafen.stone.exception.ConfigException;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 메소드 트래픽 핸들러
 */
public class MethodTrafficHandler {

    /**
     * 메소드별 트래픽 데이터
     */
    private static HashMap<Method, MethodTraffic> data = new HashMap<Method, MethodTraffic>();


    /**
     * Stays false unless the enable text is exactly "true"; any parse error, including a missing
     * ibatis element, is swallowed and leaves it false.
     */
    public static boolean isEnabled = false;


    static {
        ClassLoader cl = Config.class.getClassLoader();
        URL url = cl.getResource("stone.xml");
        if (url == null) {
            throw new ConfigException("stone.xml 설정파일이 존재하지 않습니다.");
        }

        try {
            //decide whether method traffic is enabled
            SAXBuilder builder = new SAXBuilder();
            builder.setIgnoringElementContentWhitespace(true);
            Document doc = builder.build(url);
            Element e = doc.getRootElement().getChild("ibatis");
            e = e.getChild("methodTraffic");
            if (e != null) {
                Element eEnable = e.getChild("enable");
                if (eEnable != null && eEnable.getText().equals("true")) {
                    isEnabled = true;
                }
            }
            else {
                isEnabled = false;
            }

        } catch (Exception e) {

        }
    }

    /**
     * 데이터 추가
     *
     * @param method
     * @param args
     * @param runningTime
     */
    public static synchronized void add(Method method, Object[] args, long runningTime) {

            // A method seen before updates its existing record, so count, min, max and average
            // cover every run since the last clear().
            if (data.containsKey(method))
                data.get(method).set(args, runningTime);
            else
                data.put(method, new MethodTraffic(method, args, runningTime));
     
    }

    /**
     * 데이터 초기화
     */
    public static synchronized void clear() {
        data.clear();
    }

    /**
     * 트래픽 리스트
     *
     * @return
     */
    public static synchronized List<MethodTraffic> getList() {
        // The list is new, but it holds the same MethodTraffic objects, which later add() calls go
        // on updating.
        List<MethodTraffic> list = new ArrayList<MethodTraffic>();
        Iterator<Method> it = data.keySet().iterator();
      
        while (it.hasNext())
            list.add(data.get(it.next()));
       
        return list;
    }
}
