/*
 * Formats byte counts and millisecond durations for display, and transforms a string character by
 * character.
 */
package com.zallanix.imagecleaner.utils;

public class StringUtils
{
	
	public static String getSizeString(long totalSize){
		String size = "";
		long KB = 1024;
		long MB = KB * 1024;
		long GB = MB * 1024;
		if(totalSize < KB)
			size = "<1KB";
		else if(totalSize < MB)
			size = "<1MB";
		else if(totalSize < GB)
			size = (totalSize / MB) + " MB";
		else{
			// Sizes of 1 GB or more get two decimals with one trailing zero trimmed, e.g. 1.50
			// becomes 1.5 GB.
			size = String.format("%.2f", (float)totalSize / GB);
			if(size.endsWith("0"))
				size = size.substring(0, size.length()-1);
			size += " GB";
		}
		return size;
	}
	public static String getTimeString(long totalUsage){
		long minuteMillis = 1000 * 60;
		long hourMillis = minuteMillis * 60;
		
		// For example 5,400,000 ms gives 1h 30m; leftover seconds are dropped.
		long hour = totalUsage / hourMillis;
		totalUsage %= hourMillis;
		
		long minute = totalUsage / minuteMillis;			
		
		return hour + "h " + minute + "m";
	}

	public static String getString(String str) {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			// Each '0' becomes a backslash before the character is shifted up by its index.
			if('0' == c)
				c = '\\';
			c += i;
			sb.append(c);
		}
		return sb.toString();
	}
}
