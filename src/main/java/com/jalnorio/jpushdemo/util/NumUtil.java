/*
 * Spells a non-negative integer below 10000 as Chinese numerals. num2Hanzi splits the number into
 * decimal digits and counts them. It then picks one fixed pattern for each digit count and each
 * zero/non-zero mix of the lower digits, joining digits with the units 千, 百 and 十 and putting 零
 * where zeros fall between them. num2String supplies each single digit. Each result is also
 * printed to standard output without a line break.
 */
package com.jalnorio.jpushdemo.util;

public class NumUtil {
	
	public static String num2Hanzi(final int num)
    {
        // dig holds at most four digits with the ones digit at index 0, so 205 becomes [5, 0, 2,
        // 0]; unit is indexed from the thousands place, so unit[2] is the tens unit.
        int[] dig = new int[4];
        int digcount = 0;
        String[] unit = new String[] { "千", "百", "十", "" };
        int temp = num;
        String hanzi = "";
        // split into decimal digits, least significant first
        for (int i = 0; i < dig.length; i++)
        {
        	int n =temp % 10;
            dig[i] = n;
            temp /= 10;
            // The loop stops as soon as the quotient reaches zero, so digcount ends one short of
            // the real digit count and is topped up after the loop. For 12345 all four passes run
            // and digcount becomes 5, which no branch handles, so the result is "".
            if (temp == 0)
            {
                break;
            }
            digcount++;
        }
        digcount += 1;
        if (1 == digcount)
        {
            // A zero input gives 零 here. A negative input leaves a negative remainder in dig[0],
            // and num2String maps that to null.
            System.out.print(num2String(dig[0]));
            hanzi=num2String(dig[0]);
        }
        if (2 == digcount)
        {
            if (dig[0] != 0)
	           {
               System.out.print(num2String(dig[1])+unit[2] + num2String(dig[0]));
               
               // A tens digit of 1 drops the leading 一, so 15 returns 十五, while the printed form
               // still reads 一十五.
               if(dig[1]==1){
            	   hanzi=""+unit[2] + num2String(dig[0]);
               }
               else{
                   hanzi=""+num2String(dig[1])+unit[2] + num2String(dig[0]);
               }
	           }
            else
            {
            	System.out.print(num2String(dig[1])+ unit[2]);
            	if(dig[1]==1){
             	   hanzi=""+ unit[2]+"";
             	}
             	else{
             	   hanzi=""+num2String(dig[1])+ unit[2];
             	}
            }
        }
        if (3 == digcount)
        {
        	
        	// The four branches cover every zero/non-zero mix of the tens and ones digits. For
        	// example, 205 gives [5, 0, 2] and takes the second branch: 二百零五.
        	if (dig[0] != 0 && dig[1] != 0)
            {
                System.out.print(num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2] + num2String(dig[0]));
                hanzi=""+num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2] + num2String(dig[0]);
            }
            else if (dig[0] != 0 && dig[1] == 0)
            {
                System.out.print(num2String(dig[2]) + unit[1] + "零" + num2String(dig[0]));
                hanzi=""+num2String(dig[2]) + unit[1] + "零" + num2String(dig[0]);
            }
            else if (dig[0] == 0 && dig[1] == 0)
            {
                System.out.print(num2String(dig[2]) + unit[1]);
                hanzi=""+num2String(dig[2]) + unit[1];
            }
            else if (dig[0] == 0 && dig[1] != 0)
            {
                System.out.print(num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2]);
                hanzi=""+num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2];
            }
        }
        if (4 == digcount)
        {
            // The eight branches cover every zero/non-zero mix of the lower three digits. One 零
            // stands in for any run of inner zeros, and trailing zeros are dropped. For example,
            // 1010 gives [0, 1, 0, 1]: 一千零一十.
            if (dig[0] == 0 && dig[1] == 0 && dig[2] == 0)
            {
                System.out.print(num2String(dig[3]) + unit[0]);
                hanzi=""+num2String(dig[3]) + unit[0];
            }
            else if (dig[0] != 0 && dig[1] == 0 && dig[2] == 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + "零" + num2String(dig[0]));
                hanzi=""+num2String(dig[3]) + unit[0] + "零" + num2String(dig[0]);
            }
            else if (dig[0] == 0 && dig[1] != 0 && dig[2] == 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + "零" + num2String(dig[1]) + unit[2]);
                hanzi=""+num2String(dig[3]) + unit[0] + "零" + num2String(dig[1]) + unit[2];
            }
            else if (dig[0] != 0 && dig[1] != 0 && dig[2] == 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + "零" + num2String(dig[1]) + unit[2] + num2String(dig[0]));
                hanzi=""+num2String(dig[3]) + unit[0] + "零" + num2String(dig[1]) + unit[2] + num2String(dig[0]);
            }
            else if (dig[0] == 0 && dig[1] == 0 && dig[2] != 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1]);
                hanzi=""+num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1];
            }
            else if (dig[0] != 0 && dig[1] == 0 && dig[2] != 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + "零" + num2String(dig[0]));
                hanzi=""+num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + "零" + num2String(dig[0]);
            }
            else if (dig[0] == 0 && dig[1] != 0 && dig[2] != 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2]);
                hanzi=""+num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2];
            }
            else if (dig[0] != 0 && dig[1] != 0 && dig[2] != 0)
            {
                System.out.print(num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2] + num2String(dig[0]));
                hanzi=""+num2String(dig[3]) + unit[0] + num2String(dig[2]) + unit[1] + num2String(dig[1]) + unit[2] + num2String(dig[0]);
            }
        }
        return hanzi;
    }

	/**
	 * Maps a single digit 0 to 9 to its Chinese numeral and returns null for any other value.
	 */
	public static String num2String(final int num)
	    {
	        switch (num)
	        {
	        	 case 0:
	                 return "零";
	             case 1:
	                 return "一";
	             case 2:
	                 return "二";
	             case 3:
	                 return "三";
	             case 4:
	                 return "四";
	             case 5:
	                 return "五";
	             case 6:
	                 return "六";
	             case 7:
	                 return "七";
	             case 8:
	                 return "八";
	             case 9:
	                 return "九";
	             default:
	            	 return null;
	        }
	    }
	

}
