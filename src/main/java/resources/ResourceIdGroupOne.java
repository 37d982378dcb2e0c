/*
 * Holds two integer identifier constants, referenced by name elsewhere.
 */
package resources;

public final class ResourceIdGroupOne
{
	public static final int idOne = 0x7f08008a;
	public static final int idTwo = 0x7f0800c5;
}
