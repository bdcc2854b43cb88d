package com.lorvafen.stone.ibatis;

import net.sf.cglib.proxy.Enhancer;

/**
 * iBatis Service Support Class
 * <li>SqlMapClient 를 기본적으로 구현해 놓은 클래스</li>
 * <li>서비스 클래스를 생성할 때 상속은 이 클래스를 받도록 되어 있다.</li>
 */
public class IbatisService extends IbatisSupport {
    
    /**
     * 인터셉터 사용시, 이 이름으로 설정된 sqlMapClient 를 찾아 사용한다.
     */
    private String name = "default";
    
    /**
     * 생성자
     */
    public IbatisService() {
        this.sqlMapper = SqlMapper.getInstance();
    }

    /**
     * 생성자
     *
     * @param name (iBatis 로딩시 구분자로 사용되는 이름)
     */
    public IbatisService(String name) {
        this.sqlMapper = SqlMapper.getInstance(name);
        // The name is passed on to the interceptor so that the proxy's transactions use this same
        // SqlMapper.
        this.name = name;
    }

    /**
     * 인스턴스 프로덕트
     *
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
	public <T> T toProxyInstance() {
        Enhancer enhancer = new Enhancer();
        // create() builds a new subclass instance through the no-arg constructor, so the class
        // needs one. The proxy is not this object, but it is given this object's SqlMapClient,
        // the one that the interceptor's transactions use.
        enhancer.setSuperclass(this.getClass());
        // Each proxy gets its own interceptor, so the nesting depth is tracked per proxy.
        enhancer.setCallback(new IBatisInteceptor(name));
        IbatisService proxy = (IbatisService)enhancer.create();
        proxy.sqlMapper = this.sqlMapper;
        return (T)proxy;
    }
}
