package com.dorreren.intellitrailer;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class BD23Encryption {

    // Variables
    private static String _key = "Intellitrailer";

    /// <summary>
    /// This function accepts an unencrypted string and returns an encrypted string
    /// </summary>
    /// <param name="sStr">Unencrypted string</param>
    /// <returns>Functioning encrypted string</returns>
    public static String Encrypt(String sStr){
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.set(1923, Calendar.MARCH, 8, 0, 0, 0);
        int reference = (int)Math.floor((end.getTimeInMillis()-start.getTimeInMillis())/1000/60);
        BD23Random random = new BD23Random(Integer.parseInt(Checksum(_key), 16) + reference);
        String reply;
        byte[] bytes = new byte[0];
        try {
            bytes = sStr.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        reply = "";
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i];
            if (c < 0) c = Math.abs(c) + 127;
            c += random.Next(255);
            if (c > 255) c -= 256;
            reply += Hex(c, 2);
        }
        reply = "BD23" + Hex(reference, 8) + reply;
        reply += Checksum(_key);
        reply += Checksum(reply);
        return reply;
    }


    ///<summary>
    ///Converts an integer to an upper-case hexadecimal string, zero-padded to the given length
    ///</summary>
    ///<param name="val">integer to convert</param>
    ///<param name="l">Length of the result</param>
    private static String Hex(int val, int l){
        String s = Integer.toHexString(val);
        while(s.length() < l)
            s = "0" + s;
        return s.toUpperCase();
    }

    ///<summary>
    ///Returns checksum of provided string
    ///</summary>
    protected static String Checksum(String sStr){
        byte[] bytes = new byte[0];
        try {
            bytes = sStr.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result += bytes[i];
            if (result > 255) result -= 256; //Wrap around 255
        }
        return Hex(result & 0xff, 2);
    }

    /// <summary>
/// This is the random number generator based on Linear Congruence Method
/// </summary>
    private static class BD23Random {
        private long MULTIPLIER_A = 1103515245;
        private long INCREMENT_C = 12345;
        private long MODULUS = 2147483647;
        private long seed = 3819201;

        public BD23Random(int seedVal){
            seed = seedVal;
        }

        /// <summary>
/// Generates A Random Number Between 0 and MaxVal (Inclusive)
/// </summary>
/// <param name="MaxVal">The Maximum Value To Generate</param>
/// <returns>A Randomly Generated Number Between 0 And MaxVal</returns>
        public int Next(int MaxVal){
            return (int) Math.round(Next() * MaxVal);
        }


        /// <summary>
/// Generates A Random Number Between MinVal and MaxVal (Inclusive)
/// </summary>
/// <param name="MinVal">The Minimum Value To Generate</param>
/// <param name="MaxVal">The Maximum Value To Generate</param>
/// <returns>A Randomly Generated Number Between MinVal and MaxVal</returns>
        public int Next(int MinVal, int MaxVal){
            double diff = MaxVal - MinVal;
            return (int) Math.round(Next() * diff) + MinVal;
        }


        /// <summary>
/// Generates A Decimal Number Between 0 and 1
/// </summary>
/// <returns>A Randomly Generated Number Between 0 and 1</returns>
        public double Next(){
            long intResult = Increment();
            double decimals = Math.pow(10, Long.toString(intResult).length());
            return intResult / decimals;
        }

        /// <summary>
/// Main random number generation algorithim
/// </summary>
/// <returns>The next seed value of this generator</returns>
        private long Increment(){
            return seed = (MULTIPLIER_A * seed + INCREMENT_C) % MODULUS;
        }

    }
}
