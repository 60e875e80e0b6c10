/*
 * Provides helpers for test data: converting and shifting dates, random hex, letter and number
 * strings, and passport-style identifiers. main runs these helpers on sample values and prints the
 * results, along with the splitting used to pull a formula name and its parameters out of strings
 * such as "FORM:caldate(...)". The static helpers keep no state between calls. passportNoGenerator
 * builds its prefix with generateRandomAlphabets.
 */
package reusableLibrary;

import com.github.javafaker.Faker;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class formulas {
	dbRepository dbRepo = new dbRepository();
	/**
	 * Shared by every caller of the class; main uses it to evaluate the parsed formula name.
	 */
	static actionKeyword keywordLib = new actionKeyword();	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	  public static void main(String[] args) throws Exception {
		  //TEST DYNAMIC DATE------------------------------
	        // Example birthdate in "Month day, year" format
	        String mydate = "November 11, 2019";

	        // Convert "Month day, year" to numeric month, day and year
	        int mo = Month.valueOf(mydate.split(",")[0].replaceAll("[^A-Za-z]+", "").trim().toUpperCase()).getValue();
	        // Takes the text before the comma and keeps only its digits, so "November 11" gives
	        // 11; the line above keeps only the letters, "NOVEMBER", which maps to month 11.
	        int day = Integer.valueOf(mydate.split(",")[0].replaceAll("[^0-9]+", "").trim());
	        int yr = Integer.valueOf(mydate.split(",")[1].trim());
	        
	        System.out.println(yr + "/"+ mo+ "/" + day);

	        // Shifts in order year, month, day: 2019-11-11 becomes 2018-11-11, then 2018-10-11,
	        // then 2018-09-29.
	        LocalDate newDate5 = LocalDate.of(yr,mo,day).plusYears(-1).plusMonths(-1).plusDays(-12);
	        System.out.println(newDate5);

	        //--------------------
	        String formcalc = "FORM:caldate(VAR:brdate,0,-1,+1)"; 
	        // The name is the text between "FORM:" and the first "(", here "caldate"; the params
	        // are the text up to the first ")", here "VAR:brdate,0,-1,+1", which splits into four
	        // parts.
	        String mthName = formcalc.split("FORM:")[1].split("\\(")[0];
			String params = formcalc.split("FORM:")[1].split("\\(")[1].split("\\)")[0];
			String[] formpara = params.split(",");
			

		  System.out.println(mthName + " | " + params + " | " + formpara.toString());
		  String myvar = "";
		  String str = "VAR:a|b|c";
		  // The pipe is escaped because split takes a regex; "VAR:a|b|c" gives three parts, which
		  // the loop joins back with "|" between them.
		  String[] formpara1 = str.split("\\|");
		  int len = formpara1.length;
		  System.out.println(Arrays.toString(formpara1));
		  for(int i = 0; i < len ; i++) {
			  if(i < len-1) {
				  myvar += formpara1[i] + "|";
			  } else {
				  myvar += formpara1[i];
			  }
		  }
		  
		  System.out.println("parameter string: " + myvar);
		  System.out.println("Array: " + Arrays.toString(formpara1));
		  
		  //------------------------------------------------------------------------			
		  
			String formpar = null;

		  
			// Parameters here are separated by "|" so that the comma inside the date is not
			// treated as a separator; params becomes "October 14, 2019|0|-1|+1".
			String tmptd = "FORM:caldate(October 14, 2019|0|-1|+1)";
			 mthName = tmptd.split("FORM:")[1].split("\\(")[0];
		        if (tmptd.contains("(") | tmptd.contains(")")) {
		            params = tmptd.split("FORM:")[1].split("\\(")[1].split("\\)")[0];
		        } else {
		        	System.out.println("No Parameters Found...");
		        }
		        
		     System.out.println(formpar);
		     //----------
		        tmptd = keywordLib.formulacalc(mthName, formpar);
		     //----------
			
			String dateAndDays = "30/11/2023,1";
			String randomLength = "12";
			System.out.println("Rand number: " + randno());
			System.out.println(genRandomAlphaNemeric(randomLength));
			System.out.println("passportNoGenerator: "+passportNoGenerator());
			
			try {
				// "30/11/2023" plus one day rolls over the month end and prints "01/12/2023".
				String addedDate = addDate(dateAndDays);
				System.out.println("DDDD "+addedDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
	  }
	

	    /**
	     * Converts "November 11, 2019" to "2019-11-11" without zero padding, so "October 4, 2019"
	     * gives "2019-10-4". An unknown month name makes Month.valueOf throw
	     * IllegalArgumentException, and input without a comma throws
	     * ArrayIndexOutOfBoundsException.
	     */
	    public String sdate(String datestring) 
	    {
	    	
			int mo = 0, day=0, yr=0;
			mo = Month.valueOf(datestring.split(",")[0].replaceAll("[^A-Za-z]+", "").trim().toUpperCase()).getValue();
			day = Integer.valueOf(datestring.split(",")[0].replaceAll("[^0-9]+", "").trim());
			yr = Integer.valueOf(datestring.split(",")[1].trim());
			String sdate = yr + "-"+ mo+ "-" + day;
			System.out.println("Converted Date: "+sdate);

	        return sdate;
	    }
	    
		public static String genRandomAlphaNemeric(String sLength) {
			Faker faker = new Faker();
			String randomString = null;
	    	Double randNumber = Math.random()*5;
	    	int fakeNumber = (int)(randNumber*Double.parseDouble(faker.number().digits(5)));
	    	System.out.println("fakeNumber"+ fakeNumber);
			int rand = fakeNumber*9;
			System.out.println("rand"+ rand);
			
			// Returns a hexadecimal string whose length is sLength parsed as an integer, for
			// example 12 characters for "12".
			randomString = faker.random().hex(Integer.parseInt(sLength));
	
			return randomString;
		}
	    
	public static String passportNoGenerator() throws InterruptedException {
		String passport = null;
		String randomString = generateRandomAlphabets("2");
		LocalDateTime  localDateTime = Instant.now().atOffset(ZoneOffset.UTC).toLocalDateTime();
		// Pattern "ssmmh" gives two-digit seconds and minutes and an unpadded 1-12 hour, so
		// 14:05:37 UTC gives "37052". With prefix "QX" and epoch millis ending in 482, the result
		// is "QX37052482", which is 10 or 11 characters long.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ssmmh");
		String cUtcTime = localDateTime.format(formatter);
		String cTime = Long.toString(System.currentTimeMillis());
		cTime = cTime.substring(cTime.length()-3);
		passport = randomString+""+cUtcTime+""+cTime;
		return passport;
	}
	    
    /**
     * Expects "dd/MM/yyyy,days", and a negative day count goes backwards. Because SimpleDateFormat
     * is lenient by default, "31/02/2023" rolls over into March instead of failing. A day count
     * that is not a number throws NumberFormatException, which is not caught.
     */
    public static String addDate(String sdate) {
    	String input[] = sdate.split(",");
    	System.out.println("Date "+input[0]);
    	System.out.println("No of days to add "+ input[1]);
    	String dateStr = input[0];
    	int days = Integer.parseInt(input[1]);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = sdf.parse(dateStr);
            calendar.setTime(date);
            calendar.add(Calendar.DATE, days);
        } catch (ParseException e) {
            e.printStackTrace();
            return "Invalid date format";
        }
        return sdf.format(calendar.getTime());
    }	

    public static String generateRandomAlphabets(String sLength) {
    	int length = Integer.parseInt(sLength);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        
        // A length of zero or less skips the loop and returns an empty string; each character is
        // drawn independently from A to Z.
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(alphabet.length());
            char randomChar = alphabet.charAt(index);
            sb.append(randomChar);
        }
        
        String randomString = sb.toString();
        return randomString;
    }

	public String totAmtVal(String scenario, String param1, String param2) {
		String actVal = "";

		return actVal;
	}
	
	public static String randno() {
        // Math.random() lies in [0,1), so k ranges from 10000 to 1999999 after truncation, giving
        // "Y" followed by five to seven digits.
        int k = (int) (Math.random() * 1990000 + 10000);
        return "Y"+k;
    }
}
