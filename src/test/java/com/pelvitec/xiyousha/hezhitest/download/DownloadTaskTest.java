/*
 * Tests downloads end to end under Robolectric against a local TestServer. Each test builds a
 * DownloadTask, starts it, then checks the states its listener heard, the task's own state, the
 * files on disk, the Range headers the server saw and the stored rows. In these tests a finished
 * task reaches 4, one that keeps failing reaches 5, and a stopped one returns to 0. setUp rebuilds
 * the manager singleton and a fresh server; tearDown stops the server.
 */
package com.pelvitec.xiyousha.hezhitest.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Body length in bytes; a finished download must have progress and file size equal to it.
     */
    private static final int SIZE = 100000;

    private Context context;
    private DownloadManager manager;
    private TestServer server;
    /**
     * Listener calls come from download threads, hence the synchronized list and the AtomicLong.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong bytesRead = new AtomicLong();

    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onProgress(DownloadTask task, long length) {
            bytesRead.addAndGet(length);
        }

        @Override
        public void onStateChanged(DownloadTask task, int state) {
            states.add(state);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = newProcess();
        server = new TestServer(0, SIZE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clears the singleton, as a new start of the app would.
     */
    private DownloadManager newProcess() throws Exception {
        // Reflection sets the private static instance to null, so getInstance builds a new manager
        // that reads the stored rows again, which restoresStoredTasksInNewProcess relies on.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DownloadManager.getInstance(context);
    }

    private DownloadTask task(String url, String name, int type) {
        DownloadTask task = new DownloadTask(url, new File(context.getFilesDir(), name), type);
        task.setListener(listener);
        return task;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 s and fails with "timed out" rather than hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The temp file is the target path with .tmp appended, e.g. a.bin.tmp beside a.bin.
     */
    private static File temp(DownloadTask task) {
        return new File(task.getFile() + ".tmp");
    }

    /**
     * A type 1 task made once its file.tmp holds the first length bytes of data.
     */
    private DownloadTask partial(String name, byte[] data, int length) throws IOException {
        // Written before the task is made, so the task finds length bytes already saved when it
        // starts.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name + ".tmp"))) {
            out.write(data, 0, length);
        }
        return task(server.url("/file"), name, 1);
    }

    private void assertDone(DownloadTask task) throws Exception {
        // The listener hears of 4 once the row is updated.
        await(() -> states.contains(4));
        assertEquals(4, task.getState());
        // The file must match the served body byte for byte, and the temp file must be gone.
        assertArrayEquals(server.body, Files.readAllBytes(task.getFile().toPath()));
        assertFalse(temp(task).exists());
        assertEquals(SIZE, task.getProgress());
    }

    @Test
    public void downloadsFileThroughTempFileAndStoresRow() throws Exception {
        // A fresh type 0 download: states run 1, 2, 4, progress and total reach SIZE, and exactly
        // one row holds state 4 with full progress and total.
        DownloadTask task = task(server.url("/file"), "a.bin", 0);
        task.start();

        assertDone(task);
        assertEquals(Arrays.asList(1, 2, 4), states);
        assertEquals(SIZE, bytesRead.get());
        assertEquals(SIZE, task.getTotalLength());
        // Even a fresh download sends bytes=0-, so the server answers it with 206.
        assertEquals(Arrays.asList("bytes=0-"), server.ranges);
        SQLiteDatabase db = new DownloadDbHelper(context).getReadableDatabase();
        Cursor row = db.query(DownloadDao.TABLE_NAME, new String[]{DownloadInfo.COL_STATE,
                DownloadInfo.COL_PROGRESS, DownloadInfo.COL_TOTAL}, null, null, null, null, null);
        // A second row here would mean the task was stored twice.
        assertTrue(row.moveToNext());
        assertEquals(Arrays.asList(4, SIZE, SIZE),
                Arrays.asList(row.getInt(0), row.getInt(1), row.getInt(2)));
        assertFalse(row.moveToNext());
        row.close();
        db.close();
    }

    @Test
    public void continuesPartialDownloadWithRange() throws Exception {
        // With 30000 correct bytes saved, the request starts at byte 30000 and only the remaining
        // 70000 count as progress.
        DownloadTask task = partial("b.bin", server.body, 30000);
        task.start();

        assertDone(task);
        assertEquals(Arrays.asList("bytes=30000-"), server.ranges);
        assertEquals(SIZE - 30000, bytesRead.get());
    }

    @Test
    public void startsOverWhenServerIgnoresRange() throws Exception {
        // The server answers the Range request with 200 and the whole body; the task must switch
        // to type 0 and fetch from byte 0 again. The saved bytes are zeros, so a body appended to
        // them would fail the content check.
        server.ignoreRange = true;
        DownloadTask task = partial("c.bin", new byte[30000], 30000);
        task.start();

        assertDone(task);
        assertEquals(0, task.getType());
        // The pause makes sure no third request follows before the list of ranges is compared.
        Thread.sleep(300);
        assertEquals(Arrays.asList("bytes=30000-", "bytes=0-"), server.ranges);
    }

    @Test
    public void skipsFileThatIsAlreadyThere() throws Exception {
        DownloadTask task = task(server.url("/file"), "d.bin", 0);
        // An existing target file means done at once: state 4 right after start returns, with no
        // request sent.
        assertTrue(task.getFile().createNewFile());
        task.start();

        assertEquals(4, task.getState());
        assertTrue(server.ranges.isEmpty());
    }

    @Test
    public void stopEndsReadingAndDropsTask() throws Exception {
        // The server waits 20 ms per 1024-byte chunk, so the download is still running when stop
        // is called after the first progress.
        server.delayMillis = 20;
        DownloadTask task = task(server.url("/file"), "e.bin", 0);
        task.start();
        await(() -> task.getProgress() > 0);
        task.stop();
        Thread.sleep(300);

        // After stop the state is 0, progress no longer grows, the target file is absent, and the
        // task is gone from the manager and the store.
        assertEquals(0, task.getState());
        assertEquals(Arrays.asList(1, 2, 0), states);
        long progress = task.getProgress();
        Thread.sleep(200);
        assertEquals(progress, task.getProgress());
        assertFalse(task.getFile().exists());
        assertTrue(manager.getTasks().isEmpty());
        assertTrue(new DownloadDao(context).queryAll().isEmpty());
    }

    @Test
    public void removingAnEqualTaskStopsTheStoredOne() throws Exception {
        server.delayMillis = 20;
        DownloadTask task = task(server.url("/file"), "l.bin", 0);
        task.start();
        await(() -> task.getProgress() > 0);
        // A different but equal task object is passed; the running one must stop, as bytesRead
        // then stays still.
        manager.removeTask(task(server.url("/file"), "l.bin", 0));
        Thread.sleep(300);

        long read = bytesRead.get();
        Thread.sleep(200);
        assertEquals(read, bytesRead.get());
        assertTrue(manager.getTasks().isEmpty());
    }

    @Test
    public void droppedConnectionIsRetriedThenFailsThenResumes() throws Exception {
        // The server drops the next four connections halfway through the body, so all four
        // requests fail and the state becomes 5 with no file; resume then makes a fifth request
        // that completes.
        server.drops = 4;
        DownloadTask task = task(server.url("/file"), "f.bin", 0);
        task.start();
        await(() -> task.getState() == 5);
        assertEquals(4, server.ranges.size());
        assertFalse(task.getFile().exists());

        task.resume();
        assertDone(task);
        assertEquals(5, server.ranges.size());
    }

    @Test
    public void refusedConnectionFails() throws Exception {
        int port;
        // A port is taken and released so nothing listens on it and the connection is refused; the
        // task goes from 1 straight to 5 without reaching 2.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DownloadTask task = task("http://127.0.0.1:" + port + "/file", "g.bin", 0);
        task.start();

        await(() -> task.getState() == 5);
        assertEquals(Arrays.asList(1, 5), states);
    }

    @Test
    public void rangeMismatchCountsAsFailedAttempt() throws Exception {
        // Content-Range starts one byte past the 100 saved bytes; all four attempts fail on it and
        // the temp file keeps exactly its 100 bytes.
        server.rangeShift = 1;
        DownloadTask task = partial("h.bin", server.body, 100);
        task.start();

        await(() -> task.getState() == 5);
        assertEquals(4, server.ranges.size());
        assertEquals(100, temp(task).length());
    }

    @Test
    public void errorStatusWritesNoFile() throws Exception {
        DownloadTask task = task(server.url("/missing"), "i.bin", 0);
        task.start();
        // A 404 brings no state change, so the test waits on the request's response code and then
        // briefly for the task to act on it.
        await(() -> task.getRequest().getResponseCode() == 404);
        Thread.sleep(100);

        // After a 404 the state stays 1, with one request made and neither a file nor a temp file
        // written.
        assertEquals(1, task.getState());
        assertEquals(1, server.ranges.size());
        assertFalse(task.getFile().exists());
        assertFalse(temp(task).exists());
    }

    @Test
    public void startAndResumeActOnlyFromTheirStates() throws Exception {
        DownloadTask idle = task(server.url("/file"), "j.bin", 0);
        // resume on an idle task changes nothing.
        idle.resume();
        assertEquals(0, idle.getState());

        server.drops = 4;
        DownloadTask failed = task(server.url("/file"), "k.bin", 0);
        failed.start();
        await(() -> failed.getState() == 5);
        // start on a failed task sends no new request, so the count stays at four.
        failed.start();
        Thread.sleep(200);

        assertEquals(5, failed.getState());
        assertEquals(4, server.ranges.size());
    }

    @Test
    public void restoresStoredTasksInNewProcess() throws Exception {
        DownloadDao dao = new DownloadDao(context);
        String url = server.url("/file");
        // Rows stored in states 0, 2, 4 and 5 are read back by a new manager: the one at 4 is left
        // out, the one at 2 comes back as 5, and removing a restored task also deletes its row.
        for (int state : new int[]{0, 2, 4, 5}) {
            DownloadInfo info = new DownloadInfo();
            info.url = url;
            info.file = new File(context.getFilesDir(), "r" + state).toString();
            info.state = state;
            dao.insert(info);
        }
        DownloadManager restored = newProcess();

        assertEquals(3, restored.getTasks().size());
        DownloadTask wasReading = task(url, "r2", 0);
        // find returns the manager's own equal task, not the argument.
        DownloadTask found = restored.find(wasReading);
        assertNotSame(wasReading, found);
        assertEquals(5, found.getState());
        assertNull(restored.find(task(url, "r4", 0)));
        assertTrue(restored.contains(task(url, "r0", 0)));

        restored.removeTask(found);
        assertEquals(2, restored.getTasks().size());
        assertEquals(2, dao.queryAll().size());
        // getInstance keeps returning the manager newProcess built until the field is cleared
        // again.
        assertSame(restored, DownloadManager.getInstance(context));
    }
}
