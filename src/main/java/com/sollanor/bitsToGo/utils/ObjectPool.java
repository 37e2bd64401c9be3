/*
 * Reuses objects in last-in-first-out order: borrow pops the most recently returned object and
 * resets it through the factory, or makes a new one when none is pooled, and both methods are
 * synchronized.
 */
package com.sollanor.bitsToGo.utils;

import java.util.Stack;

public class ObjectPool<T> {
	public interface Factory<T>{
		T       newObject();
		void    resetObject(T o);
	}
	
	Factory<T> factory = null;
	
	public ObjectPool(Factory<T> factory) { this.factory  = factory;}
	
	Stack<T> objects = new Stack<T>();
	
	synchronized public T borrow() {
		T result = (objects.size() == 0)?null:objects.pop();
		
		if (result == null) {
			result = factory.newObject();
		} else {
			factory.resetObject(result);
		}
		
		return result;
	}
	
	synchronized public void returnObject(T o) {
		objects.push(o);
	}
}
