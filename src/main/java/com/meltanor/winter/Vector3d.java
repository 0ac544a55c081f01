/*
 * Holds a mutable three-component float vector whose public fields other code reads and writes
 * directly. The instance methods add, subtract, multiply, divide, normalize, truncate, difference
 * and crossProduct change this vector in place and return nothing, so a caller that still needs
 * the old value must copy it first, for example with copyTo. The static add, subtract, multiply,
 * divide and crossProduct build and return a new vector and leave their arguments unchanged.
 * Length and distance come in plain and squared forms; the squared forms skip the square root.
 */
package com.meltanor.winter;

public class Vector3d {

	public float mX;
	public float mY;
	public float mZ;

	public Vector3d() {
		mX = 0.0f;
		mY = 0.0f;
		mZ = 0.0f;
	}

	public Vector3d(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}

	public void setValues(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}

	public float getLength() {

		return (float) Math.sqrt(mX * mX + mY * mY + mZ * mZ);

	}

	/**
	 * Squaring keeps the order of non-negative lengths, so two vectors can be compared by length
	 * without calling Math.sqrt.
	 */
	public float getLengthSquared() {

		return (mX * mX + mY * mY + mZ * mZ);

	}

	public Vector3d getReverse() {

		return new Vector3d(-mX, -mY, -mZ);

	}

	public float getDotProduct(Vector3d v2) {

		return mX * v2.mX + mY * v2.mY + mZ * v2.mZ;

	}

	public float getDistance(Vector3d v2) {

		float xVal = v2.mX - mX;
		float yVal = v2.mY - mY;
		float zVal = v2.mZ - mZ;

		return (float) Math.sqrt(xVal * xVal + yVal * yVal + zVal * zVal);

	}

	public float getDistanceSquared(Vector3d v2) {

		float xVal = v2.mX - mX;
		float yVal = v2.mY - mY;
		float zVal = v2.mZ - mZ;

		return (xVal * xVal + yVal * yVal + zVal * zVal);

	}

	/**
	 * Scales to unit length while keeping the direction: (3, 4, 0) has length 5 and becomes (0.6,
	 * 0.8, 0).
	 */
	public void normalize() {

		float mag = getLength();

		// A zero vector has no direction, so it stays zero instead of dividing by zero and turning
		// every component into NaN.
		if (mag == 0) {

			mZ = mY = mX = 0;

		} else {

			mX /= mag;
			mY /= mag;
			mZ /= mag;
		}

	}

	/**
	 * Shortens the vector to length max with the same direction, and leaves it unchanged when it
	 * is already no longer than max: (3, 4, 0) with max 2.5 has length 5, becomes the unit vector
	 * (0.6, 0.8, 0), then (1.5, 2, 0).
	 */
	public void truncate(float max) {

		float length = (float) Math.sqrt(mX * mX + mY * mY + mZ * mZ);

		if (length > max) {

			if (length == 0) {

				mZ = mY = mX = 0;

			} else {

				mX /= length;
				mY /= length;
				mZ /= length;
			}

			mX *= max;
			mY *= max;
			mZ *= max;
		}

	}

	public void add(Vector3d v2) {
		mX += v2.mX;
		mY += v2.mY;
		mZ += v2.mZ;
	}

	public void add(float x, float y, float z) {
		mX += x;
		mY += y;
		mZ += z;
	}

	public void subtract(Vector3d v2) {
		mX -= v2.mX;
		mY -= v2.mY;
		mZ -= v2.mZ;
	}

	public void subtract(float x, float y, float z) {
		mX -= x;
		mY -= y;
		mZ -= z;
	}

	public void multiply(float val) {
		mX *= val;
		mY *= val;
		mZ *= val;
	}

	public void multiply(float x, float y, float z) {
		mX *= x;
		mY *= y;
		mZ *= z;
	}

	public void divide(float val) {
		mX /= val;
		mY /= val;
		mZ /= val;
	}

	public void divide(float x, float y, float z) {
		mX /= x;
		mY /= y;
		mZ /= z;
	}

	/**
	 * Replaces each component with its absolute difference from v2: (1, 5, 2) against (4, 2, 2)
	 * gives (3, 3, 0).
	 */
	public void difference(Vector3d v2) {

		mX = mX - v2.mX;
		if (mX < 0) {
			mX = -mX;
		}

		mY = mY - v2.mY;
		if (mY < 0) {
			mY = -mY;
		}

		mZ = mZ - v2.mZ;
		if (mZ < 0) {
			mZ = -mZ;
		}
	}

	public void crossProduct(Vector3d v2) {

		// compute all components from the original values before assigning
		float xVal = mY * v2.mZ - mZ * v2.mY;
		float yVal = mZ * v2.mX - mX * v2.mZ;
		float zVal = mX * v2.mY - mY * v2.mX;

		mX = xVal;
		mY = yVal;
		mZ = zVal;

	}

	public boolean equals(Vector3d v2) {
		return mX == v2.mX && mY == v2.mY && mZ == v2.mZ;
	}

	public boolean notEqual(Vector3d v2) {
		return mX != v2.mX || mY != v2.mY || mZ != v2.mZ;
	}

	/**
	 * Overwrites all three components of v2 and does not change this vector.
	 */
	public void copyTo(Vector3d v2) {
		v2.mX = mX;
		v2.mY = mY;
		v2.mZ = mZ;
	}

	public static Vector3d add(Vector3d v1, Vector3d v2) {
		return new Vector3d(v1.mX + v2.mX, v1.mY + v2.mY, v1.mZ + v2.mZ);
	}

	public static Vector3d subtract(Vector3d v1, Vector3d v2) {
		return new Vector3d(v1.mX - v2.mX, v1.mY - v2.mY, v1.mZ - v2.mZ);
	}

	public static Vector3d multiply(Vector3d v1, float val) {
		return new Vector3d(v1.mX * val, v1.mY * val, v1.mZ * val);
	}

	public static Vector3d divide(Vector3d v1, float val) {
		return new Vector3d(v1.mX / val, v1.mY / val, v1.mZ / val);
	}

	public static Vector3d crossProduct(Vector3d v1, Vector3d v2) {
		return new Vector3d(v1.mY * v2.mZ - v1.mZ * v2.mY, v1.mZ * v2.mX
				- v1.mX * v2.mZ, v1.mX * v2.mY - v1.mY * v2.mX);
	}

	public boolean equals(Vector3d v1, Vector3d v2) {
		return v1.mX == v2.mX && v1.mY == v2.mY && v1.mZ == v2.mZ;
	}

	public boolean notEqual(Vector3d v1, Vector3d v2) {
		return v1.mX != v2.mX || v1.mY != v2.mY || v1.mZ != v2.mZ;
	}

	public static float getDistance(Vector3d v1, Vector3d v2) {

		float xVal = v1.mX - v2.mX;
		float yVal = v1.mY - v2.mY;
		float zVal = v1.mZ - v2.mZ;

		return (float) Math.sqrt(xVal * xVal + yVal * yVal + zVal * zVal);

	}

	public static float getDistanceSquared(Vector3d v1, Vector3d v2) {

		float xVal = v1.mX - v2.mX;
		float yVal = v1.mY - v2.mY;
		float zVal = v1.mZ - v2.mZ;

		return (xVal * xVal + yVal * yVal + zVal * zVal);

	}

	/**
	 * The arguments are ordered as the x pair, then the y pair, then the z pair, so callers must
	 * pass x1, y1, x2, y2, z1, z2 in that order.
	 */
	public static float getDistanceSquared(float x1, float y1, float x2,
			float y2, float z1, float z2) {

		float xVal = x1 - x2;
		float yVal = y1 - y2;
		float zVal = z1 - z2;

		return (xVal * xVal + yVal * yVal + zVal * zVal);

	}

}
