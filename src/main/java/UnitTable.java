/**
 * Shared constants listing three bubble sizes with their screen positions, indexed together.
 */
public interface UnitTable
{

	public static final int[] bubbleY		= new int[] { 155, 151, 151 };
	public static final int[] bubbleX		= new int[] { 84, 84, 78 };
	public static final int[] bubbleWidths	= new int[] { 2, 4, 6 };
	public static final int[] bubbleHeights	= new int[] { 2, 4, 6 };
}
