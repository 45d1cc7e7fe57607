package com.talvoria.cordova.invoice;

/**
 * 用于释放对象的接口
 */
public interface IDisposable {
	/**
	 * 释放对象
	 */
	void dispose();
}
