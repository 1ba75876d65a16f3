/*
 * Holds one enumerated parameter description and splits its comma-separated texts into arrays.
 * parseLists fills valueList from valueText, using built-in OFF/ON or No/Yes lists when valueText
 * is "(null)", and fills currentValues from currentText.
 */
package parser;

/**
 * This class contains an enumerated parameter spec, such as Boolean parameters,
 * and parses its comma-separated value lists.
 */
public final class EnumParamSpec
{
    public String label = null;
    public short level = 0;
    public String currentText = null;
    public String[] currentValues = null;
    public String valueText = null;
    public String[] valueList = null;
    public int valueCount = 0;
    public String optionType = null;
    public long minValue = 0L;
    public long maxValueIndex = 0L;
    public short width = 0;
    public short[] extraValues = null;
    public String comment = null;
    
    public final void parseLists() throws Exception
    {
        String s = "";
        String s1 = "";
        s = valueText.trim();
        // A "(null)" list with optionType ONOFF becomes {"OFF","ON"}. For any other type the text
        // stays "(null)" and valueList stays null.
        if(s.equals("(null)"))
        {
            if(optionType.equals("ONOFF"))
                s = "     OFF,      ON,";
            if(optionType.equals("YESNO"))
                s = "  No, Yes,";
        }
        
        if(!s.equals("(null)"))
        {
            // valueList has maxValueIndex+1 slots. "Low, High," with maxValueIndex 1 gives
            // {"Low","High"}.
            int i = (int)(maxValueIndex + 1L);
            valueList = new String[i];
            for(i = 0; i < (int)(maxValueIndex + 1L); i++)
            {
                int j = s.indexOf(",");
                // Each entry must end with a comma, so text after the last comma is dropped and
                // any slot that is not reached stays null.
                if(j == -1)
                    break;
                valueList[i] = s.substring(0, j).trim();
                s = s.substring(j + 1, s.length());
            }
        }
        
        s1 = currentText.trim();
        if(!s1.equals("(null)"))
        {
            // Sized by valueCount; fewer commas than valueCount leave trailing entries null.
            currentValues = new String[valueCount];
            for(int k = 0; k < valueCount; )
            {
                int l = s1.indexOf(",");
                if(l == -1)
                    break;
                
                currentValues[k] = s1.substring(0, l).trim();
                k++;
                // The remainder is not trimmed after the last entry, so parsing stops once
                // valueCount entries are read.
                if(k < valueCount)
                    s1 = s1.substring(l + 1, s1.length());
            }
        }
    }
}
