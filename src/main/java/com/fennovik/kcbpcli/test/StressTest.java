/*
 * Starts usernum worker threads held at a start latch, releases them together, waits for all of
 * them to finish and prints the throughput.
 */
package com.fennovik.kcbpcli.test;

import java.util.concurrent.CountDownLatch;

/**
 * kcxp 压力测试，提供同步接口的访问压力测试
 */
public class StressTest {
	
	public static void main(String[] args) throws Exception {
		
		
        
        int usernum = 1;
        int avg_times = 1;
        CountDownLatch startGate = new CountDownLatch(1);
        CountDownLatch endGate = new CountDownLatch(usernum);
 
        Thread[] threadruns = new Thread[usernum];
        for (int i = 0; i < usernum; i++) {
        	StressMission mission = new  StressMission(startGate,endGate);
        	mission.setCall_times(avg_times);
        	threadruns[i] = new Thread(mission);
        	threadruns[i].start();
        }

        long tStart = System.currentTimeMillis();
        startGate.countDown();
        endGate.await();
        
        long tEnd = System.currentTimeMillis();
        long SumTime = tEnd-tStart;
        // Integer arithmetic in milliseconds: 1 user making 1 call in 250 ms gives 1000/250 = 4
        // calls/sec. An elapsed time of 0 ms throws ArithmeticException.
        long calls_peresc = avg_times*usernum*1000/SumTime;
        System.out.printf("Users:%d SumTime:%d ,calls/sec:%d\n", usernum,SumTime,calls_peresc);
	}
	
}
