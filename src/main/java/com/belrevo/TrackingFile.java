/*
 * Stores and processes sleep-tracking sessions as text files under the app's internal files
 * folder. A session's ".raw" file, named by its numeric id, holds one "flag|value" line per second
 * and may start with a header line of "tags:method:mic_failed". While tracking, callers append
 * lines, and AppendEmptyRecords fills gaps. FinishTracking marks the instance finished, appends
 * the last data and calls ProcessRawFile. ProcessRawFile finds peaks through the native JNIAPI,
 * writes encoded rows to the Sleep and SleepTag tables through NativeTasks, deletes the raw file
 * and logs a compressed copy. Static helpers read sessions back, list them by day, copy bundled
 * resources and delete sessions; LogLastNSec fills the shared LastNSecLogged string, which
 * ProcessRawFile sends and then clears.
 */
package com.belrevo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.microsoft.appcenter.analytics.Analytics;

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
import java.text.DateFormat;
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
import java.util.TimeZone;

/**
 * One instance tracks one session: it keeps the session id, which names the raw file, and a
 * finished flag that blocks further public appends. Everything that works on stored sessions is
 * static and takes the id as an argument.
 */
public class TrackingFile {

    /**
     * Folder under Context.getFilesDir() that holds "<id>.raw" files, "<id>.sample" copies and
     * other per-session files; every path in this class is built from it.
     */
    public static String TRACK_FOLDER_INTERNAL = "trackdata";

    private int id;
    /**
     * Set only by FinishTracking; after that the public AppendToTrackFile and AppendEmptyRecords
     * do nothing, so late writes cannot reach a file that is being processed.
     */
    private boolean finished = false;

    /**
     * Copied into ShakesResult.threshold only when ShakesInLastNMinutes finishes without finding a
     * shake; every early return leaves Double.MAX_VALUE there.
     */
    private static float shakeThreshold = 0.1f;

    public TrackingFile(int id) {
        this.id = id;
    }

    /**
     * Returns the id as a decimal string, the same folder name that CreateSampleData and
     * DeleteSleepTrack use under TrackingService.TRACK_AUDIO.
     */
    public String getAudioFolder() {
        return "" + this.id;
    }

    public boolean isFinished() {
        return finished;
    }

    // the header line is "tags:method:mic_failed", the flag is overwritten in place
    public void UpdateMicFailedFlag(Context context, boolean failed) {
        // Finds the byte offset of the third header field and overwrites one byte there with the
        // flag, "1" or "0".
        // For example, header "3+7:0:0" gives 3 + 1 + 1 + 1 = 6, the index of the final "0". Only
        // one character is replaced, so the flag is expected to be a single digit.
        try {
            File trackFile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + this.id + ".raw");
            BufferedReader br = new BufferedReader(new FileReader(trackFile));
            String header = br.readLine();
            br.close();
            // At least two fields are needed so that the offset lands just after the second colon;
            // headers with fewer fields are left untouched.
            String[] pieces = header.split(":");
            if (pieces.length >= 2) {
                int position = pieces[0].length() + 1 + pieces[1].length() + 1;
                // RandomAccessFile in "rw" mode writes in place and does not truncate, so the
                // per-second lines after the header are kept.
                RandomAccessFile raf = new RandomAccessFile(trackFile, "rw");
                raf.seek(position);
                raf.write((failed ? "1" : "0").getBytes());
                raf.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Pads the raw file with one "0|0.0" line for each whole second between its last-modified time
     * and now, so that a stall in recording still yields one line per second. Returns -1 when
     * tracking is finished or the file is missing; otherwise it returns the gap in seconds, and
     * nothing is appended when the gap is 0 or negative.
     */
    public int AppendEmptyRecords(Context context) {
        if(finished) return -1;

        File trackFile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + this.id + ".raw");

        int deltaSeconds = -1;
        if ( trackFile.exists() )
        {
            // Both times are cut to whole seconds before subtracting. For example, a last write at
            // 10:00:00.9 and a call at 10:00:05.1 give 5 - 0 = 5, so five padding lines are added.
            deltaSeconds = (int) ( (System.currentTimeMillis() / 1000) - (trackFile.lastModified() / 1000) );

            if ( deltaSeconds > 0 )
            {
                StringBuilder newdata = new StringBuilder();
                for ( int i = 0; i < deltaSeconds; i++ )
                    newdata.append("0|0.0\n");

                AppendToTrackFile(context, newdata.toString());
            }
        }
        return deltaSeconds;
    }

    public void AppendToTrackFile(Context context, String data) {
        AppendToTrackFile(context, data, false);
    }
    /**
     * The forceunfinished flag lets FinishTracking write its final chunk after finished has already been set;
     * every other caller goes through the public overload, which passes false. Nothing is written
     * when the folder check fails.
     */
    private void AppendToTrackFile(Context context, String data, boolean forceunfinished) {
        if(finished && !forceunfinished) return;
        if( !TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context) ) return;

        File trackFile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + this.id + ".raw");
        AppendToFile(trackFile, data);
    }
    /**
     * Opens the file in append mode, writes the string as given (no newline is added) and closes
     * it on every call; an IOException is dropped silently.
     */
    public static void AppendToFile(File file, String data) {
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            PrintStream writer = new PrintStream(fos);
            writer.print(data);
            fos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Sets finished before anything else, so later appends from other callers are ignored while
     * the file is being processed. Returns false when the folder or the raw file is missing. A
     * non-empty pendingdata is appended with forceunfinished=true, and the result is whatever ProcessRawFile
     * returns.
     */
    public boolean FinishTracking(Context context, String pendingdata) {
        this.finished = true;
        if( !TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context) ) return false;

        File trackFile = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + this.id + ".raw");
        if(!trackFile.exists()) return false;

        if(pendingdata.length() > 0)
            AppendToTrackFile(context, pendingdata, true);

        return ProcessRawFile(context, this.id);
    }

    /**
     * Finds bundled raw resources by reflection on R.raw. A resource named like "sample_<n>_data"
     * is copied to "<n>.sample" in the track folder and n is returned; then every "sample_*_wav"
     * resource is copied into TRACK_AUDIO/<n>/. For example, "sample_123_data" gives 123, and
     * "sample_a_wav" becomes 123/a.wav. If several data resources match, the last one parsed wins.
     * A field that fails to parse is skipped and does not change result.
     */
    public static int CreateSampleData(Context context) {
        TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context);
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, context);
        String fname;
        int result = -1;
        Field[] rawFields = R.raw.class.getFields();
        Resources res = context.getResources();
        InputStream stream;
        for (int i = 0; i < rawFields.length; i++) {
            try {
                fname = rawFields[i].getName();

                if (fname.startsWith("sample") && fname.endsWith("data")) {
                    stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));
                    result = Integer.parseInt(fname.replace("sample_", "").replace("_data", ""));
                    fname = fname.replace("sample_", "").replace("_data", "") + ".sample";
                    copyInputStreamToFile(stream, new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + fname));
                }
            } catch (Exception ex) {
            }

        }

        // Audio is copied only when a positive session id was found, because the id names the
        // audio subfolder; when nothing matched, -1 is returned and no folder is created.
        if(result > 0) {
            File audioFolder = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + "" + result);
            if (!audioFolder.exists()) {
                audioFolder.mkdirs();
            }

            for (int i = 0; i < rawFields.length; i++) {
                try {
                    fname = rawFields[i].getName();

                    if (fname.startsWith("sample") && fname.endsWith("wav")) {
                        stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));
                        fname = fname.replace("sample_", "").replace("_wav", ".wav");
                        copyInputStreamToFile(stream, new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + "" + result + File.separator + fname));
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Finds the sample id the same way as CreateSampleData but does not copy the data file. It
     * only fills in wav files that are missing from TRACK_AUDIO/<n>/.
     */
    public static int CreateSampleAudio(Context context) {
        TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context);
        TrackingService.verifyFolder(TrackingService.TRACK_AUDIO, context);
        String fname;
        int result = -1;
        Field[] rawFields = R.raw.class.getFields();
        Resources res = context.getResources();
        InputStream stream;

        for (int i = 0; i < rawFields.length; i++) {
            try {
                fname = rawFields[i].getName();
                if (fname.startsWith("sample") && fname.endsWith("data")) {
                    stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));
                    stream.close();
                    result = Integer.parseInt(fname.replace("sample_", "").replace("_data", ""));
                }
            } catch (Exception ex) {
            }

        }

        if(result > 0) {
            File audioFolder = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + "" + result);
            if (!audioFolder.exists()) {
                audioFolder.mkdirs();
            }

            for (int i = 0; i < rawFields.length; i++) {
                try {
                    fname = rawFields[i].getName();
                    if (fname.startsWith("sample") && fname.endsWith("wav")) {
                        stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));
                        fname = fname.replace("sample_", "").replace("_wav", ".wav");
                        File wavfile = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + "" + result + File.separator + fname);
                        // An existing wav file is kept as it is, so repeated calls do not rewrite
                        // the audio.
                        if ( !wavfile.exists() )
                            copyInputStreamToFile(stream, wavfile);
                        else
                            stream.close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        return result;
    }

    /**
     * Copies the stream in 1 KB chunks until read returns zero or less, replacing any existing
     * file. Errors are swallowed and can leave a partial file. Both streams are closed in finally,
     * so the caller's stream is always consumed and closed.
     */
    private static void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Copies every raw resource whose name starts with "pink" to sleepsounds/pink.ogg; when
     * several match, the last one copied overwrites the others. Failures are logged, and the loop
     * goes on.
     */
    public static void CreatePinkNoise(Context context) {
        TrackingService.verifyFolder("sleepsounds", context);
        String fname;
        Field[] rawFields = R.raw.class.getFields();
        Resources res = context.getResources();
        InputStream stream;

        for (int i = 0; i < rawFields.length; i++) {
            try {
                fname = rawFields[i].getName();

                if (fname.startsWith("pink")) {
                    stream = res.openRawResource(rawFields[i].getInt(rawFields[i]));
                    copyInputStreamToFile(stream, new File(context.getFilesDir() + File.separator + "sleepsounds" + File.separator  + "pink.ogg"));
                }
            } catch (Exception ex) {
                Log.i("sc24", ex.toString());
            }

        }
    }


    /**
     * Joins the session's raw file with pendingdata as extra trailing lines, then walks backward and
     * collects the second field of up to `lastdatacount` data lines, newest first, comma-separated. The
     * result is LZString-compressed into LastNSecLogged. For example, lines "h", "0|1.5", "0|2.0"
     * plus pendingdata "1|3.0" with lastdatacount=2 give "3.0,2.0". The loop stops before index 0, so the header
     * line is never read. With lastdatacount ≤ 0, one value is still added before the break.
     */
    public static void LogLastNSec(Context context, int id, int lastdatacount, String pendingdata, int method) {
        StringBuilder sb = new StringBuilder();

        // read data from raw file
        String fullData = LoadFileInternal(context, id + ".raw");
        fullData = fullData + "\n" + pendingdata;
        String[] temp = fullData.split("\n");
        int addedElements = 0;
        for (int i = temp.length - 1; i > 0; i--) {
            String item = temp[i]; // seconds array from track data file

            if (item == null || item.length() == 0) continue;
            String[] entries = item.split("\\|");

            if (entries.length > 1) {
                // A non-numeric second field throws NumberFormatException out of this method,
                // because nothing here catches it.
                double dbl = Double.parseDouble(entries[1]);
                if(addedElements > 0) sb.append(",");
                sb.append(dbl);
                addedElements++;

                if (addedElements >= lastdatacount) break;
            }
        }

        TrackingFile.LastNSecLogged = LZString.compressToBase64(sb.toString());
    }

    /**
     * Shared between calls: LogLastNSec sets the first string, and ProcessRawFile puts both
     * strings into its log payload and then resets them to empty.
     */
    public static String LastNSecLogged = "";
    public static String LastNSecLoggedPeaks = "";

    /**
     * Reads up to the last 7200 lines (two hours at one line per second) ending before index
     * `last`, or before the end of the file when last < 0. It finds peaks with the native
     * findPeaks and adapts the peak threshold. It reports a shake if a peak, or a value above the
     * outlier height, falls in the last minutes*60 + 20 samples. The result starts as "no shake"
     * with threshold Double.MAX_VALUE, and that result is returned on any exception.
     */
    public static ShakesResult ShakesInLastNMinutes(Context context, int id, int last, float minutes) {

        ShakesResult result = new ShakesResult();
        result.result = false;
        result.threshold = Double.MAX_VALUE;
        result.detectedbythreshold = false;

        try {
            if( !TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context) ) return result;

            // read data from raw file
            String fullData = LoadFileInternal(context, id + ".raw");
            String[] temp = fullData.split("\n");

            // A `last` beyond the line count throws ArrayIndexOutOfBoundsException in the loop,
            // which the catch below turns into the default result.
            if(last < 0) last = temp.length;
            int start = last - 60 * 120;
            if(start < 0) start = 1;


            List<Double> times = new ArrayList<Double>();

            for (int i = start; i < last; i++) {
                String item = temp[i]; // seconds array from track data file
                if (item == null || item.length() == 0) continue;
                String[] entries = item.split("\\|");

                if (entries.length > 1) {
                    double dbl = Double.parseDouble(entries[1]);
                    times.add(dbl);
                }
            }

            Set<Integer> slow_peaks_arr = new HashSet<Integer>();
            double[] trackData = new double[times.size()];
            for(int i = 0; i < times.size(); i++) trackData[i] = times.get(i);

            // Fewer than 60 samples (under one minute) are too short to judge, so the default "no
            // shake" result is returned.
            if(times.size() < 60) {
                return result;
            }

            JNIAPI jniapi = new JNIAPI();
            // findPeaks returns "position:minPeak" entries separated by "|"; the loop below parses
            // that format and skips malformed entries.
            String cwt_peaks_str = jniapi.findPeaks(trackData, new int[]{5, 6}, 0, new double[]{}, 0, 3.0, 10.0);
            DateFormat.getTimeInstance(DateFormat.MEDIUM);

            // The minimum peak score starts at 6 and moves in 0.5 steps, staying between 3 and 10,
            // for at most 30 rounds; each round reparses the same findPeaks output.
            double threshold_minpeak = 6;
            double outlier = Double.MAX_VALUE;
            boolean recalculate = true;
            int recalculated_count = 0;

            while( recalculate && recalculated_count < 30 ) {
                recalculate = false;

                slow_peaks_arr.clear();
                List<Double> heights = new ArrayList<Double>();

                String[] items = cwt_peaks_str.split("\\|");
                for(String item : items) {
                    if (item == null || item.length() == 0) continue;

                    String[] props = item.split(":");
                    if(props.length <= 1) continue;

                    int position = -1;
                    double minPeak = 0;
                    position = Integer.parseInt(props[0]);
                    // Peaks within 20 samples of either end are dropped. This also keeps the ±10
                    // scan below inside trackData, because position + 9 is at most length - 11.
                    if (position < 20 || position > trackData.length - 20) continue;
                    minPeak = Double.parseDouble(props[1]);

                    if (minPeak < threshold_minpeak) continue;

                    // The height of a shake is the largest sample in [position-10, position+10).
                    // Because the starting value is 0.0, a window of only negative samples gives
                    // 0.
                    double shakeHeight = 0.0;
                    for (int i = position - 10; i < position + 10; i++) {
                        if (i < 0) continue;
                        if (trackData[i] > shakeHeight) {
                            shakeHeight = trackData[i];
                        }
                    }

                    heights.add(shakeHeight);
                    slow_peaks_arr.add(position);
                }


                if(heights.size() > 0) {
                    List<Double> tempArr = new ArrayList<Double>(heights);
                    Collections.sort(tempArr);
                    // The outlier bar is the second-smallest height when there are more than three
                    // peaks, otherwise the smallest. For example, heights 4, 9, 2, 7 sort to 2, 4,
                    // 7, 9 and give 4. Any later sample above this bar counts as a shake.
                    outlier = tempArr.get(tempArr.size() > 3 ? 1 : 0);
                }
                else outlier = Double.MAX_VALUE;


                // Samples per peak; the +1 avoids dividing by zero. For example, 7200 samples with
                // no peaks give 7200 ≥ 7140, so the threshold is lowered. 7200 samples with 20
                // peaks give about 343 < 600, so it is raised.
                double ratio = (1.0 * times.size()) / (1.0 * slow_peaks_arr.size() + 1.0);

                if(ratio >= 7140 && threshold_minpeak > 3) {
                    threshold_minpeak = threshold_minpeak - 0.5;
                    recalculate = true;
                } else if(times.size() > 7140 && ratio < 1.0 * 60 * 10 && threshold_minpeak < 10) {
                    threshold_minpeak = threshold_minpeak + 0.5;
                    recalculate = true;
                }

                recalculated_count++;
            }

            // The check covers the last minutes*60 samples plus 20 more; for example, minutes=2
            // scans the final 140 samples. Returns at the first hit in time order, and a peak
            // position at an index is tested before the outlier rule.
            int endtime = times.size();
            int starttime = endtime - (int)(60 * minutes) - 20;
            if(starttime < 0) starttime = 0;
            for (int i = starttime; i < times.size(); i++) {

                if (slow_peaks_arr.contains(i)) {
                    result.result = true;
                    return result;
                }
                else if (times.get(i) > outlier) {
                    result.result = true;
                    result.detectedbythreshold = true;
                    return result;
                }
            }


        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
            return result;
        }

        // Reached only when no peak or outlier fell in the recent window.
        result.threshold = shakeThreshold;
        return result;
    }

    /**
     * Orders names newest first by their leading number. "<n>.raw" gets key n-1, so it sorts just
     * after the processed entry "<n>". A plain or "<n>-..." name gets n. Names that do not parse,
     * such as "500.sample", get key 0 and sink to the end.
     */
    private static List<String> SortTrackFileList(List<String> inputList) {
        int index = 0;

        class FolderInfo implements Comparable {
            String f;
            long t;

            public FolderInfo(String folder) {
                f = folder;
                try {
                    if(folder.contains(".raw")) {
                        String[] tpartsraw = folder.split("\\.");
                        t = Long.parseLong(tpartsraw[0]) - 1;
                    } else {
                        String[] tparts = folder.split("-");
                        t = Long.parseLong(tparts[0]);
                    }
                } catch (Exception ex) {
                    t = 0;
                }
            }

            public int compareTo(Object o) {
                // The argument is compared against this, which reverses the natural order, so
                // larger timestamps come first.
                return Long.compare(((FolderInfo) o).t, t);
            }
        }
        FolderInfo folders[] = new FolderInfo[inputList.size()];

        for (int i = 0; i < inputList.size(); i++) folders[i] = new FolderInfo(inputList.get(i));

        // newest first
        Arrays.sort(folders);

        // back to filenames array
        List<String> lst = new ArrayList<String>();
        for (; index < folders.length; index++) {
            lst.add(folders[index].f);
        }
        return lst;
    }

    /**
     * Turns a finished raw file into one Sleep row. It parses the optional header and per-second
     * lines. For method 0 it finds peaks natively and encodes each second as a digit (bit 0 wake,
     * bit 1 peak). For method 1 it builds about 100 scaled chart points as data2. It then inserts
     * the Sleep and SleepTag rows, deletes the raw file and logs a compressed copy. Returns true
     * only when the database steps completed.
     */
    public static boolean ProcessRawFile(Context context, int id) {
        int start = id;
        StringBuilder data = new StringBuilder();
        StringBuilder data2 = new StringBuilder();
        List<Boolean> iswake = new ArrayList<Boolean>();
        List<Double> values = new ArrayList<Double>();
        List<Long> values_cwt = new ArrayList<Long>();
        String raw_data = "";
        int data_len = 0;
        int algorithm_type = 0;
        int mic_failed = 0;
        String tags = "";
        long cwt_time = 0;
        try {

            if (TrackingService.verifyFolder(TRACK_FOLDER_INTERNAL, context)) {
                // read data from raw file
                String fullData = LoadFileInternal(context, id + ".raw");
                raw_data = fullData;

                String[] pieces = fullData.split("\n");
                data_len = pieces.length;
                // Outside debug mode, a session with fewer than 60 lines is discarded entirely,
                // with its audio, files and Sleep row, and false is returned.
                if(data_len < 60 && !NativeTasks.Debug) {
                    DeleteSleepTrack(context, id, false);
                    return false;
                }
                // the first line may hold a header: tags:method:mic_failed
                if(pieces.length > 1 && !pieces[0].contains("|")) {
                    // A first line without "|" is a header, provided there is more than one line.
                    // For example, "3+7:1:0" gives tags "3+7", method 1 and mic_failed 0. A
                    // missing or non-numeric field falls back to 0, and a header without ":" is
                    // taken as tags only.
                    if(pieces[0].contains(":")) {
                        String[] header_fields = pieces[0].split(":");
                        tags = header_fields[0];
                        try {
                            algorithm_type = Integer.parseInt(header_fields[1]);
                        }catch(Exception ex) {
                            algorithm_type = 0;
                        }
                        try {
                            mic_failed = Integer.parseInt(header_fields[2]);
                        }catch( Exception ex) {
                            mic_failed = 0;
                        }
                    } else {
                        tags = pieces[0];
                        algorithm_type = 0;
                        mic_failed = 0;
                    }

                    // data_len then counts data lines only; this is the "length" sent in the logs.
                    data_len--;
                }

                double maxt = 0;
                // The header line has no "|", so it is skipped here. Method 0 reads the second
                // field as a double into values; method 1 reads it as a number cut to a long into
                // values_cwt (AppendEmptyRecords pads with "0|0.0"), and the other list gets 0 for
                // that line. A field that fails to parse throws to the
                // outer catch, so nothing is saved and the raw file is kept.
                for (String item : pieces) {
                    if(item == null || item.length() == 0) continue;
                    String[] entries = item.split("\\|");
                    if (entries.length > 1) {
                        boolean wake = false;

                        if(entries[0].equals("1")) wake = true;

                        double dbl = 0;
                        long cwt = 0;
                        if(algorithm_type == 0) {
                            dbl = Double.parseDouble(entries[1]);
                        } else {
                            cwt = (long) Double.parseDouble(entries[1]);
                        }

                        iswake.add(wake);
                        values.add(dbl);
                        values_cwt.add(cwt);

                        if(cwt > maxt) maxt = cwt;
                    }
                }


                Set<Integer> slow_peaks_arr = new HashSet<Integer>();

                double[] trackData = new double[values.size()];
                for(int i = 0; i < values.size(); i++) trackData[i] = values.get(i);

                // With at most one parsed sample, data becomes "00000" and no peaks or chart are
                // computed.
                if(values.size() > 1) {

                    if(algorithm_type == 0) {

                        double threshold_minpeak = 6;

                        // calculate cwt score
                        JNIAPI jniapi = new JNIAPI();
                        long cwt_time_start = System.currentTimeMillis();
                        // The duration of the native call in milliseconds is stored in cwt_time
                        // and is sent later in both log events.
                        String cwt_peaks_str = jniapi.findPeaks(trackData, new int[]{5, 6}, 0, new double[]{}, 0, 3.0, 10.0);
                        cwt_time = System.currentTimeMillis() - cwt_time_start;

                        boolean recalculate = true;
                        int recalculated_count = 0;
                        // Same threshold adaptation as ShakesInLastNMinutes, but with two-hour and
                        // three-hour limits and no edge filtering of positions. The threshold is
                        // lowered while there are at least 7200 samples per peak, and raised when
                        // there are more than 10800 samples and a peak comes more often than every
                        // 600 samples.
                        while (recalculate && recalculated_count < 30) {
                            recalculate = false;

                            slow_peaks_arr.clear();
                            String[] items = cwt_peaks_str.split("\\|");
                            for (String item : items) {
                                if (item == null || item.length() == 0) continue;

                                String[] props = item.split(":");
                                if (props.length <= 1) continue;

                                int position = -1;
                                double minPeak = 0;
                                position = Integer.parseInt(props[0]);
                                minPeak = Double.parseDouble(props[1]);

                                if (minPeak < threshold_minpeak) continue;

                                slow_peaks_arr.add(position);
                            }


                            double ratio = (1.0 * values.size()) / (1.0 * slow_peaks_arr.size() + 1.0);

                            if (ratio >= 60 * 60 * 2 && threshold_minpeak > 3) {
                                threshold_minpeak = threshold_minpeak - 0.5;
                                recalculate = true;
                            } else if (values.size() > 60 * 60 * 3 && ratio < 1.0 * 60 * 10 && threshold_minpeak < 10) {
                                threshold_minpeak = threshold_minpeak + 0.5;
                                recalculate = true;
                            } else {
                                recalculate = false;
                            }

                            recalculated_count++;
                        }

                    }
                    // bit 0: wake flag, bit 1: detected peak
                    for(int i = 0; i < iswake.size(); i++) {

                        // Each sample becomes one digit from 0 to 3; for example, a wake sample at
                        // a peak gives "3". The string length therefore equals the sample count
                        // and is stored as Sleep.length. For method 1 no peaks are set, so only 0
                        // and 1 appear.
                        int value = 0;
                        if(iswake.get(i)) value = 1;
                        if(slow_peaks_arr.contains(i)) value = value | 2;

                        data.append("" + value);
                    }

                    if(algorithm_type == 1) {
                        long total_seconds = 0;
                        int total_periods = 0;
                        for(int i = 0; i < values_cwt.size(); i++) {
                            long sl = values_cwt.get(i);
                            if(sl > 0) {
                                total_seconds += values_cwt.get(i);
                                total_periods++;
                            }
                        }

                        // Integer average of the positive values, used to fill the empty (≤ 0)
                        // slots. For example, 0, 10, 20, 0 give 30/2 = 15, and the list becomes
                        // 15, 10, 20, 15. If every value is zero the average stays 0.
                        if(total_periods != 0) total_seconds = total_seconds / total_periods;

                        // fill empty periods with the average
                        for(int i = 0; i < values_cwt.size(); i++) {
                            if(values_cwt.get(i) <= 0) values_cwt.set(i, total_seconds);
                        }

                        List<Long> values_cwt2 = new ArrayList<Long>(values_cwt);
                        Collections.sort(values_cwt2);
                        // The median is taken as the upper middle element. For example, sorted 10,
                        // 15, 15, 20 give index 2, so the median is 15 and every value is capped
                        // at 450.
                        long median = values_cwt2.get(values_cwt2.size()/2);
                        long maxaddval = median * 30;

                        // cap values at 30 times the median
                        for(int i = 0; i < values_cwt.size(); i++) {
                            if(values_cwt.get(i) > maxaddval) {
                                values_cwt.set(i, maxaddval);
                            }
                        }

                        List<Long> tempval = new ArrayList<Long>();

                        // Bucket width, e.g. 7200 values give range 72 and 100 buckets. Small
                        // inputs are forced to width 1, so each value is its own bucket.
                        int range = (int) Math.round(values_cwt.size() / 100.0);
                        if(range < 1) range = 1;

                        // reduce to about 100 points, each the max of a smoothed range
                        long maxval = 0;
                        // For each bucket starting at a multiple of range, the point is the
                        // largest three-point integer average (j-1, j, j+1) inside the bucket. At
                        // j=0 the missing left neighbour counts as the value itself; for example,
                        // 30 then 60 give (30+30+60)/3 = 40.
                        for (int i = 0; i < values_cwt.size(); i++) {
                            if (i % range == 0) {
                                long dmax = 0;
                                for (int j = i; j < i + range; j++) {
                                    if (values_cwt.size() > j) {
                                        long dAdd = values_cwt.get(j);
                                        dAdd += j > 0 ? values_cwt.get(j - 1) : dAdd;
                                        dAdd += j + 1 < values_cwt.size() ? values_cwt.get(j + 1) : dAdd;

                                        dAdd = dAdd / 3;
                                        if (dAdd > dmax) dmax = dAdd;
                                    }
                                }
                                tempval.add(dmax);
                                if(dmax > maxval) maxval = dmax;
                            }
                        }

                        // Bucket index times range approximates a second offset, which is why
                        // range is passed as the period.
                        cutFirstAndLast(tempval, values_cwt.size(), range);

                        boolean need_recalculate = true;
                        int iter_count = 0;
                        maxval = Collections.max(tempval);
                        // flatten isolated spikes
                        while(need_recalculate && iter_count < 10) {
                            need_recalculate = false;

                            for (int i = 1; i < tempval.size() - 1; i++) {
                                // A spike is a point above two thirds of maxval whose neighbours
                                // are both below one third. It is flattened to maxval/2. It is
                                // restored when another point now exceeds maxval/2 but stays below
                                // the original spike; otherwise the flattening stands and another
                                // pass follows. For example, 10, 90, 10 with no other point above
                                // 45 becomes 10, 45, 10. maxval stays fixed within a pass, and
                                // there are at most 10 passes.
                                if (tempval.get(i) > 2 * maxval / 3 && tempval.get(i - 1) < maxval / 3 && tempval.get(i + 1) < maxval / 3) {
                                    long svalprev = tempval.get(i);
                                    tempval.set(i, maxval / 2);
                                    long newmax = Collections.max(tempval);

                                    if (tempval.get(i) < newmax && newmax < svalprev) {
                                        tempval.set(i, svalprev); // restore value
                                    } else need_recalculate = true;
                                }
                            }

                            if(need_recalculate) {
                                cutFirstAndLast(tempval, values_cwt.size(), range);
                                maxval = Collections.max(tempval);
                            }

                            iter_count++;
                        }


                        // scale to 0..99, empty periods become -1
                        List<Byte> tmpcwt = new ArrayList<Byte>();
                        // Each point is scaled to 0–99 against the maximum, e.g. 45 of 90 gives
                        // round(49.5) = 50. A zero point becomes -1, which "%02d" writes as "-1",
                        // so every point takes two characters. When all points are zero, all of
                        // them become -1.
                        for (int i = 0; i < tempval.size(); i++) {
                            byte addval = (byte) Math.round(tempval.get(i) * 99.0 / maxval);
                            if (tempval.get(i) == 0) addval = -1;
                            tmpcwt.add(addval);
                        }

                        for (int i = 0; i < tmpcwt.size(); i++) {
                            data2.append(String.format("%02d", tmpcwt.get(i)));
                        }
                    }
                } else {
                    data.append("00000");
                }

            }

        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
            return false;
        }


        boolean success = false;
        try {
            // An earlier file named only by the id, with no extension, is removed before the new
            // row is written.
            File file = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + start);
            if (file.exists()) {
                file.delete();
            }

            String data_str = data.toString();
            String data2_str = data2.toString();

            Log.i("24it", "saving sleep, data: " + data_str + ", data2: " + data2_str);

            // Stage lengths, quality and cycles are stored as 0. length is the number of encoded
            // digits; method, data2 and the mic_failed flag come from the header and processing
            // above.
            NativeTasks.dbexecinternal("insert into Sleep (start,length,data,quality,deep_len,rem_len,light_len,snore_len,cycles,is_sample,listened,method,data2,mic_failed,integrated) " +
                    "values(" + start + "," + data_str.length() + ",'" + data_str + "',0,0,0,0,0,0,0,0," + algorithm_type + ",'" + data2_str + "'," + mic_failed + ",0)", context);

            // Tags are "+"-separated ids, so "3+7" adds two SleepTag rows; an empty tag string
            // splits to one empty word, which is skipped.
            String[] words = tags.split("\\+");
            for (String word : words) {
                if(word.length() > 0) NativeTasks.dbexecinternal("insert into SleepTag (sleep_start,tag_id) values(" + start + "," + word + ")", context);
            }

            // The raw file is removed only after both inserts succeed, and DeleteRawFile keeps it
            // in debug mode.
            DeleteRawFile(context, id);
            success = true;
        } catch (Exception ex) {
            Log.i("sc24", ex.toString());
        }

        try {
            // Logging runs whether or not the database steps worked, and its errors never change
            // the return value. The offset is the current UTC offset in milliseconds, DST
            // included. The shared alarm strings are cleared after sending so the next session
            // does not repeat them.
            if(data_len > 2 && raw_data.length() > 0) {
                raw_data = LZString.compressToBase64(raw_data); // compress using lzstring

                TimeZone tz = new GregorianCalendar().getTimeZone();
                int timezone = tz.getOffset(System.currentTimeMillis());

                NativeTasks.logactioninternal(6, "{\"cwt_time\": "+ cwt_time +", \"start\": "+ start + ", \"length\":" + data_len + ", \"offset\":" + timezone +
                            ", \"raw\":\"" + raw_data +
                        "\", \"alarm_data\":\"" + TrackingFile.LastNSecLogged +
                        "\", \"alarm_peaks\":\"" + TrackingFile.LastNSecLoggedPeaks +
                        "\", \"method\":" + algorithm_type +"}", false);
                TrackingFile.LastNSecLogged = "";
                TrackingFile.LastNSecLoggedPeaks = "";

                Map<String, String> logaction = new HashMap<>();
                logaction.put("cwt_time", "" + cwt_time);
                logaction.put("start", "" + start);
                logaction.put("length", "" + data_len);
                logaction.put("offset", "" + timezone);
                logaction.put("method", "" + algorithm_type);
                Analytics.trackEvent("TrackingStop", logaction);

            }
        } catch(Exception ex) {
        }

        return success;

    }

    /**
     * Applies only when length is over 4200 seconds (70 minutes). It finds the highest bucket
     * whose offset i*chunk_size lies between 1800 and length-1800, then lowers any bucket outside
     * that span that is higher than it. For example, with length 7200 and chunk_size 72, buckets 0–24
     * and 76 onward are clamped.
     */
    public static void cutFirstAndLast(List<Long> list, int length, int chunk_size) {
        if(length > 70 * 60) { // more than 70 min
            // clamp the first and last 30 minutes to the max of the middle part
            long middle_max = 0;

            for(int i = 0; i < list.size(); i ++) {
                int realpart = i * chunk_size;
                if(realpart >= 60 * 30 && realpart <= length - 1800 && list.get(i) > middle_max) middle_max = list.get(i);
            }
            for(int i = 0; i < list.size(); i ++) {
                int realpart = i * chunk_size;
                if( (realpart < 60 * 30 || realpart > length - 1800 ) && list.get(i) > middle_max) list.set(i, middle_max);
            }
        }
    }

    /**
     * With fewer than four values it returns their maximum, or 0 when the list is empty. Otherwise
     * it returns the upper fence Q3 + 1.5·IQR over a sorted copy. For example, 1…8 gives Q1 =
     * (3+4)/2 = 3.5 and Q3 = (7+8)/2 = 7.5, so the result is 7.5 + 6 = 13.5. With four to seven
     * values the Q3 index would pass the end, so it stops at the last value.
     */
    static double GetMaxForOutliers(List<Long> values) {
        double result = 0;

        if(values.size() < 4) {
            result = 0;
            for (long l : values) {
                if (l > result) result = l;
            }
            return result;
        }

        // quartiles, upper fence at Q3 + 1.5 * IQR
        List<Long> tempvals = new ArrayList<Long>();
        for (long l : values) tempvals.add(l);
        Collections.sort(tempvals);
        double Q1, Q3;

        if(tempvals.size() % 4 == 0) {
            Q1 = (tempvals.get(tempvals.size() / 4) + tempvals.get(tempvals.size() / 4 + 1)) / 2.0;
            Q3 = (tempvals.get(tempvals.size() * 3 / 4) + tempvals.get(Math.min(tempvals.size() * 3 / 4 + 1, tempvals.size() - 1))) / 2.0;
        } else {
            Q1 = (tempvals.get( (int) Math.floor(1 + 1.0 * tempvals.size() / 4) ));
            Q3 = (tempvals.get( Math.min((int) Math.ceil(1 + 3.0 * tempvals.size() / 4), tempvals.size() - 1) ));
        }

        result = Q3 + (Q3 - Q1) * 3 / 2;
        return result;
    }

    /**
     * Always removes the files directly inside TRACK_AUDIO/<id> and then the folder itself. With
     * audioonly=false it also deletes trackdata/<id>, <id>.raw, data/<id>.wav, every file in data
     * whose name starts with the id, and the Sleep row.
     */
    public static void DeleteSleepTrack(Context context, int sleep_id, boolean audioonly) {
        // delete audio folder
        File file = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + sleep_id);
        try {
            if (file.exists()) {
                File[] files = file.listFiles();
                for (File f : files) f.delete();
                file.delete();
            }
        } catch (Exception ex) {
        }

        if (!audioonly) {
            file = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + sleep_id);
            if (file.exists()) file.delete();

            file = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + sleep_id + ".raw");
            if (file.exists()) file.delete();

            file = new File(context.getFilesDir() + File.separator + "data" + File.separator + (sleep_id) + ".wav");
            if (file.exists()) file.delete();

            file = new File(context.getFilesDir() + File.separator + "data");
            try {
                if (file.exists()) {
                    File[] files = file.listFiles();
                    for (File f : files) {
                        if (f.getName().startsWith("" + sleep_id)) f.delete();
                    }
                }

            } catch (Exception ex) {
            }
            NativeTasks.dbexecinternal("delete from Sleep where start=" + sleep_id);
        }
    }

    /**
     * Same as the four-argument overload with compress set to false.
     */
    public static LoadTrackFileResult LoadTrackFile(Context context, int id, boolean raw_use_internal) {
        return LoadTrackFile(context, id, raw_use_internal, false);
    }

    /**
     * Reads the Sleep row whose start equals id and parses the numeric columns from their string
     * form. When no row exists, every field keeps its empty or zero default. With compress, both
     * data strings are LZString Base64-compressed, including empty ones.
     */
    public static LoadTrackFileResult LoadTrackFile(Context context, int id, boolean raw_use_internal, boolean compress) {
        LoadTrackFileResult result = new LoadTrackFileResult();
        boolean exists = false;

        ReadableArray dr = NativeTasks.dbqueryinternal("select data,quality,listened,method,data2,mic_failed,integrated from Sleep where start=" + id);
        exists = dr.size() > 0;

        result.data = exists ? dr.getArray(0).getString(0) : "";
        result.quality = exists ? Integer.parseInt(dr.getArray(0).getString(1)) : 0;
        result.listened = exists ? Integer.parseInt(dr.getArray(0).getString(2)) : 0;
        result.method = exists ? Integer.parseInt(dr.getArray(0).getString(3)) : 0;
        result.data2 = exists ? dr.getArray(0).getString(4) : "";
        result.mic_failed = exists ? Integer.parseInt(dr.getArray(0).getString(5)) : 0;
        result.integrated = exists ? Integer.parseInt(dr.getArray(0).getString(6)) : 0;

        if(compress) {
            result.data = LZString.compressToBase64(result.data);
            result.data2 = LZString.compressToBase64(result.data2);
        }

        return result;
    }

    /**
     * Joins the session's tag ids with "+", the same format ProcessRawFile splits on when it
     * inserts them; returns "" when the session has no tags.
     */
    public static String LoadTags(Context context, int id) {
        ReadableArray dr = NativeTasks.dbqueryinternal("select tag_id from SleepTag where sleep_start=" + id);
        String result = "";
        for(int i = 0; i < dr.size(); i++) {
            result = result + (result.length() == 0 ? "" : "+") + dr.getArray(i).getString(0);
        }

        return result;
    }

    /**
     * Returns the raw file text, or "" when the file is missing, optionally LZString-compressed.
     */
    public static String LoadRawTrackFile(Context context, int start, boolean compress) {
        String fileName = start + ".raw";
        String s = LoadFileInternal(context, fileName);
        if(compress) s = LZString.compressToBase64(s);
        return s;
    }

    /**
     * Reads a file from the track folder and joins its lines with "\n", so any trailing newline is
     * lost. A missing file gives "", and a read error returns whatever text was read before it.
     */
    private static String LoadFileInternal(Context context, String fileName) {
        File file = new File(context.getFilesDir() + File.separator +  TRACK_FOLDER_INTERNAL + File.separator + fileName);
        String result = "";


        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                int i = 0;
                while ((line = br.readLine()) != null) {
                    if(i == 0) i = 1;
                    else text.append("\n");
                    text.append(line);
                }
                br.close();
            } catch (IOException e) {
            }

            result = text.toString();

        }

        return result;
    }

    private static void DeleteRawFile(Context context, int id) {
        DeleteRawFile(context, id, false);
    }
    /**
     * In debug mode the raw file is kept unless delete is true, so it can be inspected after
     * processing.
     */
    private static void DeleteRawFile(Context context, int id, boolean delete) {
        if(NativeTasks.Debug && !delete) return;

        File file;
        file = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL + File.separator + id + ".raw");
        if (file.exists()) file.delete();
	}

    /**
     * Skips sample copies and raw files; every other file in the track folder is written as
     * "name|content" followed by a newline.
     */
    public static String GetTrackFilesForDB(Context context) { // returns string of format [filename]|[content]\n[filename]|[content]
        StringBuilder result = new StringBuilder();
        File thisfolder = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL);

        if (thisfolder.exists()) {
            File[] flist = thisfolder.listFiles();
            for (File f : flist) {
                String key = f.getName();
                if (key.contains("sample") || key.contains(".raw")) continue;

                String value = TrackingService.loadInternalFile(f);

                result.append(key).append("|").append(value).append("\n");
            }
        }

        return result.toString();

    }

    /**
     * Merges raw files that are not yet processed with processed sessions from the Sleep table,
     * sorts them newest first and groups them by calendar day. It removes the audio of sessions
     * beyond max_days distinct days. It returns lines of "id|caption|hasRawAudio|rawOnly". When
     * nothing is listed, it returns "<sampleId>|SAMPLE|0|0", with -1 as the id when no sample
     * exists.
     */
    public static String GetTrackFilesList(Context context, int max_days, int change_date_time) {

        File thisfolder = new File(context.getFilesDir() + File.separator + TRACK_FOLDER_INTERNAL);
        String result = "";
        int sample = -1;

        if (thisfolder.exists()) {
            File[] flist = thisfolder.listFiles();
            List<String> filenames = new ArrayList<String>();
            for (File f : flist) {
                String fname = f.getName();
                if (fname.contains(".raw")) {
                    filenames.add(fname);
                }
            }

            // add real sleep periods to the filenames
            ReadableArray dr = NativeTasks.dbqueryinternal("select start, is_sample from Sleep");
            for (int i = 0; i < dr.size(); i++) {
                String item = dr.getArray(i).getString(0) + (dr.getArray(i).getString(1).equals("1") ? ".sample" : "");
                filenames.add(item);
            }

            filenames = SortTrackFileList(filenames);

            HashMap<String, Integer> occurences = new HashMap<String, Integer>();
            List<ITrackFile> result_items = new ArrayList<ITrackFile>();
            DateFormat sdf = DateFormat.getDateInstance(DateFormat.FULL);
            Calendar cal = Calendar.getInstance();
            List<Integer> datecodes = new ArrayList<Integer>();

            // Ids that already have a Sleep row; a raw file with the same id is skipped so that a
            // session is listed only once.
            Set<String> filenamesset = new HashSet<String>();
            for (String item : filenames) {
                if (item.contains("sample")) continue;
                if (item.contains(".raw")) continue;
                filenamesset.add(item);
            }

            for (String key : filenames) {
                int tid;

                if (key.contains("sample")) {
                    try {
                        // Sample entries are not listed; the id of the last one met is kept for
                        // the fallback line.
                        sample = Integer.parseInt(key.replace(".sample", ""));
                    } catch (Exception ex) {
                        sample = -1;
                    }
                    continue;
                } else {
                    boolean deleteaudio = false;
                    if (key.contains(".raw")) {
                        key = key.replace(".raw", "");
                        if (filenamesset.contains(key)) continue;
                        deleteaudio = true;
                    }

                    tid = 0;
                    try {
                        tid = Integer.parseInt(key);
                    } catch (Exception ex) {
                    }
                    if (tid != 0) {
                        // tracks started shortly after midnight count for the previous day
                        long toffset = msSinceMidnight(tid * 1000L);
                        int daytime = tid;
                        if (toffset < 1000L * 60 * 60 * change_date_time) {
                            daytime = (int) (tid - (Math.floor(toffset / 1000L) + 60.0));
                        }

                        cal.setTimeInMillis(daytime * 1000L);
                        // The code is unique per day (the month is zero-based, which is harmless
                        // here) and is only used to count distinct days.
                        int datecode = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);
                        if (!datecodes.contains(datecode)) datecodes.add(datecode);
                        // The list runs newest first, so once more than max_days distinct days
                        // have been seen, older sessions lose only their audio folder and are left
                        // out. A max_days of 0 or less means no limit.
                        if (datecodes.size() > max_days && max_days > 0) {
                            DeleteSleepTrack(context, tid, true);
                            continue;
                        }

                        // rawAudioExists reflects a "<id>-raw" entry in the audio folder.
                        File raw_data_file = new File(context.getFilesDir() + File.separator + TrackingService.TRACK_AUDIO + File.separator + tid + "-raw");

                        ITrackFile it = new ITrackFile();

                        it.id = tid;
                        it.caption = sdf.format(cal.getTime());
                        it.rawAudioExists = raw_data_file.exists();
                        it.rawOnly = deleteaudio;

                        // Counts sessions per date caption, so that captions shared by several
                        // sessions can be told apart below.
                        if (!occurences.containsKey(it.caption))
                            occurences.put(it.caption, 0);
                        occurences.put(it.caption, occurences.get(it.caption) + 1);

                        result_items.add(it);
                    }

                }
            }

            // add everything to result string (format is id|name|hasaudio|rawonly)
            StringBuilder sb = new StringBuilder();
            int resnum = 0;
            for (ITrackFile item : result_items) {
                String add = item.caption;
                // When a caption is shared, the session's actual start time, not the shifted day
                // time, is appended in short form.
                if (occurences.containsKey(add) && occurences.get(add) > 1) {
                    cal.setTimeInMillis(item.id * 1000L);
                    add = add + " (" + DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()) + ")";
                }

                if (resnum > 0) sb.append("\n");
                sb.append(item.id);
                sb.append("|");
                sb.append(add);
                sb.append("|");
                sb.append(item.rawAudioExists ? "1" : "0");
                sb.append("|");
                sb.append(item.rawOnly ? "1" : "0");
                resnum++;
            }
            result = sb.toString();

        }


        return result.length() == 0 ? sample + "|SAMPLE|0|0" : result;
    }

    /**
     * Uses the default time zone's local midnight of the same day; for example, 02:30:00 local
     * time gives 9,000,000.
     */
    public static long msSinceMidnight(long timeInMilliseconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMilliseconds);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return timeInMilliseconds - c.getTimeInMillis();
    }


    /**
     * Holds one Sleep row for LoadTrackFile; the field defaults are what callers get when no row
     * exists.
     */
    public static class LoadTrackFileResult {
        public String data = "";
        public int quality = 0;
        public int listened = 0;
        public int method = 0;
        public String data2 = "";
        public int mic_failed = 0;
        public int integrated = 0;
    }

}
