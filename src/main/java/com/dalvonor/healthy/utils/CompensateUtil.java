/*
 * Adds a correction that shrinks over time to temperature readings, starting with the first
 * reading between 32.0 and 33.4. That reading fixes a start time and, through timeMap, a number of
 * minutes. Each later call subtracts the minutes elapsed and adds the temperatureMap offset for
 * the minutes left, until none remain and readings pass through unchanged. firstTime holds the
 * state: -1 before the first in-range reading, a timestamp while correcting, -2 when done; once
 * correcting has started, out-of-range readings are corrected too.
 */
package com.dalvonor.healthy.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CompensateUtil {

    /**
     * Static, so every instance shares both tables, and each constructor call puts the same
     * entries again; temperatureMap maps minutes left to the offset added.
     */
    private static Map<Double,Integer> timeMap = new HashMap<Double,Integer>();
    private static Map<Integer,Double> temperatureMap = new HashMap<Integer,Double>();
    private int initialMinutes;
    private long firstTime = -1;

    public CompensateUtil(){
        timeMap.put(32.0,25);
        timeMap.put(32.1,24);
        timeMap.put(32.2,21);
        timeMap.put(32.3,20);
        timeMap.put(32.4,19);
        timeMap.put(32.5,16);
        timeMap.put(32.6,14);
        timeMap.put(32.7,12);
        timeMap.put(32.8,11);
        timeMap.put(32.9,9);
        timeMap.put(33.0,7);
        timeMap.put(33.1,6);
        timeMap.put(33.2,4);
        timeMap.put(33.3,2);
        timeMap.put(33.4,1);

        temperatureMap.put(25,1.4);
        temperatureMap.put(24,1.4);
        temperatureMap.put(23,1.3);
        temperatureMap.put(22,1.2);
        temperatureMap.put(21,1.2);
        temperatureMap.put(20,1.1);
        temperatureMap.put(19,1.0);
        temperatureMap.put(18,1.0);
        temperatureMap.put(17,0.9);
        temperatureMap.put(16,0.9);
        temperatureMap.put(15,0.8);
        temperatureMap.put(14,0.8);
        temperatureMap.put(13,0.7);
        temperatureMap.put(12,0.7);
        temperatureMap.put(11,0.6);
        temperatureMap.put(10,0.5);
        temperatureMap.put(9,0.5);
        temperatureMap.put(8,0.4);
        temperatureMap.put(7,0.4);
        temperatureMap.put(6,0.3);
        temperatureMap.put(5,0.2);
        temperatureMap.put(4,0.2);
        temperatureMap.put(3,0.1);
        temperatureMap.put(2,0.1);
        temperatureMap.put(1,0.0);

    }

    //补偿
    public double getTemperature(double orginTemperature){
        if(orginTemperature < 32 || orginTemperature >33.4){
            if(firstTime == -1 || firstTime == -2){
                return orginTemperature; //不到第一临界值与超过第二临界值一律返回原始
            }
        }
        else if(firstTime == -1){//第一次
            firstTime = System.currentTimeMillis();
            // The reading is rounded half up to one decimal to match a key, so 32.05 looks up 32.1.
            // Example: 32.5 gives 16 + 1 = 17.
            initialMinutes = timeMap.get(new BigDecimal(String.valueOf(orginTemperature)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue())+1;
        }
        else if(firstTime == -2){
            return orginTemperature;
        }

        long timeDifference = System.currentTimeMillis() - firstTime;
        // Elapsed minutes rounded up: 0 s gives 0 (raised to 1 on the next line), 60 s gives 1,
        // and 61 s gives 2; minorMinute is the negative of this.
        int minuteDifference = (int) ((timeDifference/1000 + 59) / 60);
        if(minuteDifference == 0) minuteDifference++;
        int minorMinute = minuteDifference - (minuteDifference + minuteDifference);//减去正值再转为负值

        if(initialMinutes + minorMinute <= 0){ //补偿结束，此后返回原始体温
            firstTime = -2;
            return orginTemperature;
        }

        BigDecimal origin = new BigDecimal(String.valueOf(orginTemperature));
        // initialMinutes is at most 26 and at least one minute is always subtracted, so the key
        // here is 1 to 25, all present. Example: a first reading of 32.5 gives 17 - 1 = 16, offset
        // 0.9, result exactly 33.4 through BigDecimal.
        BigDecimal compensation = new BigDecimal(String.valueOf(temperatureMap.get(initialMinutes+minorMinute)));
        return  origin.add(compensation).doubleValue();
    }

    /**
     * Setting -1 restarts correction at the next in-range reading; setting -2 stops it.
     */
    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

}
