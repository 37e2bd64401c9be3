/*
 * Writes diagnostic lines both to standard error and to a log file opened when the class loads,
 * each prefixed with the milliseconds since class load and the current thread id. message obeys
 * the enable switch, while status and error always write and add marker prefixes. tick prints bare
 * fragments to the file only, and checkTick ends that partial line before the next entry so the
 * two never share a line.
 */
package com.sollanor.bitsToGo.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Log {
	private final static String _STATUS_PREFFIX_ = "@STATUS@";
	private final static String _ERROR_PREFFIX_ = "@ERROR@";
	
	private static boolean _enabled = true;
	private static boolean _enableTick = false;
	
	private static boolean _tick    = false;
	
	private static Date _start = new Date();
	static private PrintStream myErr;
	static {
		try {
			myErr  = new PrintStream(new FileOutputStream("/tmp/wow2go.j.log"), true);
		} catch (FileNotFoundException e) {
			System.err.println("Fail to open myErr : "+e);
			// Messages still go to standard error.
			myErr = new PrintStream(OutputStream.nullOutputStream());
		}
	}
		
	static public void enable () { _enabled  = true ; }
	static public void disable() { _enabled = false ; }

	static public void enableTick () { _enableTick  = true ; }
	static public void disableTick() { _enableTick = false ; }

	
	public static long lapseTime() {
		Date now = new Date();
		return now.getTime() - _start.getTime();
	}
	
	static public void message(String msg) {
		if (! _enabled) return;
		
		checkTick();
		
		System.err.println(lapseTime()+" ["+Thread.currentThread().getId()+"] "+msg);
		myErr.println(lapseTime() + " ["+Thread.currentThread().getId()+"] "+msg);
		
	}
	
	/**
	 * Ignores the enable switch and adds no time or thread prefix.
	 */
	static public void status(String msg) {
		checkTick();
		
		System.err.println(_STATUS_PREFFIX_+msg );
		myErr.println(_STATUS_PREFFIX_+msg );
	}
	
	
	public static void stack(String msg) {
		message(msg);
		
		Exception e = new Exception();
		
		boolean firstElement = true;

		// the first element is this method itself
		for (StackTraceElement ste : e.getStackTrace()) {
			if (firstElement) {
				firstElement = false;
				continue;
			}
			message("      "+ste.getClassName()+"."+ste.getMethodName()+" ( line: "+ste.getLineNumber()+" )");
		}
		
		message("");
	}

	static public void error(Throwable t) {
		error(t.getLocalizedMessage());
	}
	
	static public void error(String msg) {
		checkTick();
		
		System.err.println(lapseTime()+" ["+Thread.currentThread().getId()+"] "+_ERROR_PREFFIX_+msg);
		myErr.println(lapseTime()+" ["+Thread.currentThread().getId()+"] "+_ERROR_PREFFIX_+msg);
	}	
	
	static private void checkTick() {
		if (_tick) {
			myErr.println();
			_tick = false;
		}
	}
	
	/**
	 * Does nothing unless both the general and the tick switches are on; it sets _tick so that the
	 * next entry first ends the line.
	 */
	static public void tick(String v) {
		if (! _enabled || ! _enableTick) return;
		
		_tick = true;
		myErr.print(v);

	}
}
