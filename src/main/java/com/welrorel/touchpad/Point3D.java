package com.welrorel.touchpad;

/**
 * A point or vector in 3D space, with the vector helpers used by the motion code.
 */
public class Point3D
{
    public float x;
    public float y;
    public float z;

    public static void copy( float[] from, Point3D to )
    {
	to.x = from[0];
	to.y = from[1];
	to.z = from[2];
    }

    public static void copy( Point3D from, Point3D to )
    {
	to.x = from.x;
	to.y = from.y;
	to.z = from.z;
    }

    /**
     * out = a x b
     */
    public static void cross( float[] a, float[] b, Point3D out )
    {
	cross( a[0], a[1], a[2], b[0], b[1], b[2], out );
    }

    public static void cross( Point3D a, Point3D b, Point3D out )
    {
	cross( a.x, a.y, a.z, b.x, b.y, b.z, out );
    }

    private static void cross( float ax, float ay, float az, float bx, float by, float bz, Point3D out )
    {
	out.x = ay * bz - az * by;
	out.y = az * bx - ax * bz;
	out.z = ax * by - ay * bx;
    }

    /**
     * scales the vector to length 1 (a zero vector stays as it is)
     */
    public static void normalize( Point3D p )
    {
	float length = (float) Math.sqrt( p.x * p.x + p.y * p.y + p.z * p.z );
	if( length > 0 )
	{
	    p.x /= length;
	    p.y /= length;
	    p.z /= length;
	}
    }

    /**
     * converts a rotation in degrees to radians
     */
    public static double rotToRad( float degrees )
    {
	return Math.toRadians( degrees );
    }

    /**
     * rotates the vector around the x axis by the angle with the given sine and cosine
     */
    public static void rotateX( Point3D p, double sin, double cos )
    {
	float y = (float) (p.y * cos - p.z * sin);
	float z = (float) (p.y * sin + p.z * cos);
	p.y = y;
	p.z = z;
    }

    /**
     * rotates the vector around the y axis by the angle with the given sine and cosine
     */
    public static void rotateY( Point3D p, double sin, double cos )
    {
	float x = (float) (p.x * cos + p.z * sin);
	float z = (float) (-p.x * sin + p.z * cos);
	p.x = x;
	p.z = z;
    }
}
