/*
 * Records one sleep session as a text file of per-second "flag|value" lines under the app's
 * internal trackdata folder, then turns that file into chart strings stored in the Sleep table. An
 * instance is keyed by its start second: AppendToTrackFile and AppendEmptyRecords add lines until
 * FinishTracking sets the finished flag, appends any pending data and calls ProcessRawFile.
 * ProcessRawFile parses the optional "tags:method:mic_failed" header, derives peaks or a period
 * curve, inserts the rows and deletes the raw file. Static helpers list and read saved tracks,
 * detect recent movement for an alarm, unpack bundled sample and pink noise resources, and delete
 * a track's files and row. The static LastNSecLogged string is filled by LogLastNSec and consumed
 * and cleared by ProcessRawFile.
 */
package com.belrevo.sleepcalculator;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.belrevo.ITrackFile;
import com.belrevo.JNIAPI;
import com.belrevo.LZString;
import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple class to track audio and store sleep chart data.
 */
public class TrackingFile
{
    /**
     * Compressed, comma-joined list of the newest record values, written by LogLastNSec and sent
     * with the action log in ProcessRawFile, which resets it to empty after that log call.
     */
    public static String LastNSecLogged = "";
    /**
     * Sent alongside LastNSecLogged in the ProcessRawFile log and cleared together with it.
     */
    public static String LastNSecLoggedPeaks = "";
    /**
     * Folder under getFilesDir holding <id>.raw recordings, <id> chart files and <n>.sample files;
     * every track path in this class is built from it.
     */
    public static String TRACK_FOLDER_INTERNAL = "trackdata";
    /**
     * Placed in ShakesResult.threshold only when ShakesInLastNMinutes completes its scan without
     * finding a shake.
     */
    private static float shakeThreshold = 0.1f;

    /**
     * Also the stem of the raw file name and the name of the session's audio folder.
     */
    private int id; //id = started time in seconds since 1970

    /**
     * Pads the raw file with one silent "0|0.0" line per whole second since the file was last
     * modified, so a gap keeps the one-line-per-second timeline. Example: last write 12 seconds
     * ago gives 12 lines and returns 12. Returns -1 when tracking is finished or no raw file
     * exists, and 0 or a negative count, with nothing written, when the modification time is not
     * in the past.
     */
    public int AppendEmptyRecords(Context context)
    {
        if (finished)
            return -1;

        File rawfile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");

        int seconds = -1;

        if (rawfile.exists())
        {
            // Both times are truncated to whole seconds before subtracting, so a write less than a
            // second ago yields 0.
            seconds = (int) ((System.currentTimeMillis() / 1000) - (rawfile.lastModified() / 1000));

            if (seconds > 0)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < seconds; i++)
                {
                    sb.append("0|0.0\n");
                }
                AppendToTrackFile(context, sb.toString());
            }
        }

        return seconds;
    }

    /**
     * Reads the header line and overwrites, in place, the first character of its third
     * ':'-separated field with "1"; only one byte is written, so the header length does not
     * change. Example: header "3+5:0:0" splits into "3+5", "0", "0", giving offset 3 + 1 + 1 + 1 =
     * 6, the mic_failed digit. A first line with fewer than two fields, such as a "0|0.0" record,
     * is left untouched; IOExceptions are ignored.
     */
    public void UpdateMicFailedFlag(Context context, boolean failed)
    {
        File rawfile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");

        try
        {
            BufferedReader br = new BufferedReader(new FileReader(rawfile));
            String firstLine = br.readLine();
            br.close();
            String[] cols = firstLine.split(":");
            if (cols.length >= 2)
            {
                //the flag follows the second header field
                int startFrom = cols[0].length() + 1 + cols[1].length() + 1;
                // RandomAccessFile in "rw" mode writes at the seek position without truncating the
                // rest of the file, which an append or plain FileOutputStream could not do.
                RandomAccessFile raf = new RandomAccessFile(rawfile, "rw");
                raf.seek(startFrom);
                raf.write("1".getBytes());
                raf.close();
            }

        } catch (IOException e)
        {
        }
    }

    /**
     * The session's audio folder is named by the start second alone, matching the TRACK_AUDIO/<id>
     * folders used by CreateSampleData and DeleteSleepTrack.
     */
    public String getAudioFolder()
    {
        return String.valueOf(id);
    }

    public TrackingFile(int startSeconds)
    {
        id = startSeconds;
    }

    /**
     * Set only by FinishTracking and never reset on this instance; while true, appends are refused
     * unless forced.
     */
    private boolean finished = false;

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Public append path; it is rejected once the session is finished.
     */
    public void AppendToTrackFile(Context context, String str)
    {
        AppendToTrackFile(context, str, false);
    }

    /**
     * this appends data (seconds, loudness) to tracking file.
     * @param context
     * @param str  string to append
     * @param forceunfinished append even if tracking is already finished
     */
    private void AppendToTrackFile(Context context, String str, boolean forceunfinished)
    {
        // Only FinishTracking passes forceunfinished, so its pending data still lands after
        // finished has already been set.
        if (finished && !forceunfinished)
            return;

        // On a false result from verifyFolder nothing is written.
        if (!TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context))
            return;

        File trackfile = new File(context.getFilesDir() +
                File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");

        AppendToFile(trackfile, str);

    }

    /**
     * Appends string to file, creates it if necessary (append = true)
     */
    public static void AppendToFile(File f, String str)
    {
        try
        {
            FileOutputStream output = new FileOutputStream(f, true);
            PrintStream ps = new PrintStream(output);
            ps.print(str);
            output.close();
        } catch (IOException e)
        {
        }
    }

    /**
     * Values of one Sleep row as returned by LoadTrackFile; every field keeps these defaults when
     * no row matches.
     */
    public static class LoadTrackFileResult
    {
        public String data = "";
        public int quality = 0;
        public int listened = 0;
        public int method = 0;
        public String data2 = "";
        public int mic_failed = 0;
    }

    /**
     * Store all recorded data in db. Calculate peaks.
     */
    public boolean FinishTracking(Context context, String pendingdata)
    {
        finished = true;

        if (!TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context))
            return false;

        File trackfile = new File(context.getFilesDir() +
                File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");

        if (!trackfile.exists())
            return false;

        if (pendingdata.length() > 0)
            AppendToTrackFile(context, pendingdata, true);

        return ProcessRawFile(context, id);
    }


    /**
     * copies raw resources starting with "pink" to files/sleepsounds/pink.ogg.
     */
    public static void CreatePinkNoise(Context ctx)
    {
        TrackingService.verifyFolder("sleepsounds", ctx);

        Field[] rawFields = R.raw.class.getFields();

        Resources res = ctx.getResources();

        for (int i = 0; i < rawFields.length; i++)
        {
            try
            {
                String key = rawFields[i].getName();

                if (key.startsWith("pink"))
                {
                    // For a static field the object passed to getInt is ignored, so the call just
                    // reads the field's int value.
                    InputStream stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));


                    File sleepfile = new File(ctx.getFilesDir() +
                            File.separator + "sleepsounds" + File.separator + "pink" + ".ogg");

                    copyInputStreamToFile(stream, sleepfile);
                }
            } catch (Exception ex)
            {
                Log.i("sc24", ex.toString());
            }
        }

    }

    /**
     * Copy all files starting from "sample" to memory. Return sample id.
     */
    public static int CreateSampleData(Context ctx)
    {
        TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, ctx);
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, ctx);

        Field[] rawFields = R.raw.class.getFields();

        Resources res = ctx.getResources();

        int sampleid = -1;

        for (int i = 0; i < rawFields.length; i++)
        {
            try
            {
                String key = rawFields[i].getName();

                if (key.startsWith("sample") && key.endsWith("data"))
                {
                    InputStream stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));

                    String replaced = key.replace("sample_", "").replace("_data", "");
                    // A name whose middle part is not an integer throws here; the empty catch
                    // below skips that resource.
                    sampleid = Integer.parseInt(replaced);

                    File trackfile = new File(ctx.getFilesDir() +
                            File.separator + TRACK_FOLDER_INTERNAL + File.separator + replaced + ".sample");

                    copyInputStreamToFile(stream, trackfile);
                }
            } catch (Exception ex)
            {

            }
        }

        // Audio is unpacked only once a positive sample id is known, because the target folder
        // name comes from it.
        if (sampleid > 0)
        {
            String dstfolder = String.valueOf(sampleid);

            File audioFolder = new File(ctx.getFilesDir() +
                    File.separator + TrackingService.TRACK_AUDIO + File.separator + dstfolder);
            if (!audioFolder.exists())
                audioFolder.mkdirs();


            for (int i = 0; i < rawFields.length; i++)
            {
                try
                {
                    String key = rawFields[i].getName();

                    if (key.startsWith("sample") && key.endsWith("wav"))
                    {
                        InputStream stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));

                        String fname = key.replace("sample_", "").replace("_wav", ".wav");

                        File sleepfile = new File(ctx.getFilesDir() +
                                File.separator + TrackingService.TRACK_AUDIO + File.separator + dstfolder + File.separator + fname);

                        copyInputStreamToFile(stream, sleepfile);
                    }
                } catch (Exception ex)
                {
                }
            }

        }

        return sampleid;
    }

    /**
     * Extract sample audio files that do not exist yet. Return sample id.
     */
    public static int CreateSampleAudio(Context ctx)
    {
        TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, ctx);
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, ctx);

        Field[] rawFields = R.raw.class.getFields();

        Resources res = ctx.getResources();

        int sampleid = -1;

        for (int i = 0; i < rawFields.length; i++)
        {
            try
            {
                String key = rawFields[i].getName();

                if (key.startsWith("sample") && key.endsWith("data"))
                {
                    // The stream is only opened and closed; if opening throws, the catch skips the
                    // id parsing that follows.
                    res.openRawResource(rawFields[i].getInt(rawFields[i])).close();

                    sampleid = Integer.parseInt(key.replace("sample_", "").replace("_data", ""));
                }
            } catch (Exception ex)
            {

            }
        }

        if (sampleid > 0)
        {
            String dstfolder = String.valueOf(sampleid);

            File audioFolder = new File(ctx.getFilesDir() +
                    File.separator + TrackingService.TRACK_AUDIO + File.separator + dstfolder);
            if (!audioFolder.exists())
                audioFolder.mkdirs();


            for (int i = 0; i < rawFields.length; i++)
            {
                try
                {
                    String key = rawFields[i].getName();

                    if (key.startsWith("sample") && key.endsWith("wav"))
                    {
                        InputStream stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));

                        String fname = key.replace("sample_", "").replace("_wav", ".wav");

                        File sleepfile = new File(ctx.getFilesDir() +
                                File.separator + TrackingService.TRACK_AUDIO + File.separator + dstfolder + File.separator + fname);

                        // An existing file keeps its previous content and the opened stream is
                        // closed unread.
                        if (!sleepfile.exists())
                            copyInputStreamToFile(stream, sleepfile);
                        else
                            stream.close();
                    }
                } catch (Exception ex)
                {
                }
            }

        }

        return sampleid;
    }


    /**
     * Walks the raw file plus pendingdata backwards and keeps the second '|' field of each record,
     * newest first, stopping after lastdatacount values. Example: tail records 0|0.2 then 1|0.5
     * with lastdatacount 2 give "0.5,0.2". Index 0 is never visited, which excludes the header
     * line or, without one, the very first record. The result is LZString-compressed into
     * LastNSecLogged.
     */
    public static void LogLastNSec(Context context, int id, int lastdatacount, String pendingdata, int method)
    {
        StringBuilder sb = new StringBuilder();

        // Joining with "\n" first means an empty pendingdata adds only a blank line, which the
        // loop skips.
        String[] lines = LoadFileInternal(context, id + ".raw").concat("\n" + pendingdata).split("\n");

        int loaded = 0;

        for (int i = lines.length - 1; i > 0; i--)
        {
            String line = lines[i];

            if (line == null || line.length() == 0)
                continue;

            String[] data = line.split("\\|");

            if (data.length > 1)
            {
                double d = Double.parseDouble(data[1]);

                if (loaded > 0)
                {
                    sb.append(",");
                }

                sb.append(d);
                loaded++;

                if (loaded >= lastdatacount)
                    break;
            }

        }

        TrackingFile.LastNSecLogged = LZString.compressToBase64(sb.toString());

    }

    /**
     * Decides whether movement happened in the last minutes minutes before start_from_element,
     * using at most the preceding 7200 records (2 hours at one record per second). It runs the
     * same native peak search and cutoff tuning as ProcessRawFile, then scans the tail for a kept
     * peak or a raw value above a threshold derived from the peaks. threshold stays
     * Double.MAX_VALUE on every early return and every positive result.
     */
    public static ShakesResult ShakesInLastNMinutes(Context context, int id, int start_from_element, float minutes)
    {
        ShakesResult result = new ShakesResult();
        result.result = false;
        result.threshold = Double.MAX_VALUE;
        result.detectedbythreshold = false;

        try
        {
            if (!TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context))
                return result;

            String[] lines = LoadFileInternal(context, id + ".raw").split("\n");

            // A negative start means the end of the file: lines.length, so the loop runs through
            // the last line.
            if (start_from_element < 0)
                start_from_element = lines.length;

            //look back at most 2 hours
            int first_element = start_from_element - 2 * 3600;
            if (first_element < 0)
                first_element = 1;

            List<Double> lastdata = new ArrayList<Double>();

            for (int i = first_element; i < start_from_element; i++)
            {
                String line = lines[i];

                if (line == null || line.length() == 0)
                    continue;

                String[] data = line.split("\\|");

                if (data.length > 1)
                {
                    double d = Double.parseDouble(data[1]);
                    lastdata.add(d);
                }
            }
            Set<Integer> savedPeaksRaw = new HashSet<Integer>();

            int size = lastdata.size();

            double threshold_minpeak = 6; //use 6 as default

            // lastdata and array are indexed from first_element, not from the file start, so every
            // peak index below is relative to this window.
            double[] array = new double[size];
            // to double array
            for (int i = 0; i < lastdata.size(); i++)
            {
                array[i] = lastdata.get(i);
            }

            // Fewer than 60 parsed values is too little data to judge; result stays false.
            if (size < 60) //at least 1 minute
            {
                return result;
            }

            int minDistance = 5;
            int width = minDistance;

            double baselineLen = 3.0;
            double baselineGap = 10.0;

            // befafter holds the width before and after a peak, here 5 and 6; the returned string
            // is parsed below as '|'-separated "index:value" pairs.
            int[] befafter = new int[2];
            befafter[0] = width;
            befafter[1] = width + 1;

            boolean iterating = true;

            JNIAPI javaapi = new JNIAPI();

            String peaks = javaapi.findPeaks(array, befafter, 0, new double[0], 0, baselineLen, baselineGap);

            SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);

            double thresholdValueUsed = Double.MAX_VALUE;

            // Each pass re-reads the same peak string with a new cutoff threshold_minpeak, starting
            // at 6 and moving in 0.5 steps within 3 to 10, until the peak density is accepted or a
            // bound is reached.
            while (iterating)
            {
                savedPeaksRaw.clear();
                List<Double> thresholdpeaks = new ArrayList<Double>();

                String[] peaks_split = peaks.split("\\|");

                for (String peak : peaks_split)
                {
                    if (peak == null || peak.length() == 0)
                        continue;

                    String[] data = peak.split(":");

                    if (data.length > 1)
                    {
                        int peakIndexRaw = Integer.parseInt(data[0]);

                        // Peaks within 20 records of either end are dropped, which also keeps the
                        // ±10 window below inside lastdata.
                        if (peakIndexRaw < 20 || peakIndexRaw > size - 20)
                            continue;

                        double peakValueSubtracted = Double.parseDouble(data[1]);

                        if (peakValueSubtracted < threshold_minpeak)
                            continue;

                        // Starting from 0, it ends as the largest raw value at indices peak - 10
                        // through peak + 9, the upper bound being exclusive.
                        double thresholdValue = 0; //min value

                        //raw maximum within +-10 samples of the peak
                        for (int i = peakIndexRaw - 10; i < peakIndexRaw + 10; i++)
                        {
                            if (i < 0)
                                continue;

                            if (lastdata.get(i) > thresholdValue)
                                thresholdValue = lastdata.get(i);
                        }

                        thresholdpeaks.add(thresholdValue);
                        savedPeaksRaw.add(peakIndexRaw); //index
                    }
                }

                // Peak maxima are sorted ascending; with more than three, the second smallest
                // becomes the threshold, otherwise the smallest. Example: maxima 0.4, 0.7, 0.9,
                // 1.2 give 0.7; two maxima 0.8 and 1.1 give 0.8.
                if (thresholdpeaks.size() > 0)
                {
                    Collections.sort(thresholdpeaks);
                    int peakindex = thresholdpeaks.size() > 3 ? 1 : 0;
                    thresholdValueUsed = thresholdpeaks.get(peakindex);
                } else
                {
                    //if no threshold found, ignore smart track
                    thresholdValueUsed = Double.MAX_VALUE;
                }

                // Records per kept peak, with 1 added so zero peaks do not divide by zero. 60 * (1
                // * 120 - 1) is 7140: a ratio at or above it lowers the cutoff, and with more than
                // 7140 records a ratio under 600 raises it. Example: 9000 records and 29 peaks
                // give 9000 / 30 = 300, too many, so the multiplier goes up by 0.5.
                double ratio = 1.0 * size / (savedPeaksRaw.size() * 1.0 + 1.0);

                if (ratio >= 60 * (1 * 120 - 1)) // too few peaks
                {
                    if (threshold_minpeak > 3)
                    {
                        threshold_minpeak -= 0.5;
                        iterating = true;
                    } else
                    {
                        iterating = false;
                    }
                } else if (size > 60 * (1 * 120 - 1) && ratio < 60 * 10) // too many peaks
                {
                    if (threshold_minpeak < 10)
                    {
                        threshold_minpeak += 0.5;
                        iterating = true;
                    } else
                    {
                        iterating = false;
                    }
                } else
                {
                    iterating = false;
                }

            }

            // The scan starts minutes * 60 + 20 records before the end, so the last 20 records,
            // where peaks are never kept, are still covered by the raw threshold test. Example:
            // 3600 values and minutes 5 start at index 3280.
            int scan_start = size - (int) (minutes * 60) - 20;
            if (scan_start < 0)
                scan_start = 0;

            for (int i = scan_start; i < size; i++)
            {
                // A kept peak is tested before the threshold; the first hit in index order returns
                // at once.
                if (savedPeaksRaw.contains(i))
                {
                    result.result = true;
                    return result;
                } else
                {
                    if (lastdata.get(i) > thresholdValueUsed)
                    {
                        result.result = true;
                        result.detectedbythreshold = true;
                        return result;
                    }
                }

            }

        } catch (Exception ex)
        {
            Log.i("sc24", ex.toString());
            ex.printStackTrace();
            return result;
        }

        result.threshold = shakeThreshold;

        return result;
    }

    /**
     * Caps values whose position i * chunk_size lies before 1800 or after datalength - 1800 to the
     * largest value between those bounds, only when datalength exceeds 4200; chunk_size turns a
     * list index into a record position. Example: datalength 6000 and chunk_size 60 make indices
     * 30 to 70 the middle, and entries at 0..29 or 71 and above that exceed its maximum are
     * lowered to it. The list is changed in place.
     */
    public static void cutFirstAndLast(List<Long> array, int datalength, int chunk_size)
    {
        //cap values in the first and last 30 min to the maximum in between
        if (datalength > 2 * 60 * 35) // longer than 70 min
        {
            long maxmiddle = 0;
            for (int i = 0; i < array.size(); i++)
            {
                if (i * chunk_size >= 1800 && i * chunk_size <= datalength - 2 * 900)
                {
                    if (array.get(i) > maxmiddle)
                    {
                        maxmiddle = array.get(i);
                    }
                }
            }

            //apply
            for (int i = 0; i < array.size(); i++)
            {
                if (i * chunk_size < 1800 || i * chunk_size > datalength - 2 * 900)
                {
                    if (array.get(i) > maxmiddle)
                    {
                        array.set(i, maxmiddle);
                    }
                }
            }
        }
    }

    /**
     * convert raw file to data and charts. Save in the database.
     */
    public static boolean ProcessRawFile(Context context, int fromID)
    {
        StringBuilder aggregateddata = new StringBuilder();
        StringBuilder aggregateddata2 = new StringBuilder();

        // Defaults used when the file has no header: method 0, no tags, mic_failed 0.
        int saved_method = 0;
        String tags = "";

        String saved_raw = "";

        long cwt_time = 0;

        int saved_mic_failed = 0;
        // Number of records excluding the header; only a value above 2 allows the raw log at the
        // end.
        int saved_length = 0;

        try
        {
            if (TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context))
            {
                // optional header line: tags:method:mic_failed
                String readed = LoadFileInternal(context, fromID + ".raw");

                List<Boolean> has_sound_list = new ArrayList<Boolean>();
                List<Double> sound_data_list = new ArrayList<Double>();
                List<Long> original_time_list = new ArrayList<Long>(); //original time

                String[] lines = readed.split("\n");

                // Sessions under 60 lines lose their audio, files and row through DeleteSleepTrack
                // and return false; in debug builds they are processed anyway.
                if (lines.length < 60 && !NativeTasks.Debug)
                {
                    //at least 60 records (1 minute) are needed
                    DeleteSleepTrack(context, fromID, false);
                    return false;
                }

                saved_raw = readed;
                saved_length = lines.length;

                long maxOrigTime = 0;

                String[] data;
                {
                    //parse the header
                    if (lines.length > 1 && !lines[0].contains("|"))
                    {
                        // A first line without '|', followed by more lines, is the header.
                        // Example: "3+5:1:0" gives tags "3+5", method 1 and mic_failed 0; a
                        // missing or non-numeric field throws into its own empty catch and keeps
                        // the default, and saved_length drops by one.
                        String[] info = lines[0].split(":");

                        tags = info[0];

                        try
                        {
                            saved_method = Integer.parseInt(info[1]);
                        } catch (Exception ex)
                        {
                        }

                        try
                        {
                            saved_mic_failed = Integer.parseInt(info[2]);
                        } catch (Exception ex)
                        {
                        }

                        saved_length--;
                    }
                }

                for (String line : lines)
                {
                    if (line == null || line.length() == 0)
                        continue;

                    // The header line contains no '|' and yields a single field, so the length
                    // check below skips it without special handling.
                    data = line.split("\\|");

                    if (data.length > 1)
                    {
                        has_sound_list.add(data[0].equals("1"));
                        double soundmax = 0;
                        long soundmax_orig_ms = 0;

                        // Both methods add one entry per record to every list: method 0 fills
                        // sound_data_list and leaves the time 0, method 1 the reverse, so all
                        // three lists stay index-aligned with has_sound_list. Method 1 cuts the
                        // value to a long, as AppendEmptyRecords pads gaps with "0|0.0".
                        if (saved_method == 0)
                        {
                            soundmax = Double.parseDouble(data[1]);
                        } else
                        {
                            soundmax_orig_ms = (long) Double.parseDouble(data[1]);
                        }

                        sound_data_list.add(soundmax);
                        original_time_list.add(soundmax_orig_ms);

                        if (soundmax_orig_ms > maxOrigTime)
                        {
                            maxOrigTime = soundmax_orig_ms;
                        }
                    }
                }

                Set<Integer> savedPeaksRaw = new HashSet<Integer>();
                int size = sound_data_list.size();

                double[] array = new double[size];
                // to double array
                for (int i = 0; i < sound_data_list.size(); i++)
                {
                    array[i] = sound_data_list.get(i);
                }

                // With one record or none, data becomes the fixed "00000" and data2 stays empty.
                if (size > 1)
                {
                    //method 0: peaks from loudness values
                    if (saved_method == 0)
                    {
                        // Same findPeaks parameters as ShakesInLastNMinutes; cwt_time measures
                        // this call in milliseconds and is sent in the log.
                        JNIAPI javaapi = new JNIAPI();

                        long cwt_time_start = System.currentTimeMillis();

                        int minDistance = 5;
                        int width = minDistance;

                        double baselineLen = 3.0;
                        double baselineGap = 10.0;

                        int[] befafter = new int[2];
                        befafter[0] = width;
                        befafter[1] = width + 1;

                        String peaks = javaapi.findPeaks(array, befafter, 0, new double[0], 0, baselineLen, baselineGap);

                        cwt_time = System.currentTimeMillis() - cwt_time_start;

                        boolean iterating = true;

                        double threshold_minpeak = 6;

                        // Tuning like ShakesInLastNMinutes but without edge trimming and with
                        // other bounds: fewer than one kept peak per 7200 records (1 * 60 * 120)
                        // lowers the cutoff down to 3, and more than 10800 records with over one
                        // peak per 600 raises it up to 10. Example: 3600 records and no peaks give
                        // ratio 3600, below 7200 and too short to raise, so the loop ends at once.
                        while (iterating)
                        {
                            savedPeaksRaw.clear();

                            String[] peaks_split = peaks.split("\\|");

                            for (String peak : peaks_split)
                            {
                                if (peak == null || peak.length() == 0)
                                    continue;

                                String[] props = peak.split(":");

                                if (props.length > 1)
                                {
                                    int peakIndexRaw = Integer.parseInt(props[0]);
                                    double peakValueSubtracted = Double.parseDouble(props[1]);

                                    if (peakValueSubtracted >= threshold_minpeak)
                                        savedPeaksRaw.add(peakIndexRaw); //index
                                }
                            }

                            double ratio = 1.0 * size / (savedPeaksRaw.size() * 1.0 + 1.0);

                            if (ratio >= 1 * 60 * 120) // fewer than one peak per 2 hours
                            {
                                if (threshold_minpeak > 3) // from 3!
                                {
                                    threshold_minpeak -= 0.5;
                                    iterating = true;
                                } else
                                {
                                    iterating = false;
                                }
                            } else if (size > 60 * 180 && ratio < 60 * 10) // longer than 3 hours, more than one peak per 10 min
                            {
                                if (threshold_minpeak < 10)
                                {
                                    threshold_minpeak += 0.5;
                                    iterating = true;
                                } else
                                {
                                    //break by maximum multiplier
                                    iterating = false;
                                }
                            } else
                            {
                                iterating = false;
                            }

                        }
                    }

                    //bit 1 - sound, bit 2 - peak
                    for (int i = 0; i < has_sound_list.size(); i++)
                    {
                        // Each record becomes one digit 0 to 3: 1 for sound plus 2 when its index
                        // is a kept peak. Example: sound and peak give "3", a peak without sound
                        // "2". The string length equals the record count and is stored as the
                        // length column.
                        aggregateddata.append(String.valueOf((has_sound_list.get(i) ? 1 : 0) | (savedPeaksRaw.contains(i) ? 2 : 0)));
                    }

                    // Method 1 works only on original_time_list; sound_data_list holds zeros here
                    // and no peaks were searched.
                    if (saved_method == 1)
                    {
                        //average of the positive values
                        long sumvalue = 0;
                        int countvalue = 0;
                        for (int i = 0; i < original_time_list.size(); i++)
                        {
                            long val = original_time_list.get(i);

                            if (val > 0)
                            {
                                countvalue++;
                                sumvalue += val;
                            }
                        }

                        // Integer mean of the positive values; with none it stays 0, so blanks are
                        // filled with 0. Example: values 0, 400 and 600 give 500, and the 0
                        // becomes 500.
                        if (countvalue != 0)
                        {
                            sumvalue /= countvalue;
                        }


                        //even out the blank spaces
                        for (int i = 0; i < original_time_list.size(); i++)
                        {
                            long val = original_time_list.get(i);
                            if (val <= 0)
                            {
                                original_time_list.set(i, sumvalue);
                            }
                        }

                        //find median period
                        List<Long> copy = new ArrayList<Long>(original_time_list);

                        Collections.sort(copy);

                        // size / 2 takes the upper middle for an even count; the cap is 30 times
                        // that median. Example: median 500 limits every value to 15000.
                        int median_index = copy.size() / 2;

                        long median_value = copy.get(median_index);

                        long cutoff_ms = median_value * 30;

                        //compress too high periods
                        for (int i = 0; i < original_time_list.size(); i++)
                        {
                            long val = original_time_list.get(i);
                            if (val > cutoff_ms)
                            {
                                original_time_list.set(i, cutoff_ms);
                            }
                        }

                        List<Long> original_time_list2 = new ArrayList<Long>();

                        //about 100 chunks, max of the smoothed values in each chunk
                        int chunk_size = (int) Math.round(original_time_list.size() / 100.0);

                        // Chunk size is size / 100 rounded: 2500 records give 25 and so 100
                        // chunks, 120 records give 1, and under 50 records rounding gives 0, which
                        // is raised to 1.
                        if (chunk_size < 1)
                            chunk_size = 1;

                        long maxvalue2 = 0;

                        for (int i = 0; i < original_time_list.size(); i++)
                        {
                            // Each chunk start adds one entry, the largest three-point average in
                            // that chunk. An inner value uses (previous + value + next) / 3 and
                            // the first record counts itself twice, (2 * v0 + v1) / 3. All
                            // arithmetic is on longs, so fractions are dropped.
                            if (i % chunk_size == 0)
                            {
                                long local_max2 = 0;

                                // k stops at the list end, so a short final chunk uses only the
                                // records that exist.
                                for (int k = i; k < i + chunk_size; k++)
                                {
                                    if (original_time_list.size() > k)
                                    {
                                        long val = original_time_list.get(k);

                                        long prev = val;

                                        if (k > 0)
                                        {
                                            prev = original_time_list.get(k - 1);
                                            val += prev;
                                        } else
                                        {
                                            val += prev;
                                        }

                                        if (k + 1 < original_time_list.size())
                                        {
                                            prev = original_time_list.get(k + 1);
                                            val += prev;
                                        } else
                                        {
                                            val += val;
                                        }

                                        val /= 3;

                                        if (val > local_max2)
                                        {
                                            local_max2 = val;
                                        }
                                    }
                                }

                                original_time_list2.add(local_max2);

                                if (local_max2 > maxvalue2)
                                {
                                    maxvalue2 = local_max2;
                                }
                            }
                        }

                        // The edges are capped before the maximum is taken, so a large value in
                        // the first or last half hour cannot set the scale.
                        cutFirstAndLast(original_time_list2, original_time_list.size(), chunk_size);
                        //find global max
                        maxvalue2 = Collections.max(original_time_list2);

                        int iterations = 0;

                        boolean hasChanges = true;

                        //lower isolated spikes to half of the max
                        while (hasChanges && iterations < 10)
                        {
                            hasChanges = false;

                            for (int i = 1; i < original_time_list2.size() - 1; i++)
                            {
                                // An entry above two thirds of the max with both neighbours below
                                // one third is set to half the max, using long division. Example:
                                // max 900, entry 800 between 200 and 100 becomes 450. It is put
                                // back when that leaves it under a new global maximum that is
                                // itself below the old value; otherwise the change stands and
                                // another pass follows, up to 10 passes. The first and last
                                // entries are never tested.
                                if (original_time_list2.get(i) > maxvalue2 * 2 / 3 && original_time_list2.get(i - 1) < maxvalue2 / 3 && original_time_list2.get(i + 1) < maxvalue2 / 3)
                                {
                                    //check if removing allows another max to appear
                                    long spike_value = original_time_list2.get(i);

                                    original_time_list2.set(i, maxvalue2 / 2); //half

                                    long newmax = Collections.max(original_time_list2);

                                    if (original_time_list2.get(i) < newmax && newmax < spike_value)
                                    {
                                        original_time_list2.set(i, spike_value); //restore
                                    } else
                                    {
                                        hasChanges = true;
                                    }
                                }
                            }

                            // After a change the edge cap and the maximum are recomputed, so the
                            // next pass compares against the lowered scale.
                            if (hasChanges)
                            {
                                cutFirstAndLast(original_time_list2, original_time_list.size(), chunk_size);
                                maxvalue2 = Collections.max(original_time_list2);
                            }

                            iterations++;
                        }

                        List<Byte> original_time_list3 = new ArrayList<Byte>();

                        //scale to 0..99, -1 for empty
                        for (int i = 0; i < original_time_list2.size(); i++)
                        {
                            // Scales each chunk to 0 to 99 by its share of the maximum, rounded:
                            // 450 of 900 is 49.5, which rounds to 50. Zero entries become -1 to
                            // mark a chunk without data.
                            byte lv = (byte) Math.round(original_time_list2.get(i) * 99.0 / maxvalue2);

                            if (original_time_list2.get(i) == 0)
                            {
                                lv = -1;
                            }

                            original_time_list3.add(lv);
                        }

                        for (int i = 0; i < original_time_list3.size(); i++)
                        {
                            // %02d pads to two characters, so each chunk takes exactly two
                            // characters of data2, 0 printing as "00" and -1 as "-1".
                            aggregateddata2.append(String.format("%02d", original_time_list3.get(i)));
                        }
                    }

                } else
                {
                    aggregateddata.append("00000");
                }
            }
        } catch (Exception e)
        {
            Log.i("sc24", e.toString());
            return false;
        }

        boolean success = false;

        try
        {
            //delete the old chart file
            File trackfile = new File(context.getFilesDir() +
                    File.separator + TRACK_FOLDER_INTERNAL + File.separator + fromID);

            if (trackfile.exists())
            {
                trackfile.delete();
            }

            String strdata = aggregateddata.toString();
            String strdata2 = aggregateddata2.toString();

            Log.i("24it", "saving sleep, data: " + strdata + ", data2: " + strdata2);

            // The row gets the start, the digit string and its length, the method, data2 and the
            // header's mic_failed; quality, the phase lengths, cycles, is_sample and listened are
            // written as 0.
            NativeTasks.dbexecinternal("insert into Sleep (start,length,data,quality,deep_len,rem_len,light_len,snore_len,cycles,is_sample,listened,method,data2,mic_failed) values(" + fromID + "," + strdata.length() + ",'" + strdata + "',0,0,0,0,0,0,0,0," + saved_method + ",'" + strdata2 + "'," + saved_mic_failed + ")", context);

            // Tags were stored in the header joined by '+', the same form LoadTags builds; each
            // non-empty id becomes a SleepTag row. Example: "3+5" adds tags 3 and 5.
            String[] tags_array = tags.split("\\+");

            for (String tag : tags_array)
            {
                if (tag.length() > 0)
                {
                    NativeTasks.dbexecinternal("insert into SleepTag (sleep_start,tag_id) values(" + fromID + "," + tag + ")", context);
                }
            }

            //in debug builds the .raw file is kept
            DeleteRawFile(context, fromID, false);

            success = true;
        } catch (Exception ex)
        {
            Log.i("sc24", ex.toString());
        }


        try
        {
            // The whole raw text, LZString-compressed, is logged with the time zone offset in
            // milliseconds and the alarm strings; those strings are cleared only after the log
            // call returns, so a throwing call leaves them set for the next session.
            if (saved_length > 2 && saved_raw.length() > 0)
            {
                String rawstr = LZString.compressToBase64(saved_raw);

                NativeTasks.logactioninternal(6, "{\"cwt_time\": " + cwt_time + ", \"start\": " + fromID + ", \"length\":" + saved_length + ", \"offset\":" + new GregorianCalendar().getTimeZone().getOffset(System.currentTimeMillis()) + ", \"raw\":\"" + rawstr + "\", \"alarm_data\":\"" + LastNSecLogged + "\", \"alarm_peaks\":\"" + LastNSecLoggedPeaks + "\", \"method\":" + saved_method + "}", false);

                LastNSecLogged = "";
                LastNSecLoggedPeaks = "";
            }

        } catch (Exception ex)
        {

        }

        return success;
    }


    /**
     * Returns the plain maximum for fewer than four values; otherwise sorts a copy and returns the
     * outlier fence Q3 + 1.5 * (Q3 - Q1). When the size is divisible by four each quartile
     * averages two neighbours: with 8 values, Q1 is the mean of sorted items 2 and 3 and Q3 of
     * items 6 and 7, counting from zero. With four to seven values the Q3 index would pass the
     * end, so it stops at the last value.
     */
    static double GetMaxForOutliers(List<Long> inputdata)
    {

        //find outliers

        if (inputdata.size() < 4)
        {
            double max = 0;
            for (Long v : inputdata)
            {
                if (v > max)
                    max = v;
            }
            return max;
        }

        List<Long> copy = new ArrayList<Long>();

        for (Long v : inputdata)
        {
            copy.add(v);
        }

        Collections.sort(copy);

        double q1 = 0, q3 = 0;

        //
        // Q1 = 1st quartile, Q3 = 3rd quartile
        //
        if (copy.size() % 4 == 0)
        {
            q1 = (copy.get(copy.size() / 4) + copy.get(copy.size() / 4 + 1)) / 2.0;
            q3 = (copy.get(3 * copy.size() / 4) + copy.get(Math.min(3 * copy.size() / 4 + 1, copy.size() - 1))) / 2.0;
        } else
        {
            q1 = copy.get((int) Math.floor(copy.size() / 4f + 1));
            q3 = copy.get(Math.min((int) Math.ceil(3 * copy.size() / 4f + 1), copy.size() - 1));
        }

        double iqr = q3 - q1;
        double threshold = q3 + 1.5 * iqr;
        return threshold;
    }

    /**
     * Uses the device's default time zone, so the result is local clock time since that day's
     * midnight. Example: a timestamp at 02:30 local gives 9,000,000.
     */
    public static long msSinceMidnight(long msts)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(msts);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return msts - c.getTimeInMillis();
    }

    /**
     * Builds the history list as lines "id|caption|rawAudioExists|rawOnly", newest first. It
     * merges .raw file names in trackdata with the starts in the Sleep table, hides a .raw whose
     * start also has a saved row, and shows a lone .raw as rawOnly. Sessions are grouped by day;
     * once more than limit_audio_files_to distinct days (when positive) have been seen, older
     * sessions lose their audio and are left out of the list. An empty list falls back to the
     * sample line.
     */
    public static String GetTrackFilesList(Context context, int limit_audio_files_to, int change_date_time)
    {
        File filedir = new File(context.getFilesDir() + File.separator + TrackingFile.TRACK_FOLDER_INTERNAL);

        if (!filedir.exists())
        {
            // Without the folder nothing has been recorded, so only a sample line with id -1 is
            // returned.
            return "-1|SAMPLE|0|0";
        } else
        {
            File[] files = filedir.listFiles();
            List<String> fileNames = new ArrayList<String>();
            for (File f : files)
            {
                //only raw measurement files
                if (!f.getName().contains(".raw"))
                    continue;

                fileNames.add(f.getName());
            }

            ReadableArray cur = NativeTasks.dbqueryinternal("select start, is_sample from Sleep");

            for (int i = 0; i < cur.size(); i++)
            {
                ReadableArray row = cur.getArray(i);

                // Sample rows are tagged with ".sample" so the loop below takes their start as
                // sampleid instead of listing them.
                fileNames.add(row.getString(0) + (row.getString(1).equals("1") ? ".sample" : ""));
            }

            //newest first
            fileNames = SortTrackFileList(fileNames);

            Map<String, Integer> countMap = new HashMap<String, Integer>(); //tracks per caption

            List<ITrackFile> result_items = new ArrayList<ITrackFile>();

            Calendar c = Calendar.getInstance();

            List<Integer> datecodes = new ArrayList<Integer>();

            //saved sleeps; a .raw with the same time is a copy
            List<String> saved_sleeps = new ArrayList<String>();

            // Names with neither "sample" nor ".raw" are starts backed by a Sleep row; a .raw
            // whose stem appears in this list is hidden below.
            for (String strname : fileNames)
            {
                if (strname.contains("sample") || strname.contains(".raw"))
                    continue;

                saved_sleeps.add(strname);
            }

            int sampleid = -1;

            for (String ix : fileNames)
            {
                if (ix.contains("sample"))
                {
                    try
                    {
                        sampleid = Integer.parseInt(ix.replace(".sample", ""));
                    } catch (Exception e)
                    {
                        //no sample
                        sampleid = -1;
                    }
                    continue;
                } else
                {
                    String originalraw = ix.replace(".raw", "");

                    boolean isonlyraw = false;

                    //raw file without a saved sleep
                    if (ix.contains(".raw") && !saved_sleeps.contains(originalraw))
                    {
                        ix = originalraw;
                        isonlyraw = true;
                    } else
                    {
                        //skip such file
                        if (ix.contains(".raw"))
                        {
                            continue;
                        }
                    }

                    int idx = 0;

                    try
                    {
                        idx = Integer.parseInt(ix);
                    } catch (Exception e)
                    {

                    }

                    if (idx != 0)
                    {
                        //sleeps started before the date change hour count for the previous day
                        long mpm = msSinceMidnight(idx * 1000L);
                        int dayidx = idx;
                        if (mpm < change_date_time * 3600000L)
                            dayidx = (int) (idx - (Math.floor(mpm / 1000L) + 60));

                        c.setTimeInMillis((long) dayidx * 1000);
                        // Calendar.MONTH is zero-based, but the key is only compared for equality,
                        // so each day still gets its own value.
                        int mdy = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);

                        if (!datecodes.contains(mdy))
                            datecodes.add(mdy);

                        // Keys are added in newest-first order, so the days beyond the limit are
                        // the oldest; their sessions get an audio-only delete and are not added to
                        // the list.
                        if (datecodes.size() > limit_audio_files_to && limit_audio_files_to > 0)
                        {
                            //delete
                            TrackingFile.DeleteSleepTrack(context, idx, true);
                        } else
                        {
                            String strtime = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(c.getTime());

                            ITrackFile tf = new ITrackFile();
                            tf.id = idx;
                            tf.caption = strtime;
                            // rawAudioExists reports whether TRACK_AUDIO/<id>-raw exists.
                            tf.rawAudioExists = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + idx + "-raw").exists();
                            tf.rawOnly = isonlyraw;

                            // countMap counts sessions per full-date caption so that shared dates
                            // get a time suffix in the loop below.
                            if (!countMap.containsKey(tf.caption))
                                countMap.put(tf.caption, 0);

                            countMap.put(tf.caption, countMap.get(tf.caption) + 1);

                            result_items.add(tf);
                        }
                    }
                }
            }

            StringBuilder sbl = new StringBuilder();
            int cnt = 0;
            for (ITrackFile item : result_items)
            {
                //add time when several tracks share a date
                if (countMap.containsKey(item.caption) && countMap.get(item.caption) > 1)
                {
                    // The suffix uses the real start id, not dayidx, so two sessions on the same
                    // listed day show their own start times.
                    c.setTimeInMillis(((long) item.id) * 1000);
                    item.caption = item.caption + " (" + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(c.getTime()) + ")";
                }

                if (cnt > 0)
                {
                    sbl.append("\n");
                }

                sbl.append(item.id)
                        .append("|")
                        .append(item.caption)
                        .append("|")
                        .append(item.rawAudioExists ? "1" : "0")
                        .append("|")
                        .append(item.rawOnly ? "1" : "0");

                cnt++;
            }
            String ret = sbl.toString();

            //fall back to the sample
            if (ret.length() == 0)
                ret = sampleid + "|SAMPLE|0|0";
            return ret;
        }
    }

    /**
     * Dumps every chart file in trackdata, skipping sample and .raw files, as "name|content" lines
     * each ending in "\n"; a missing folder gives an empty string.
     */
    public static String GetTrackFilesForDB(Context context)
    {
        StringBuilder sbl = new StringBuilder();

        File filedir = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL);

        if (filedir.exists())
        {
            for (File f : filedir.listFiles())
            {
                String name = f.getName();

                if (!name.contains("sample") && !name.contains(".raw"))
                {
                    String content = TrackingService.loadInternalFile(f);

                    sbl.append(name)
                            .append("|")
                            .append(content)
                            .append("\n");
                }
            }
        }

        return sbl.toString();
    }

    /**
     * Joins the tag ids of one session with '+', the same form ProcessRawFile splits from the
     * header; no rows give an empty string. Example: ids 3 and 5 give "3+5".
     */
    public static String LoadTags(Context context, int sleep_id_started)
    {
        ReadableArray cur = NativeTasks.dbqueryinternal("select tag_id from SleepTag where sleep_start=" + sleep_id_started);
        String finaltags = "";

        for (int i = 0; i < cur.size(); i++)
        {
            if (finaltags.length() > 0)
                finaltags += "+";

            finaltags += cur.getArray(i).getString(0);
        }
        return finaltags;
    }

    /**
     * Returns the text of <id>.raw as LoadFileInternal reads it, optionally LZString-compressed to
     * Base64; a missing file is read as an empty string before any compression.
     */
    public static String LoadRawTrackFile(Context context, int id, boolean compress)
    {
        String readed = LoadFileInternal(context, id + ".raw");
        if (compress)
        {
            readed = LZString.compressToBase64(readed);
        }

        return readed;
    }

    /**
     * Reads a file from the internal track folder, lines joined by "\n". Empty if missing.
     */
    private static String LoadFileInternal(Context context, String name)
    {
        File trackfile = new File(context.getFilesDir() +
                File.separator + TRACK_FOLDER_INTERNAL + File.separator + name);

        if (!trackfile.exists())
            return "";

        StringBuilder sb = new StringBuilder();

        try
        {
            BufferedReader br = new BufferedReader(new FileReader(trackfile));
            boolean first = true;
            String line;
            // readLine strips line endings, so lines are rejoined with "\n" and the result has no
            // trailing newline; on an IOException the text read so far is returned.
            while ((line = br.readLine()) != null)
            {
                if (!first)
                    sb.append("\n");

                sb.append(line);
                first = false;
            }
            br.close();
        } catch (IOException e)
        {
        }

        return sb.toString();
    }

    /**
     * Non-forced delete, which keeps the file in debug builds.
     */
    private static void DeleteRawFile(Context context, int id)
    {
        DeleteRawFile(context, id, false);
    }

    /**
     * In debug builds the raw file survives unless force is true; otherwise <id>.raw is removed
     * when present.
     */
    private static void DeleteRawFile(Context context, int id, boolean force)
    {
        if (NativeTasks.Debug && !force)
            return;

        File rawFile = new File(context.getFilesDir() +
                File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");

        if (rawFile.exists())
        {
            rawFile.delete();
        }
    }

    /**
     * Always removes TRACK_AUDIO/<startTime> and its files. Unless audioonly, it also deletes the
     * chart file, the .raw file, data/<startTime>.wav, every file in data whose name begins with
     * the start time, and the Sleep row. GetTrackFilesList uses the audio-only form to prune old
     * days.
     */
    public static void DeleteSleepTrack(Context context, int startTime, boolean audioonly)
    {
        File audiofolder = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + startTime);
        try
        {
            if (audiofolder.exists())
            {
                File[] files = audiofolder.listFiles();

                // Files are deleted first because File.delete does not remove a non-empty
                // directory; nested directories are not descended into.
                for (File f : files)
                {
                    f.delete();
                }

                audiofolder.delete();
            }
        } catch (Exception ex)
        {
        }

        if (!audioonly)
        {
            File csvfile = new File(context.getFilesDir() + File.separator + TrackingFile.TRACK_FOLDER_INTERNAL + File.separator + startTime);
            if (csvfile.exists())
            {
                csvfile.delete();
            }

            //delete raw measurements
            File rawmeasfile = new File(context.getFilesDir() + File.separator + TrackingFile.TRACK_FOLDER_INTERNAL + File.separator + startTime + ".raw");
            if (rawmeasfile.exists())
            {
                rawmeasfile.delete();
            }

            File wavdata = new File(context.getFilesDir() +
                    File.separator + "data" + File.separator + startTime + ".wav");

            if (wavdata.exists())
            {
                wavdata.delete();
            }

            File folder = new File(context.getFilesDir() +
                    File.separator + "data");

            try
            {
                if (folder.exists())
                {
                    File[] files = folder.listFiles();

                    for (File f : files)
                    {
                        if (f.getName().startsWith("" + startTime))
                        {
                            f.delete();
                        }
                    }
                }
            } catch (Exception ex)
            {

            }

            NativeTasks.dbexecinternal("delete from Sleep where start=" + startTime);

        }
    }

    /**
     * Uncompressed form of LoadTrackFile.
     */
    public static TrackingFile.LoadTrackFileResult LoadTrackFile(Context context, int startedAt, boolean sample)
    {
        return LoadTrackFile(context, startedAt, sample, false);
    }

    /**
     * Reads the Sleep row for startedAt; every field keeps its LoadTrackFileResult default when no
     * row exists, and the numeric columns, returned as strings, are parsed to ints. With compress,
     * data and data2 are LZString-compressed to Base64.
     */
    public static TrackingFile.LoadTrackFileResult LoadTrackFile(Context context, int startedAt, boolean sample, boolean compress)
    {
        TrackingFile.LoadTrackFileResult result = new TrackingFile.LoadTrackFileResult();

        ReadableArray cur = NativeTasks.dbqueryinternal("select data,quality,listened,method,data2,mic_failed from Sleep where start=" + startedAt);

        result.data = cur.size() > 0 ? cur.getArray(0).getString(0) : "";
        result.quality = cur.size() > 0 ? Integer.parseInt(cur.getArray(0).getString(1)) : 0;
        result.listened = cur.size() > 0 ? Integer.parseInt(cur.getArray(0).getString(2)) : 0;
        result.method = cur.size() > 0 ? Integer.parseInt(cur.getArray(0).getString(3)) : 0;
        result.data2 = cur.size() > 0 ? cur.getArray(0).getString(4) : "";
        result.mic_failed = cur.size() > 0 ? Integer.parseInt(cur.getArray(0).getString(5)) : 0;

        if (compress)
        {
            result.data = LZString.compressToBase64(result.data);
            result.data2 = LZString.compressToBase64(result.data2);
        }

        return result;
    }

    /**
     * Copies in 1 KB blocks until read returns zero or less, then closes both streams in finally;
     * errors are printed and a partial file stays in place. The input stream is closed here, so
     * callers cannot reuse it.
     */
    private static void copyInputStreamToFile(InputStream in, File file)
    {
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                if (out != null)
                    out.close();

                in.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new list sorted by the leading number of each name, newest first. A ".raw" name
     * gets that number minus one, so it sorts directly after a saved entry with the same start;
     * other names use the part before any '-'. Names that do not parse get 0 and go last. Example:
     * "100", "200.raw", "200", "150.sample" sort as 200, 200.raw, 100, then 150.sample.
     */
    private static <T> List<T> SortTrackFileList(List<T> tracks)
    {
        int size = tracks.size();
        class Pair implements Comparable
        {
            public T f;
            public long t;

            public Pair(T file)
            {
                f = file;
                try
                {
                    //a .raw file sorts just after the saved sleep with the same time
                    if (f.toString().contains(".raw"))
                    {
                        t = Long.parseLong(f.toString().split("\\.")[0]) - 1;
                    } else
                    {
                        t = Long.parseLong(f.toString().split("-")[0]);
                    }
                } catch (Exception ex)
                {
                    t = 0;
                }
            }

            @Override
            public int compareTo(Object o)
            {
                // Comparing o's time with this one reverses the natural order, giving descending
                // times; Arrays.sort on objects is stable, so equal times keep their input order.
                return (Long.compare(((Pair) o).t, t));
            }
        }

        Pair[] p = new Pair[size];

        for (int i = 0; i < tracks.size(); i++)
        {
            p[i] = new Pair(tracks.get(i));
        }
        Arrays.sort(p);
        List<T> ts = new ArrayList<T>();
        for (int i = 0; i < size; i++)
        {
            ts.add(p[i].f);
        }
        return ts;
    }

}
