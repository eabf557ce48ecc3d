/*
 * Integer identifiers for two array resources, used to look those arrays up.
 */
package app.gui;

public final class ArrayResourceIds
{
    public static final int call_access_number_list_nexogy = 2130903040;
    public static final int countrycode_array = 2130903041;
}
