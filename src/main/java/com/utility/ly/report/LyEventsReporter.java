/*
 * Collects named analytics events, stores them on disk, and uploads them in batches to a collector
 * over HTTP. Each event goes into an EventCache, which keeps it in memory and also appends it as
 * one JSON line to its own file under the app cache's "eventcache" directory. Files left from an
 * earlier run are reloaded at start. All work is posted to a single HandlerThread. It reads the
 * advertising id and picks a server from the configured list by the id's hash. It uploads every
 * non-sending cache on a timer whose period depends on whether the app is in the foreground or
 * background, and it also uploads when the app goes to the background. A successful upload deletes
 * the caches that were sent, and a failed one releases them for the next attempt.
 */
package com.utility.ly.report;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyEventsReporter {


    /**
     * initialize sets this to true, which turns on the Log.d tracing in this class.
     */
    public boolean DEBUG ;

    /**
     * One event, with its time in milliseconds since the epoch.
     */
    private class EventRecord{
        public String eventName;
        public Map params;
        long timestamp;

        /**
         * Upload format uses keys name/time/params, which differ from the evtname/timestamp/param
         * keys used in the cache files.
         */
        public JSONObject toJson(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name",eventName);
                jsonObject.put("time",timestamp);
                JSONObject paramsJson = new JSONObject();
                Set<String> keys = params.keySet();
                for (String key:keys) {
                    paramsJson.put(key, params.get(key));
                }
                jsonObject.put("params", paramsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * One batch of events, backed by one file; while sending is true the batch belongs to an
     * upload in progress and gets no new records.
     */
    private class EventCache{
        private ArrayList<EventRecord> records = new ArrayList<>();
        private OutputStream outputStream;
        private File cacheFile;
        private boolean sending = false;

        /**
         * Rebuilds a cache from a file written by appendRecord, one JSON object per line.
         */
        public EventCache(File file){
            this.cacheFile = file;
            try {
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        // process the line.
                        try {
                            // A malformed line is skipped through the JSONException catch, and the
                            // rest of the file still loads.
                            EventRecord record = new EventRecord();
                            JSONObject object = new JSONObject(line);
                            record.eventName = object.getString("evtname");
                            record.timestamp = object.getLong("timestamp");
                            record.params = new HashMap<String,String>();
                            JSONObject jsonObject =  object.getJSONObject("param");
                            Iterator<String> iterator = jsonObject.keys();
                            while(iterator.hasNext()){
                                String key = iterator.next();
                                String value = jsonObject.getString(key);
                                record.params.put(key,value);
                            }
                            records.add(record);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException ex) {
                } finally {
                    br.close();
                }
                // Opened after reading and in append mode, so new records extend the same file; if
                // reading throws, the stream stays null and the cache lives only in memory.
                outputStream = new FileOutputStream(cacheFile,true);
            } catch (IOException e) {

            }

        }


        /**
         * Creates a fresh cache file whose name begins with the current millisecond time, which is
         * what loadEventCache sorts on.
         */
        public EventCache(Context context){
            long timestamp = System.currentTimeMillis();
            try{
                File dir = new File(context.getCacheDir(),"eventcache");
                if(!dir.exists()){
                    dir.mkdir();
                }
                cacheFile = File.createTempFile(String.format(Locale.ENGLISH,"event_cache_%d",timestamp),"cache" ,dir );
                outputStream = new FileOutputStream(cacheFile,true);
            } catch (FileNotFoundException e) {
                // The file exists but cannot be opened, so records are kept in memory only.
                outputStream = null;
            } catch (IOException e) {
                cacheFile = null;
            }
        }

        /**
         * The record always goes into memory; a failed JSON build or write leaves it off disk, so
         * it would not survive a restart.
         */
        public synchronized void appendRecord(EventRecord record){
            records.add(record);
            if(outputStream!=null){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("evtname",record.eventName);
                    jsonObject.put("timestamp",record.timestamp);
                    JSONObject paramsJson = new JSONObject();
                    Set<String> keys = record.params.keySet();
                    for (String key:keys) {
                        paramsJson.put(key, record.params.get(key));
                    }
                    jsonObject.put("param", paramsJson);
                    String writeJson = jsonObject.toString() + "\n";

                    outputStream.write(writeJson.getBytes());

                } catch (JSONException e) {

                } catch (IOException e) {

                }
            }

        }

        public int size(){
            return records.size();
        }

        /**
         * Called once a batch is uploaded or found empty on reload; deleting the file keeps it
         * from being reloaded next start.
         */
        public void closeAndDelete(){
            try {
                if(outputStream!=null){
                    outputStream.close();
                }
                if(cacheFile!=null){
                    cacheFile.delete();
                }
            } catch (IOException e) {

            }
        }

        /**
         * Marks the cache as part of an upload, so recordEvent will route new events to another
         * cache until the outcome is known.
         */
        public String toJsonArray(){
            sending = true;
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                jsonArray.put(records.get(i).toJson());
            }
            return jsonArray.toString();
        }

        /**
         * Used after a failed upload so the batch can be included in the next attempt.
         */
        public void markNotSending(){
            sending = false;
        }

    }

    public final static String REPORT_INTERVAL_BACK_KEY = "back";
    public final static String REPORT_INTERVAL_FORE_KEY = "fore";

    /**
     * Config key names read by initialize and updateServerIps.
     */
    public final static String SERVERIP_KEY = "_event_server";
    public final static String SERVERIP_IPS_KEY = "ips";

    ArrayList<String> serverIps;
    private String serverIp;
    private String deviceAdid;
    /**
     * Hash of the advertising id; it fixes which server in the list this device uses.
     */
    private int adidHash;


    // 后台、前台汇报时间间隙
    private int currentInterval; // in s
    private int backInterval; // in sec
    private int foreInterval; //in sec


    private Context context;
    private ArrayList<EventCache> eventCaches;
    private Handler handler;
    private AdIdWorker worker;
    /**
     * Lazily created singleton; the private constructor also records itself here.
     */
    private static LyEventsReporter instance;

    private LyEventsReporter(){
        instance = this;
    }

    public static LyEventsReporter getInstance(){
        if(instance==null){
            instance = new LyEventsReporter();
        }
        return instance;
    }

    /**
     * Background thread that owns the looper for every Handler task in this reporter, so network
     * and id lookups stay off the caller's thread.
     */
    public class AdIdWorker extends HandlerThread{

        public AdIdWorker(String name) {
            super(name);
        }

        /**
         * A blocking Play services call, so it is only invoked from a task running on this thread.
         */
        public String getAdvertisingId(){
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays null if the advertising id info could not be retrieved.
            String adID = null;
            try {
                // If the lookup failed, adInfo is null, the resulting exception is caught, and
                // null is returned.
                adID = adInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return adID;

        }
        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
        }

        @Override
        public void run() {
            super.run();
        }


    }

    /**
     * Must run before events are recorded, since recordEvent locks on eventCaches and the send
     * methods use handler.
     */
    public void initialize(Context context, JSONObject configs){
        DEBUG = true;

        this.context = context.getApplicationContext();

        this.eventCaches = new ArrayList<>();

        // Restores leftover files first, so older events come before anything recorded in this
        // session.
        loadEventCache();

        this.serverIps = new ArrayList<>();
        if(configs!=null) {
            JSONArray ips = configs.optJSONArray(SERVERIP_IPS_KEY);
            if (ips != null) {
                for (int i = 0; i < ips.length(); i++) {
                    String ip = ips.optString(i);
                    if (ip != null) {
                        this.serverIps.add(ip);
                    }
                }
            }
            // Missing keys use 600 s in background and 180 s in foreground; lower values are
            // raised, for example back=100 becomes max(100, 300) = 300.
            backInterval = configs.optInt(REPORT_INTERVAL_BACK_KEY, 600);
            backInterval = Math.max(backInterval, 300);
            foreInterval = configs.optInt(REPORT_INTERVAL_FORE_KEY, 180);
            foreInterval = Math.max(foreInterval, 30);
        }else{
            backInterval = 600;
            foreInterval = 180;
        }
        currentInterval = foreInterval;

        SharedPreferences sharedPreferences = this.context.getSharedPreferences("cc_logs",Context.MODE_PRIVATE);
        // Read once here; the flag set to 1 below makes the "firstin" event fire only once per
        // install.
        long adidSent = sharedPreferences.getLong("adid_send",0);


        this.worker = new AdIdWorker("lyreport_worker");
        this.worker.start();

        // getLooper waits until the thread has started its looper, so the handler can be built
        // right away.
        this.handler = new Handler(worker.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                deviceAdid = worker.getAdvertisingId();
                if(deviceAdid==null){
                    // This fallback still hashes, but it is excluded from the first-install event
                    // below.
                    deviceAdid = "unknow-adid";
                    if(DEBUG){
                        Log.d("LYEVENT","failed to get adid");
                    }
                }
                adidHash = deviceAdid.hashCode();

                if(serverIps.size()>0) {
                    // Example: hash -7 with 3 servers gives -7 % 3 = -1, abs gives 1, so the
                    // second server; Math.abs keeps the index non-negative.
                    int idx = Math.abs(adidHash % serverIps.size());
                    serverIp = serverIps.get(idx);
                }else{
                    serverIp = "collector.example";
                }
                // The first time a real id is obtained, "firstin" carries the id; otherwise each
                // start records "sessionStart".
                if(adidSent==0&&!deviceAdid.equals("unknow-adid")){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("adid_send",1);
                    editor.commit();
                    HashMap<String,String> params = new HashMap<>();
                    params.put("adid",deviceAdid);
                    recordEvent("firstin",params);
                }else {

                    recordEvent("sessionStart",null);
                }
            }
        });
        // Session start/end tracking is only wired up when the context is an Application.
        if (this.context instanceof Application) {
            ActivityLifecycleTracker appActivityLifecycle = new ActivityLifecycleTracker(new AppStateListener() {

                @Override
                public void onEnterBackground() {
                    // Switching the interval here affects the timer only at its next reschedule,
                    // which reads currentInterval again.
                    currentInterval = backInterval;
                    recordEvent("sessionEnd",null);
                    // sessionEnd is already in a cache, since recordEvent is synchronous, so this
                    // upload includes it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendCachedEvents();
                        }
                    });
                }

                @Override
                public void onEnterForeground() {
                    currentInterval = foreInterval;
                    recordEvent("sessionStart",null);
                }
            });

            ((Application) this.context).registerActivityLifecycleCallbacks(appActivityLifecycle);
            this.context.registerComponentCallbacks(appActivityLifecycle);
        }

        // Self-rescheduling timer: each run uploads, then posts itself again with the current
        // interval in ms, for example 180 s → 180000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCachedEvents();
                if(handler!=null){
                    handler.postDelayed(this,currentInterval*1000);
                }
            }
        },currentInterval*1000);
    }


    public void logEvent(String eventName, Map<String,String> params){
        recordEvent(eventName, params);
    }

    /**
     * Called from the worker thread and from lifecycle callbacks, so cache selection is guarded by
     * the eventCaches lock.
     */
    private void recordEvent(String eventName, Map params){
        if(DEBUG){
            Log.d("LYEVENT",String.format("Receive LOG: %s", eventName));
        }

        // Null params become an empty map, so serialization always has a map to iterate.
        if(params==null){
            params = new HashMap();
        }
        long timestamp = System.currentTimeMillis();

        EventRecord evtRecord = new EventRecord();
        evtRecord.eventName = eventName;
        evtRecord.params = params;
        evtRecord.timestamp = timestamp;
        EventCache targetCache = null;
        synchronized (eventCaches) {
            // Picks the first cache not being uploaded; a new one is created only when all are
            // busy or none exist.
            for (int i = 0; i < eventCaches.size(); i++) {
                if (!eventCaches.get(i).sending) {
                    targetCache = eventCaches.get(i);
                    break;
                }
            }
            if(targetCache==null){
                targetCache = new EventCache(this.context);
                eventCaches.add(targetCache);
            }
            targetCache.appendRecord(evtRecord);
        }
    }

    private void sendCachedEvents(){
        // serverIp is set only by the worker's id task or updateServerIps, so uploads before that
        // do nothing.
        if(serverIp==null||handler==null){
            return;
        }
        // Posts again even when already on the worker, so the upload runs as a separate task in
        // queue order.
        handler.post(()->{
            String requestUrl = String.format("http://%s:8095/event/report",serverIp);
            StringBuilder posts = new StringBuilder();

            posts.append("{\"events\":[");
            int records = 0;
            synchronized (eventCaches){
                for (int i = 0; i < eventCaches.size(); i++) {
                    if(!eventCaches.get(i).sending) {
                        String singleJson = eventCaches.get(i).toJsonArray();
                        // Strips the outer brackets so the events of several caches join into one
                        // "events" array.
                        posts.append(singleJson.substring(1, singleJson.length() - 1));
                        // Counts caches included, not events; zero means nothing was added.
                        records++;
                        if(i != eventCaches.size()-1){
                            posts.append(",");
                        }
                    }
                }
            }
            posts.append("],\"idfa\":\"");
            posts.append(deviceAdid);
            posts.append("\",\"app\":\"");
            posts.append(context.getPackageName());
            posts.append("\"}");

            if(records==0){
                return;
            }

            String requestData = posts.toString();

            // Stays false if the request fails before a response code is received
            boolean success = false;
            try {

                URL url = new URL(requestUrl);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                // The header declares a gzip body, matching the GZIPOutputStream wrapped below.
                connection.setRequestProperty("Content-Encoding","gzip");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                OutputStream outputStream = new BufferedOutputStream(new GZIPOutputStream(connection.getOutputStream()));
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(requestData);
                writer.flush();
                writer.close();
                outputStream.close();

                // The body has already been written, so this only ensures the exchange completes
                // before the response is read.
                connection.connect();
                try {
                    int response = connection.getResponseCode();
                    // Only HTTP 200 counts as success; any exception leaves success false.
                    success = response == HttpURLConnection.HTTP_OK;
                    BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while((line = reader.readLine()) != null) {
                        result.append(line);
                        result.append('\n');
                    }
                    if(DEBUG){
                        Log.d("LYEVENT",result.toString());
                    }

                } finally {
                    connection.disconnect();
                }
            }catch (Exception e){
                System.out.println(e.getMessage());
            }
            synchronized (eventCaches){

                // On failure every cache is released, so its events stay queued and are resent on
                // the next attempt.
                if(success==false){
                    for (int i = 0; i < eventCaches.size(); i++) {
                            eventCaches.get(i).markNotSending();
                    }
                }else {
                    // Index only advances when nothing is removed, since removal shifts the next
                    // cache into slot i.
                    int i = 0;
                    while (i < eventCaches.size()) {
                        EventCache evCache = eventCaches.get(i);
                        if (evCache.sending) {
                            evCache.closeAndDelete();
                            eventCaches.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }

        });
    }

    /**
     * Reloads cache files from an earlier run in name order, which follows their creation-time
     * prefix.
     */
    private void loadEventCache(){
        File dir = new File(context.getCacheDir(),"eventcache");
        if(dir.exists()){
            File[] files = dir.listFiles();
            ArrayList<File> flist = new ArrayList();
            for (int i = 0; i < files.length; i++) {
                if(files[i].isFile()){
                    flist.add(files[i]);
                }
            }
            Collections.sort(flist, new Comparator<File>() {
                public int compareByName(File f1,File f2) {
                    String fileName1 = f1.getName();
                    String fileName2 = f2.getName();
                    return fileName1.compareTo(fileName2);
                }

                @Override
                public int compare(File o1, File o2) {
                    return compareByName(o1,o2);
                }
            });

            if(DEBUG){
                Log.d("LYEVENT",String.format("load file counts %d", flist.size()));
            }

            synchronized (eventCaches){
                for (int i = 0; i < flist.size(); i++) {
                    EventCache evCache = new EventCache(flist.get(i));
                    int size = evCache.size();
                    // Empty files are closed and deleted instead of being kept as empty caches.
                    if(size>0){
                        Log.d("LYEVENT",String.format("Event idx %d: event count %d",i,size));
                        eventCaches.add(evCache);
                    }else{
                        evCache.closeAndDelete();
                    }
                }
            }

            if(DEBUG){
                Log.d("LYEVENT",String.format("EventCache restore counts %d", eventCaches.size()));
            }

        }

    }

    /**
     * Dumps reporter state to the log; it reads the cache list without taking the eventCaches
     * lock.
     */
    public void printDebugInfos(){
        int sendingCount = 0;
        Log.d("LYEVENT","=============LyEventReporter Status===============");
        Log.d("LYEVENT",String.format("Device ADID %s",deviceAdid));
        Log.d("LYEVENT",String.format("Sever IP in use %s",serverIp));
        Log.d("LYEVENT",String.format("EventCache count %d",eventCaches.size()));
        for (int i = 0; i < eventCaches.size(); i++) {
            String log;
            EventCache evCache = eventCaches.get(i);
            if(evCache.sending){
                log = String.format("EventCache %d (Sending): event count %d",i,evCache.records.size());
                sendingCount ++;
            }else{
                log = String.format("EventCache %d: event count %d",i,evCache.records.size());
            }
            Log.d("LYEVENT",log);
        }
        Log.d("LYEVENT",String.format("Summary:EventCache sending count %d",sendingCount));
        Log.d("LYEVENT","==================================================");
    }

    /**
     * Replaces the server list; when the config has no "ips" array the list is emptied but the
     * current serverIp is kept.
     */
    public void updateServerIps(JSONObject configs){
        JSONArray ips = configs.optJSONArray(SERVERIP_IPS_KEY);
        this.serverIps = new ArrayList<String>();
        if(ips!=null) {
            for (int i = 0; i < ips.length(); i++) {
                String ip = ips.optString(i);
                if (ip != null) {
                    this.serverIps.add(ip);
                }
            }
            if(serverIps.size()>0) {
                // Uses the stored adidHash, so the device keeps the same index rule as in
                // initialize.
                int idx = Math.abs(adidHash % serverIps.size());
                serverIp = serverIps.get(idx);
            }else{
                serverIp = "collector.example";
            }
        }

        // Intervals are clamped as in initialize, and the current interval switches to the
        // foreground value whatever the app's state.
        backInterval = configs.optInt(REPORT_INTERVAL_BACK_KEY,600);
        backInterval = Math.max(backInterval,300);
        foreInterval = configs.optInt(REPORT_INTERVAL_FORE_KEY,180);
        foreInterval = Math.max(foreInterval,30);
        currentInterval = foreInterval;
    }

}
