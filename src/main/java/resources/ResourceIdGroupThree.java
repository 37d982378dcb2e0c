/*
 * Holds three integer identifier constants, referenced by name elsewhere.
 */
package resources;

public final class ResourceIdGroupThree
{
	public static final int idAlpha = 0x7f0e0068;
	public static final int idBeta = 0x7f0e0069;
	public static final int idGamma = 0x7f0e00ec;
}
