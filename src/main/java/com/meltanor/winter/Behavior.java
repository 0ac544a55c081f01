/*
 * One steering rule that adjusts an Animal's state each time apply is called.
 */
package com.meltanor.winter;

public abstract class Behavior {
	
	public abstract void apply(Animal animal);
}
