package com.fennovik.kcbpcli;

/**
 * 整数输出参数, 由被调用方填写
 */
public class KCBPInt {
	public int x = 0;
}
