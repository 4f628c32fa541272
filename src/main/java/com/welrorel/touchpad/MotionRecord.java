package com.welrorel.touchpad;

/**
 * Splits a measured acceleration into gravity g and hand motion m, using the orientation angles in
 * o.
 */
public class MotionRecord
{
    public Point3D g; //acceleration of gravity
    public Point3D m; //acceleration of the hand
    public MotionRecord()
    {
	g = new Point3D();
	m = new Point3D();
    }
    
    public void findComponents( Point3D vec, Point3D o)
    {
	copy( vec, m); //start from the measured motion vector
	
	//mirror o.y around 90 degrees when the phone is upside down
	if( vec.z > 0)
	{
	    float negRotY = Math.abs( o.y );
	    float sign = o.y < 0 ? -1 : 1;
	    
	    // Example: o.y = 30 gives 90 - 30 = 60, then 150; o.y = -30 gives -150. The caller's o.y
	    // is overwritten.
	    float absTransRotY = 90 - negRotY;
	    
	    float transRotY = sign * (absTransRotY + 90);
	    
	    o.y = transRotY;
	    
	}
	
	double xtheta = Point3D.rotToRad(o.y);
	double ytheta = Point3D.rotToRad(o.z);
	
	g.x = 0f;
	g.y = 0f;
	// Standard gravity in m/s², along -z before rotation.
	g.z = -9.80665f;
	
	//rotate gravity into the phone's orientation
	Point3D.rotateX( g, Math.sin(xtheta), Math.cos(xtheta));
	Point3D.rotateY( g, Math.sin(ytheta), Math.cos(ytheta));
	
	//remove gravity from the motion vector
	m.x -= g.x;
	m.y -= g.y;
	m.z -= g.z;
	
	//flip the x axis
	m.x *= -1;
    }
    
    private static void copy( Point3D from, Point3D to)
    {
	Point3D.copy( from, to );
    }
    
}
