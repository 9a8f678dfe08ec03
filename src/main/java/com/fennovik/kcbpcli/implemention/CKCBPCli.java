package com.fennovik.kcbpcli.implemention;

/**
 * KCBPCLI_Init 放在句柄上的对象, 各调用经 m_pKCBPCliBase 完成
 */
public class CKCBPCli {
	public CKCBPCliBase m_pKCBPCliBase = new CKCBPCliBase();
}
