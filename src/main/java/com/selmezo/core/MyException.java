/*
 * Checked exception that carries one of the numeric reasons below next to its message, so callers
 * can branch on getFailReason instead of parsing text.
 */
package com.selmezo.core;

public class MyException extends Exception
{
	public static final int DECRYPT_FILE_FAIL = 1;
    public static final int DECRYPT_KEY_FAIL = 2;	//解密key失败
    public static final int KEY_NOT_FOUND = 3;		//未找到对应的key
    public static final int KEY_HEAD_FAIL = 4;		//key验证文件失败
    public static final int HEAD_DATA_INVALID = 5;	//文件头数据非法
    
    private int mFailReason;
    
    public MyException(int reason, String msg)
    {
    	super(msg);
    	this.mFailReason = reason;
    }
    
    public int getFailReason()
    {
    	return this.mFailReason;
    }
}
