/*
 * True for null or zero-length strings; a string of only spaces counts as non-empty.
 */
package com.zensavo.myapp.utils;

public class StringUtils { 
	 public static boolean isEmpty(String s){
	        if(null==s || s.length()==0){
	            return true;
	        }else{
	            return false;
	        }
	    }
}
