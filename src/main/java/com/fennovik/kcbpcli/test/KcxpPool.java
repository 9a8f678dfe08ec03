/*
 * Hands out drivers, reusing an idle one before opening a new connection. The deque is the only
 * shared state, and because it is a concurrent deque, get and release can run on many threads
 * without a lock. Release pushes onto the head and get polls from the head, so the most recently
 * returned driver is reused first.
 */
package com.fennovik.kcbpcli.test;

import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.implemention.CKCBPECI;

/**
 * 所有线程共用的连接池: 取出空闲的驱动, 没有时新建连接。
 * 服务器名、用户名和密码取自客户端配置文件 (servername, username, password)。
 */
public class KcxpPool {

	private final ConcurrentLinkedDeque<KcxpDriver> m_idleDrivers = new ConcurrentLinkedDeque<KcxpDriver>();

	public KcxpDriver getKcxpDriver() {
		KcxpDriver kcxpDriver = m_idleDrivers.poll();
		if (kcxpDriver != null) {
			return kcxpDriver;
		}
		// The configuration is loaded again for each new connection and never when an idle driver
		// is reused.
		Properties config = CKCBPECI.LoadKCBPConfigFile();
		if (config == null) {
			throw new IllegalStateException("找不到配置文件 " + CKCBPECI.KCBP_CONFIG_FILE);
		}
		KCBPClient kcbpCli = new KCBPClient();
		KCBPHandle handle = new KCBPHandle();
		kcbpCli.KCBPCLI_Init(handle);
		int nRet = kcbpCli.KCBPCLI_ConnectServer(handle, config.getProperty("servername"),
				config.getProperty("username"), config.getProperty("password"));
		if (nRet != 0) {
			// The handle is exited before throwing, so a failed connection never becomes a driver
			// or enters the pool.
			kcbpCli.KCBPCLI_Exit(handle);
			throw new IllegalStateException("连接服务器失败, 返回 " + nRet);
		}
		return new KcxpDriver(this, kcbpCli, handle);
	}

	/**
	 * 驱动用完后放回池中
	 */
	void releaseDriver(KcxpDriver kcxpDriver) {
		m_idleDrivers.push(kcxpDriver);
	}
}
