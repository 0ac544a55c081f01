/*
 * Abstract Animal subtype that only adds a reference to its prey.
 */
package com.meltanor.winter;

public abstract class Predator extends Animal {
    protected Animal mPrey;
}
