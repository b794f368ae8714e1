/*
 * Static helpers with no shared state: base address strings, a numeric timestamp code, an MD5 hex
 * digest, Base64 text round-trips, and date reformatting from the "yyyy-MM-dd HH:mm:ss" or
 * "yyyy-MM-dd" input shape into display forms. Each date method builds its own SimpleDateFormat
 * per call and uses the device default locale, so output can vary by device settings. The
 * reformatters catch every exception and return "-" instead of throwing. The two named-date
 * methods delegate month naming to getMonth.
 */
package com.obvonor.spn.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilHelper {
    public static String getUrl_server(){
        return "https://app.backend.example/api/";
    }
    public static String getUrl_image_icon(){
        return  "http://media.images.example/upload/info/150_";
    }
    /**
     * Packs day, hour, minute and second of the current moment into one int, so the value repeats
     * every month and is not unique across devices.
     */
    public static Integer getDateTimeCode(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmmss", Locale.getDefault());
        Date date = new Date();
        // The leading zero of the day is lost in the conversion: "05093000" becomes 5093000. The
        // largest value, 31235959, still fits in an int.
        return Integer.valueOf(dateFormat.format(date));
    }

    /**
     * Returns a 32-character lowercase hex string, or "" if MD5 is unavailable.
     */
    public static String md5(String input) {
        String md5 = "";
        try {
            //Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            digest.update(input.getBytes());

            //Compute the digest bytes
            byte[] messageDigest = digest.digest();

            //Converts byte array into a zero-padded hex string
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff" rather
                // than a sign-extended "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, so byte 10 gives "0a" rather than "a", keeping every
                // byte exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Produces the current moment in the same "yyyy-MM-dd HH:mm:ss" shape that the reformatting
     * methods below accept as input.
     */
    public static String getDateTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return  dateFormat.format(date);
    }
    /**
     * Reorders a full timestamp to day-month-year and keeps the time part.
     */
    public static String toIndonesianDate(String date){
        String nilai_tgl;
        try{
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            // Any failure here, such as null input or text not matching the pattern, lands in the
            // catch and yields "-".
            Date oldDate = dateFormat_old.parse(date);
            nilai_tgl = dateFormat_new.format(oldDate);
        }catch (Exception e){
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Same reorder for a date with no time part, so input carrying a time still parses but the
     * time is dropped.
     */
    public static String toIndonesianDateOnly(String date){
        String nilai_tgl;
        try{
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "dd-MM-yyyy", Locale.getDefault());
            Date oldDate = dateFormat_old.parse(date);
            nilai_tgl = dateFormat_new.format(oldDate);
        }catch (Exception e){
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Keeps only hour and minute of a full timestamp, dropping the date and seconds.
     */
    public static String getTime(String date){
        String nilai_tgl;
        try{
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "HH:mm", Locale.getDefault());
            Date oldDate = dateFormat_old.parse(date);
            nilai_tgl = dateFormat_new.format(oldDate);
        }catch (Exception e){
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Overload of the no-argument getDateTime: this one reformats a given timestamp, and "MMM"
     * renders the month abbreviation in the device locale rather than through getMonthAcr.
     */
    public static String getDateTime(String date){
        String nilai_tgl;
        try{
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "dd MMM yyyy HH:mm:ss", Locale.getDefault());
            Date oldDate = dateFormat_old.parse(date);
            nilai_tgl = dateFormat_new.format(oldDate);
        }catch (Exception e){
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Builds a day, spelled-out month name and year string by first extracting the month number,
     * then embedding its name as literal text in a second pattern.
     */
    public static String getIndonesianDateString(String date) {
        String nilai_tgl;
        try {
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat nmBulan = new SimpleDateFormat(
                    "M", Locale.getDefault());
            Date oldDate = dateFormat_old.parse(date);
            String bulan_id = nmBulan.format(oldDate);
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "d '" + getMonth(bulan_id) + "' yyyy", Locale.getDefault());
            nilai_tgl = dateFormat_new.format(oldDate);
        } catch (Exception e) {
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Same as getIndonesianDateString but for a full timestamp, appending the time after the year.
     */
    public static String getIndonesianDateTimeString(String date) {
        String nilai_tgl;
        try {
            SimpleDateFormat dateFormat_old = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat nmBulan = new SimpleDateFormat(
                    "M", Locale.getDefault());
            Date oldDate = dateFormat_old.parse(date);
            String bulan_id = nmBulan.format(oldDate);
            SimpleDateFormat dateFormat_new = new SimpleDateFormat(
                    "d '" + getMonth(bulan_id) + "' yyyy HH:mm:ss", Locale.getDefault());
            nilai_tgl = dateFormat_new.format(oldDate);
        } catch (Exception e) {
            e.printStackTrace();
            nilai_tgl = "-";
        }
        return nilai_tgl;
    }
    /**
     * Maps a month number string 1 to 12 to its full name; other numbers give "-". Non-numeric
     * text makes Integer.valueOf throw NumberFormatException, which the callers above catch.
     */
    public static String getMonth(String month_id){
        String nmBulan = "";
        switch (Integer.valueOf(month_id)){
            case 1: nmBulan = "Januari";
                break;
            case 2: nmBulan = "Februari";
                break;
            case 3: nmBulan = "Maret";
                break;
            case 4: nmBulan = "April";
                break;
            case 5: nmBulan = "Mei";
                break;
            case 6: nmBulan = "Juni";
                break;
            case 7: nmBulan = "Juli";
                break;
            case 8: nmBulan = "Agustus";
                break;
            case 9: nmBulan = "September";
                break;
            case 10: nmBulan = "Oktober";
                break;
            case 11: nmBulan = "November";
                break;
            case 12: nmBulan = "Desember";
                break;
            default:
                nmBulan = "-";
                break;
        }
        return nmBulan;
    }
    /**
     * Same mapping as getMonth but to three-letter abbreviations, with the same "-" default and
     * the same exception on non-numeric text.
     */
    public static String getMonthAcr(String month_id){
        String nmBulan = "";
        switch (Integer.valueOf(month_id)){
            case 1: nmBulan = "Jan";
                break;
            case 2: nmBulan = "Feb";
                break;
            case 3: nmBulan = "Mar";
                break;
            case 4: nmBulan = "Apr";
                break;
            case 5: nmBulan = "Mei";
                break;
            case 6: nmBulan = "Jun";
                break;
            case 7: nmBulan = "Jul";
                break;
            case 8: nmBulan = "Agu";
                break;
            case 9: nmBulan = "Sep";
                break;
            case 10: nmBulan = "Okt";
                break;
            case 11: nmBulan = "Nov";
                break;
            case 12: nmBulan = "Des";
                break;
            default:
                nmBulan = "-";
                break;
        }
        return nmBulan;
    }
    /**
     * NO_WRAP keeps the result on one line with no inserted line breaks. The bytes come from the
     * platform default charset.
     */
    public static String encodeData(String data){

        String data64 = Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
        // Prints every encoded value to standard output.
        System.out.println("Encode : "+data64);
        return data64;
    }
    public static String decodeData(String dataEncoded){
        // Malformed input is not caught here, so Base64.decode's IllegalArgumentException reaches
        // the caller; the bytes are turned back into text with the default charset, mirroring
        // encodeData.
        byte[] dataDecoded = Base64.decode(dataEncoded, Base64.NO_WRAP);
        String decodedData =  new String(dataDecoded);
        return  decodedData;
    }

}
