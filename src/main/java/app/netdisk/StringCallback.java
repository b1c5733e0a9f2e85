/*
 * Single-method callback that hands one string result to its receiver.
 */
package app.netdisk;

//接收字符串结果的回调
public interface StringCallback {
	public void onValue(String result);
}
