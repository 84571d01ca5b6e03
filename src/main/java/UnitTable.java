public interface UnitTable
{

	public static final int[] heights		= new int[] { 155, 151, 151 };
	public static final int[] widths		= new int[] { 84, 84, 78 };
	public static final int[] speedSteps	= new int[] { 2, 4, 6 };
	public static final int[] accelSteps	= new int[] { 2, 4, 6 };
}
