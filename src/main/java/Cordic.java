public class Cordic
{
    //=========================================================
    //====
    //====      Methods implemented using Cordic
    //====
    //=========================================================
    
    // Possible modes for the 3 methods used in this class.
    public static final byte MODE_0                 = 0;
    public static final byte MODE_1                 = 1;
    public static final byte MODE_2                 = 2;

    /**
    *  Rotation modes (definited in this class)
    */
    private static final void cordicRotate(double[] parms, double mode)
    {
        // parms stores x, y, z = phi (decreases at each iteration)
        
        double factor = 1.0;
        int k;
        
        // mode < 0 drives z toward 0 (rotation). mode >= 0 drives y toward mode and collects the
        // angle in z. Angles are in degrees: ATAN_TABLE[k] is atan(2^-k), e.g. 45 and 26.56505,
        // and ITERATIONS must not exceed its 21 entries.
        double x = parms[0];
        double y = parms[1];
        double z = parms[2];

        double xprime;

        for (k = 0; k < ITERATIONS; k++)
        {
            // The values for the shift and the rotation
            if (((mode >= 0.0) && (y < mode)) || ((mode < 0.0) && (z >= 0.0)))
            {
                xprime = x - y * factor; 
                y = y + x * factor;
                z = z - ATAN_TABLE[k];
            }
            else
            {
                xprime = x + y * factor; 
                y = y - x * factor;
                z = z + ATAN_TABLE[k];
            }
            
			x = xprime;
            factor = factor / 2.0;
        }
        
        parms[0] = x;
        parms[1] = y;
        parms[2] = z;
    }

    /**
     * z collects y / x in steps of 1, 1/2, 1/4, ..., so |z| stays below 2.
     */
    private static final void cordicLinear(double[] parms, double mode)
    {
        double factor = 1.0;
        int k;
        
        double x = parms[0];
        double y = parms[1];
        double z = parms[2];

        for(k = 0; k < ITERATIONS; k++ )
        {
			if (((mode >= 0.0) && (y < 0.0)) || ((mode < 0.0) && z >= 0.0))
			{
				y = y + x * factor;
				z = z - factor;
			}	
			else
			{
				y = y - x * factor;
				z = z + factor;
			}

            factor = factor / 2.0; // Next factor
            
        }
        
        parms[0] = x;
        parms[1] = y;
		parms[2] = z;
    }
	
	/**
	 * Quotients of 2 or more in size are not reached. Each call prints its result to standard
	 * output.
	 */
	private static final double divide(double bdq, double div)
	{
		double[] params = new double[3];
        
		params[0] = div;
		params[1] = bdq;
		params[2] = 0.0;
		
		cordicLinear(params, 0.0);

        System.out.println("El resultado de dividir " + bdq + " entre " + div + " es : " + params[2]);

		return params[2];
	}
    
    private static final double computeGain()
    {
        double[] params = new double[3];
        
        params[0] = 1;
        params[1] = 0;
        params[2] = 0;
		
		// Use the rotation mode.		
		cordicRotate(params, -1.0);

        return params[0];
    }

    // Arc tangent in degrees.
    public static final double atan(double val)
    {
        // The variables to hold the results.
        double[] params = new double[3];
        
        // z ends as atan(val) in degrees.
        params[0] = 1.0; // Xo = 1.0 + j * 0.0, Yo = val + j * 0.0
        params[1] = val;
        params[2] = 0; // Zo

        // Use the vec mode.		
		cordicRotate(params, 0.0);
		
        // The result is the Z component.
        return params[2];        
    }
    
    // The constants for the Cordic algorithm.
    public static final int ITERATIONS = 21;
    
    // The table of angles for the more significative bit
    // (right shift) of each iteration 
    public static final double[] ATAN_TABLE = 
    {45.0, 26.56505, 14.03624, 7.125016, 
        3.576334, 1.789911, 0.8951737, 0.4476142, 
        0.2238105, 0.1119057, 0.05595289, 0.02797645,
        0.01398823, 0.006994114, 0.003497057, 0.001748528,
        0.0008742642, 0.0004371321, 0.0002185661, 0.0001092830,
        0.00005464151};
    
    /**
     * Must stay below ATAN_TABLE, because static fields initialise in text order and computeGain
     * reads the table. Rotating (1, 0) through the table grows its length by about 1.6468, so
     * INV_GAIN is about 0.6073.
     */
    public static final double INV_GAIN = 1.0 / computeGain();
    
    // Returns the sin of an specified angle, and stores its 
    // cosine in the first array element.
    // The angle is expressed in degrees.
    public static final double sinCos(double angle, double[] cos)
    {
        double[] params = new double[3];
        
        // Starting x at INV_GAIN cancels the growth, so x and y come out as cos and sin without
        // scaling. cos needs at least one element.
        params[0] = INV_GAIN; 
        params[1] = 0.0;                                             
        // Rotation only reaches angles up to the table's sum, about 99.9 degrees either way.
        params[2] = angle; 
		
        cordicRotate(params, -1.0);
        
		// The cosine is the X component.
        cos[0] = params[0];
        
        return params[1];
    }
    
    // Now for the sine method, using the Z-rotation mode of the CORDIC
    // algorithm. 
    public static final double sin(double angle)
    {
        double[] params = new double[3];
        
        params[0] = INV_GAIN; 
        params[1] = 0.0; // Yo = 0.0                                           
        params[2] = angle; // Zo = angle
		
        cordicRotate(params, -1.0);
        
		// The result is the Y component
        return params[1];
    }

    public static final double cos(double angle)
    {
        double[] params = new double[3];
        
        params[0] = INV_GAIN; // Xo = inverse of the gain
        params[1] = 0.0;                                             
        params[2] = angle; // Zo = angle
		
        cordicRotate(params, -1.0);
        
		// The result is the X component
        return params[0];
    }

    public static final double tan(double angle)
    {
        double[] params = new double[3];
        
        params[0] = INV_GAIN; // Xo = inverse of the gain
        params[1] = 0.0;                                             
        params[2] = angle; // Zo = angle
		
        // The quotient limit of divide means only angles below about 63 degrees give the tangent.
        cordicRotate(params, -1.0);
        
		// The result is the Y component divided by the X component
        return divide(params[1], params[0]);
    }

    // Returns the arc sine in degrees.
    public static final double asin(double value)
    {
        // Exceptional case
        if(Math.abs(value) > 1)
        {
            System.out.println("Out of range parameter passed to asinCordic");
            // Out-of-range input is returned unchanged.
            return value;
        }
        
        // v / sqrt(1 - v^2) grows without bound near ±1. The switch keeps the atan argument below
        // about 2.07 here and about 0.49 in the other branch.
        if(Math.abs(value) < 0.9)
        {
            return atan(value / MathUtils.sqrt((float)(1.0 - value*value)));
        }
        else
        {
            // Near +-1 the complementary angle is computed instead
            if(value > 0)
                return 90.0 - atan(MathUtils.sqrt((float)(1.0 - value*value)) / value);
            else 
                return -90.0 - atan(MathUtils.sqrt((float)(1.0 - value*value)) / value);
        }
    }

    // Returns the arc cosine in degrees.
    public static final double acos(double value)
    {
        // Exceptional case
        if(Math.abs(value) > 1)
        {
            System.out.println("Out of range parameter passed to acosCordic");
            return value;
        }
        
        // Same split as asin, mirrored: near ±1 it takes the arctangent of sqrt(1 - v^2) / v,
        // adding 180 for negative values.
        if(Math.abs(value) > 0.9)
        {
            if(value > 0)
                return atan(MathUtils.sqrt((float)(1.0 - value*value)) / value);
            else 
                return 180.0 + atan(MathUtils.sqrt((float)(1.0 - value*value)) / value);
        }
        else
            return 90.0 - atan(value / MathUtils.sqrt((float)(1.0 - value*value)));
    }
}
