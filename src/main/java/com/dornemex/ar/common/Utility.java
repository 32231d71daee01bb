/*
 * Static helpers that round numbers to a given count of decimals, or format them as text with two
 * decimals, with or without thousands grouping.
 */
package com.dornemex.ar.common;

import java.text.DecimalFormat;

public class Utility {
	//将浮点数精确到小数点后pre位
	public static float precision(float num, int pre){
		// Scales by 10^pre, rounds to the nearest whole number and scales back: 3.14159 with pre 2
		// becomes 314.159, then 314, then 3.14.
		int m = (int)Math.pow(10.0, pre);
		return (float)Math.round(m*num)/m;
	}
	
	//将浮点数精确到小数点后pre位
	public static double precision(double num, int pre){
		int m = (int)Math.pow(10.0, pre);
		return (double)Math.round(m*num)/m;
	}
	
	public static String precision2(float f){
		return String.format("%.2f", f);   //精确到分位(四舍五入)
	}
	
	public static String precision2(double d){
		return  String.format("%.2f", d);   //精确到分位(四舍五入)
	}
	
	//number-->string
	public static String stringFromNumber(double number){
		String str = "";
		if(number==0){  //为0时直接显示0.00
			str = "0.00";
		}
		else{
		    // Groups digits by threes and keeps two decimals, so 1234567.891 gives 1,234,567.89
		    // when the locale uses commas and points.
		    DecimalFormat df = new DecimalFormat(",##0.00");  //货币格式
		    str = df.format(number);
		}
		return str;
	}
	
	//number-->string
	public static String stringFromNumber(float number){
		String str = "";
		if(number==0){  //为0时直接显示0.00
			str = "0.00";
		}
		else{
		    DecimalFormat df = new DecimalFormat(",##0.00");  //货币格式
		    str = df.format(number);
		}
		return str;
	}
}
