// Stand-in for the Baidu Mobile Statistics (analytics) SDK: its configuration object, which the device id store needs no values from.
package com.baidu.mobstat;

public class bl {
}
