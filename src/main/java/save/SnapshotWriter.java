/*
 * Runs snapshot saves on a worker thread, so submit only hands the work over, though it blocks
 * while a save holds the lock. submit stores the frame, both images and a region in fields under
 * lock, sets pending and notifies. run wakes, calls dispatch while still holding lock, then clears
 * pending. dispatch goes to SnapshotStorage when file snapshots are on and ready; otherwise it
 * encodes with PixelEncoder and writes a record. The constructor starts the thread, frames are
 * accepted only after enable, and reset(true) ends the thread.
 */
package save;

import java.util.Date;

import javax.microedition.lcdui.Image;

import dataframe.BaseImage;
import parser.DateUtil;
import sys.AppResources;
import sys.ErrorState;
import sys.Settings;

/**
 * Background snapshot saver that writes submitted frames on its own thread.
 */
public final class SnapshotWriter extends Thread {
    private boolean running = true;
    private boolean enabled = false;
    /**
     * Guards every frame field and pending; run keeps it for the whole save, so submit and reset
     * wait until that save ends.
     */
    public Object lock = new Object();
    /**
     * One slot, not a queue: a second submit that gets the lock before the worker wakes replaces
     * the first frame.
     */
    private boolean pending = false;
    /**
     * Read when the object is built, so it holds whatever Settings.startMode is at that moment;
     * reset reads it again.
     */
    private int mode = Settings.startMode;

    private Image frameImage = null;
    private Image sourceImage = null;
    private BaseImage frameData = null;

    private int offsetX = 0;
    private int offsetY = 0;
    private int regionWidth = 0;
    private int regionHeight = 0;

    /**
     * The thread starts here and waits on lock; no frame is taken until enable is called.
     */
    public SnapshotWriter() {
        running = true;
        start();
    }

    public final void enable() {
        enabled = true;
    }

    /**
     * enabled drops before the lock is taken, so a submit already waiting for the lock is refused
     * at its enabled check. Only with kill is running cleared and the worker woken, so run sees
     * running false and returns; without kill the worker keeps waiting.
     */
    public final void reset(boolean kill) {
        enabled = false;
        if (kill) {
            running = false;
        }
        synchronized (lock) {
            mode = Settings.startMode;
            frameImage = null;
            sourceImage = null;
            frameData = null;
            offsetX = 0;
            offsetY = 0;
            regionWidth = 0;
            regionHeight = 0;
            pending = false;
            if (kill) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns false when the frame is not taken (stopped, same as the last frame, or disabled).
     * Returns true both when the frame is queued and when it is rejected as invalid after SNAP_ERR
     * is set.
     */
    public final synchronized boolean submit(int format, BaseImage data,
                                              Image displayImg, Image sourceImg,
                                              int dispX, int dispY, int dispW, int dispH) {
        if (!running) {
            return false;
        }

        // Validate parameters based on format
        if (format == Settings.SNAP_DRV) {
            // DRV mode saves the frame's own data, so the images and region are not checked.
            if (data == null) {
                ErrorState.setError(ErrorState.SNAP_ERR);
                return true;
            }
        } else if (format > Settings.SNAP_DRV || format < Settings.SNAP_BMP
                || data == null || displayImg == null || sourceImg == null
                || dispX >= displayImg.getWidth() || dispY > displayImg.getHeight()
                || dispW <= 0 || dispH <= 0) {
            // Reached for a mode above SNAP_DRV or below SNAP_BMP, a null frame or image, a region
            // start past the display, or a width or height of zero or less.
            ErrorState.setError(ErrorState.SNAP_ERR);
            return true;
        }

        synchronized (lock) {
            // frameData is not cleared after a save, so it holds the last accepted frame, and the
            // same frame submitted again is skipped.
            if (frameData != null && data.isSameAs(frameData)) {
                return false;
            }
            // Checked again under the lock because reset(true) may have run after the first check.
            if (!running) {
                return false;
            }
            if (!enabled) {
                return false;
            }

            mode = format;
            frameImage = displayImg;
            sourceImage = sourceImg;
            frameData = data;
            offsetX = dispX;
            offsetY = dispY;
            regionWidth = dispW;
            regionHeight = dispH;
            pending = true;
            lock.notify();
            return true;
        }
    }

    public final void run() {
        while (running) {
            synchronized (lock) {
                while (!pending) {
                    try {
                        // The loop around wait sends the worker back to waiting if it wakes
                        // without a pending frame.
                        lock.wait();
                    } catch (Exception e) {
                    }
                    if (!running) {
                        return;
                    }
                }
                dispatch();
                // Cleared only after dispatch, so isPending stays true for the whole save.
                pending = false;
            }
        }
    }

    public final boolean isPending() {
        return pending;
    }

    /**
     * A set snapshotEnabled sends the save to SnapshotStorage; otherwise it goes to the record
     * store through saveToRecordStore.
     */
    private void dispatch() {
        // If file snapshots are enabled but not ready, SNAP_IO_ERR is reported and nothing is
        // saved. If they are ready but the directory is null, SNAP_NO_DIR_ERR is reported.
        if (AppResources.snapshotEnabled) {
            if (AppResources.snapshotReady) {
                if (AppResources.snapshotDir == null) {
                    ErrorState.setError(ErrorState.SNAP_NO_DIR_ERR);
                    return;
                }
                saveSnapshot();
            } else {
                ErrorState.setError(ErrorState.SNAP_IO_ERR);
            }
        } else {
            saveToRecordStore();
        }
    }

    /**
     * Any exception sets SNAP_IO_ERR and clears snapshotReady, so each later dispatch reports
     * SNAP_IO_ERR without trying until snapshotReady is set again.
     */
    private void saveSnapshot() {
        try {
            String name;

            if (Settings.useTimestamp) {
                Date now = new Date();
                name = DateUtil.formatFileName(now);
            } else {
                // The check reads the global error state, so any error present at this point,
                // whatever set it, stops the save.
                name = SnapshotStorage.nextName();
                if (ErrorState.hasBlockingError() || ErrorState.hasNonBlockingError()) {
                    return;
                }
            }

            // JPEG mode with a frame of format 13 or 210: save the frame's data directly
            if (mode == Settings.SNAP_JPG
                    && (frameData.format == 13
                        || frameData.format == 210)) {
                // The decoded bytes are saved as they are, with no pixel encoding and no use of
                // the snapshotSource choice.
                byte[] decoded = frameData.getDecoded();
                SnapshotStorage.save(name, decoded, mode);
                return;
            }

            // DRV mode: save raw frame data
            if (mode == Settings.SNAP_DRV) {
                SnapshotStorage.save(name, frameData.getData(), mode);
                return;
            }

            // Otherwise save from the configured image source
            if (Settings.snapshotSource == Settings.RENDER_SRC_DISPLAY) {
                SnapshotStorage.save(name, frameImage, mode);
            } else if (Settings.snapshotSource == Settings.RENDER_SRC_MEMORY) {
                SnapshotStorage.save(name, sourceImage, mode);
            } else {
                // Example: a 320 by 240 region at offset (16, 8) reads 76800 pixels starting at
                // column 16 of row 8.
                int[] argb = new int[regionWidth * regionHeight];
                sourceImage.getRGB(argb, 0, regionWidth, offsetX, offsetY, regionWidth, regionHeight);
                SnapshotStorage.save(name, argb, regionWidth, regionHeight, mode);
            }
        } catch (Exception e) {
            ErrorState.setError(ErrorState.SNAP_IO_ERR);
            AppResources.snapshotReady = false;
        }
    }

    /**
     * With timestamps off, it tries snapshot0, snapshot1 and so on up to maxSnapshots minus 1, and
     * returns the first name absent from listRecordNames. With snapshot0 and snapshot1 present it
     * returns snapshot2. It returns null when all are taken or on any exception.
     */
    private static String generateName() {
        String snapName = null;
        try {
            if (Settings.useTimestamp == true) {
                Date now = new Date();
                snapName = DateUtil.formatFileName(now);
            } else {
                String existingNames[] = RecordStore.listRecordNames();
                for (int i = 0; i < Settings.maxSnapshots; i++) {
                    boolean nameExists = false;
                    for (int j = 0; j < existingNames.length; j++) {
                        if (existingNames[j].equals(new StringBuffer().append("snapshot").append(i).toString()) == true) {
                            nameExists = true;
                            break;
                        }
                    }
                    if (nameExists == false) {
                        snapName = new StringBuffer().append("snapshot").append(i).toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return snapName;
    }

    /**
     * A null name reports SNAP_IO_ERR. The record name gets an extension chosen by mode, and a
     * false result from updateRecord also reports SNAP_IO_ERR.
     */
    private void saveToRecordStore() {
        String fileName = generateName();

        if (fileName == null) {
            ErrorState.setError(ErrorState.SNAP_IO_ERR);
            return;
        }

        String recordName = null;
        byte[] fileData = null;

        switch (mode) {
            case Settings.SNAP_JPG:
                recordName = new StringBuffer().append(fileName).append(".jpg").toString();
                // Frames of format 13 or 210 supply their own data
                if (frameData.format == 13
                        || frameData.format == 210) {
                    fileData = frameData.getDecoded();
                }
                break;
            case Settings.SNAP_DRV:
                recordName = new StringBuffer().append(fileName).append(".drv").toString();
                fileData = frameData.getData();
                break;
            default:
                recordName = new StringBuffer().append(fileName).append(".bmp").toString();
                break;
        }

        // Bytes are encoded here unless the mode branch already supplied them. A DRV frame whose
        // getData gives null also ends up here, and PixelEncoder then writes its raw four-byte
        // form.
        if (fileData == null) {
            switch (Settings.snapshotSource) {
                case Settings.RENDER_SRC_DISPLAY:
                    fileData = PixelEncoder.encodeImage(frameImage, mode);
                    break;
                case Settings.RENDER_SRC_MEMORY:
                    fileData = PixelEncoder.encodeImage(sourceImage, mode);
                    break;
                default: {
                    int[] pixels = new int[regionWidth * regionHeight];
                    sourceImage.getRGB(pixels, 0, regionWidth, offsetX, offsetY, regionWidth, regionHeight);
                    fileData = PixelEncoder.encodePixels(pixels, regionWidth, regionHeight, mode);
                    break;
                }
            }
        }

        boolean saved = RecordStore.updateRecord(recordName, -1, fileData);
        if (saved) {
            return;
        } else {
            ErrorState.setError(ErrorState.SNAP_IO_ERR);
        }
    }

}
