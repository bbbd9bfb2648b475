/*
 * Reads rows of the system DownloadManager into plain snapshots. The public create overloads build
 * a query filtered by download ids and walk the returned cursor. Each row's id, downloaded bytes,
 * local URI, reason, status, title and total size are copied into a CursorData, and then the
 * cursor is closed. The collection overload turns its ids into a long array, and both array paths
 * share one varargs query builder that returns null for a null or oversized id list. The status
 * checks and toString read only the copied fields, so a snapshot never changes after creation and
 * callers must query again to see new progress.
 */
package com.daldavel.backgrounddownload.utils;

import android.app.DownloadManager;
import android.database.Cursor;

import java.util.Collection;

public class CursorData {
    private static final String TAG = "CursorData";
    /**
     * Upper bound on ids per query. Above it getCursor returns null, so create returns null
     * instead of an array; for example 998 ids give null.
     */
    public static final int MAX_DOWNLOAD_COUNT = 997;

    private int bytesDownloadedSoFar;
    private String description;
    private long id;
    private int lastModifiedTimestamp;
    private String localUri;
    private int reason;
    private int status;
    private String title;
    private int totalSizeBytes;
    private String uri;

    /**
     * Reads the row the cursor currently points at, so callers must move the cursor onto a row
     * first. Each column is looked up by name on every call, so the column order in the cursor
     * does not matter.
     */
    private static CursorData create(Cursor c) {
        CursorData data = new CursorData();
        data.id = getId(c);
        data.bytesDownloadedSoFar = getBytesDownloadedSoFar(c);
        data.localUri = getLocalUri(c);
        data.reason = getReason(c);
        data.status = getStatus(c);
        data.title = getTitle(c);
        data.totalSizeBytes = getTotalSizeBytes(c);
        return data;
    }

    @Override
    public String toString() {
        // Returns a message chosen from status and reason, not the field values. For example,
        // status FAILED with reason ERROR_INSUFFICIENT_SPACE gives the insufficient-storage text.
        return toReasonMessage(status, reason);
    }

    public long getId() {
        return id;
    }

    public int getBytesDownloadedSoFar() {
        return bytesDownloadedSoFar;
    }

    public String getLocalUri() {
        return localUri;
    }

    public int getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalSizeBytes() {
        return totalSizeBytes;
    }

    public boolean isSucceed() {
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * Paused, pending and running downloads count as unfinished; only success or failure ends a
     * download here.
     */
    public boolean isFinished() {
        return (status == DownloadManager.STATUS_SUCCESSFUL)
                || (status == DownloadManager.STATUS_FAILED);
    }

    /**
     * Returns null both when the query yields no cursor and when the id has no row; the two cases
     * differ only in the debug log. When a cursor exists it is closed in both the found and the
     * empty branch before returning.
     */
    public static CursorData create(DownloadManager manager, long id) {
        CursorData ret = null;
        Cursor c = getCursor(manager, id);
        if (c != null) {
            if (c.moveToFirst()) {
                ret = create(c);
            } else {
                Log.d(TAG, "id : " + id + " is NOT FOUND, cursor is empty");
            }
            c.close();
        } else {
            Log.d(TAG, "id : " + id + " is NOT FOUND, cursor is null");

        }
        return ret;
    }

    /**
     * The result length follows the cursor's row count, not ids.length, so unknown ids are simply
     * absent and rows come in cursor order. A null ids array, or more than MAX_DOWNLOAD_COUNT ids,
     * yields null rather than an empty array.
     */
    public static CursorData[] create(DownloadManager manager, long[] ids) {
        CursorData[] ret = null;
        Cursor c = getCursor(manager, ids);
        if (c != null) {
            ret = new CursorData[c.getCount()];
            // moveToNext starts before the first row, so the first call lands on row 0 and i stays
            // equal to the cursor position.
            for (int i = 0; c.moveToNext(); i++) {
                ret[i] = CursorData.create(c);
            }
            c.close();
        }
        return ret;
    }

    /**
     * Same contract as the array overload. An empty or null collection also gives null, because
     * getCursor then skips the query.
     */
    public static CursorData[] create(DownloadManager manager, Collection<Long> ids) {
        CursorData[] ret = null;
        Cursor c = getCursor(manager, ids);
        if (c != null) {
            ret = new CursorData[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ret[i] = CursorData.create(c);
            }
            c.close();
        }
        return ret;
    }

    private static Cursor getCursor(DownloadManager manager, Collection<Long> ids) {
        Cursor c = null;
        if ((ids != null) && (ids.size() > 0)) {
            if (ids == null || CursorData.MAX_DOWNLOAD_COUNT < ids.size()) {
                return null;
            }
            // Null elements become 0L, so [5, null, 7] is turned into {5, 0, 7}. The length guard
            // keeps writes within the array sized from ids.size().
            long[] downloadIds = new long[ids.size()];
            int r = 0;
            for (Long value : ids) {
                if (r >= downloadIds.length) {
                    break;
                }
                downloadIds[r++] = (value != null) ? value : 0L;
            }
            c = getCursor(manager, downloadIds);
        }
        return c;
    }

    private static Cursor getCursor(DownloadManager manager, long... ids) {
        // Checked again here because the array overload of create calls this method directly.
        if (ids == null || CursorData.MAX_DOWNLOAD_COUNT < ids.length) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(ids);
        return manager.query(query);
    }

    private static int getBytesDownloadedSoFar(Cursor c) {
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    }

    private static String getDescription(Cursor c) {
        return c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
    }

    private static long getId(Cursor c) {
        return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    private static int getLastModifiedTimestamp(Cursor c) {
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
    }

    private static String getLocalUri(Cursor c) {
        return c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
    }

    private static int getReason(Cursor c) {
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
    }

    private static int getStatus(Cursor c) {
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
    }

    private static String getTitle(Cursor c) {
        return c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
    }

    private static int getTotalSizeBytes(Cursor c) {
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    }
    /**
     * Paused and failed statuses pick a message by reason, with a generic fallback for any other
     * reason. Pending, running and successful ignore the reason.
     */
    private static String toReasonMessage(int status, int reason) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        return "셀룰러를 통한 다운로드의 크기 제한을 초과하여 Wi-Fi가 연결 될 때까지 대기합니다";
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        return "네트워크 연결이 계속 진행될 때까지 다운로드가 대기 중입니다.";
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        return "일부 네트워크 오류가 발생하였으나 다운로드 관리자가 대기중이므로 다운로드가 일시 중지됩니다.\n";
                    default:
                        return "다른 이유로 인해 다운로드가 일시 중지 되었습니다.";
                }
            case DownloadManager.STATUS_PENDING:
                return "다운로드가 시작되기를 기다리고 있습니다.";
            case DownloadManager.STATUS_RUNNING:
                return "다운로드가 현재 실행 중입니다.";
            case DownloadManager.STATUS_SUCCESSFUL:
                return "다운로드가 성공적으로 완료되었습니다.";
            case DownloadManager.STATUS_FAILED:
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        return "다운로드를 다시 시작할 수 없습니다. ( 일시적인 오류일 수 있음 )";
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        return "외부 저장 장치를 발견할 수 없습니다.";
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        return "이미 파일이 존재합니다.";
                    case DownloadManager.ERROR_FILE_ERROR:
                        return "파일 저장을 실패하였습니다.";
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        return "HTTP 데이터 처리 중 실패하였습니다.";
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        return "저장 공간이 부족합니다.";
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        return "요청이 너무 많습니다.";
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        return "DownloadManager가 지원하지 않는 형식입니다.";
                    default:
                        return "알 수 없는 오류입니다.";
                }
            default:
                // A status outside the five DownloadManager states is formatted from its number.
                return status + " " + status;
        }
    }

}
