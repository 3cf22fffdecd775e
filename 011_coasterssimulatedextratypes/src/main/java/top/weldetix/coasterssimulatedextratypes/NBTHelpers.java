/*
 * Declares NBTHelpers, an empty class with no fields or methods.
 */
package top.weldetix.coasterssimulatedextratypes;

public class NBTHelpers {
}
