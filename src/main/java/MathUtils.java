import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class MathUtils
{
    public final static int      SAMPLE_COUNT  = 100;
    
	public final static double   EPSILON       = 1.0e-9;
	          
    // Several constants
    public final static float    PI            = 3.1415926535f;
    public final static float    DEG_TO_RAD    = PI / 180.0f;
    public final static float    RAD_TO_DEG    = 180.0f / PI;
    public final static float    TWO_PI        = 2.0f * PI;
    public final static float    HALF_PI       = PI / 2.0f;
    public final static float    INV_PI        = 1.0f / PI;
    public final static float    INV_TWO_PI    = 1.0f / (2.0f * PI);

    /**
     * Seeded from the clock, so the sequence differs on every run and cannot be replayed.
     */
    private static Random r = new Random((long)(System.currentTimeMillis()));
    
    public final static int      HALF_INT_RANGE = (Integer.MAX_VALUE / 2);
      
    public static final float nextSignedFloat()
    {
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646. Subtracting 1073741823 and dividing by
        // it covers [-1, 1], and both ends can be reached.
        return (float)(r.nextInt(Integer.MAX_VALUE) - HALF_INT_RANGE) / (float)(HALF_INT_RANGE);
    }
    
    public static final int randomInt(int min, int max)
    {
        return Math.abs(r.nextInt() % (max - min + 1)) + min;
    }
    
    public final static Vec3 directionFromAngles(float theta, float phi)
    {
        // Angles are in radians; theta sets the height and phi turns around the y axis. theta =
        // phi = 0 gives (0, 0, 1), and the result is always unit length.
        float dx = (float)(-Math.sin(phi) * Math.cos(theta));
        float dy = (float)(Math.sin(theta));
        float dz = (float)(Math.cos(theta) * Math.cos(phi));
			
        Vec3 vec = new Vec3(dx, dy, dz);
        
        return vec;
    }
    
    /**
     * A is an x am and B is bn x bm, both row-major, and the result is an x bm. Mismatched inner
     * sizes return null, so callers must check for it.
     */
    public final static float[] multiplyMatrices(float[] A, float[] B, int an, int am, int bn, int bm)
    {
	    if (am != bn)
	    {
	        System.out.println("We cannot multiply the matrices passed as argument");
		    return null;
	    }
        else
        {
            int rows = an;
            int cols = bm;

            float[] C = new float[rows * cols];
            
            for (int k = 0; k < C.length; k++)
                C[k] = 0;
            
            for (int i = 0; i < rows; i++)
	            for (int j = 0; j < cols; j++)
                    for (int k = 0; k < am; k++)
                        C[i * cols + j] += A[i * am + k] * B[k * bm + j];
            
            return C;
        }
    }
	
    public final static float wrapAngle(float a)
    {
        // Wraps the angle into the range [-PI, PI)
        
        float aprime = a + PI;
        // Example: a = 4 gives aprime 7.1416. One whole turn of 6.2832 is removed, leaving 0.8584,
        // and subtracting PI gives -2.2832, which equals 4 - 2*PI.
        float wrapAngle = (float)(aprime - Math.floor(aprime * INV_TWO_PI) * TWO_PI);
        
        wrapAngle -= PI;
        
        return wrapAngle;
    }
    
    /*
     *  Return true if point (x, y) is inside the ellipse whose center is
     *  (a, b), the horizontal and vertical semiaxes are rX and rY respectively
     */
    public static boolean insideEllipse(int x, int y, int a, int b, int rX, int rY)
    {
        // power returns double, so these divisions are not integer divisions.
        if ( (power(x - a, 2) / power(rX, 2) + power(y - b, 2) / power(rY, 2) ) <= 1)
            return true;
            
        return false;
    }
    
    /*
     *  Return true if point (x,y) is on the border of the circle whose
     *  center is (a, b) and radius is r, within a small tolerance.
     */
    public static boolean onEllipseBorder(int x, int y, int a, int b, int r)
    {
        double error = 0.09;

        double pointsDistance = ( power(x - a, 2) / power(r, 2) ) + 
            ( power(y - b, 2) / power(r, 2) );
            
        // The value is the squared normalised distance. Points with 0.91 <= value <= 1 count as on
        // the border, and none outside the circle do.
        if (pointsDistance <= 1.0 && pointsDistance >= (1.0 - error))
            return true;
                
        return false;
    }
    
    /**
     * Works for any sign of p, and p = 0 returns 1. Example: p = 5 (binary 101) multiplies y by n
     * and by n^4, squaring x twice.
     */
    public final static double power(double n, int p)
    {
        // Do the operation using exponentiation by squaring
        double x = n;
                
        int k = p;
                
        double y = 1;
        
        if(p >= 0)
        {
            for (;;) 
            {
                if((k & 1) !=0)
                    y *= x;
                k >>= 1;
                if ( k == 0 )
                    break;
                x *= x;
            }
        }
        else
        {
            // A negative exponent divides by the same powers, giving 1 / n^|p|.
            k = -p;
            for (;;) 
            {
                if((k & 1) !=0)
                    y /= x;
                k >>= 1;
                if ( k == 0 )
                    break;
                x *= x;
            }
        }
                
        return y;
    }
    
    // Where f is the exponent
    public final static double exp(float f)
    {
        double Epsilon = 0.000001;
        
        double factorial = 1;
        double sum = 1;
        // The series runs on |f| and a negative f takes the reciprocal at the end, so all terms
        // stay positive and none cancel.
        double absValue = (f < 0) ? (double)(-f) : (double)(f);
        double value = absValue;

        int n = 1;
        boolean negFlag = ((f < 0) ? true : false);
        
        // Corner case
        if (f == 0)
            return 1;
        
        // Corner case
        if (f == 1)
            return Math.E;
        
        // Each pass adds |f|^n / n!. The loop ends once a term changes the sum by no more than
        // 1e-6.
        do
        {
            double temp = sum;
            
            sum = sum + (value / (factorial));
                
            if (Math.abs(sum - temp) > Epsilon)
            {
                value *= absValue;
                n++;
                factorial *= n;
            }
            else
                break;
                
        }
        while(true);
        
        return negFlag ? 1/sum : sum;
    }

    public final static double ln(double f)
    {
        double Epsilon = 0.000001;
        
        // ln(f) is only defined for f > 0
        if (f <= 0)
        {
            System.out.println("Argument incorret");
            // Invalid input is returned unchanged rather than signalled.
            return f;
        }
        
        // Corner case
        if (f == 1)
            return 0;
            
        // Corner case
        if (f == Math.E)
            return 1;
        
        // ln(f) = 2 * atanh(z) with z in (-1, 1), and convergence slows as f moves away from 1.
        // Example: f = 3 gives z = 0.5 and 2 * (0.5 + 0.0417 + ...) ≈ 1.0986.
        double z = (f - 1) / (f + 1);
        
        double value = z;
        double sum = z;
        double value2 = power(z, 2);
        
        // The first added term of the series is z^3 / 3
        value *= value2;
        
        int denominator = 3;
        
        do
        {
            double temp = sum;
            
            sum = sum + (value / (denominator * 1.0));
                
            if (Math.abs(sum - temp) > Epsilon)
            {
                value *= value2;
                
                denominator = denominator + 2;
            }
            else
                break;
                
        }
        while(true);
        
        return 2 * sum;
    }

    public final static double logBase(int b, double f)
    {
        if ((b <= 0) | (f <= 0))
        {
            System.out.println("Incorrect parameters");
            return f;
        }

        return ln(f) / ln(1.0 * b);
    }
      
    // Uses Newton method
    public final static double nthRoot(int n, float r)
    {
        // Zero is its own root; from a guess of 0 the Newton step would divide 0 by 0.
        if (r == 0)
            return 0;

        // The initial guess is half the argument
        double x = 0.5 * r;
        
        // Newton steps stop when the change is within EPSILON, or after at most SAMPLE_COUNT
        // steps.
        for (int k = 0; k < SAMPLE_COUNT; k++)
        {
            double x0 = x;
            
	        x = x0 - (power(x0, n) - r)/(n * power(x0, n - 1));
	        
	        if (Math.abs(x - x0) > EPSILON)
	            continue;
	        else
	            break;
	    }
	    
	    return x;
    }
    
    public final static double sqrt(float f)
    {
        // The final result
        double result;
        
        result = nthRoot(2, f);
        
        return result;
    }
	
	// This implementation gives only a value near to the real one
	public final static int integerSqrt(int n)
	{
		int p = 8;
		int result = 0;
		int b = 0x80;
		do
		{
			// Java evaluates the left operand first, so this tests (result + b) squared. Bits are
			// tried from 128 down to 1, so the result never exceeds 255 and is the exact floor
			// root only for n below 65536. Example: n = 50 keeps 4, 2 and 1, giving 7.
			if ( ( result += b) * result > n)
				result -= b;
			b >>= 1;
		} while (--p > 0 );
		
		return result;
	}
    
    /**
    * Performs a linear interpolation between two integers
    * 
    * @param a      The first value
    * @param b      The second value
    * @param k      The blending weight (0 <= k <= 1)
    * @return  A linear blend between a and b that's weighted by k
    */
    public static int lerpInt(int a, int b, float k)
    {
        // Make sure it's between 0 and 1
        if(k <= 0)
            return a;
        else if(k >= 1)
            return b;
        else
            return (int)(a + k * (b - a));
    }
    
    /**
    * Performs a linear interpolation between two float values
    * 
    * @param a      The first value
    * @param b      The second value
    * @param n      The blending weight (0 <= n <= 1)
    * @return  A linear blend between a and b that's weighted by n
    */
    public static float lerpFloat(float a, float b, float n)
    {
        // Make sure n is between 0 and 1
        if(n <= 0)
            return a;
        else if(n >= 1)
            return b;
        else
            return (a + n * (b - a));
    }
    
    public static int[] projectToScreen(float[] vertex, Camera cam, Transform ct)
    {
        int[] coords = new int[2];
        
        // We need to render the mesh based on the inverse camera 
        // transform; we obtain the desired image by premultiplying
        // with the camera's projection matrix.
        Transform cti = new Transform(ct);
        cti.invert();
        Transform proj = new Transform();
        cam.getProjection( proj );
        // proj becomes projection times inverse camera transform, so points go to camera space
        // first and then through the projection.
        proj.postMultiply( cti );
        
        // Extracting the projected vertices
        proj.transform(vertex);
        
        // Transform.transform overwrites vertex in place, so it must hold x, y, z and w, and the
        // caller's array is changed. Dividing by w gives -1 to 1 for visible points.
        float invW = 1.0f / vertex[3];
        
        // The X component
        int x = (int)((vertex[0] * invW) * (208 / 2) + (208 / 2));
        
        // The Y component
        int y = (int)(-(vertex[1] * invW) * (140 / 2) + (140 / 2));
        
        // x maps -1..1 to 0..208, and y maps +1 to 0 and -1 to 140, so y grows downward.
        coords[0] = x;
        coords[1] = y;
        
        return coords;
    }
}
