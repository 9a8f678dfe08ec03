/*
 * A load-test worker that repeatedly makes one synchronous call with a fixed parameter map,
 * through a driver pool shared by all instances. run waits on the start latch so that all workers
 * begin together. It then makes call_times calls, each borrowing a driver, calling and releasing
 * it, and finally counts down the end latch the main thread waits on. The counters and the delay
 * map are static, so every worker shares them.
 */
package com.fennovik.kcbpcli.test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class StressMission implements Runnable {
	
	/**
	 * Static, so every mission in the process borrows drivers from the same pool.
	 */
	private static KcxpPool	kcxpPool = new KcxpPool();
	
	/**
	 * 单次执行时间
	 */
	long timelimit = 0;
	/**
	 * 重复执行次数
	 */
	long call_times = 0;

	/**
	 * 请求成功次数计数器
	 */
	private static AtomicInteger success_counter = new AtomicInteger(0);
	
	/**
	 * 请求失败次数计数器
	 */
	private static AtomicInteger failure_counter = new AtomicInteger(0);
	
	/**
	 * 存放时延测试结果数据结构
	 */
	private static Map<Long, Long> call_delays = new ConcurrentHashMap<Long, Long>();
	
	/**
	 * 单次执行时间
	 * @return 时间毫秒
	 */
	public long getTimelimit() {
		return timelimit;
	}

	/**
	 * 单次执行时间
	 * @param timelimit 时间毫秒
	 */
	public void setTimelimit(long timelimit) {
		this.timelimit = timelimit;
	}

	
	public StressMission(CountDownLatch startGate, CountDownLatch endGate) {
		this.startGate = startGate;
		this.endGate   = endGate;
	}
	
	 /**
     * 开始门，每个终端阻塞在这个门上等待执行命令
     */
    private CountDownLatch startGate = null;

    /**
     * 结束门，每个线程在结束时减一，主线程阻塞在这个门上等待所有终端结束
     */
    private CountDownLatch endGate	= null;
	@Override
	public void run() {
		
		Map params = new HashMap();
		params.put("funcid","test1");
		
		params.put("g_sysid",8);
		params.put("g_menuid", 0);
		params.put("g_funcid", 836218);
		params.put("g_userid", 8888);
		params.put("g_userpwd", 1);
		params.put("g_userway", 1);
		params.put("g_stationaddr", "动态获取");
		params.put("g_chkuserid", 0);
		params.put("g_checksno", 0);
		params.put("g_confirmaction", 0);
		params.put("g_confirmlevel", 3);
		params.put("g_sessionid",0);
		
		params.put("schemeid", 507);
		params.put("USER_NM", "");
		params.put("LAST_STATUS", "");
		params.put("SRT_DT", "");
		params.put("END_DT", "");
		
		try {
			// If the thread is interrupted while waiting, the stack trace is printed and the calls
			// start at once, without waiting for the other workers.
			startGate.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for(int i = 0; i < call_times; i++){
			KcxpDriver kcxpdriver = kcxpPool.getKcxpDriver();
		
			kcxpdriver.syncCall("test1", params, 0);
		
			// Releasing after each call returns the driver to the pool for the next iteration or
			// for another thread.
			kcxpdriver.releaseDriver();
		
		}
		
		// Reached only if every call returns normally; an exception in the loop leaves the count
		// unchanged, and the main thread's await keeps waiting.
		endGate.countDown();
	}

	public static AtomicInteger getSuccess_counter() {
		return success_counter;
	}

	public static void setSuccess_counter(AtomicInteger success_counter) {
		StressMission.success_counter = success_counter;
	}

	public static AtomicInteger getFailure_counter() {
		return failure_counter;
	}

	public static void setFailure_counter(AtomicInteger failure_counter) {
		StressMission.failure_counter = failure_counter;
	}

	public static Map<Long, Long> getCall_delays() {
		return call_delays;
	}

	public static void setCall_delays(Map<Long, Long> call_delays) {
		StressMission.call_delays = call_delays;
	}

	public long getCall_times() {
		return call_times;
	}

	public void setCall_times(long call_times) {
		this.call_times = call_times;
	}

}
