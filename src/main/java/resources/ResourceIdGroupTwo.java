/*
 * Holds a single integer identifier constant, referenced by name elsewhere.
 */
package resources;

public final class ResourceIdGroupTwo
{
	public static final int id = 0x7f0a0002;
}
