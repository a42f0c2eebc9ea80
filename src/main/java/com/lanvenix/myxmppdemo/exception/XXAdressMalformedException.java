/*
 * Checked exception that carries only a message, for a malformed address.
 */
package com.lanvenix.myxmppdemo.exception;

/**
 * 地址不正常 异常类
 * */
public class XXAdressMalformedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XXAdressMalformedException(String message)
	{
		super(message);
	}

}
