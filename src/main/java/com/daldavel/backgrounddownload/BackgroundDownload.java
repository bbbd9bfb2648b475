package com.daldavel.backgrounddownload;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.daldavel.backgrounddownload.service.DownloadStopService;
import com.daldavel.backgrounddownload.utils.CursorData;
import com.daldavel.backgrounddownload.utils.DownloadManagerRequestSetting;
import com.daldavel.backgrounddownload.utils.Log;
import com.daldavel.backgrounddownload.utils.NotificationSetting;
import com.daldavel.backgrounddownload.utils.Releaser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager file download using DownloadManager android API
 */
public class BackgroundDownload extends BroadcastReceiver {
	private static final String TAG = "BackgroundDownload";
	
	/**
	 * Android Activity
	 */
	private Activity activity = null;
	
	/**
	 * context (activity.getApplicationContext)
	 */
	private Context context = null;
	
	/**
	 * android Intent 
	 */
	private Intent intent = null;
		
	/**
	 * Download Manager
	 */
	private DownloadManager downloadManager = null;
	
	/**
	 * release this context
	 */
	private Releaser releaser = null;

	/**
	 * - choose whether to stop the downloads automatically or not
	 */
	private boolean autoDownloadStop = true;
	
	/**
	 * autoDownloadStop == true
	 * - choose whether to use an automatic download stop service or Activity BroadcastReceiver
	 * - true : DownloadStopService run and when destroy application stop download.
	 * - false : attach Context BroadcastReceiver for notification clicks.
	 */
	private boolean enableService = true;
	
	/**
	 * finished downloading of all contents
	 */
	private boolean downloadsCompleted = false;
	
	/**
	 * downloading contents [boolean]
	 * - currently downloading contents
	 */
	private boolean downloading = false;

	/**
	 * downloading contents [String Array] 
	 */
	private String[] downloadUrls = null;
	
	/**
	 * last cursor datas.
	 */
	private ArrayList<CursorData> lastCursorDatas = null; 
	
	/**
	 * completed download ids
	 */
	private Queue<Long> completedIds = null;
	
	/**
	 * downloading ids
	 */
	private ArrayList<Long> downloadIds = null;
	
	/**
	 * failed downloading Urls
	 */
	private ArrayList<String> failUrls = null;
	
	/**
	 * Key : id
	 * Value : downloading url
	 */
	private HashMap<Long, String> idUrls = null;
	
	/**
	 * Key : downloading id
	 * Value : cursor data
	 */
	private ConcurrentHashMap<Long, CursorData> updateCursorDatas = null;
	
	/**
	 * downloading cursor datas
	 */
	private ConcurrentHashMap<Long, CursorData> downloadingCursorDatas = null;
	
	/**
	 * Key : downloading id
	 * Value : download size bytes
	 */
	private ConcurrentHashMap<Long, Integer> downloadTotalSizeBytess = null;
	
	/**
	 * Key : downloading id
	 * Value : download bytes downloaded so far
	 */
	private ConcurrentHashMap<Long, Integer> downloadBytesDownloadedSoFars = null;
	
	/**
	 * Key : downloading Url
	 * Value : download ID
	 */
	private ConcurrentHashMap<String, Long> targetIds = null;
	
	/**
	 * Key : downloading Url
	 * Value : Uri
	 */
	private ConcurrentHashMap<String, Uri> targetUris = null;
	
	/**
	 * Key : downloading Url
	 * Value : download fail count
	 */
	private ConcurrentHashMap<String, Integer> downloadFailCounts = null;

	/**
	 * Queue DownloadManager enqueue invoker
	 */
	private Queue<DownloadManagerEnqueueInvoker> enqueueInvokers = null;
	
	/**
	 * new update download data?
	 */
	private boolean updateDownloadCursorData = false;
		
	/**
	 * all contents downloadBytesDownloadedSoFars
	 */
	private long totalBytesDownloadedSoFar = 0;			
	
	/**
	 * all contents download size
	 */
	private long totalSizeBytes = 0;
	
	/**
	 * max download fail count
	 */
	private int maxDownloadFailCount = -1;
	
	/**
	 * DownloadManager Request Setting
	 */
	private DownloadManagerRequestSetting setting = new DownloadManagerRequestSetting();
	
	/**
	 * Download Completed Callback
	 */
	private IDownloadCompletedCallback completed = null;
	
	/**
	 * Receive Stop BroadcastReceiver
	 */
	private ReleaseReceiver releaseReceiver = null;
	
	/**
	 * Download Stop Service Intent
	 */
	private Intent serviceIntent = null;

	/**
	 * Binding to DownloadStopService (foreground service only), unbound on release
	 */
	private ServiceConnection serviceConnection = null;
	
	/**
	 * with Activity
	 * - Context is needed for DownloadManager.
	 * - requests WRITE_EXTERNAL_STORAGE permission if not granted.
	 * @param activity
	 */
	public BackgroundDownload(Activity activity) {
		Log.d(TAG, "BackgroundDownload()");
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.intent = activity.getIntent();
		downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Asks for the permission right away. startDownload checks it again only when
		// autoStopService is true.
		if (!canWriteExternalStrorage()) {
			requestPermission();
		}
	}
	
	/**
	 * release download of context.
	 * @param force true is stop download and remove downlaod.
	 */
	public synchronized void release(boolean force) {
		Log.d(TAG, "BackgroundDownload.release force: " + force);
		downloading = false;
		if (force) {
			if (targetIds != null) {
		    	// Incomplete ids are targets minus completed ones. The array is filled only up to
		    	// that count, and only those ids are removed from DownloadManager.
		    	int incomplateSize = targetIds.size();
		    	if (completedIds != null) {
		    		incomplateSize = incomplateSize - completedIds.size();
		    	}
		    	if (incomplateSize > 0) {
		    		Log.d(TAG, "incomplateSize " + incomplateSize);
		    		long[] incomplateIds = new long[incomplateSize];
		    		int i = 0;
		    		for (Long targetId : targetIds.values()) {
			    		if (!completedIds.contains(targetId)) {
			    			if (i < incomplateSize) {
			    				incomplateIds[i] = targetId;
			    				i++;
			    			}
			    		}
		    		}
		    		/**
		         	 * stop download and remove
		         	 */
		        	stopDownload(downloadManager, incomplateIds);	        	
		    	}
			}
		}

    	// Nulling these makes polling threads and late broadcasts stop, or skip their work on
    	// their next check. failUrls outlives the release after the last file, so the result can
    	// still be read; a forced stop drops it.
    	targetIds = null;
    	downloadIds = null;
    	if (force) {
    		failUrls = null;
    	}
    	idUrls = null;
    	updateCursorDatas = null;
    	downloadingCursorDatas = null;
    	downloadTotalSizeBytess = null;
    	downloadBytesDownloadedSoFars = null;
    	downloadFailCounts = null;
    	enqueueInvokers = null;
    	completed = null;
    	serviceIntent = null;
    	releaseReceiver = null;
    	if (serviceConnection != null) {
    		context.unbindService(serviceConnection);
    		serviceConnection = null;
    	}
    	// Releaser unregisters the receivers and ends the service it was given.
    	if (releaser != null) {
    		releaser.release(context);
    		releaser = null;
    	}
	}
	
	/**
	 * @return DownloadManagerRequestSetting
	 */
	public DownloadManagerRequestSetting getSetting() {
		return setting;
	}

	/**
	 * @return whether downloads are stopped automatically
	 */
	public boolean isAutoDownloadStop() {
		return autoDownloadStop;
	}

	/**
	 * Sets whether downloads are stopped automatically.
	 * @param autoDownloadStop
	 * @return this
	 */
	public BackgroundDownload setAutoDownloadStop(boolean autoDownloadStop) {
		Log.d(TAG, "setAutoDownloadStop " + autoDownloadStop);
		this.autoDownloadStop = autoDownloadStop;
		return this;
	}

	/**
	 * is using download service?
	 * @return true : using DownloadStopService. false : notification clicked receive.
	 */
	public boolean isEnableService() {
		return enableService;
	}

	/**
	 * using download service. 
	 * @return this
	 */
	public BackgroundDownload setEnableService(boolean enableService) {
		Log.d(TAG, "setEnableService " + enableService);
		this.enableService = enableService;
		return this;
	}
	
	/**
	 * Get downloadUrls Array
	 * @return downloadUrls
	 */
	public String[] getDownloadUrls() {
		return downloadUrls;
	}

	/**
	 * get Failed Download Urls
	 * @return failed urls
	 */
	public String[] getFailUrls() {
		if (failUrls == null) {
			return null;
		}
		// Returns a copy, so callers can't change the internal list.
		return failUrls.toArray(new String[failUrls.size()]);
	}
	
	/**
	 * get Down Load url
	 * @param downloadId
	 * @return url
	 */
	public String getUrl(long downloadId) {
		if (idUrls == null) {
			return null;
		}
		String url = null;
		if (idUrls.containsKey(downloadId)) {
			url = idUrls.get(downloadId);
		}
		return url;
	}
	
	public boolean isDownloading() {
		return downloading;
	}

	public boolean isDownloadsCompleted() {
		return downloadsCompleted;
	}

	/**
	 * Get Completed Download Ids
	 * @return completedIds
	 */
	public Long[] getCompletedIds() {
		if (completedIds == null) {
			return null;
		}
		return completedIds.toArray(new Long[completedIds.size()]);
	}

	/**
	 * Get Completed Download Ids Size
	 * @return completedIds.size()
	 */
	public int getCompletedCount() {
		if (completedIds == null) {
			return 0;
		}
		return completedIds.size();
	}

	/**
	 * <uses-permission name="android.permission.WRITE_EXTERNAL_STORAGE" />
	 * @return write external storage
	 */
	public boolean canWriteExternalStrorage() {
		int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
						
		switch (result) {
		    case PackageManager.PERMISSION_GRANTED:
		    	Log.d(TAG, "checkSelfPermission : PackageManager.PERMISSION_GRANTED");
		    	break;
		    	
		    case PackageManager.PERMISSION_DENIED:
		    	Log.d(TAG, "checkSelfPermission : PackageManager.PERMISSION_DENIED");
		    	break;
		}
						
		if (result == PackageManager.PERMISSION_GRANTED){
		    return true;
		}
		
		Log.d(TAG, "permission denied [ result : " + result + "]");
		return false;
	}

	/**
	 * Requests the WRITE_EXTERNAL_STORAGE permission (request code 1).
	 */
	public void requestPermission() {
		Log.v(TAG, "request Permissions " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityCompat.requestPermissions(
				activity, 
				new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE 
				}, 
				1);
	}
	
	/**
	 * can start download?
	 * @param checkDepth
	 * @param requestCount
	 * @return true : possible download. 
	 * @return false : impossible
	 */
	public boolean canStartDownload(boolean checkDepth, int requestCount) {
		Log.d(TAG, "canStartDownload");
		if (!canWriteExternalStrorage()) {
			requestPermission();
			return false;
		}
		
		if (checkDepth) {
			int maximumDepth = CursorData.MAX_DOWNLOAD_COUNT; // Maximum number of download requests.
			if (maximumDepth < requestCount) {
				Log.d(TAG, "too many download requests. (maximum depth " + maximumDepth + ")");
				return false;
			}
		}
		return true;
	}
	/**
	 * @return totalBytesDownloadedSoFars
	 */
	public long getTotalBytesDownloadedSoFar() {
		return totalBytesDownloadedSoFar;
	}
	/**
	 * @return totalSizeBytes
	 */
	public long getTotalBytes() {
		return totalSizeBytes;
	}
	/**
	 * current download data update? 
	 * @return true : update
	 * @return false : no update
	 */
	public boolean isUpdateDownloadCursorData() {
		return updateDownloadCursorData;
	}
	
	/**
	 * Get current download Chage Cursor Data
	 * - download data not update return last download data.
	 * @return ArrayList<CursorData>
	 */
	public ArrayList<CursorData> getDownloadDatas() {			
		if (!downloading) {
			return null;
		}
		// The snapshot is rebuilt only when a polling thread reported new data. Otherwise the same
		// list instance is returned.
		if (updateDownloadCursorData) {
			// downloadingCursorDatas may be null after a concurrent release. The exception is
			// swallowed, and the previous snapshot is returned.
			try {
				lastCursorDatas = new ArrayList<CursorData>(downloadingCursorDatas.values());				
			} catch (Exception e) {
				Log.d(TAG, "getDownloadDatas Exception : " + e);
			}
			updateDownloadCursorData = false;
		}
		return lastCursorDatas;
	}
	
	/**
	 * get Cursor Data
	 * @param downloadId
	 * @return CursorData
	 */
	private CursorData getData(long downloadId) {
		if (!downloading) {
			return null;
		}
		return CursorData.create(downloadManager, downloadId);
	}
	
	/**
	 * update Thread Sleep and get CursorData
	 * @param downloadId
	 */
	private void updateData(final long downloadId) {
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				Log.d(TAG, "updateData downloadId " + downloadId);
				int totalSizeAddedCount = 0;
				int lastTotalSizeBytes = 0;
				int lastBytesDownloadedSoFar = 0;
				try {
					boolean finished = false;
					while (downloading) {
						// The lock keeps release() from nulling the maps mid-update and gives the
						// shared totals one writer at a time.
						synchronized (BackgroundDownload.this) {
							//Get CursorData
							CursorData data = getData(downloadId);
							if (data != null) {
								// Get Is Finished?
								finished = data.isFinished();
							
								// This counter acts as a once-only flag. The first poll that reports a
								// size other than -1 adds that size to totalSizeBytes exactly once.
								// Later polls fall to the else branch and only refresh
								// downloadingCursorDatas.
								if (totalSizeAddedCount == 0) {
									/**
									 * Get TotalSizeBytes Size
									 */
									lastTotalSizeBytes = data.getTotalSizeBytes();
									if (-1 != lastTotalSizeBytes) {
										totalSizeBytes += lastTotalSizeBytes;
										downloadTotalSizeBytess.put(downloadId, lastTotalSizeBytes);												
										Log.d(TAG, "add totalSizeBytes downloadId " + downloadId + " / lastTotalSizeBytes " + lastTotalSizeBytes + " / totalSizeBytes " + totalSizeBytes);
										totalSizeAddedCount++;
									}
								} else {
									if (!finished) {	
										downloadingCursorDatas.put(downloadId, data);
									}
								}
							
								if (!finished) {							
									// update downloading CursorData
									updateCursorDatas.put(downloadId, data);									
								}
							
								updateDownloadCursorData = true;
							
								/**
								 * Update now new download data Size
								 */
								if (downloadBytesDownloadedSoFars.containsKey(downloadId)) {
									downloadBytesDownloadedSoFars.remove(downloadId);
									// Replace this id's previous sample in the running total rather
									// than adding to it. For example, with a total of 1000 and 300
									// bytes last time, a new sample of 500 gives 1000 - 300 + 500 =
									// 1200.
									totalBytesDownloadedSoFar = totalBytesDownloadedSoFar - lastBytesDownloadedSoFar;
								}
								// Save now new download data Size
								lastBytesDownloadedSoFar = data.getBytesDownloadedSoFar(); 
								downloadBytesDownloadedSoFars.put(downloadId, lastBytesDownloadedSoFar);
								totalBytesDownloadedSoFar += lastBytesDownloadedSoFar;
							}
						}
						// polling interval
						Thread.sleep(2000);
						// onReceive removes the id from updateCursorDatas, and release() nulls the
						// map. Either one ends the loop on the next wake, at most one 2000 ms
						// sleep after completion.
						synchronized (BackgroundDownload.this) {
							if (updateCursorDatas != null && updateCursorDatas.containsKey(downloadId)) {
								// keep polling while still downloading
								if (downloading) {
									continue;
								}
							}
						}
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					synchronized (BackgroundDownload.this) {
						/**
						 * remove the download if it has not completed
						 */
						if (downloadIds != null && downloadIds.contains(downloadId)) {
							if (!completedIds.contains(downloadId)) {
								Log.d(TAG, "~failed downloadManager.remove " + downloadId);
								downloadManager.remove(downloadId);
							}
						}
					}
					Log.d(TAG, "~updateData downloadId " + downloadId);
				}
			}
		});
		thread.start();
	}
	
	/**
	 * start download
	 * @param autoStopService check permission and request count before starting
	 * @param waitForEnqueue enqueue all requests now (otherwise one at a time as downloads complete)
	 * @param targetDirectories same length and the target directory for each url (destination absolute path)
	 * @param downloadUrls
	 * @param completed
	 */
	public boolean startDownload(boolean autoStopService, boolean waitForEnqueue,
			String[] targetDirectories, String[] downloadUrls, final IDownloadCompletedCallback completed) {
		
		if (!(downloadUrls != null && 0 < downloadUrls.length)) {
			return false;
		}
		
		if (downloading) {
			return false;
		}
		
		// Permission and depth checks run only when autoStopService is true. The depth limit
		// applies only when waitForEnqueue is true.
		if (autoStopService && !canStartDownload(waitForEnqueue, downloadUrls.length)) {
			return false;
		}
		
		downloadsCompleted = false;
		this.downloadUrls = downloadUrls;
		completedIds = new LinkedList<Long>();
    	downloadIds = new ArrayList<Long>();
    	failUrls = new ArrayList<String>();
    	idUrls = new HashMap<Long, String>();
    	totalBytesDownloadedSoFar = 0;
		totalSizeBytes = 0;		
    	updateCursorDatas = new ConcurrentHashMap<Long, CursorData>();
		downloadingCursorDatas = new ConcurrentHashMap<Long, CursorData>();
    	downloadTotalSizeBytess = new ConcurrentHashMap<Long, Integer>();
    	downloadBytesDownloadedSoFars = new ConcurrentHashMap<Long, Integer>();
    	targetIds = new ConcurrentHashMap<String, Long>();
    	targetUris = new ConcurrentHashMap<String, Uri>();
    	downloadFailCounts = new ConcurrentHashMap<String, Integer>();
		
    	enqueueInvokers = new LinkedList<DownloadManagerEnqueueInvoker>();
		this.completed = completed;
		Log.d(TAG, "download broadcastReceiver receiving");
        // Drops receivers and the service left over from a previous run before registering new
        // ones.
        if (releaser != null) {
        	releaser.release(context);
        	releaser = null;
        }
		downloading = true;  
		Log.d(TAG, "download ready ... (WAIT)");
		
		releaser = new Releaser();
		// Sets if you wish to use utils auto download stop service.
		if (autoDownloadStop && enableService) {
			serviceIntent = startNotificationClickedFromServiceAndAutoStopDownload();
			releaser.add(serviceIntent);
			// for receive stop download at BackgroundDownload Activty by DownloadService
			releaseReceiver = new ReleaseReceiver();
		    // not exported: only this app's DownloadStopService may stop the downloads
		    ContextCompat.registerReceiver(context, releaseReceiver, new IntentFilter(ReleaseReceiver.ACTION_NAME), ContextCompat.RECEIVER_NOT_EXPORTED);
		    // remove this BroadcastReceiver in Releaser
			releaser.add(releaseReceiver);
		}
		
		int count = 0;
		idUrls.clear();
		for (String downloadUrl : this.downloadUrls) {
			// release() may run from another thread or receiver while requests are being prepared.
			// It clears downloading and nulls these fields.
			if (!downloading || this.downloadUrls == null || downloadFailCounts == null) {
				Log.d(TAG, "download ready ... fail, force stopped.");
				return false;
			}
			
			// targetDirectories is indexed in step with downloadUrls and must be at least as long.
			String targetDirectory = targetDirectories[count];
			Uri localUri = getLocalSaveUri(context, targetDirectory, downloadUrl);
			targetUris.put(downloadUrl, localUri);
			downloadFailCounts.put(downloadUrl, 0);
			if (localUri != null) {
				DownloadManagerEnqueueInvoker invoker = getEnqueueInvoker(downloadUrl, localUri);
				if (!enqueueInvokers.add(invoker)) {
					Log.d(TAG, "download ready ... fail.");
					return false;
				}
			} else {
				Log.d(TAG, "download ready ... fail, invalid uri. (" + targetDirectory + ")");
			}
			count++;
		}
				
        /** 
         * download broadcast (use context: application context)
         */		
		context.registerReceiver(this, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        
		while (enqueueInvokers != null && 0 < enqueueInvokers.size()) {
			DownloadManagerEnqueueInvoker enqueueInvoker = enqueueInvokers.poll();
			if (!enqueueInvoker.enqueue()) {
				Log.d(TAG, "enqueueInvokers ... enqueue fail.");
			}
			// Without waitForEnqueue, only the first request is enqueued here. The rest are
			// started from onReceive.
			if (!waitForEnqueue) {
				break;
			}
			if (!downloading) {
				return false;
			}
		}
		Log.d(TAG, "enqueueInvokers ... enqueue success.");
		
		if (releaser != null) {
			// Stop handling is set up only when every request has been enqueued, so getTargetIds()
			// holds all ids.
			if (autoDownloadStop && waitForEnqueue) {
				invokeDownloadStop(releaser, enableService);
			}
			// Added last so release() also unregisters this receiver.
			releaser.add(this);
			return true;
		}
		return false;
	}

	private DownloadManagerEnqueueInvoker getEnqueueInvoker(String downloadUrl, Uri destinationUri) {
		return new DownloadManagerEnqueueInvoker(downloadManager, setting, 
			downloadUrl, destinationUri, new DownloadManagerEnqueueInvoker.Callback() {
			@Override
			public boolean onEnqueued(String downloadUrl, long targetId) {
				// -1 is what enqueue() passes when DownloadManager.enqueue threw. No id is
				// recorded and no polling thread starts.
				if (-1 != targetId) {
					if (targetIds != null && idUrls != null) {
						// targetIds is keyed by URL, so a retry replaces the old id with the new
						// one. After that, broadcasts for the replaced id no longer match in
						// findExtraDownloadId.
						if (targetIds.containsKey(downloadUrl)) {
							targetIds.remove(downloadUrl);
						}
						targetIds.put(downloadUrl, targetId);
                		Intent idIntent = new Intent(DownloadStopService.Receiver.ACTION_NAME);
                		idIntent.putExtra(DownloadStopService.Receiver.DOWNLOAD_ID, targetId);
                		// Tells DownloadStopService's receiver about each new id, including
                		// retried ones, so it can stop them later.
                		context.sendBroadcast(idIntent);
	    				idUrls.put(targetId, downloadUrl);
	    				updateData(targetId);	    				
	    				return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * download ID and check?
	 * @param intent
	 * @return download ID
	 */
	private long findExtraDownloadId(Intent intent) {
		// Get the completed Download ID
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Check it belongs to this download
		if (targetIds != null) {
			for (Long targetId : targetIds.values()) {
				if (id == targetId) {
					return id;
				}
			}
		}
		// not one of ours
		return -1;
	}
	
	/**
	 * when download completed, call this.
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		long downloadId = findExtraDownloadId(intent);
		if (-1 == downloadId) {
			return;
		}

		// Drop the id from the polling maps before anything else. The polling thread then stops
		// and won't re-add stale progress.
		if (downloadIds != null) {
			downloadIds.remove(downloadId);
		}

		if (updateCursorDatas != null && updateCursorDatas.containsKey(downloadId)) {
			updateCursorDatas.remove(downloadId);
		}
		
		if (downloadingCursorDatas != null && downloadingCursorDatas.containsKey(downloadId)) {
			downloadingCursorDatas.remove(downloadId);
		}
		
		CursorData data = CursorData.create(downloadManager, downloadId);
		Log.d(TAG, "onDownloadCompleted id " + downloadId);
		
		boolean isError = false;
		
		boolean isFile = false;
		try {
			Uri uriForDownload = Uri.parse(data.getLocalUri());
			File downloadFile = new File(uriForDownload.getPath());
			isFile = downloadFile.exists();
		} catch (Exception e) {
			isError = true;
			Log.d(TAG, "File Exception " + downloadId + " / data " + data);
			e.printStackTrace();
		}
		
		// Success needs a DownloadManager success status and the file present at its local URI.
		// Any parse exception above already counts as an error.
		if (data == null || !data.isSucceed() || !isFile) {
			isError = true;
		}
		
		// next loop
		if (enqueueInvokers != null && 0 < enqueueInvokers.size()) {
			DownloadManagerEnqueueInvoker enqueueInvoker = enqueueInvokers.poll();
			enqueueInvoker.enqueue();
		}
		
		boolean isFailUrl = false;
		String url = getUrl(downloadId);
		if (isError) {
			if (url != null) {
				int downloadFailCnt = 0;
				if (downloadFailCounts != null && downloadFailCounts.containsKey(url)) {
					downloadFailCnt = downloadFailCounts.get(url);
					downloadFailCnt++;
					downloadFailCounts.remove(url);
					downloadFailCounts.put(url, downloadFailCnt);
				} else {
					downloadFailCnt = 1;
				}
				
				if (failUrls != null) {
					// -1 means unlimited retries. For example, with a maximum of 2, failures 1 and
					// 2 re-enqueue and failure 3 adds the URL to failUrls.
					if (-1 == maxDownloadFailCount || maxDownloadFailCount >= downloadFailCnt) {
						if (targetUris != null) {
							Uri targetUri = targetUris.get(url);
							if (targetUri != null) {
								// re-enqueue (new ID)
								Log.d(TAG, "retry url " + url + " / currentDownloadFailCount : " + downloadFailCnt);
								if (idUrls != null) {
									idUrls.remove(downloadId);									
								}
								DownloadManagerEnqueueInvoker enqueueInvoker = getEnqueueInvoker(url, targetUri);
								enqueueInvoker.enqueue();
							}
						}
						// A retried download stays out of completedIds, so the finished-count
						// check below waits for the new id.
						isFailUrl = true;
					} else {
						// Once retries are exhausted, the id counts as completed, so
						// downloadsCompleted can still become true with failed URLs.
						failUrls.add(url);
						isFailUrl = false;
					}
				}
			}
		}
		
		if (!isFailUrl) {
			if (completedIds != null && !completedIds.contains(downloadId)) {
				completedIds.add(downloadId);			
			}
		}
		
		calculateTotalBytesDownloadedSoFar(data);
		
		if (targetIds != null && completedIds != null) {
			int completedCount = completedIds.size();
			int targetIdCount = targetIds.size();
			String result = (isError ? "FAIL" : "OK");
			Log.d(TAG, "id :" + downloadId + " / " + completedCount + "/" + targetIdCount + " / " + result);
			
			// targetIds has one entry per distinct URL, so retries don't raise the target count.
			// Duplicate URLs in the input collapse into a single target.
			downloadsCompleted = (targetIdCount <= completedCount);
		}
		
		if (completed != null) {
			completed.onDownloadCompleted(downloadId, url, data);
		}
		
		if (downloadsCompleted) {
			Log.d(TAG, "downloading = false");		
			downloading = false;
			updateDownloadCursorData = true;		
			release(false);
		}
	}
	
	private void calculateTotalBytesDownloadedSoFar(CursorData data) {
		// new update data ?
		if (data != null && data.isSucceed()) {
			long id = data.getId();
			int bytesDownloadedSoFar = data.getBytesDownloadedSoFar();
			int sizeBytes = data.getTotalSizeBytes();

			/**
			 * Add TotalSizeBytes Size
			 */
			if (downloadTotalSizeBytess != null && !downloadTotalSizeBytess.containsKey(id)) {
				totalSizeBytes += sizeBytes;
			}
			
			totalBytesDownloadedSoFar += bytesDownloadedSoFar;
						
			/**
			 * Add download Size
			 */
			if (downloadBytesDownloadedSoFars != null) {
				// Swap this id's earlier sample for the final byte count so the total holds each
				// id only once.
				if (downloadBytesDownloadedSoFars.containsKey(id)) {
					totalBytesDownloadedSoFar -= downloadBytesDownloadedSoFars.get(id);
					downloadBytesDownloadedSoFars.remove(id);
				}
				downloadBytesDownloadedSoFars.put(id, bytesDownloadedSoFar);
				Log.d(TAG, "finished id :" + id + " / bytesDownloadedSoFar " + bytesDownloadedSoFar + " / sizeBytes " + sizeBytes + " / totalSizeBytes " + totalSizeBytes);
				// save now new download data Size
				
				downloadBytesDownloadedSoFars.put(id, bytesDownloadedSoFar);
			}
		}
	}
	
	private long[] getTargetIds() {
		long[] ids = new long[targetIds.size()];
		int i = 0;
		for (Long id : targetIds.values()) {
			// data added all download id.
			if (i < ids.length) {
				ids[i] = id;
				i++;
			}
		}
		return ids;
	}

	private void invokeDownloadStop(Releaser releaser, boolean enableService) {
		if (enableService) {
			serviceIntent.putExtra(DownloadStopService.DOWNLOAD_IDS_EXTRA, getTargetIds());					
		} else {
			releaser.add(receiveNotificationClickedFromContext());
		}
	}
	
	public boolean isDownloadSuccess() {		
		// True only when no URL ran out of retries.
		return (failUrls.size() <= 0);
	}
	
	/**
	 * on pause or destory
	 */
	public void stopDownload(){
		// Force release cancels incomplete downloads and deletes them from DownloadManager.
		release(true);
		downloading = false;
	}	
	
	/**
	 * Starts DownloadStopService (bound and started in foreground when NotificationSetting.isForegroundService()).
	 * 
	 * @return Intent of the started DownloadStopService.
	 */
	private Intent startNotificationClickedFromServiceAndAutoStopDownload(){
		Log.d(TAG, "startNotificationClickedFromServiceAndAutoStopDownload / context :" + context);		
		Intent intent = new Intent(context, DownloadStopService.class);
		if (NotificationSetting.isForegroundService()) {
			serviceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Log.d(TAG, "onServiceConnected");
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					Log.d(TAG, "onServiceDisconnected");
				}
			};
			// BIND_ADJUST_WITH_ACTIVITY lets the service's importance follow the activity's
			// visibility.
			context.bindService(intent, serviceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
			
			// From Android O, starting a service from the background requires
			// startForegroundService. The service must then call startForeground promptly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    context.startForegroundService(intent);
			} else {
			    context.startService(intent);
			}
		} else {
			context.startService(intent);
		}
		return intent;
	}
	
	/**
	 * Registers a receiver for download notification clicks that starts the activity intent again.
	 * 
	 * @return the registered BroadcastReceiver, to be released later.
	 */
	private BroadcastReceiver receiveNotificationClickedFromContext(){
		Log.d(TAG, "receiveNotificationClickedFromContext " + context.getPackageName());
		BroadcastReceiver receiver = new BroadcastReceiver() {					
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "[Main Context] DownloadManager.ACTION_NOTIFICATION_CLICKED " + context.getPackageName());
				try {
					// Relaunches the activity with the intent it was started with.
					context.startActivity(BackgroundDownload.this.intent);
				} catch (Exception e) {
					Log.e(TAG, "알 수 없는 문제로 실행 실패", e);
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		return receiver;
	}
	

	/**
	 * @param context
	 * @param targetDirectory
	 * @param downloadUrl
	 * @return Uri
	 */
	private static Uri getLocalSaveUri(Context context, String targetDirectory, String downloadUrl) {	
		// The file name comes from the URL, so two URLs with the same name in one directory map to
		// the same destination.
		String fileName = URLUtil.guessFileName(downloadUrl, null, null);
		File targetDirectoryFile = new File(targetDirectory);
		File destination = new File(targetDirectoryFile, fileName);
		Uri localSaveUri = null;
		try {
			localSaveUri = Uri.fromFile(destination);
		} catch (Exception e) {
			try {
				// Fallback authority is the package name plus ".provider", which must match a
				// FileProvider declared in the manifest.
				localSaveUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destination);
			} catch (Exception ex) {
				localSaveUri = Uri.fromFile(destination);
			}
		}
		return localSaveUri;
	}
	
	/**
	 * stop Download
	 * @param service
	 * @param downloadIds
	 */
	public static void stopDownload(Service service, long... downloadIds) {
		DownloadManager downloadManagerByService = (DownloadManager)service.getSystemService(Context.DOWNLOAD_SERVICE);
    	stopDownload(downloadManagerByService, downloadIds);
	}
    
	/**
	 * Stops and removes downloads
	 * @param downloadManager
	 * @param downloadIds
	 */
	private static void stopDownload(DownloadManager downloadManager, long... downloadIds) {
    	Log.d(TAG, "stopDownload");
		// Null or empty id lists are ignored. DownloadManager.remove both cancels a download and
		// deletes its file.
		if (downloadIds != null && 0 < downloadIds.length){
			if (downloadManager != null) {
				try {
		    		Log.d(TAG, "stopDownloads length " + downloadIds.length);
					downloadManager.remove(downloadIds);
				} catch(Exception e) {
					Log.d(TAG,"not work! e:"+e);
					}
    		} else {
    			Log.d(TAG, "not work!");
    		}
    	} else {
    		Log.d(TAG, "not found download downloadIds.");
    	}
    }
	
	public void setMaxDownloadFailCount(int maxDownloadFailCount) {
		this.maxDownloadFailCount = maxDownloadFailCount;
	}
	
	@Override
	public void finalize() {
		Log.d(TAG, "finalize");
		// Stops and removes any incomplete downloads when the instance is garbage collected.
		release(true);
	}
	
	public class ReleaseReceiver extends BroadcastReceiver {		
		public static final String ACTION_NAME = "com.daldavel.backgrounddownload.BackgroundDownload:BroadcastReceiver";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BackgroundDownload:BroadcastReceiver onReceive ON_TASK_REMOVED");
			boolean isServiceDestroy = intent.getBooleanExtra(DownloadStopService.ON_TASK_REMOVED, false);
			// Only the service's task-removed broadcast, with the extra set to true, forces a
			// stop. Other broadcasts on this action are ignored.
			if (isServiceDestroy) {
				Log.d(TAG, "BackgroundDownload:BroadcastReceiver onReceive ON_TASK_REMOVED OK!");
				release(true);
			}
		}
	}
	
	/**
	 * download completed callback
	 */
	public interface IDownloadCompletedCallback {
	    public void onDownloadCompleted(long id, String url, CursorData data);
	}
	
	private static class DownloadManagerEnqueueInvoker {
		public interface Callback {
			boolean onEnqueued(String downloadUrl, long targetId);
		};
		
		DownloadManager.Request request = null;
		DownloadManager downloadManager = null;
		DownloadManagerRequestSetting setting = null;
		String downloadUrl = null;
		Uri destinationUri = null;
		Callback enqueued = null;
		
		public DownloadManagerEnqueueInvoker(DownloadManager downloadManager, DownloadManagerRequestSetting setting, String downloadUrl, Uri destinationUri, Callback enqueued) {
			// The early return happens only when both url and setting are null. request then stays
			// null and enqueue() returns false.
			if (downloadUrl == null && setting == null) {
				return;
			}
			
			this.setting = setting;
			this.downloadManager = downloadManager;
			this.downloadUrl = downloadUrl;
			Uri uri = Uri.parse(this.downloadUrl);
			this.request = new DownloadManager.Request(uri);
			
			this.destinationUri = destinationUri;
			this.enqueued = enqueued;
			
			// Network, notification and destination options come from the shared setting, read at
			// construction time. Later setting changes don't affect this request.
			this.setting.apply(this.request, this.destinationUri);
		}
		
		public boolean enqueue() {
			if (request == null) return false;
			
			long targetId = -1;
			try {
				targetId = downloadManager.enqueue(request);
				Log.d(TAG, "enqueue targetId : " + targetId + " / downloadUrl : " + downloadUrl + " / OverMetered : " + setting.allowedOverMetered + " / NetworkType : " + setting.allowedNetworkType + " / OverRoaming : " + setting.allowedOverRoaming);
			} catch (Exception e) {
				Log.d(TAG, "enqueue Failed! downloadUrl : " + downloadUrl + " / " + e);
				targetId = -1;
			}

			// The callback also receives -1 on failure, and its result is what enqueue() reports.
			return enqueued.onEnqueued(downloadUrl, targetId);
		}
	}
}
