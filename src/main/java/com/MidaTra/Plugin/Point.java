/*
 * Mutable integer pair with public x and y, defaulting to the origin.
 */
package com.MidaTra.Plugin;

public final class Point
{
	public int x = 0;
	public int y = 0;

	public Point() { }
	public Point(int x, int y) { this.x = x; this.y = y; }
}
