package com.fennovik.kcbpcli;

/**
 * 环境句柄: KCBPCLI_Init 放入的 CKCBPCli 由各调用从 x 读取
 */
public class KCBPHandle {
	public Object x = null;

	public Object getX() {
		return x;
	}

	public void setX(Object x) {
		this.x = x;
	}
}
