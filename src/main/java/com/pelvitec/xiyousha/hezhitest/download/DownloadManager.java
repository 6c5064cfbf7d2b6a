/*
 * A process-wide singleton that holds the in-memory list of download tasks, mirrors each task into
 * the DownloadDao table and hands its request to a ConnectionPool. On construction it reloads
 * unfinished rows as tasks. Tasks call back into it: addTask when started, restartTask on retry or
 * resume, updateTask on each state change and removeTask when stopped. getInstance(Context) must
 * run before a DownloadTask is built with the public constructor, which reads
 * getInstance().context.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import android.content.Context;

import com.pelvitec.xiyousha.hezhitest.http.ConnectionPool;

import java.util.LinkedList;
import java.util.List;

public class DownloadManager {
    Context context;
    private static DownloadManager instance;
    private ConnectionPool pool;
    private LinkedList tasks;
    private DownloadDao dao;

    private DownloadManager(Context c) {
        // instance is set before rows are loaded because each DownloadTask constructor fetches its
        // manager through getInstance(); set any later, the restored tasks would hold null.
        instance = this;
        context = c;
        pool = new ConnectionPool();
        tasks = new LinkedList();
        dao = new DownloadDao(c);
        List cachedTasks = dao.queryAll();

        for (Object item : cachedTasks) {
            DownloadInfo taskConfig = (DownloadInfo) item;
            DownloadTask task = new DownloadTask(c, taskConfig);
            // Example: a row saved with state 2 comes back as 5, so resume() can restart it. The
            // new state stays in memory only: the task is not in tasks yet, so updateTask skips
            // the database write.
            int state = task.getState();
            switch (state) {
                case 1:
                case 2:
                case 3:
                    // Tasks left running by a previous session are marked as failed
                    task.setState(5);
                    break;
                // queryAll already leaves out state 4 rows, so this only guards against them.
                case 4:
                    continue;
            }
            tasks.add(task);
        }
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * The application context is kept so that no Activity is held by the singleton. The method is
     * synchronized so that concurrent first calls build a single instance.
     */
    public static synchronized DownloadManager getInstance(Context c) {
        if (instance == null)
            instance = new DownloadManager(c.getApplicationContext());
        return instance;
    }

    /**
     * A null file is stored as an empty string. getTotalLength and getFileName can parse response
     * headers while they are being read here.
     */
    private DownloadInfo toDownloadInfo(DownloadTask task) {
        DownloadInfo result = new DownloadInfo();
        result.url = task.getUrl();
        result.file = task.getFile() == null ? "" : task.getFile().toString();
        result.state = task.getState();
        result.total = task.getTotalLength();
        result.progress = task.getProgress();
        result.fileName = task.getFileName();
        result.tag = task.getTag();
        result.type = task.getType();
        result.extra = task.getExtra();
        return result;
    }

    /**
     * <br>Descrition:判断任务是否存在
     */
    public boolean contains(DownloadTask task) {
        // Matching uses DownloadTask.equals, which compares url and file only.
        return tasks.contains(task);
    }

    /**
     * Returns the listed instance equal to the argument, which can be a different object, or null
     * when none matches.
     */
    public DownloadTask find(DownloadTask task) {
        synchronized (tasks) {
            DownloadTask result = null;

            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask item = (DownloadTask) tasks.get(i);

                if (item.equals(task)) {
                    result = item;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * When true, DownloadTask.setState stops any task that reaches 4.
     */
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    /**
     * <br>Descrition:添加下载任务，由DownloadTask调用，不提供给用户调用
     */
    void addTask(DownloadTask task) {
        // The task is listed before its row is inserted and its request is run, so the state
        // changes the request triggers pass updateTask's contains check.
        synchronized (tasks) {
            tasks.add(task);
            dao.insert(toDownloadInfo(task));
            pool.execute(task.getRequest());
        }
    }

    /**
     * When true, DownloadTask.setState stops any task that reaches 5.
     */
    private boolean running;

    public boolean isRunning() {
        return running;
    }

    /**
     * <br>Descrition:获取任务数据
     */
    public List getTasks() {
        // Returns the live list, not a copy, so callers see every later addition and removal.
        return tasks;
    }

    /**
     * The database row is deleted and the requests closed only when the list actually held an equal
     * task. The stored task's request is closed too, as the argument can be another equal object.
     */
    public void removeTask(DownloadTask task) {
        synchronized (tasks) {
            DownloadTask stored = find(task);
            if (tasks.remove(task)) {
                dao.delete(toDownloadInfo(task));
                task.getRequest().close();
                stored.getRequest().close();
            }
        }
    }

    /**
     * The request is reset and queued again only while the task is still listed, so a stopped task
     * is not rerun.
     */
    void restartTask(DownloadTask task) {
        synchronized (tasks) {
            if (tasks.contains(task)) {
                task.getRequest().reset();
                pool.execute(task.getRequest());
            }
        }
    }

    /**
     * Only listed tasks are written; a task that has been removed keeps its final database row
     * unchanged.
     */
    public void updateTask(DownloadTask task) {
        synchronized (tasks) {
            if (tasks.contains(task)) {
                dao.update(toDownloadInfo(task));
            }
        }
    }
}
