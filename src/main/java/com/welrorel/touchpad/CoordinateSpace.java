package com.welrorel.touchpad;

/**
 * Holds three axis vectors. The fields are public and may be replaced or shared with callers.
 */
public class CoordinateSpace
{
    public Point3D x;
    public Point3D y;
    public Point3D z;
    
    
    /**
     * initializes a coordinate space with the default axes
     */
    public CoordinateSpace()
    {
	x = new Point3D();
	x.x = 0;
	x.y = 1;
	x.z = 0;
	y = new Point3D();
	y.x = 0;
	y.y = 0;
	y.z = 1;
	z = new Point3D();
	z.x = 1;
	z.y = 0;
	z.z = 0;
	
    }
    
    /**
     * initializes a coordinate space with the three given axes
     */
    public CoordinateSpace(Point3D initX, Point3D initY, Point3D initZ)
    {
	// The given objects are stored, not copied, so later changes by the caller show up in this
	// space.
	x = initX;
	y = initY;
	z = initZ;
    }
    /**
     * Builds the coordinate space from two vectors.
     * The vectors should not be parallel.
     * 
     * @param init2 - the vector used as the y axis
     * @param init - the second vector, crossed with init2 to get the z axis
     */
    public CoordinateSpace( float[] init2, float[] init)
    {	
	y = new Point3D();
	Point3D.copy( init2, y );
	
	z = new Point3D();
	Point3D.cross( init2, init, z );
	
	x = new Point3D();
	// x is z crossed with y, so all three axes end up perpendicular; this needs z computed first.
	Point3D.cross( z, y, x );
	
	// Normalizing after the cross products gives unit axes whatever the input lengths.
	Point3D.normalize(x);
	Point3D.normalize(y);
	Point3D.normalize(z);
    }
    
    /**
     * Sets the coordinate space from two vectors.
     * The vectors should not be parallel.
     * 
     * @param init2 - the vector used as the z axis
     * @param init - the second vector, crossed with init2 to get the y axis
     */
    public void setSpace(float[] init2, float[] init)
    {	
	//negate the y component of both vectors and the z component of the second
	init2[1] *= -1;
	// The caller's arrays are changed in place. Passing the same arrays again flips the signs
	// back.
	init[1] *= -1;
	init[2] *= -1;
	
	// Unlike the constructor, init2 becomes z here and the cross product becomes y.
	Point3D.copy( init2, z );
	
	Point3D.cross( init2, init, y );
	
	Point3D.cross( z, y, x );
	
	Point3D.normalize(x);
	Point3D.normalize(y);
	Point3D.normalize(z);
    }
    public void setSpace(Point3D init2, Point3D init)
    {	
	//negate the y component of both vectors and the z component of the second
	init2.y *= -1;
	init.y *= -1;
	init.z *= -1;
	
	Point3D.copy( init2, z );
	
	Point3D.cross( init2, init, y );
	
	Point3D.cross( z, y, x );
	
	Point3D.normalize(x);
	Point3D.normalize(y);
	Point3D.normalize(z);
    }
    
    public void copy( CoordinateSpace a)
    {
	Point3D.copy(a.x, x);
	Point3D.copy(a.y, y);
	Point3D.copy(a.z, z);
    }
    
}
