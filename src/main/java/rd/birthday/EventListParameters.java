/*
 * Holds list options: a sort type, a direction and a list of enabled account names. Sort types are
 * stored as their ordinal number, written and read as a decimal string.
 */
package rd.birthday;

import java.util.ArrayList;

public class EventListParameters {

    public SortTypes SortType = SortTypes.ByDateFromNow;
    public boolean Ascending = true;
    public ArrayList<String> EnabledAccounts=new ArrayList<String>();
    
    /**
     * Compares only sort type and direction; the enabled accounts do not take part.
     */
    public boolean Equals(EventListParameters params)
    {
        return SortType == params.SortType && Ascending == params.Ascending;
    }
    
    public enum SortTypes {
        ByDateFromNow,
        ByDateFromStart,
        ByName
        ;
        
        /**
         * Indexes by ordinal, so ByName is 2; a value out of range throws
         * ArrayIndexOutOfBoundsException and reordering the constants changes what saved values
         * mean.
         */
        public static SortTypes fromInt(int value)
        {
            return values()[value];
        }
        
        public static int toInt(SortTypes t)
        {
            return t.ordinal();
        }
        
        /**
         * A token that is not a decimal integer throws NumberFormatException from parseInt.
         */
        public static SortTypes fromXmlValue(String token) {
            return fromInt(Integer.parseInt(token));
        }

        public static String toXmlValue(SortTypes t)
        {
            return Integer.toString(toInt(t));
        }
    }
}
