/*
 * Wraps android.util.Log with a tag made from the caller's file name and line, read from the
 * current thread's stack trace on each call. Every public method captures the stack itself and
 * passes it to thisFileLineNo, so the number of frames between the caller and the capture must
 * stay the same.
 */
package jp.co.brinevik.xplayer1.utility;

import android.util.Log;

import java.util.Collection;

public final class LogUtil {

	/**
	 * Index 3 must be the caller of the public LogUtil method. Adding another call layer between
	 * them shifts the tag to the wrong frame. A Thread subclass's run has no frame below it, so
	 * the last frame is taken when the stack is shorter.
	 */
	private static String thisFileLineNo(final StackTraceElement[] stack) {
		int i = Math.min(3, stack.length - 1);
		// The tag looks like "Foo.java:42"; a frame without debug information gives a null file
		// name or a negative line number.
		return stack[i].getFileName() + ":" +stack[i].getLineNumber();
	}

	public static void logStackTrace() {
		thisFileLineNo(Thread.currentThread().getStackTrace());
	}
	
	public static void logError(String message) {
		Log.e(thisFileLineNo(Thread.currentThread().getStackTrace()), message);
	}
	
	/**
	 * This form also passes the throwable, so Log writes its stack trace under the same tag.
	 */
	public static void logError(String message, Throwable e) {
		Log.e(thisFileLineNo(Thread.currentThread().getStackTrace()), message, e);
	}

    public static void logCollection(final Collection<?> collection) {
		// The stack is captured here so nested recursion still tags with logCollection's caller.
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		logCollectionElements(collection, stack);
    }

	private static void logCollectionElements(final Collection<?> collection, final StackTraceElement[] stack) {
		int i = 0;
		for (Object obj : collection) {

            if (obj instanceof Collection<?>) {

            	// Nested collections are flattened, and each level restarts its own index at 0.
            	logCollectionElements((Collection<?>)obj, stack);
            } else {
        		StringBuilder sb = new StringBuilder()
        					   .append(thisFileLineNo(stack)).append(" {").append(i++).append("}")
        					   .append(obj.toString());
           }
       }
    }
	
	/**
	 * Warnings and info go to Log.w and Log.i with the same caller tag as errors.
	 */
	public static void logWarning(String message) {
		Log.w(thisFileLineNo(Thread.currentThread().getStackTrace()), message);
	}
	
	public static void logInfo(String message) {
		Log.i(thisFileLineNo(Thread.currentThread().getStackTrace()), message);
	}
	
}
