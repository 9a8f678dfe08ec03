/*
 * Pairs one client with its connected handle so that a request can be run by a single method call,
 * and the pair can then be handed back to the pool that made it. A call writes each map entry as a
 * value, calls and commits the program, and passes the reply to KcxpResult.
 */
package com.fennovik.kcbpcli.test;

import java.util.Map;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;

/**
 * 一个已连接的客户端句柄, 由 KcxpPool 取出, 用完后 releaseDriver 放回
 */
public class KcxpDriver {

	private final KcxpPool m_pool;
	private final KCBPClient m_kcbpCli;
	private final KCBPHandle m_handle;

	KcxpDriver(KcxpPool pool, KCBPClient kcbpCli, KCBPHandle handle) {
		m_pool = pool;
		m_kcbpCli = kcbpCli;
		m_handle = handle;
	}

	/**
	 * 同步调用: params 的每一项作为文本值写入请求, 调用 funcId 并提交, 结果按 list 类型打包
	 */
	@SuppressWarnings("rawtypes")
	public KcxpResult syncCall(String funcId, Map params, int file_no) {
		m_kcbpCli.KCBPCLI_BeginWrite(m_handle);
		for (Object entry : params.entrySet()) {
			Map.Entry param = (Map.Entry) entry;
			// String.valueOf turns a null key or value into the text "null" instead of throwing.
			m_kcbpCli.KCBPCLI_SetValue(m_handle, String.valueOf(param.getKey()), String.valueOf(param.getValue()));
		}
		m_kcbpCli.KCBPCLI_CallProgramAndCommit(m_handle, funcId);
		return KcxpResult.buildResult(m_kcbpCli, m_handle, funcId, "list", file_no);
	}

	/**
	 * Only returns the driver to the pool; the handle stays connected for the next caller to take.
	 */
	public void releaseDriver() {
		m_pool.releaseDriver(this);
	}
}
