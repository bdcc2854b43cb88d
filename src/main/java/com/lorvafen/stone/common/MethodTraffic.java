package com.lorvafen.stone.common;

import java.lang.reflect.Method;

/**
 * 메소드 트래픽 데이터
 */
public class MethodTraffic {

    /**
     * 메소드
     */
    private Method method;

    /**
     * 최대소요시간을 야기하는 인자
     */
    private Object[] argsOfMax;

    /**
     * 총횟수
     */
    private long count = 0;

    /**
     * 최대소요시간(ms)
     */
    private long max = 0;

    /**
     * 평균소요시간(ms)
     */
    private double average = 0D;

    /**
     * 최소소요시간(ms)
     */
    private long min = Long.MAX_VALUE;

    /**
     * 생성자
     *
     * @param method
     * @param args
     * @param runningTime
     */
    public MethodTraffic(Method method, Object[] args, long runningTime) {
        // The first call is the first sample, so it sets max, min and average, and count becomes
        // 1.
        this.method = method;
        set(args, runningTime);
    }

    /**
     * 데이터 설정
     *
     * @param args
     * @param runningTime
     */
    public void set(Object[] args, long runningTime) {
       
        try {
 
            // Using >= means that on a tie the latest call's arguments replace the earlier ones.
            if (runningTime >= max) {
                max = runningTime;
                argsOfMax = args;
            }
            // min starts at Long.MAX_VALUE, so the first sample always becomes the minimum.
            if (runningTime <= min) {
                min = runningTime;
            }
            // Running mean that uses the old count. For example, an average of 10 over 2 calls
            // plus a new 40 gives (10*2+40)/3 = 20.
            average = ((average * count) + runningTime) / (count+1);
            count++;   
            
        } catch (Exception e) {
   
        }
    }

    /**
     * 메소드 반환
     *
     * @return
     */
    public Method getMethod() {
        return method;
    }

    /**
     * 최대소요시간을 야기하는 인자 반환
     *
     * @return
     */
    public Object[] getArgsOfMax() {
        return argsOfMax;
    }

    /**
     * 총횟수 반환
     *
     * @return
     */
    public long getCount() {
        return count;
    }

    /**
     * 최대소요시간 반환
     *
     * @return
     */
    public long getMax() {
        return max;
    }

    /**
     * 평균소요시간 반환
     *
     * @return
     */
    public double getAverage() {
        return average;
    }

    /**
     * 최소소요시간 반환
     *
     * @return
     */
    public long getMin() {
        return min;
    }
}
