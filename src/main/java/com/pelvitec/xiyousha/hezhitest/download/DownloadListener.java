/*
 * Callbacks a DownloadTask makes on its listener. onProgress receives the size of the chunk just
 * written, not a running total.
 */
package com.pelvitec.xiyousha.hezhitest.download;

public interface DownloadListener {
    /**
     * <br>Descrition:获取到读取的长度，以便更新进度条
     */
    void onProgress(DownloadTask task, long length);

    /**
     * <br>Descrition:更新下载状态
     */
    void onStateChanged(DownloadTask task, int state);
}
