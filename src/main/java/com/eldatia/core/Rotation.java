/*
 * Holds one rotation by degrees as four Matrix objects that set keeps in step.
 */
package com.eldatia.core;

import android.graphics.Matrix;

public class Rotation {
	public Matrix matrix = new Matrix();
	public Matrix invert = new Matrix();
	public Matrix simpleRotate = new Matrix();
	public Matrix simpleRotateInvert = new Matrix();
	public float degrees = 0;
	
	/**
	 * matrix turns about cx,cy and simpleRotate about the origin, and each gets its inverse.
	 */
	public void set(float degrees, float cx, float cy) {
		matrix.reset();
		matrix.postRotate(degrees, cx, cy);
		matrix.invert(invert);
		simpleRotate.reset();
		simpleRotate.postRotate(degrees);
		simpleRotate.invert(simpleRotateInvert);
		this.degrees = degrees;
	}
}
